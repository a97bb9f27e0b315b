/*
 * Full-window splash screen that waits three seconds, then opens Main2Activity and finishes itself
 * so that Back does not return to it.
 */
package com.rensatro.xjd.ui.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.rensatro.xjd.R;
import com.rensatro.xjd.base.BaseActivity;

public class SplashActivity extends BaseActivity{
    @Override
    protected int setContentView() {
        return R.layout.ac_splash;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void beforeInitView() {
        setWindow(true);
    }

    @Override
    protected void initView() {
        // The what value 1 is never read; any message the handler dispatches triggers the jump.
        mHandler.sendEmptyMessageDelayed(1,3000);
    }

    @Override
    protected void bindData2View() {

    }

    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Because dispatchMessage is overridden rather than handleMessage, the navigation runs
            // after the default handling for every message.
            super.dispatchMessage(msg);
            Intent intent = new Intent(mActivity, Main2Activity.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving within the 3 s drops the pending jump, so the home screen does not open.
        mHandler.removeCallbacksAndMessages(null);
    }
}
