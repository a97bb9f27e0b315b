/*
 * Blank template screen. It inflates ac_templet, sets an empty title and a loading message, and
 * leaves every other setup hook empty.
 */
package com.rensatro.xjd.ui.activity;

import com.rensatro.xjd.R;
import com.rensatro.xjd.base.BaseActivity;

/**
 * 模板页面
 */

public class TempletActivity extends BaseActivity{

    @Override
    protected int setContentView() {
        return R.layout.ac_templet;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void beforeInitView() {

    }

    @Override
    protected void initView() {
        initTitle("");
        mLoadingDialog.setMessage("加载中...");

    }

    @Override
    protected void bindData2View() {

    }
}
