/*
 * Confirmation screen shown after a submission. It reads an order id from the launching intent and
 * offers either a return to Main2Activity or OrderDetailActivity opened with that same id.
 */
package com.rensatro.xjd.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rensatro.xjd.R;
import com.rensatro.xjd.base.BaseActivity;

/**
 * 成功页面
 */

public class SuccessActivity extends BaseActivity{
    private String id;
    private String blackBox;
    @Override
    protected int setContentView() {
        return R.layout.ac_success;
    }

    @Override
    protected void initData() {
        // getExtras() returns null when the intent carries no extras, so the launching code must
        // pass a Bundle containing id.
        id = getIntent().getExtras().getString("id");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void beforeInitView() {

    }

    @Override
    protected void initView() {
        initTitle("提交成功");
        findViewById(R.id.tv_backhome).setOnClickListener(this);
        findViewById(R.id.tv_jindu).setOnClickListener(this);

    }

    @Override
    protected void bindData2View() {
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Stays null for any other clicked id, so nothing is started.
        Intent intent = null;
        switch (v.getId()){
            case R.id.tv_backhome:
                intent = new Intent(mActivity,Main2Activity.class);
                break;
            case R.id.tv_jindu:
                // The id read in initData is forwarded under the same key.
                Bundle bundle = new Bundle();
                bundle.putString("id",id);
                intent = new Intent(mActivity,OrderDetailActivity.class);
                intent.putExtras(bundle);
                break;
        }
        if(intent!=null){
            startActivity(intent);
        }
    }
}
