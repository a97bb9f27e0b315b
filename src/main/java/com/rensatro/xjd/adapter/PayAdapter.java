/*
 * Lists payment types and keeps exactly one selection across both the type rows and the bank cards
 * nested under the type with id "3". A type row's icon, or a nested card's icon, is marked
 * selected through the shared lastImg field, which always points at the one currently selected
 * icon. Each selection is reported to ChoosePayTypeListener along with a card number, or "0" for
 * types that are not card payments. Tapping the "3" row itself does not select anything; it only
 * shows or hides its card list. Because binding can auto-select and report a card, setBankList and
 * setChoosePayTypeListener are expected to be called before the rows bind.
 */
package com.rensatro.xjd.adapter;

import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.rensatro.xjd.R;
import com.rensatro.xjd.bean.BankBean;
import com.rensatro.xjd.bean.PayTypeBean;
import com.rensatro.xjd.interfacelogic.ChoosePayTypeListener;

import java.util.ArrayList;
import java.util.List;

public class PayAdapter extends BaseQuickAdapter<PayTypeBean, BaseViewHolder> {

    public PayAdapter(@LayoutRes int layoutResId) {
        super(layoutResId);
    }

    public PayAdapter(@LayoutRes int layoutResId, @Nullable List<PayTypeBean> data) {
        super(layoutResId, data);
    }

    public PayAdapter(@Nullable List<PayTypeBean> data) {
        super(data);
    }


    private ArrayList<BankBean> list = new ArrayList<>();

    /**
     * Shared by every row and nested card, so selecting anything first clears the previous icon.
     * This is what keeps a single choice across different types.
     */
    private ImageView lastImg;
    /**
     * Index of the chosen card in the "3" row, kept across rebinds; -1 once another type is chosen.
     */
    private int chosenCard = 0;

    /**
     * clear() acts on the adapter's own copy before it is replaced. The new list is copied, so the
     * caller's list is never cleared, and must be set before the "3" row binds.
     */
    public void setBankList(ArrayList<BankBean> list1) {
        list.clear();
        list = new ArrayList<>(list1);
    }

    @Override
    protected void convert(BaseViewHolder helper, PayTypeBean item, int i) {
        // Only type "1" shows the extra info text. Both branches set visibility so recycled rows
        // are reset.
        if (item.getId().equals("1")) {
            helper.getView(R.id.tv_info).setVisibility(View.VISIBLE);
        } else {
            helper.getView(R.id.tv_info).setVisibility(View.GONE);
        }
        // The "3" row uses the second icon view, and every other type uses the first. The click
        // handler below selects img_pay_ali, so it applies to non-"3" rows.
        if (item.getId().equals("3")) {
            helper.getView(R.id.img_pay_ali).setVisibility(View.GONE);
            helper.getView(R.id.img_pay_ali2).setVisibility(View.VISIBLE);
        } else {
            helper.getView(R.id.img_pay_ali).setVisibility(View.VISIBLE);
            helper.getView(R.id.img_pay_ali2).setVisibility(View.GONE);
        }
        ((TextView) helper.getView(R.id.tv_name)).setText(item.getName());
        // Removes the previously added card views before inflating new ones, so a rebind does not
        // stack duplicate cards.
        if (item.getId().equals("3")) {
            ((LinearLayout) helper.getView(R.id.linear)).removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 10);
            for (int index = 0; index < list.size(); index++) {
                // A fresh card view is inflated for each bank card on every bind of the "3" row.
                View v = LayoutInflater.from(mContext).inflate(R.layout.adapter_pay2, null);
                // The chosen card, at first the main card, is selected and reported to the listener
                // during binding itself, so the listener must already be set. Every card number
                // needs at least four characters for the tail shown after "尾号".
                if (index == chosenCard) {
                    if(lastImg!=null)
                        lastImg.setSelected(false);
                    v.findViewById(R.id.img_pay_ali).setSelected(true);
                    lastImg = (ImageView)v.findViewById(R.id.img_pay_ali);
                    mChoosePayTypeListener.choosePayType(item, list.get(index).getBankCardNo());
                }
                // The first card is the main card.
                if (index == 0) {
                    ((TextView) v.findViewById(R.id.tv_name)).setText("尾号 " + (list.get(index).getBankCardNo()).substring(list.get(index).getBankCardNo().length() - 4, list.get(index).getBankCardNo().length()) + " (主卡)");
                } else {
                    ((TextView) v.findViewById(R.id.tv_name)).setText("尾号 " + (list.get(index).getBankCardNo()).substring(list.get(index).getBankCardNo().length() - 4, list.get(index).getBankCardNo().length()));
                }
                // Copies the loop index into a final local so the click handler reports the card
                // that was tapped, not the index at the end of the loop.
                final int finalI = index;

                v.findViewById(R.id.img_pay_ali).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(lastImg!=null)
                            lastImg.setSelected(false);
                        v.findViewById(R.id.img_pay_ali).setSelected(true);
                        lastImg = (ImageView)v.findViewById(R.id.img_pay_ali);
                        // Saving the index means a later rebind reselects this card and reports it
                        // again.
                        chosenCard = finalI;
                        mChoosePayTypeListener.choosePayType(item, list.get(finalI).getBankCardNo());
                    }
                });
                ((LinearLayout) helper.getView(R.id.linear)).addView(v);
            }
        }

        // For rows other than "3", a tap on the whole row selects that type. For the "3" row, the
        // tap only toggles the nested card list.
        helper.getView(R.id.rl_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!item.getId().equals("3")) {
                    if(lastImg!=null)
                        lastImg.setSelected(false);
                    helper.getView(R.id.img_pay_ali).setSelected(true);
                    lastImg = (ImageView)helper.getView(R.id.img_pay_ali);
                    // -1 matches no card index, so a later rebind of the "3" row neither selects
                    // nor reports any card.
                    chosenCard = -1;
                    mChoosePayTypeListener.choosePayType(item, "0");
                } else {
                    // Toggles between VISIBLE and GONE, so repeated taps open and close the card
                    // list.
                    if (helper.getView(R.id.linear).getVisibility() == View.VISIBLE) {
                        helper.getView(R.id.linear).setVisibility(View.GONE);
                    } else
                        helper.getView(R.id.linear).setVisibility(View.VISIBLE);
                }

            }
        });
    }

    private ChoosePayTypeListener mChoosePayTypeListener;


    /**
     * Binding the "3" row and every selection tap call this listener.
     */
    public void setChoosePayTypeListener(ChoosePayTypeListener choosePayTypeListener) {
        mChoosePayTypeListener = choosePayTypeListener;
    }

}
