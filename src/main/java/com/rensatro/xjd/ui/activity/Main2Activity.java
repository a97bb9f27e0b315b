/*
 * Loads app-wide info from Index on start and, when a token is present, the user's order list,
 * whose records fill the history list. Clicks on the entry views open the login, bank, feedback,
 * setting and version screens. A child screen that answers result code 2 reruns initData, so
 * orders appear after login. Both network callbacks stop the pull-to-refresh spinner, and a
 * failure shows data.msg as a toast when the reply has a data object.
 */
package com.rensatro.xjd.ui.activity;

import android.content.Intent;
import android.view.View;

import com.rensatro.xjd.R;
import com.rensatro.xjd.adapter.RecylerHistoryAdapter;
import com.rensatro.xjd.base.BaseActivity;
import com.rensatro.xjd.bean.LoanInoBean;
import com.rensatro.xjd.constance.NetConstance;
import com.utils.module.StringUtils;
import com.utils.module.android.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页: the entries to the other screens and the signed-in user's orders.
 */
public class Main2Activity extends BaseActivity {
    /**
     * Holds one JSONObject per order record from GetOrderList.
     */
    private RecylerHistoryAdapter mAdapter;

    @Override
    protected int setContentView() {
        return R.layout.ac_main2;
    }

    @Override
    protected void initData() {
        mService.index(NetConstance.Index);
        // Without a token the order list is not requested, so a signed-out user gets only the
        // Index data.
        if (!StringUtils.isEmpty(mUser.getToken())) {
            mService.getOrderList(NetConstance.GetOrderList);
        }
    }

    @Override
    protected void beforeInitView() {

    }

    @Override
    protected void initView() {
        initTitle(getString(R.string.app_name));
        initSp();
        mAdapter = new RecylerHistoryAdapter(R.layout.item_history);
        mRecyclerView.setAdapter(mAdapter);
        findViewById(R.id.tv_login).setOnClickListener(this);
        findViewById(R.id.tv_bank).setOnClickListener(this);
        findViewById(R.id.tv_feedback).setOnClickListener(this);
        findViewById(R.id.tv_setting).setOnClickListener(this);
        findViewById(R.id.tv_version).setOnClickListener(this);
    }

    @Override
    protected void bindData2View() {

    }

    @Override
    public void onClick(View v) {
        // The base class sees every click before the switch below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_login:
                // LoginActivity answers 2 once signed in.
                startActivityForResult(new Intent(mActivity, LoginActivity.class), 1);
                break;
            case R.id.tv_bank:
                startActivity(new Intent(mActivity, MyBankActivity.class));
                break;
            case R.id.tv_feedback:
                startActivity(new Intent(mActivity, FeedBackActivity.class));
                break;
            case R.id.tv_setting:
                startActivity(new Intent(mActivity, SettingActivity.class));
                break;
            case R.id.tv_version:
                startActivity(new Intent(mActivity, AppversionActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 2 reloads. The request code is not checked, so any child that answers 2
        // triggers the reload.
        if (resultCode == 2) {
            initData();
        }
    }

    @Override
    public void afterConnectSuccess(String flag, JSONObject request) throws JSONException {
        super.afterConnectSuccess(flag, request);
        // Stopped on every successful reply, whichever request it answers.
        swipeRefreshLayout.setRefreshing(false);
        if (NetConstance.Index.equals(flag)) {
            // Stores the agreement page and the WeChat key for later screens.
            LoanInoBean.getInstance().setData(request.optJSONObject("data"));
        } else if (NetConstance.GetOrderList.equals(flag)) {
            // A missing records array gives an empty list, which setNewData puts in place of the
            // shown orders.
            JSONArray array = request.optJSONObject("data").optJSONArray("records");
            ArrayList<JSONObject> list = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                list.add(array.optJSONObject(i));
            }
            mAdapter.setNewData(list);
        }
    }

    @Override
    public void afterConnectFail(String flag, JSONObject result, String cache) throws JSONException {
        super.afterConnectFail(flag, result, cache);
        swipeRefreshLayout.setRefreshing(false);
        // Toasts only when the server replied with a data object. A failed request, with a null
        // result, shows nothing here beyond what the base class does.
        if (result != null && result.optJSONObject("data") != null) {
            ToastUtil.showToast(mActivity, result.optJSONObject("data").optString("msg"));
        }
    }
}
