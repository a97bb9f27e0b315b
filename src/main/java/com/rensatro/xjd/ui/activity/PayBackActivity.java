/*
 * Shows how much is still owed on an order, lets the user pick a repayment method and starts the
 * payment flow for that method. initData sends the order-detail and bank-list requests.
 * afterConnectSuccess routes each response by its request flag: it fills in the amounts, the
 * adapter's method and bank lists, or starts an Alipay, WeChat, bank-card or web-page payment. The
 * adapter reports the user's pick through choosePayType, which stores payType and bankCardNum for
 * onClick to read when the start button is pressed. Alipay results come back from a worker thread
 * through mHandler, and web payments return through onActivityResult with request code 101, which
 * asks the server for order progress to decide the outcome.
 */
package com.rensatro.xjd.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.reflect.TypeToken;
import com.rensatro.xjd.R;
import com.rensatro.xjd.adapter.PayAdapter;
import com.rensatro.xjd.base.BaseActivity;
import com.rensatro.xjd.bean.AuthResult;
import com.rensatro.xjd.bean.BankBean;
import com.rensatro.xjd.bean.LoanInoBean;
import com.rensatro.xjd.bean.PayResult;
import com.rensatro.xjd.bean.PayTypeBean;
import com.rensatro.xjd.constance.NetConstance;
import com.rensatro.xjd.interfacelogic.ChoosePayTypeListener;
import com.rensatro.xjd.ui.activity.webview.WebViewPayActivity;
import com.rensatro.xjd.utils.LyqbLogger;
import com.rensatro.xjd.view.MaterialDialog;
import com.rensatro.xjd.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.utils.module.MathUtil;
import com.utils.module.StringUtils;
import com.utils.module.android.ToastUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayBackActivity extends BaseActivity implements ChoosePayTypeListener {
    private TextView tv_loanmoney;
    private TextView tv_money;
    /**
     * Created only in wechatPay, just before the PayWeChat request goes out, so the later
     * PayWeChat response in afterConnectSuccess uses the instance built for that click.
     */
    IWXAPI msgApi;
    /**
     * Read from the launching intent's "id" extra in initData and stays null without extras; sent
     * with the bank-card, JuHePayAction and order-progress requests and passed on to
     * SuccessActivity.
     */
    private String orderId;
    private PayAdapter mAdapter;
    /**
     * Holds the order detail's "des1" text for showLoanDialog; it is null until the order-detail
     * response has arrived.
     */
    private String dialogStr;
    /**
     * Supplied by the adapter through choosePayType and sent with the BankCardActivePay request
     * when payType is 3.
     */
    private String bankCardNum;
    /**
     * viewflag and rl_overmoney start in their layout state, and only the order-detail branch
     * changes them, making both visible when overMoney is positive.
     */
    private View viewflag;
    private View rl_overmoney;
    private TextView tv_overmoney;

    @Override
    protected int setContentView() {
        return R.layout.ac_payback;
    }


    /**
     * Message codes that let mHandler tell an Alipay pay result from an auth result; startPay
     * posts SDK_PAY_FLAG.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    /**
     * Built as a field initializer while the activity is constructed on the main thread, so
     * messages posted from payThread are handled on the main thread, where toasts, setResult and
     * finish can run.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.showToast(PayBackActivity.this, "提交成功，请关注订单进度");
                        Intent intent = new Intent();
                        // Result code 1 tells the calling screen that repayment was submitted, the
                        // same signal the bank-card success branch sends.
                        setResult(1, intent);
                        finish();


                    } else {
                        Toast.makeText(PayBackActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        // On any status other than success, WXPayEntryActivity opens with
                        // isSuccess false and no "msg" extra, unlike the bank-card failure path,
                        // which adds the server message.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isSuccess", false);
                        Intent intent = new Intent(mActivity, WXPayEntryActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);

                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(PayBackActivity.this, "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(PayBackActivity.this, "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void initData() {

        // Shows the loading dialog only when it is not already up, so overlapping refreshes don't
        // call show twice; the response callbacks dismiss it.
        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            mLoadingDialog.setMessage("请求中...");
            mLoadingDialog.show();
        }
        mService.getOrderDetail(NetConstance.GetOrderDetail);
        mService.getBankList(NetConstance.GetBankList);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            orderId = extras.getString("id");

        }
        mArrayList = new ArrayList<>();

    }

    @Override
    protected void beforeInitView() {

    }

    @Override
    protected void initView() {
        initTitle("立即还款");

        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_loanmoney = (TextView) findViewById(R.id.tv_loanmoney);
        viewflag = findViewById(R.id.viewflag);
        rl_overmoney = findViewById(R.id.rl_overmoney);
        tv_overmoney = (TextView) findViewById(R.id.tv_overmoney);
        mRecyclerView = (RecyclerView) findViewById(R.id.recylerv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new PayAdapter(R.layout.adapter_pay);
        mAdapter.openLoadAnimation(1);
        // Load-more is turned off and footers removed because the list holds only the fixed set of
        // methods from one order-detail response.
        mAdapter.setEnableLoadMore(false);
        mAdapter.removeAllFooterView();
        mAdapter.setChoosePayTypeListener(this);
        mRecyclerView.setAdapter(mAdapter);
        initSp();
        findViewById(R.id.tv_start).setOnClickListener(this);
        findViewById(R.id.img_question).setOnClickListener(this);

    }

    @Override
    protected void bindData2View() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_question:
                showLoanDialog();
                break;

            case R.id.tv_start:
                // payType stays -1 until choosePayType has run at least once, so pressing start
                // before picking a method only shows a reminder.
                if (payType == -1) {
                    ToastUtil.showToast(mActivity, "请选择还款方式哦!");
                } else {
                    mLoadingDialog.show();
                    // payType is the numeric id of the chosen payList entry: 1 asks for an Alipay
                    // order string, 2 starts WeChat, 3 charges the chosen bank card, 4 and 5 call
                    // JuHePayAction with "1" and "3", and 6 opens the entry's remark as a URL.
                    switch (payType) {
                        case 1:
                            //支付宝支付
                            mService.getZFBInfo(NetConstance.GetZFBInfo, "1");
                            break;
                        case 2:
                            //微信支付
                            wechatPay();
                            break;
                        case 3:
                            //银行卡主动还款
                            mService.startPayBank(NetConstance.BankCardActivePay, bankCardNum, orderId);
                            break;
                        case 4:
                            mService.getPayInfo(NetConstance.JuHePayAction, orderId, "1");
                            break;
                        case 5:
                            mService.getPayInfo(NetConstance.JuHePayAction, orderId, "3");
                            break;
                        case 6:
                            // 打开支付方式备注中的网页进行还款
                            Bundle bundle = new Bundle();
                            // The remark of the chosen PayTypeBean is used as the page address,
                            // and request code 101 sends control to onActivityResult when that
                            // page closes.
                            bundle.putString("url", mPayTypeBean.getRemark());
                            bundle.putString("title", "立即还款");
                            Intent intent = new Intent(mActivity, WebViewPayActivity.class);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 101);
                            break;
                    }
                }
                break;

        }
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread and hands its result map
     * to mHandler with SDK_PAY_FLAG instead of touching views directly.
     */
    private void startPay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(PayBackActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    @Override
    public void afterConnectFail(String flag, JSONObject result, String cache) throws JSONException {
        super.afterConnectFail(flag, result, cache);
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (NetConstance.BankCardActivePay.equals(flag)) {
            //提交失败
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSuccess", false);
            if (result != null && result.optJSONObject("data") != null) {
                bundle.putString("msg", result.optJSONObject("data").optString("msg"));
            }
            Intent intent = new Intent(mActivity, WXPayEntryActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            if (result != null && result.optJSONObject("data") != null) {
                JSONObject object = result.optJSONObject("data");
                ToastUtil.showToast(mActivity, object.optString("msg") + "");
            }
        }
    }

    @Override
    public void afterConnectSuccess(String flag, JSONObject request) throws JSONException {
        super.afterConnectSuccess(flag, request);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        if (NetConstance.GetOrderDetail.equals(flag)) {
            JSONObject object = request.optJSONObject("data");

            double all = Double.parseDouble(object.optString("totalMoney"));
            double pay = Double.parseDouble(object.optString("payMoney"));
            // The amount owed is totalMoney minus payMoney and is never shown below zero:
            // totalMoney "1000" with payMoney "300" gives 700, formatted by
            // MathUtil.getTwoDecimal, while payMoney "1200" gives -200 and the text "0.00".
            double need = all - pay;
            if (need > 0) {
                tv_money.setText(MathUtil.getTwoDecimal(need));
            } else {
                tv_money.setText("0.00");
            }
            tv_loanmoney.setText(MathUtil.getTwoDecimal(Double.parseDouble(object.optString("deviceMoney"))) + "元");
            String overMoney = object.optString("overMoney");
            // An empty overMoney is checked before parsing, and only a value above zero makes the
            // overdue row visible; this branch never hides it again.
            if (!StringUtils.isEmpty(overMoney) && Double.parseDouble(overMoney) > 0) {
                tv_overmoney.setText(overMoney + "元");
                rl_overmoney.setVisibility(View.VISIBLE);
                viewflag.setVisibility(View.VISIBLE);
            }
            dialogStr = object.optString("des1");
            // The list is cleared before it is refilled so that a refresh does not add duplicates.
            // Only entries with enable "1" are kept, each marked selected. If payList is missing
            // or empty, the adapter is not given new data.
            mArrayList.clear();
            JSONArray array = object.optJSONArray("payList");
            if (array != null && array.length() != 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.optJSONObject(i);
                    if ("1".equals(jsonObject.optString("enable"))) {
                        PayTypeBean mPayTypeBean = new PayTypeBean();
                        mPayTypeBean.setImg(jsonObject.optString("img"));
                        mPayTypeBean.setName(jsonObject.optString("name"));
                        mPayTypeBean.setRemark(jsonObject.optString("remark"));
                        // This id is later parsed to an int by choosePayType and picks the branch
                        // in onClick, so it must be a numeric string.
                        mPayTypeBean.setId(jsonObject.optString("id"));
                        mPayTypeBean.setSelected(true);
                        mPayTypeBean.setEnable("1");
                        mArrayList.add(mPayTypeBean);
                    }

                }

                mAdapter.setNewData(mArrayList);
                mAdapter.notifyDataSetChanged();
            }

        } else if (NetConstance.BankCardActivePay.equals(flag)) {
            ToastUtil.showToast(this, "提交成功，请关注订单进度");
            Intent intent = new Intent();
            setResult(1, intent);
            finish();

        } else if (NetConstance.GetZFBInfo.equals(flag)) {
            // data is the signed order string that startPay passes to payV2; an empty value stops
            // the flow with a network-error toast.
            String data = request.optString("data");
            if (StringUtils.isEmpty(data)) {
                ToastUtil.showToast(mActivity, "网络异常");
            } else {
                startPay(data);
            }

        } else if (NetConstance.PayWeChat.equals(flag)) {
            JSONObject req = request.optJSONObject("data");

            // The PayReq fields are copied one by one from the server's data object. checkArgs is
            // only logged, and sendReq is called whatever it returns.
            PayReq request2 = new PayReq();
            request2.packageValue = req.optString("package");
            request2.appId = req.optString("appid");
            request2.sign = req.optString("sign");
            request2.partnerId = req.optString("partnerid");
            request2.prepayId = req.optString("prepayid");
            request2.nonceStr = req.optString("noncestr");
            request2.timeStamp = req.optString("timestamp");
            Log.d("jim", "check args " + request2.checkArgs() + "");
            Log.d("jim", "send return :" + msgApi.sendReq(request2));
        } else if (NetConstance.JuHePayAction.equals(flag)) {
            JSONObject req = request.optJSONObject("data");
            // The JuHePayAction response supplies the page URL, opened with request code 101 just
            // like payType 6, so both web flows end in the same progress check.
            Intent intent = new Intent(mActivity, WebViewPayActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("url", req.optString("url"));
            bundle.putString("title", "立即还款");
            intent.putExtras(bundle);
            startActivityForResult(intent, 101);
        } else if (NetConstance.OrderProgress.equals(flag)) {
            JSONObject response = request.optJSONObject("data");
            response.optInt("status");
            Log.e("", "");

            // Only status 9 and 12 count as failure, showing a retry toast and keeping the screen
            // open; every other status opens SuccessActivity with orderId and closes this screen.
            int status = response.optInt("status");
            if (9 != status && 12 != status) {

                ToastUtil.showToast(mActivity, "提交成功!等待同步!");
                Bundle bundle = new Bundle();
                bundle.putString("id", orderId);
                Intent intent = new Intent(mActivity, SuccessActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();

            } else {
                ToastUtil.showToast(mActivity, "还款失败,刷新重试!");

            }
        } else if (NetConstance.GetBankList.equals(flag)) {
            // A null response leaves the adapter's bank list as it was; a missing data object or
            // records array still replaces it with an empty list.
            if (request == null) {
                return;
            } else {
                JSONObject data = request.optJSONObject("data");
                JSONArray array = data == null ? null : data.optJSONArray("records");
                // The records array is parsed straight into BankBean objects for the adapter's
                // bank-card choice; without data or records the list is empty.
                ArrayList<BankBean> list = gson.fromJson(array == null ? "[]" : array.toString(), new TypeToken<ArrayList<BankBean>>() {
                }.getType());
                mAdapter.setBankList(list);
                mAdapter.notifyDataSetChanged();
            }

        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                mLoadingDialog.setMessage("请求中...");
                mLoadingDialog.show();
            }
            mService.orderProgress(NetConstance.OrderProgress, orderId);
        }
    }

    @Override
    protected void refreshView() {
        super.refreshView();
        initData();
    }

    private void wechatPay() {

        // The same LoanInoBean key serves as the app id for both createWXAPI and registerApp, and
        // registration happens before the payment parameters are requested.
        msgApi = WXAPIFactory.createWXAPI(mActivity, LoanInoBean.getInstance().getWechatAppkey());
        msgApi.registerApp(LoanInoBean.getInstance().getWechatAppkey());
        mService.payWeChat(NetConstance.PayWeChat);
    }


    /**
     * 显示还款说明弹窗
     */
    private void showLoanDialog() {

        // MaterialDialog.getMaterialDialog returns a shared instance, so initDialog binds it to
        // this activity on every call before it is shown.
        final MaterialDialog dialog = MaterialDialog.getMaterialDialog();
        dialog.initDialog(mActivity);
        dialog.showDialog(R.layout.layout_dialog_single_btm, 300, 150, new MaterialDialog.DialogListener() {
            @Override
            public void onNegativeButtonClick() {
                ToastUtil.showToast(mActivity, "Click");

            }

            @Override
            public void onPositiveButtonClick() {
                ToastUtil.showToast(mActivity, "Click");

            }

            @Override
            public void handleContentView(View contentView) {
                // Only tv_logout closes the dialog; the body text is dialogStr, which is still
                // null if the order detail has not loaded.
                contentView.findViewById(R.id.tv_logout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                ((TextView) contentView.findViewById(R.id.tv)).setText(dialogStr);
            }
        });
    }

    /**
     * mPayTypeBean and payType are replaced together on each choosePayType call; -1 for payType
     * means nothing chosen.
     */
    private PayTypeBean mPayTypeBean;
    private int payType = -1;
    private ArrayList mArrayList;

    @Override
    public void choosePayType(PayTypeBean bean, String bankCardNum) {
        this.mPayTypeBean = bean;
        this.bankCardNum = bankCardNum;
        // Integer.parseInt throws on a non-numeric id, so the server's payList ids must be
        // integers for a choice to register.
        payType = Integer.parseInt(this.mPayTypeBean.getId());
        LyqbLogger.log(bankCardNum + "   " + payType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog before nulling it keeps it from staying attached to a destroyed
        // window; afterwards the null checks in the callbacks skip it.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog = null;
    }
}
