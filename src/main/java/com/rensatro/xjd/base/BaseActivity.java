/*
 * Base screen that fixes the set-up order for every subclass and holds shared helpers. onCreate
 * creates the loading dialog, NetService and Gson, then calls beforeInitView and initData,
 * inflates the layout whose id setContentView() returns, installs it, and only then calls initView
 * and bindData2View. Because of that order, initData runs while mContentView is still null and
 * must not touch views. Network replies arrive at afterConnectSuccess and afterConnectFail, which
 * are empty here for subclasses to override. Paging state in currentPage and isLoadMore is changed
 * by the pull-to-refresh handler and by MyRequestLoadMoreListener, and both reload through
 * initData.
 */
package com.rensatro.xjd.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tongdun.android.shell.FMAgent;
import cn.tongdun.android.shell.exception.FMException;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.project.netmodule.net.OnNetCallBack;
import com.rensatro.xjd.R;
import com.rensatro.xjd.bean.User;
import com.rensatro.xjd.net.NetService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.json.JSONException;
import org.json.JSONObject;

import view.dialogloading.LoadingDialog;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener, OnNetCallBack {

    /**
     * Built in onCreate before any hook runs, with this activity passed in, so subclasses can
     * issue requests from beforeInitView onward.
     */
    public NetService mService;
    protected LoadingDialog mLoadingDialog;
    protected Activity mActivity;
    protected Context mContext;
    protected TextView tv_public_title;
    protected TextView tv_public_right;
    protected ImageView img_public_left;
    protected View root;
    protected View mContentView;
    protected Gson gson;
    protected User mUser;
    protected ApplicationInfo info;
    protected boolean isInitSp;
    /**
     * Page number of the list, starting at 1. Pull-to-refresh resets it to 1, and each load-more
     * request adds one before initData runs.
     */
    protected int currentPage = 1;
    protected RecyclerView mRecyclerView;
    /**
     * False for a first load or a refresh and true for a load-more request, so initData can tell
     * the two apart.
     */
    protected boolean isLoadMore;
    protected SwipeRefreshLayout swipeRefreshLayout;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        mUser = User.getInstance();
        super.onCreate( savedInstanceState );
        mActivity = this;
        mContext = this;
        mLoadingDialog = new LoadingDialog( mActivity );
        mService = new NetService( this, mActivity );
        gson = new Gson();
        beforeInitView();
        initData();
        // Inflated with a null parent. root is looked up inside it and stays null when the layout
        // has no view with id root.
        mContentView = View.inflate( this, setContentView(), null );
        root = mContentView.findViewById( R.id.root );

        setContentView( mContentView );
        initView();
        bindData2View();
        try {
            // The FMAgent SDK is set up in production mode each time a screen is created. A
            // failure is only printed, and the screen still opens.
            FMAgent.init( mActivity, FMAgent.ENV_PRODUCTION );
        } catch ( FMException e ) {
            e.printStackTrace();
        }
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        PushAgent.getInstance( mContext ).onAppStart();
    }

    protected boolean isFullScreen() {
        return true;
    }

    protected abstract void initData();

    protected abstract void beforeInitView();

    protected abstract int setContentView();

    protected abstract void initView();

    protected abstract void bindData2View();

    @Override
    public void onClick( View v ) {

        // Only the shared back image is handled here. Subclasses that override onClick call super
        // first and then switch on their own ids.
        switch ( v.getId() ) {
            case R.id.img_public_left:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the MobclickAgent.onPause call in onPause, so analytics sees each screen
        // come and go.
        MobclickAgent.onResume( this );
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause( this );
    }


    /**
     * Looks up the shared title bar inside mContentView, so it must be called from initView or
     * later. Any of the three views may be missing from a layout and is skipped when null. Clicks
     * on the right text reach onClick, where a subclass must handle R.id.tv_public_right itself.
     */
    protected void initTitle( String str ) {
        tv_public_title = (TextView) mContentView.findViewById( R.id.tv_public_title );
        tv_public_right = (TextView) mContentView.findViewById( R.id.tv_public_right );
        img_public_left = (ImageView) mContentView.findViewById( R.id.img_public_left );
        if ( img_public_left != null ) {
            img_public_left.setOnClickListener( this );
        }

        if ( tv_public_right != null ) {
            tv_public_right.setOnClickListener( BaseActivity.this );
        }

        if ( tv_public_title != null ) {
            tv_public_title.setText( str );
        }

    }

    /**
     * requestWindowFeature only works before content is set, and onCreate sets content itself, so
     * this must be called from beforeInitView. With false, or below API 19, it does nothing.
     */
    @TargetApi( Build.VERSION_CODES.KITKAT )
    protected void initWindow( boolean isTranslucent ) {
        if ( isTranslucent ) {
            if ( Build.VERSION.SDK_INT >= 19 ) {
                requestWindowFeature( Window.FEATURE_NO_TITLE );
                getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
            }
        }
    }

    @Override
    public void afterConnectSuccess( String flag, JSONObject request ) throws JSONException {

    }

    @Override
    public void afterConnectFail( String flag, JSONObject result, String cache ) throws JSONException {

    }

    /**
     * Takes the same steps as initWindow and has the same need to be called from beforeInitView.
     */
    protected void setWindow( boolean isTranslucent ) {
        if ( isTranslucent ) {
            if ( Build.VERSION.SDK_INT >= 19 ) {
                requestWindowFeature( Window.FEATURE_NO_TITLE );
                getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
            }
        }
    }


    /**
     * Wires an optional pull-to-refresh view (R.id.srl) and an optional list
     * (R.id.id_recyclerview) from the inflated layout. A layout may hold either, both or neither,
     * and a list that is found gets a vertical LinearLayoutManager.
     */
    protected void initSp() {
        swipeRefreshLayout = (SwipeRefreshLayout)mContentView.findViewById( R.id.srl );
        swipeRefresh( swipeRefreshLayout );
        mRecyclerView = (RecyclerView) mContentView.findViewById( R.id.id_recyclerview );
        if ( mRecyclerView != null ) {
            mRecyclerView.setLayoutManager( new LinearLayoutManager( mActivity ) );
        }
        isInitSp = false;
    }


    private void swipeRefresh( SwipeRefreshLayout swipeRefreshView ) {
        if (swipeRefreshLayout != null) {
            swipeRefreshView.setProgressBackgroundColorSchemeResource( android.R.color.white );
            swipeRefreshView.setColorSchemeResources( android.R.color.holo_blue_light,
                    android.R.color.holo_red_light, android.R.color.holo_orange_light,
                    android.R.color.holo_green_light );
            swipeRefreshView.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // With no list, the refreshView hook runs. With a list, paging restarts: for
                    // example, after pages 1 to 3 were loaded, currentPage goes back to 1 and
                    // isLoadMore to false before initData reloads.
                    if ( mRecyclerView == null) {
                        refreshView();
                    } else {
                        currentPage = 1;
                        isLoadMore = false;
                        initData();
                    }

                }

            } );
        }
    }

    /**
     * Empty hook for screens that have pull-to-refresh but no list.
     */
    protected void refreshView() {

    }

    /**
     * 适配：每次取资源时重置为默认配置
     */
    @Override
    public Resources getResources() {
        // Applies a fresh default Configuration on every call, so settings such as the user's font
        // scale are replaced by defaults (fontScale 1) whenever resources are read.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration( config, res.getDisplayMetrics() );
        return res;
    }

    /**
     * Load-more listener for a BaseQuickAdapter. It moves to the next page (for example,
     * currentPage 2 becomes 3), sets isLoadMore to true and calls initData to fetch that page.
     */
    public class MyRequestLoadMoreListener implements  BaseQuickAdapter.RequestLoadMoreListener{

        @Override
        public void onLoadMoreRequested() {
            BaseActivity.this.currentPage++;
            BaseActivity.this.isLoadMore = true;
            BaseActivity.this.initData();
        }
    }
}
