/*
 * Counts down to an end time fixed by start against SystemClock.elapsedRealtime, using one
 * self-reposting runnable on the main looper; start may be called again to restart, and cancel
 * removes the pending tick.
 */
package com.utils.module.reload;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** Counts down on the main looper: onTick every interval, then onFinish. */
public abstract class CountDownTimer {
    private final long mMillisInFuture, mInterval;
    private long mStopAt;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Time left comes from the fixed end time, not from a count of ticks, so a late tick
            // does not shift when onFinish fires.
            long left = mStopAt - SystemClock.elapsedRealtime();
            if (left <= 0) {
                onFinish();
            } else {
                onTick(left);
                // Waiting at most the time left makes the last tick land on the end: 2500 left
                // with a 1000 interval gives ticks at 2500, 1500 and 500, then onFinish.
                mHandler.postDelayed(this, Math.min(left, mInterval));
            }
        }
    };

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mInterval = countDownInterval;
    }

    public synchronized CountDownTimer start() {
        // Dropping a pending tick first keeps a restart from running two tick chains.
        mHandler.removeCallbacks(mTick);
        mStopAt = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.post(mTick);
        return this;
    }

    public synchronized void cancel() {
        mHandler.removeCallbacks(mTick);
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();
}
