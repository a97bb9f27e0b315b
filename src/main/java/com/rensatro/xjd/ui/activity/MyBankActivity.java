/*
 * Shows the user's bound bank cards and lets them add a card or choose one as the main card.
 * initData asks the service for the card list, and the reply comes back to afterConnectSuccess
 * under the GetBankList flag, which swaps the no-info view for the list and button. A card tap
 * reaches clickListener through the adapter and opens showDialog; confirming sends
 * ChangeMainBankCard, whose success closes the dialog and reloads the list. Returning from
 * BindBankCardActivity with result code 3 also reloads. The shared loading dialog is shown before
 * a request and dismissed in both the success and the failure callback.
 */
package com.rensatro.xjd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.rensatro.xjd.R;
import com.rensatro.xjd.adapter.BankAdapter;
import com.rensatro.xjd.base.BaseActivity;
import com.rensatro.xjd.bean.BankBean;
import com.rensatro.xjd.constance.NetConstance;
import com.utils.module.android.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的银行卡
 */

public class MyBankActivity extends BaseActivity implements BankAdapter.MyClickListener {
    private View ll_noinfo;
    private TextView tv_noinfo;
    private LinearLayout ll_btn;
    private RelativeLayout add;
    private RecyclerView recylerv;
    private BankAdapter mBankAdapter;
    /**
     * Starts empty in initData and is what bindData2View hands to the adapter; cards loaded from
     * the server go to the adapter directly and are not stored here.
     */
    private ArrayList mArrayList;
    private TextView tv_tip;
    /**
     * Kept so the ChangeMainBankCard success handler can dismiss the dialog built in
     * showDialog. Each showDialog call replaces it.
     */
    public AlertDialog dialog;

    @Override
    protected int setContentView() {
        return R.layout.ac_mydata;
    }

    @Override
    protected void initView() {
        initTitle("我的银行卡");
        mLoadingDialog.setMessage("请求中");
        ll_noinfo = findViewById(R.id.ll_noinfo);
        tv_noinfo = (TextView) findViewById(R.id.tv_noinfo);
        ll_btn = (LinearLayout) findViewById(R.id.ll_btn);
        add = (RelativeLayout) findViewById(R.id.add);
        tv_tip = (TextView) findViewById(R.id.tv_tip);

        // Passing this as the listener routes card taps back into clickListener with that card's
        // number.
        mBankAdapter = new BankAdapter(R.layout.adapter_bank, this);
        recylerv = (RecyclerView) findViewById(R.id.recylerv);
        recylerv.setLayoutManager(new LinearLayoutManager(mContext));
        recylerv.setAdapter(mBankAdapter);
        // The list and button stay hidden until a reply with a non-empty records array arrives.
        recylerv.setVisibility(View.GONE);
        ll_btn.setVisibility(View.GONE);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code is not checked on return; only the result code decides whether
                // to reload.
                startActivityForResult(new Intent(mActivity, BindBankCardActivity.class), 1);
            }
        });
    }

    @Override
    protected void beforeInitView() {

    }

    @Override
    protected void initData() {
        mArrayList = new ArrayList();
        // Dismissed by whichever of afterConnectSuccess or afterConnectFail runs for this request.
        mLoadingDialog.show();
        mService.getBankList(NetConstance.GetBankList);
    }

    @Override
    protected void bindData2View() {
        mBankAdapter.setNewData(mArrayList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child activity returning result code 3 triggers a reload, whatever the request code
        // was.
        if (resultCode == 3) {
            // Skips re-showing when a request is already in progress, so the message is not reset
            // mid-request.
            if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                mLoadingDialog.setMessage("请求中...");
                mLoadingDialog.show();
            }
            mService.getBankList(NetConstance.GetBankList);
        }
    }

    @Override
    public void afterConnectFail(String flag, JSONObject result, String cache) throws JSONException {
        super.afterConnectFail(flag, result, cache);
        // A toast appears only when the error body has a data object; its msg field is the text
        // shown.
        if (result != null) {
            JSONObject data = result.optJSONObject("data");
            if (data != null) {
                ToastUtil.showToast(mActivity, data.optString("msg"));
            }
        }
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void afterConnectSuccess(String flag, JSONObject request) throws JSONException {
        super.afterConnectSuccess(flag, request);
        // Dismissed up front for every flag, before branching on which request finished.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        if (NetConstance.GetBankList.equals(flag)) {
            if (request != null) {
                String tip = request.optString("tip");
                if (tip != null) {
                    tv_tip.setText(tip);
                }
                JSONObject data = request.optJSONObject("data");
                JSONArray array = data == null ? null : data.optJSONArray("records");
                // With missing data or missing or empty records, only the no-info text changes.
                // List and button visibility stay as they were.
                if (array != null && array.length() != 0) {
                    ll_noinfo.setVisibility(View.GONE);
                    recylerv.setVisibility(View.VISIBLE);
                    ll_btn.setVisibility(View.VISIBLE);
                    // Parses the records array into BankBean objects with the shared gson instance
                    // and replaces the adapter's contents.
                    ArrayList<BankBean> bankList = gson.fromJson(array.toString(), new TypeToken<ArrayList<BankBean>>() {
                    }.getType());
                    mBankAdapter.setNewData(bankList);
                    mBankAdapter.notifyDataSetChanged();
                } else {
                    tv_noinfo.setText("您暂未绑定银行卡哦～");
                }
            }
        } else if (NetConstance.ChangeMainBankCard.equals(flag)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Reloads so the new main card is reflected; the loading dialog is not re-shown for
            // this request.
            mService.getBankList(NetConstance.GetBankList);
        }
    }

    @Override
    public void clickListener(View v, String bankNum) {
        showDialog(this, bankNum);
    }

    /**
     * Builds a fresh dialog on each call; the confirm listener captures bankNum, so each dialog
     * acts on the card that opened it.
     */
    public void showDialog(Context context, String bankNum) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialog);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_bank_main, null);
        // 设置自定义的 View 视图
        builder.setView(contentView);
        TextView tv_cancel = (TextView) contentView.findViewById(R.id.tv_cancel);
        TextView tv_enter = (TextView) contentView.findViewById(R.id.tv_enter);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the field, which already points at this dialog because it is
                // assigned before the dialog is shown.
                dialog.dismiss();
            }
        });
        tv_enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingDialog.setMessage("请求中...");
                mLoadingDialog.show();
                // The dialog stays open while the request runs; only a successful reply closes it,
                // and on failure it remains open.
                mService.changeMainBankCard(NetConstance.ChangeMainBankCard, bankNum);
            }
        });
        builder.setCancelable(true);
        dialog = null;
        // 创建并显示 dialog
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        // Nulled after dismissing; the network callbacks null-check it before use.
        mLoadingDialog = null;
    }
}
