/*
 * Screen titled 版本管理 that shows the version name PackageUtil returns for this context. It makes no
 * requests, so its data hooks stay empty.
 */
package com.rensatro.xjd.ui.activity;

import android.widget.TextView;

import com.rensatro.xjd.R;
import com.rensatro.xjd.base.BaseActivity;
import com.utils.module.android.PackageUtil;

public class AppversionActivity extends BaseActivity {
    @Override
    protected int setContentView() {
        return R.layout.ac_app_version;
    }

    @Override
    protected void initView() {
        initTitle( "版本管理" );
        // Looked up in mContentView, which BaseActivity has already inflated and set before
        // initView runs.
        TextView version= (TextView) mContentView.findViewById( R.id.version );
        version.setText( "版本号" + PackageUtil.getVersionName( this ) );
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void beforeInitView() {

    }

    @Override
    protected void bindData2View() {

    }
}
