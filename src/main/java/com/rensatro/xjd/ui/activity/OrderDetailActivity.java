/*
 * Shows one order's progress steps and, for two statuses, a repayment entry with an expiry
 * countdown or overdue timer. beforeInitView reads the order id from the launching Intent, and
 * initData sends it with the OrderProgress request. afterConnectSuccess fills the step list from
 * processList, shows or hides the notice and start button by status, and writes the amount and
 * term labels. When the order is overdue, the count-down helper reports back through
 * onTimeCountEnd, which requests progress again. The timer is cancelled in finish and again in
 * onDestroy.
 */
package com.rensatro.xjd.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rensatro.xjd.R;
import com.rensatro.xjd.adapter.ProgressItemAdapter;
import com.rensatro.xjd.base.BaseActivity;
import com.rensatro.xjd.constance.NetConstance;
import com.rensatro.xjd.utils.DateUtil;
import com.utils.module.CountDownUtils;
import com.utils.module.MathUtil;
import com.utils.module.android.ToastUtil;
import com.utils.module.packageinterface.OutTimeListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity implements OutTimeListener {
    private ProgressItemAdapter mAdapter;
    private TextView tv_start;
    private String mOrderId;
    private CountDownUtils mTimeUtils;
    private TextView tv_notice, tv_loanmoney, tv_term, tv_ordertime;

    @Override
    protected int setContentView() {
        return R.layout.ac_progress;
    }

    @Override
    protected void initData() {
        if (mLoadingDialog != null && !mLoadingDialog.isShowing()){
            mLoadingDialog.setMessage("加载中...");
            mLoadingDialog.show();
        }
        mService.orderProgress(NetConstance.OrderProgress, mOrderId);
    }

    @Override
    protected void beforeInitView() {
        mTimeUtils = new CountDownUtils();
        Bundle bundle = getIntent().getExtras();
        // Requires the launching Intent to carry extras with an id, because getExtras returns null
        // when there are none.
        mOrderId = bundle.getString("id");
    }

    @Override
    protected void initView() {
        mLoadingDialog.setMessage("加载中...");
        initTitle("申请进度");
        mRecyclerView = (RecyclerView) findViewById(R.id.id_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new ProgressItemAdapter(R.layout.adapter_progress);
        // The progress list is loaded in one request with no paging; loadMoreEnd is called after
        // each successful reply.
        mAdapter.setEnableLoadMore(false);
        mAdapter.removeAllFooterView();
        mRecyclerView.setAdapter(mAdapter);

        tv_notice = (TextView) findViewById(R.id.tv_notice);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_loanmoney = (TextView) findViewById(R.id.tv_loanmoney);
        tv_term = (TextView) findViewById(R.id.tv_term);
        tv_ordertime = (TextView) findViewById(R.id.tv_ordertime);
        initSp();
    }


    @Override
    protected void bindData2View() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent;
        switch (v.getId()) {
            case R.id.tv_start:
                intent = new Intent(mActivity, PayBackActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", mOrderId);
                intent.putExtras(bundle);
                // The id is forwarded so the repayment screen acts on the same order;
                // onActivityResult adds nothing, so this page does not reload on return.
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void afterConnectSuccess(String flag, JSONObject request) throws JSONException {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
        super.afterConnectSuccess(flag, request);
        if (request != null) {
            JSONObject data = request.optJSONObject("data");
            if (data != null) {
                JSONArray jArr = data.optJSONArray("processList");
                ArrayList<JSONObject> array = new ArrayList<JSONObject>();
                // A missing processList leaves the list empty, which clears any steps shown
                // before.
                for (int i = 0; jArr != null && i < jArr.length(); i++) {
                    array.add(jArr.optJSONObject(i));
                }
                mAdapter.setNewData(array);
                mAdapter.notifyDataSetChanged();

                // optInt yields 0 when status is missing, so such a reply falls to the default
                // branch and hides the notice and button.
                int status = data.optInt("status");
                switch (status) {
                    case 9:
                    case 12:
                        tv_notice.setVisibility(View.VISIBLE);
                        tv_start.setVisibility(View.VISIBLE);
                        // The click listener is attached only in these statuses, when the button
                        // is visible.
                        tv_start.setOnClickListener(this);
                        long currentTime = data.optLong("currentTime");
                        // expireTime is sent in seconds
                        long expireTime = data.optLong("expireTime") * 1000;
                        // Equal times count as overdue with an elapsed value of 0.
                        if (currentTime >= expireTime) {
                            mTimeUtils.setTime(tv_notice, currentTime - expireTime, "已逾期 : ", true);
                            // Only the overdue branch registers the listener, so onTimeCountEnd
                            // re-requests progress only from that timer.
                            mTimeUtils.setOutTimeListener(this);
                        } else {
                            mTimeUtils.setTime(tv_notice, expireTime - currentTime, "履约倒计时 : ", false);
                            // The countdown is set on tv_notice but the view is then hidden.
                            tv_notice.setVisibility(View.GONE);
                        }

                        break;
                    default:
                        tv_notice.setVisibility(View.GONE);
                        tv_start.setVisibility(View.GONE);
                        break;
                }

                // The term is fixed text and does not come from the response.
                tv_term.setText("借款期限 : " + "7天");
                // deviceMoney defaults to 0 when missing, so the label always shows a number.
                tv_loanmoney.setText("借款金额 : " + MathUtil.getTwoDecimal(data.optDouble("deviceMoney", 0)) + "元");
                tv_ordertime.setText("履约日期 : " + DateUtil.timeStampToDateTime4(data.optLong("expireTime")));
                // The date text is set but the view is hidden.
                tv_ordertime.setVisibility(View.GONE);
            }
        }
        // Runs even when the reply is null, so the adapter always ends its loading state.
        mAdapter.loadMoreEnd();
        if (mLoadingDialog != null && mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
    }

    @Override
    public void onTimeCountEnd() {
        // Re-requests without showing the loading dialog; the reply goes through
        // afterConnectSuccess like the first load.
        mService.orderProgress(NetConstance.OrderProgress, mOrderId);
    }

    @Override
    public void afterConnectFail(String flag, JSONObject result, String cache) throws JSONException {
        super.afterConnectFail(flag, result, cache);
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
        if (mLoadingDialog != null && mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
        if (result != null) {
            JSONObject data = result.optJSONObject("data");
            if (data != null)
                ToastUtil.showToast(mActivity, ""+data.optString("msg"));
        }
    }

    @Override
    public void finish() {
        // Stops the timer before the activity closes so it stops calling back into this screen.
        mTimeUtils.taskCancel();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also when destroyed without finish, e.g. on recreation.
        mTimeUtils.taskCancel();
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        // Nulled after dismissing; the callbacks null-check it before use.
        mLoadingDialog = null;
    }
}
