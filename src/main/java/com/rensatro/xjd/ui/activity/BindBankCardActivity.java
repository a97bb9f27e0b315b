/*
 * Binds a bank card in one of two ways that the server chooses. initData requests BankAuth while
 * the loading dialog from initView is showing. A data.pay_yee of 1 sets isShowSms to 1 and shows
 * the SMS row; any other value sets 0 and hides it. On submit, SMS mode sends YiBaoBindSms with
 * the stored requestno and the typed code, and the other mode sends BindCard with card number,
 * phone, true name and ID number. Either success returns result code 3 and finishes, and replies
 * are routed by comparing flag with the NetConstance paths.
 */
package com.rensatro.xjd.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rensatro.xjd.R;
import com.rensatro.xjd.base.BaseActivity;
import com.rensatro.xjd.constance.NetConstance;
import com.rensatro.xjd.view.MaterialDialog;
import com.utils.module.StringUtils;
import com.utils.module.android.ToastUtil;
import com.utils.module.reload.CountDownTimer;

import org.json.JSONException;
import org.json.JSONObject;

public class BindBankCardActivity extends BaseActivity {
    private EditText et_bankcard;
    private EditText et_phone;
    private EditText et_sms;
    private TextView tv_sms;
    private MyCount myCount;
    private View rl_smsRl;
    /**
     * Stays -1 until the BankAuth reply arrives. While it is -1, a submit takes the BindCard path,
     * the same as 0.
     */
    private int isShowSms = -1;
    /**
     * The requestno from the YiBaoBindCard reply, reused by the resend request and by the final
     * YiBaoBindSms submit.
     */
    private String yibaoSmsCode;
    private boolean isFirstSms;

    @Override
    protected int setContentView() {
        return R.layout.ac_bind_bankcard;
    }

    @Override
    protected void initView() {
        // True makes the SMS button start a YiBaoBindCard request; once its reply has come,
        // false makes it resend using yibaoSmsCode.
        isFirstSms = true;
        initTitle( "绑定银行卡" );
        mLoadingDialog.setMessage( "请求中..." );
        mLoadingDialog.show();
        et_bankcard = (EditText) findViewById( R.id.et_bankcard );
        et_phone = (EditText) findViewById( R.id.et_phone );
        et_sms = (EditText) findViewById( R.id.et_sms );
        rl_smsRl = findViewById( R.id.rl_smsRl );
        tv_sms = (TextView) findViewById( R.id.tv_sms );
        // String concatenation turns the value into text, so a null becomes the text null.
        et_phone.setText( mUser.getPhoneNo() + "" );
        findViewById( R.id.tv_start ).setOnClickListener( this );
        tv_sms.setOnClickListener( this );
        findViewById( R.id.img_notice ).setOnClickListener( this );
    }

    @Override
    protected void initData() {
        mService.getBankAuth( NetConstance.BankAuth );
    }

    @Override
    protected void beforeInitView() {

    }

    @Override
    protected void bindData2View() {

    }

    @Override
    public void onClick( View v ) {
        // super handles the back image, and this switch handles the page's own buttons. Both
        // inputs are read for every click, with all spaces stripped from the card number, so "6222
        // 0212 3456" becomes the 12-digit "622202123456".
        super.onClick( v );
        String bankNo = et_bankcard.getText().toString().trim().replace( " ", "" );
        String phone = et_phone.getText().toString().trim();
        switch ( v.getId() ) {
            case R.id.img_notice:
                showNoticeDialog( "银行卡预留手机号是您在办理该银行卡时填写的手机号，没有预留、手机号已忘或已停用，请联系银行客服更新处理" );
                break;
            case R.id.tv_sms:
                if ( StringUtils.isEmpty( bankNo ) ) {
                    ToastUtil.showToast( mActivity, "请填写正确银行卡号" );
                } else {
                    if ( !StringUtils.isEmpty( phone ) && (StringUtils.isMobileNO( phone )) ) {
                        if ( isFirstSms ) {
                            mService.YiBaoBindCard( NetConstance.YiBaoBindCard, mUser.getNameTrue(), phone,
                                    mUser.getIdcardNo(), bankNo );
                        } else {
                            mService.YiBaoCardBindSmsSecond( NetConstance.YiBaoBindCardSecond, yibaoSmsCode );
                        }
                        // The 60-second countdown starts as soon as the request is sent, without
                        // waiting for the reply. A failed YiBaoBindCard reply stops it early in
                        // afterConnectFail.
                        startCountTime();
                    } else {
                        ToastUtil.showToast( mActivity, "请填写正确手机号" );
                    }
                }

                break;
            case R.id.tv_start:
                if ( StringUtils.isEmpty( bankNo ) ) {
                    ToastUtil.showToast( mActivity, "请填写正确银行卡号" );
                } else {
                    // Numbers shorter than 12 characters after space removal are rejected only on
                    // submit. The SMS button checks only that the number is not empty.
                    if ( bankNo.length() < 12 ) {
                        ToastUtil.showToast( mActivity, "请填写正确银行卡号" );
                        return;
                    }
                    if ( !StringUtils.isEmpty( phone ) && (StringUtils.isMobileNO( phone )) ) {
                        if ( isShowSms == 1 ) {
                            String sms = et_sms.getText().toString().trim();
                            if ( StringUtils.isEmpty( sms ) ) {
                                ToastUtil.showToast( mActivity, "请填写正确验证码" );
                                return;
                            }
                            mLoadingDialog.setMessage( "提交中..." );
                            mLoadingDialog.show();
                            // yibaoSmsCode ties the typed code to the bind request that the SMS
                            // button started.
                            mService.YiBaoCardBindSms( NetConstance.YiBaoBindSms, yibaoSmsCode, sms );
                        } else {
                            mLoadingDialog.setMessage( "提交中..." );
                            mLoadingDialog.show();
                            mService.bindCard( NetConstance.BindCard, bankNo, phone, mUser.getNameTrue(),
                                    mUser.getIdcardNo() );
                        }

                    } else {
                        ToastUtil.showToast( mActivity, "请填写正确手机号" );
                    }
                }
                break;
        }
    }

