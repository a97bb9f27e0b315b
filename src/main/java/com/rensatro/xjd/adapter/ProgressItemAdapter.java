/*
 * Draws a vertical progress timeline from JSON step objects. Each row gets an icon, top and bottom
 * connector lines, a title, content text and a formatted time. The row at index 0 is styled as the
 * current step, with dark text, the "now" icon and no top line. Every later row is styled as a
 * past step. The last row hides its bottom line, so the line ends at its icon. Content under the
 * title "放款成功" gets a coloured span, and every bind writes the raw and formatted addTime to the
 * log.
 */
package com.rensatro.xjd.adapter;

import android.graphics.Color;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.rensatro.xjd.R;
import com.rensatro.xjd.utils.DateUtil;
import com.rensatro.xjd.utils.LyqbLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ProgressItemAdapter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {

    public ProgressItemAdapter(@LayoutRes int layoutResId, @Nullable List<JSONObject> data) {
        super(layoutResId, data);
    }

    public ProgressItemAdapter(@Nullable List<JSONObject> data) {
        super(data);
    }

    public ProgressItemAdapter(@LayoutRes int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, JSONObject item, int i) {
        TextView tv_title = (TextView) helper.getView(R.id.tv_title);
        TextView tv_content = (TextView) helper.getView(R.id.tv_content);
        TextView tv_time = (TextView) helper.getView(R.id.tv_time);

        // The top connector of the first item is hidden so the line starts at its icon.
        // A recycled row gets back the layout's line and colours.
        if (i == 0) {
            helper.getView(R.id.line_left_top).setVisibility(View.INVISIBLE);
            tv_title.setTextColor(Color.parseColor("#333333"));
            tv_content.setTextColor(Color.parseColor("#333333"));
            helper.getView(R.id.img_progress).setBackgroundResource(R.mipmap.img_now);
        } else {
            helper.getView(R.id.line_left_top).setVisibility(View.VISIBLE);
            tv_title.setTextColor(Color.parseColor("#666666"));
            tv_content.setTextColor(Color.parseColor("#666666"));
            helper.getView(R.id.img_progress).setBackgroundResource(R.mipmap.img_past);
        }

        // The last index is read from the adapter's current data. For example, with 3 steps only i
        // == 2 hides the bottom line, and recycled rows get it back otherwise.
        List<JSONObject> list = getData();
        if (list != null) {
            if (i == (list.size() - 1)) {
                helper.getView(R.id.line_left_btm).setVisibility(View.INVISIBLE);
            } else {
                helper.getView(R.id.line_left_btm).setVisibility(View.VISIBLE);
            }
        }
        // optString gives "" for a missing key, so an absent title or content shows as empty text.
        tv_title.setText("" + item.optString("title"));
        tv_content.setText("" + item.optString("content"));
        // The span covers characters 10 to 24, so this content must be at least 25 characters long
        // or setSpan fails. With EXCLUSIVE_INCLUSIVE, text inserted at the span's end also takes
        // the colour.
        if (tv_title.getText().toString().equals("放款成功")) {
            String content = tv_content.getText().toString();
            SpannableString spannableString = new SpannableString(content);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#d76152")), 10, 25, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            tv_content.setText(spannableString);
        }
        // optLong gives 0 when addTime is missing, so the formatter receives 0 in that case.
        tv_time.setText(DateUtil.timeStampToDateTime3(item.optLong("addTime")));
        // getTime's output goes only into this log line, next to the raw value and the displayed
        // time.
        LyqbLogger.log(getTime(item.optLong("addTime")) + "   "+ item.optLong("addTime")+"   "+  DateUtil.timeStampToDateTime3(item.optLong("addTime")));
    }


    /**
     * Treats the value as seconds and multiplies it by 1000 for Date; for example, 86400 becomes
     * 86,400,000 ms, one day after the epoch. The pattern uses 12-hour "hh" with no AM/PM marker,
     * and any exception yields "".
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
