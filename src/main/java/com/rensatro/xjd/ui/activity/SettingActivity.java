/*
 * Settings screen whose one action is logging out. Tapping tv_logout opens a confirmation dialog;
 * confirming it closes the dialog, shows the loading dialog and sends the logout request through
 * mService. The reply comes back through afterConnectSuccess or afterConnectFail. On success the
 * stored user and the LoanInoBean instance are cleared and Main2Activity is opened; on failure the
 * reply's message is shown as a toast.
 */
package com.rensatro.xjd.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rensatro.xjd.R;
import com.rensatro.xjd.base.BaseActivity;
import com.rensatro.xjd.bean.LoanInoBean;
import com.rensatro.xjd.constance.NetConstance;
import com.rensatro.xjd.view.MaterialDialog;
import com.utils.module.android.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置页面
 */

public class SettingActivity extends BaseActivity{

    @Override
    protected int setContentView() {
        return R.layout.ac_setting;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void beforeInitView() {

    }

    @Override
    protected void initView() {
        initTitle("设置");
        // Set here so the loading dialog that appears after confirming carries the logging-out
        // message.
        mLoadingDialog.setMessage("退出中...");
        // The activity itself is the listener, and onClick below routes by view id.
        findViewById(R.id.tv_logout).setOnClickListener(this);

    }

    @Override
    protected void bindData2View() {

    }

    @Override
    public void onClick(View v) {
        // Base handling runs first. Of all the ids, only tv_logout is acted on here.
        super.onClick(v);
        switch (v.getId()){
            case R.id.tv_logout:
                showLogoutDialog();
                break;
        }
    }

    private void showLogoutDialog() {
        // Held in a final local so the click listeners inside the dialog can dismiss it.
        final MaterialDialog dialog = MaterialDialog.getMaterialDialog();
        dialog.initDialog(mActivity);
        // handleContentView receives the inflated logout_dialog view and wires its two text
        // buttons. The values 270 and 125 are the size passed to showDialog.
        dialog.showDialog(R.layout.logout_dialog, 270, 125, new MaterialDialog.DialogListener() {
            @Override
            public void handleContentView(View contentView) {
                ((TextView)contentView.findViewById(R.id.tv)).setText("确定要退出哆哆有米吗?");
                contentView.findViewById(R.id.tv_nologout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // This tv_logout is looked up in the dialog's view, not the activity's, so it is
                // the confirm button rather than the one that opened the dialog.
                contentView.findViewById(R.id.tv_logout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The dialog closes before the request is sent, so only the loading dialog
                        // is on screen while waiting. The result arrives in afterConnectSuccess or
                        // afterConnectFail.
                        mLoadingDialog.show();
                        mService.logout(NetConstance.Logout);
                    }
                });
            }

            // The dialog's own negative and positive callbacks only show a toast. The user's real
            // choices are the two buttons wired in handleContentView.
            @Override
            public void onNegativeButtonClick() {
                ToastUtil.showToast(mActivity,"Click");
            }

            @Override
            public void onPositiveButtonClick() {
                ToastUtil.showToast(mActivity,"Click");
            }
        });
    }

    @Override
    public void afterConnectSuccess(String flag, JSONObject request) throws JSONException {
        // The flag is not checked, because the logout call is the one request sent from this
        // screen's code, so a success means the logout was accepted.
        super.afterConnectSuccess(flag, request);
        logout();
    }

    /**
     * 重置本地用户信息
     */
    private void logout(){
        // Local user data and loan info are cleared before navigating, so the next screen finds no
        // stored user.
        mUser.clear(mActivity);
        LoanInoBean.getInstance().clean();
        if(mLoadingDialog!=null&&mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
        ToastUtil.showToast(mActivity,"退出成功");
        // Started without intent flags, so this activity stays on the back stack beneath
        // Main2Activity.
        Intent intent = new Intent(mActivity,Main2Activity.class);
        startActivity(intent);
    }

    @Override
    public void afterConnectFail(String flag, JSONObject result, String cache) throws JSONException {
        super.afterConnectFail(flag, result, cache);
        if(result!=null){
            // getJSONObject throws JSONException when data is absent or not an object, and that
            // exception leaves this method as declared. optString below gives an empty string when
            // msg is absent.
            JSONObject jsonObject = result.getJSONObject("data");
            if(jsonObject!=null){
                ToastUtil.showToast(mActivity,jsonObject.optString("msg"));
            }
        }
    }
}
