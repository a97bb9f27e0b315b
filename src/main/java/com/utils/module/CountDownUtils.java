/*
 * Each setTime cancels the previous run. A Runnable then redraws the text at once and reposts
 * itself every second on the main thread. Counting down stops at zero and calls the listener;
 * counting up runs until taskCancel.
 */
package com.utils.module;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.utils.module.packageinterface.OutTimeListener;

/**
 * Writes prefix + days/hours/minutes/seconds into a view once a second, counting up or down.
 */
public class CountDownUtils {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mTask;
    private OutTimeListener mListener;

    public void setOutTimeListener(OutTimeListener listener) {
        mListener = listener;
    }

    public void setTime(final TextView view, final long millis, final String prefix, final boolean countUp) {
        taskCancel();
        mTask = new Runnable() {
            long left = millis;

            @Override
            public void run() {
                // Negative times show as zero. For example, 90061000 ms shows 1天1时1分1秒.
                long s = Math.max(left, 0) / 1000;
                view.setText(prefix + s / 86400 + "天" + s / 3600 % 24 + "时" + s / 60 % 60 + "分" + s % 60 + "秒");
                // Reaching 0 s shows the final text first, then clears mTask, so a later
                // taskCancel does nothing.
                if (!countUp && s == 0) {
                    mTask = null;
                    if (mListener != null)
                        mListener.onTimeCountEnd();
                    return;
                }
                left += countUp ? 1000 : -1000;
                mHandler.postDelayed(this, 1000);
            }
        };
        mTask.run();
    }

    public void taskCancel() {
        if (mTask != null)
            mHandler.removeCallbacks(mTask);
        mTask = null;
    }
}
