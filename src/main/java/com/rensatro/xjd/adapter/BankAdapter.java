/*
 * Binds bank card records into list rows showing the card type, the bank name and a masked number
 * with only the last four digits visible. The first row is styled as the main card and the others
 * as secondary cards. Tapping a card's background sends the full card number to the
 * MyClickListener given to the third constructor, the only constructor that sets it.
 */
package com.rensatro.xjd.adapter;

import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.rensatro.xjd.R;
import com.rensatro.xjd.bean.BankBean;

import java.util.List;

public class BankAdapter extends BaseQuickAdapter<BankBean, BaseViewHolder> {

    public BankAdapter(@LayoutRes int layoutResId, @Nullable List<BankBean> data) {
        super(layoutResId, data);
    }

    public BankAdapter(@Nullable List<BankBean> data) {
        super(data);
    }

    public BankAdapter(@LayoutRes int layoutResId, MyClickListener listener) {
        super(layoutResId);
        mListener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, BankBean item, int i) {
        ((TextView) helper.getView(R.id.tv_type)).setText(item.getCardType());
        String num = item.getBankCardNo();
        // Keeps only the last four characters, so every card number needs at least four; for
        // example "6222021234" becomes "1234" and shows as "**** **** **** 1234".
        num = num.substring(num.length() - 4, num.length());
        ((TextView) helper.getView(R.id.tv_num)).setText("**** **** **** " + num);
        ((TextView) helper.getView(R.id.tv_bankname)).setText(item.getBankName());
        // Position 0 is the main card. Both branches set all three views, so a recycled row never
        // keeps the other style.
        if (i == 0) {
            helper.getView(R.id.tv_bankmain).setVisibility(View.VISIBLE);
            helper.getView(R.id.iv_bankmain).setVisibility(View.GONE);
            helper.getView(R.id.iv_bac).setBackground(mContext.getResources().getDrawable(R.drawable.bank_bg));
        } else {
            helper.getView(R.id.tv_bankmain).setVisibility(View.GONE);
            helper.getView(R.id.iv_bankmain).setVisibility(View.VISIBLE);
            helper.getView(R.id.iv_bac).setBackground(mContext.getResources().getDrawable(R.drawable.bank_bg2));
        }
        helper.getView(R.id.iv_bac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the full card number, not the masked text shown in the row.
                mListener.clickListener(view, item.getBankCardNo());
            }
        });
    }

    private MyClickListener mListener;

    public interface MyClickListener {
        void clickListener(View view, String cardNO);
    }

}
