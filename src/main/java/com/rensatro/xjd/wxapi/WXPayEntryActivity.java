/*
 * initView shows the values that initData read from the extras. Without extras, isSuccess stays
 * false and the screen reports failure.
 */
package com.rensatro.xjd.wxapi;

import android.os.Bundle;
import android.widget.TextView;

import com.rensatro.xjd.R;
import com.rensatro.xjd.base.BaseActivity;

/**
 * Pay result screen: success or failure from the extra isSuccess, and the extra msg.
 */
public class WXPayEntryActivity extends BaseActivity {
    private boolean isSuccess;
    private String msg;

    @Override
    protected int setContentView() {
        return R.layout.ac_pay_result;
    }

    @Override
    protected void initData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isSuccess = extras.getBoolean("isSuccess");
            msg = extras.getString("msg");
        }
    }

    @Override
    protected void beforeInitView() {

    }

    @Override
    protected void initView() {
        initTitle("支付结果");
        TextView tv_result = (TextView) findViewById(R.id.tv_result);
        tv_result.setText(isSuccess ? "支付成功" : "支付失败");
        // An empty or missing msg adds no second line.
        if (msg != null && msg.length() > 0)
            tv_result.append("\n" + msg);
    }

    @Override
    protected void bindData2View() {

    }
}
