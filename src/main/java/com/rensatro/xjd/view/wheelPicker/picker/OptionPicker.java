/*
 * Collects its settings through setters. show then builds a single-choice AlertDialog whose rows
 * use the chosen text size and a vertical padding derived from offset. Tapping a row closes the
 * dialog and reports that row's index and text to the listener, if one is set. Padding, title and
 * checked row are read when show runs.
 */
package com.rensatro.xjd.view.wheelPicker.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Picks one of a list of words in a dialog and reports its index and text.
 */
public class OptionPicker {
    private Activity activity;
    private List<String> items;
    private int offset;
    /**
     * The row checked when the dialog opens; 0 by default. AlertDialog treats -1 as no row
     * checked.
     */
    private int selectedIndex;
    private int textSize = 16;
    private String title;
    private OnOptionPickListener listener;

    public OptionPicker(Activity activity, List<String> items) {
        this.activity = activity;
        this.items = items;
    }

    /** The wheel's offset: here, space above and below each row, in half rows of text. */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void setTextSize(int size) {
        textSize = size;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setOnOptionPickListener(OnOptionPickListener listener) {
        this.listener = listener;
    }

    public void show() {
        // pad = offset * textSize / 2 in sp. For example, offset 2 and size 16 give 16 sp above
        // and below each row, converted to px.
        final int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, offset * textSize / 2f,
                activity.getResources().getDisplayMetrics());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_single_choice, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                // The stock row keeps its left and right padding; only top and bottom change.
                tv.setPadding(tv.getPaddingLeft(), pad, tv.getPaddingRight(), pad);
                return tv;
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        if (listener != null) {
                            // which is the tapped position in items, so items.get(which) is that
                            // row's text.
                            listener.onOptionPicked(which, items.get(which));
                        }
                    }
                }).show();
    }

    public interface OnOptionPickListener {
        void onOptionPicked(int index, String item);
    }
}
