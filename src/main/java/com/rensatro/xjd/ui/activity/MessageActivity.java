/*
 * Requests the message list on start and shows each record in a plain list, with its title and
 * content on two lines. Each reply replaces the rows shown before. A failed reply shows data.msg
 * as a toast when present.
 */
package com.rensatro.xjd.ui.activity;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rensatro.xjd.R;
import com.rensatro.xjd.base.BaseActivity;
import com.rensatro.xjd.constance.NetConstance;
import com.utils.module.android.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 我的消息
 */
public class MessageActivity extends BaseActivity {
    private ArrayAdapter<String> mAdapter;

    @Override
    protected int setContentView() {
        return R.layout.ac_message;
    }

    @Override
    protected void initData() {
        mService.getMsgList(NetConstance.GetMsgInfo);
    }

    @Override
    protected void beforeInitView() {

    }

    @Override
    protected void initView() {
        initTitle("我的消息");
        // Starts empty, backed by its own ArrayList, so add and clear work on it.
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.lv_msg)).setAdapter(mAdapter);
    }

    @Override
    protected void bindData2View() {

    }

    @Override
    public void afterConnectSuccess(String flag, JSONObject request) throws JSONException {
        super.afterConnectSuccess(flag, request);
        JSONArray array = request.getJSONObject("data").optJSONArray("records");
        // Cleared before refilling, so a repeated reply does not duplicate rows. A missing records
        // array leaves the list empty.
        mAdapter.clear();
        for (int i = 0; array != null && i < array.length(); i++) {
            // getJSONObject throws if an entry is not an object, which ends the loop and keeps the
            // rows added so far.
            JSONObject msg = array.getJSONObject(i);
            mAdapter.add(msg.optString("title") + "\n" + msg.optString("content"));
        }
    }

    @Override
    public void afterConnectFail(String flag, JSONObject result, String cache) throws JSONException {
        super.afterConnectFail(flag, result, cache);
        if (result != null && result.optJSONObject("data") != null) {
            ToastUtil.showToast(mActivity, result.optJSONObject("data").optString("msg"));
        }
    }
}
