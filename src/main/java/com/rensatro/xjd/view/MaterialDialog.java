/*
 * Wraps one Dialog per instance. initDialog must run first to store the activity and create the
 * dialog; showDialog then inflates a layout, lets the listener wire it, shows the dialog and sizes
 * its window in dp.
 */
package com.rensatro.xjd.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;

import com.rensatro.xjd.R;

/**
 * Shows a layout in a dialog of a given size; the caller wires the views in handleContentView.
 */
public class MaterialDialog {
    private Activity mActivity;
    private Dialog mDialog;

    public static MaterialDialog getMaterialDialog() {
        return new MaterialDialog();
    }

    public void initDialog(Activity activity) {
        mActivity = activity;
        mDialog = new Dialog(activity, R.style.MyDialog);
    }

    public void showDialog(int layoutId, int widthDp, int heightDp, DialogListener listener) {
        View contentView = LayoutInflater.from(mActivity).inflate(layoutId, null);
        // The listener wires views before setContentView, looking them up on the inflated view.
        listener.handleContentView(contentView);
        mDialog.setContentView(contentView);
        mDialog.show();
        float density = mActivity.getResources().getDisplayMetrics().density;
        // The size is set after show, in pixels. For example, 300 dp at density 2.0 gives 600 px.
        mDialog.getWindow().setLayout((int) (widthDp * density), (int) (heightDp * density));
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public interface DialogListener {
        void onNegativeButtonClick();

        void onPositiveButtonClick();

        void handleContentView(View contentView);
    }
}
