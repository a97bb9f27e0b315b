/*
 * Lists past loan applications, one row per JSON object, showing the applied amount, the
 * application time and the status name. Tapping a row opens OrderDetailActivity with the row's
 * "id" in the intent extras under the key "id".
 */
package com.rensatro.xjd.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.rensatro.xjd.R;
import com.rensatro.xjd.ui.activity.OrderDetailActivity;
import com.rensatro.xjd.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class RecylerHistoryAdapter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {

    public RecylerHistoryAdapter(@LayoutRes int layoutResId, @Nullable List<JSONObject> data) {
        super(layoutResId, data);
    }

    public RecylerHistoryAdapter(@Nullable List<JSONObject> data) {
        super(data);
    }

    public RecylerHistoryAdapter(@LayoutRes int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, JSONObject item, int i) {
        ((TextView) helper.getView(R.id.tv_loanmoney)).setText("申请金额 : " + item.optString("deviceMoney") + ".00");
        ((TextView) helper.getView(R.id.tv_time)).setText("申请时间 : " + DateUtil.timeStampToDateTime3(item.optLong("applyTime")));
        ((TextView) helper.getView(R.id.tv_status)).setText(item.optString("statusName"));

        // The handler captures this bind's item, so a recycled row opens the order it currently
        // shows.
        helper.getView(R.id.ll_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // optString gives "" when "id" is absent, so the detail screen then receives an
                // empty id.
                bundle.putString("id", item.optString("id"));
                Intent intent = new Intent(mContext, OrderDetailActivity.class);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });

    }


    /**
     * Multiplies seconds by 1000 to get milliseconds, for example 60 becomes 60,000 ms. It formats
     * the date in the default locale and time zone with 12-hour "hh" and returns "" if anything
     * throws.
     */
    private String getTime(long lcc_time) {
        String re_StrTime = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault());
            Date dt = new Date(lcc_time * 1000);
            re_StrTime = sdf.format(dt);
        } catch (Exception e) {
        }

        return re_StrTime;
    }
}