    @Override
    public void afterConnectSuccess( String flag, JSONObject result ) throws JSONException {
        super.afterConnectSuccess( flag, result );
        if ( result != null ) {
            // The payload sits under data, and every branch below reads from that inner object.
            result = result.optJSONObject( "data" );
        }
        if ( NetConstance.BankAuth.equals( flag ) ) {
            // optInt gives 0 when pay_yee is missing, so a missing value also selects the direct
            // BindCard path.
            if ( 1 == result.optInt( "pay_yee" ) ) {
                isShowSms = 1;
                rl_smsRl.setVisibility( View.VISIBLE );
            } else {
                rl_smsRl.setVisibility( View.GONE );
                isShowSms = 0;
            }
        } else if ( NetConstance.BindCard.equals( flag ) ) {
            ToastUtil.showToast( mActivity, "绑卡成功" );
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            intent.putExtras( bundle );
            // Both successful bind paths set the same result code 3, with an empty extras bundle.
            setResult( 3, intent );
            finish();
        } else if ( NetConstance.YiBaoBindCard.equals( flag ) ) {
            yibaoSmsCode = result.optString( "requestno" );
            // Later taps on the SMS button resend for this requestno.
            isFirstSms = false;
            ToastUtil.showToast( mActivity, "短信发送成功" );
        } else if ( NetConstance.YiBaoBindSms.equals( flag ) ) {
            ToastUtil.showToast( mActivity, "绑卡成功" );
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            intent.putExtras( bundle );
            setResult( 3, intent );
            finish();
        } else if ( NetConstance.YiBaoBindCardSecond.equals( flag ) ) {
            ToastUtil.showToast( mActivity, "短信发送成功" );
        }
        // The dialog is dismissed after every success reply, whatever flag it carries.
        if ( mLoadingDialog != null && mLoadingDialog.isShowing() ) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void afterConnectFail( String flag, JSONObject result, String cache ) throws JSONException {
        super.afterConnectFail( flag, result, cache );
        if ( result != null ) {
            // Shows data.msg from a failed reply when a data object is present.
            if ( result.optJSONObject( "data" ) != null ) {
                String msg = result.optJSONObject( "data" ).optString( "msg" ) + "";
                ToastUtil.showToast( mActivity, msg );
            }
        }
        if ( mLoadingDialog != null && mLoadingDialog.isShowing() ) {
            mLoadingDialog.dismiss();
        }
        // For a failed first SMS request, the countdown is cancelled and onFinish is called by
        // hand, so the button text and clickability come back at once. isFirstSms stays true, so
        // the next tap starts a new request.
        if ( NetConstance.YiBaoBindCard.equals( flag ) ) {
            myCount.cancel();
            myCount.onFinish();
        }

    }

    public void startCountTime() {
        // Each call replaces myCount with a new timer of 60 000 ms that ticks every 1 000 ms.
        myCount = new MyCount( 60000, 1000 );
        myCount.start();
    }

    private class MyCount extends CountDownTimer {

        public MyCount( long millisInFuture, long countDownInterval ) {
            super( millisInFuture, countDownInterval );
        }

        @Override
        public void onFinish() {
            tv_sms.setText( "获取验证码" );
            tv_sms.setClickable( true );
        }

        @Override
        public void onTick( long millisUntilFinished ) {
            // Shows whole seconds left (42 500 ms remaining shows 42) and keeps the button
            // unclickable until onFinish.
            tv_sms.setText( millisUntilFinished / 1000 + "秒后可再发" );
            tv_sms.setClickable( false );
        }
    }

    /**
     * Opens the single-button notice dialog with the given text. Only the tv_logout view in its
     * layout closes it.
     */
    private void showNoticeDialog( final String dialogStr ) {
        final MaterialDialog dialog = MaterialDialog.getMaterialDialog();
        dialog.initDialog( mActivity );
        dialog.showDialog( R.layout.layout_dialog_single_btm, 300, 138, new MaterialDialog.DialogListener() {
            @Override
            public void onNegativeButtonClick() {
                ToastUtil.showToast( mActivity, "Click" );
            }

            @Override
            public void onPositiveButtonClick() {
                ToastUtil.showToast( mActivity, "Click" );
            }

            @Override
            public void handleContentView( View contentView ) {
                contentView.findViewById( R.id.tv_logout ).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        dialog.dismiss();
                    }
                } );
                TextView tv = (TextView) contentView.findViewById( R.id.tv );
                tv.setText( dialogStr );
            }
        } );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops ticks from updating tv_sms after the screen is gone, and
        // dismissing a dialog that is still showing avoids leaking its window.
        if ( myCount != null ) {
            myCount.cancel();
        }
        if ( mLoadingDialog != null && mLoadingDialog.isShowing() ) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog = null;
    }

}
