/*
 * Logs a user in by phone number and SMS code. Tapping the code button validates the number and
 * opens a dialog with an image captcha. A captcha of at least 4 characters sends the SMS request
 * along with the captcha's random image id, and a 60-second countdown keeps the button disabled
 * meanwhile. The start button sends the phone number captured in verifyPhone together with the
 * typed code. afterConnectSuccess treats SendSms replies as a message and any other success as a
 * login. For a login it stores the user, registers a Umeng push alias, posts an EventBus event,
 * sets result 2 and finishes.
 */
package com.rensatro.xjd.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rensatro.xjd.R;
import com.rensatro.xjd.base.BaseActivity;
import com.rensatro.xjd.bean.LoanInoBean;
import com.rensatro.xjd.bean.User;
import com.rensatro.xjd.constance.NetConstance;
import com.rensatro.xjd.ui.activity.webview.WebViewActivity2;
import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.utils.module.StringUtils;
import com.utils.module.android.ToastUtil;
import com.utils.module.reload.CountDownTimer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private EditText et_phone, et_sms;
    private TextView verify_text;
    /**
     * Captcha text; empty means the next tap on the code button opens the captcha dialog. It is
     * cleared on cancel, on input that is too short, and after responses.
     */
    private String imgConfirm = "";
    /**
     * Random id used both in the captcha image URL and in the SMS request, so the typed text can
     * be matched to the image shown.
     */
    private String imgFlag;
    private MyCount myCount;
    /**
     * phone_num is set only in verifyPhone, so login uses the number validated there rather than
     * the field's current text.
     */
    private String phone_num, mSms;
    /**
     * Kept so verifyPhone can refuse to open a second captcha dialog while one is showing.
     */
    public AlertDialog dialog;


    @Override
    protected int setContentView() {
        return R.layout.ac_login;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void beforeInitView() {
    }

    @Override
    protected void initView() {
        initTitle("登录");
        mLoadingDialog.setMessage("登录中...");
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_sms = (EditText) findViewById(R.id.et_sms);
        verify_text = (TextView) findViewById(R.id.verify_text);
        verify_text.setOnClickListener(this);
        findViewById(R.id.tv_start).setOnClickListener(this);
        findViewById(R.id.tv_aggrement).setOnClickListener(this);
    }

    @Override
    protected void bindData2View() {

    }

    @Override
    public void onClick(View v) {
        // Hides the soft keyboard before any click is handled.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_phone.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        super.onClick(v);
        switch (v.getId()) {
            case R.id.verify_text:
                // The countdown makes the view unclickable in onTick, so taps are ignored until
                // onFinish runs.
                if (verify_text.isClickable()) {
                    verifyPhone();
                }

                break;
            case R.id.tv_start:
                mSms = et_sms.getText().toString().trim();
                mService.loginBySms(NetConstance.LoginBySms, phone_num, mSms);
                mLoadingDialog.show();
                break;
            case R.id.tv_aggrement:
                Intent intent = new Intent(mActivity, WebViewActivity2.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", "协议");
                bundle.putString("url", LoanInoBean.getInstance().getH5AppAllProtocol());
                intent.putExtras(bundle);
                startActivity(intent);
                break;

        }
    }

    private void verifyPhone() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        phone_num = et_phone.getText().toString();
        if (!StringUtils.isMobileNO(phone_num)) {
            ToastUtil.showToast(this, "请输入正确的手机号码哟~");
        } else if (imgConfirm == null || imgConfirm.equals("")) {
            // 创建一个view
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialog);
            LayoutInflater factory = LayoutInflater.from(this);
            final View contentView = factory.inflate(
                    R.layout.dialog_login_confirm, null);
            builder.setView(contentView);
            final ImageView iv_img_flag = (ImageView) contentView.findViewById(R.id.iv_img_flag);
            final EditText et_img_code = (EditText) contentView.findViewById(R.id.et_img_code);
            // Loads a first captcha; tapping the image loads a fresh one with a new imgFlag.
            initImg(iv_img_flag);
            iv_img_flag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initImg(iv_img_flag);
                }
            });
            contentView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    imgConfirm = "";
                }
            });
            contentView.findViewById(R.id.tv_enter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgConfirm = et_img_code.getText().toString().trim();
                    // Codes shorter than 4 characters are rejected here and the dialog stays open;
                    // imgConfirm is cleared so that a later tap opens the dialog again.
                    if (imgConfirm.length() < 4) {
                        imgConfirm = "";
                        ToastUtil.showToast(LoginActivity.this, "请输入有效的验证码");
                    } else {
                        dialog.dismiss();
                        // The countdown starts as soon as the request is sent, before any reply; a
                        // failed reply stops it again in afterConnectFail.
                        mService.sendSms(NetConstance.SendSms, phone_num, imgConfirm, imgFlag);
                        startCountTime();
                    }
                }
            });

            builder.setCancelable(true);
            // A new dialog is built on each call and replaces the earlier reference, which the
            // guard at the top of verifyPhone checks.
            dialog = null;
            dialog = builder.create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    private void initImg(ImageView showingImg) {
        // Math.random is in [0,1), so multi is in [1,10) and imgFlag is an integer from 1000 to
        // 9999; for example 0.5 gives 5.5 and "5500".
        double multi = Math.random() * 9 + 1;
        imgFlag = "" + (int) (multi * 1000);
        Glide.with(mContext)
                .load(NetConstance.CurrentHost + NetConstance.ImgConfirm + imgFlag)
                .placeholder(R.mipmap.img_empty)
                .crossFade()
                .into(showingImg);
    }

    private void pushNet() {
        mService.loginByMsm(NetConstance.CurrentHost, phone_num, mSms);
    }

    @Override
    public void afterConnectSuccess(String flag, JSONObject request) throws JSONException {
        super.afterConnectSuccess(flag, request);
        if (request != null) {
            // Only the data object of the response is used below.
            request = request.optJSONObject("data");
        }

        // Cleared on every success so the next tap on the code button asks for a new captcha.
        imgConfirm = "";
        if (NetConstance.SendSms.equals(flag)) {
            ToastUtil.showToast(mActivity, request.optString("msg"));
        } else {//登录成功
            // Every flag other than SendSms is treated as the login reply.
            ToastUtil.showToast(mActivity, "登录成功");
            mUser.login(mActivity, request);
            mLoadingDialog.dismiss();
            PushAgent mPushAgent = PushAgent.getInstance(this);
            // The push alias is the user's phone number under the alias type "Phone_Count"; its
            // callback only logs the outcome.
            mPushAgent.addAlias(User.getInstance().getPhoneNo(), "Phone_Count", new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean b, String s) {
                    Log.e("Umeng_Log", "onMessage " + b + "  " + s);
                }
            });
            mPushAgent.enable(new IUmengCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(String s, String s1) {

                }
            });
            // Posts "1" to EventBus subscribers and returns result code 2 to the caller before
            // closing.
            EventBus.getDefault().post("1");
            setResult(2);
            finish();
        }

    }

    @Override
    public void afterConnectFail(String flag, JSONObject result, String cache) throws JSONException {
        super.afterConnectFail(flag, result, cache);
        if (result != null) {
            result = result.optJSONObject("data");
        }
        // On an SMS failure the countdown is cancelled and onFinish is called directly, so the
        // button is enabled again at once.
        if (NetConstance.SendSms.equals(flag)) {
            if (result != null) {
                ToastUtil.showToast(mActivity, result.optString("msg"));
            }
            myCount.cancel();
            myCount.onFinish();
            imgConfirm = "";
        } else {
            if (result != null) {
                ToastUtil.showToast(mActivity, result.optString("msg"));
            }
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }
    }


    /**
     * Drives the code button's label: each tick shows the remaining whole seconds, and finishing
     * restores the label and clickability.
     */
    private class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            verify_text.setText("获取验证码");
            verify_text.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // For example 45000 ms remaining shows "45秒后可再发".
            verify_text
                    .setText(millisUntilFinished / 1000 + "秒后可再发");
            verify_text.setClickable(false);
        }
    }

    public void startCountTime() {
        // Runs 60 seconds in total with one tick per second.
        myCount = new MyCount(60000, 1000);
        myCount.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the ticks from updating verify_text after the activity is destroyed.
        if (myCount != null) {
            myCount.cancel();
        }
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog = null;
    }

}
