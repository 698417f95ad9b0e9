/*
 * Stand-in for CountdownView (cn.iwgang.countdownview, not served): counts down on the main thread,
 * shows the seconds left, can pause and go on, and calls the end listener at zero. getSecond()
 * gives the milliseconds left, as its caller reads it: 0 when idle, the full time right after start.
 */
package cn.iwgang.countdownview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

public class CountdownView extends TextView {

    public interface OnCountdownEndListener {
        void onEnd(CountdownView cv);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = this::tick;
    private OnCountdownEndListener mOnCountdownEndListener;
    private long mRemainTime;
    private long mEndTime;
    private boolean mRunning;

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCountdownEndListener(OnCountdownEndListener listener) {
        mOnCountdownEndListener = listener;
    }

    public void start(long millisecond) {
        pause();
        mRemainTime = millisecond;
        restart();
    }

    public void pause() {
        if (mRunning) {
            mHandler.removeCallbacks(mTick);
            mRemainTime = timeLeft();
            mRunning = false;
        }
    }

    public void restart() {
        if (!mRunning && mRemainTime > 0) {
            mRunning = true;
            mEndTime = SystemClock.uptimeMillis() + mRemainTime;
            tick();
        }
    }

    public int getSecond() {
        return (int) (mRunning ? timeLeft() : mRemainTime);
    }

    private long timeLeft() {
        return Math.max(0, mEndTime - SystemClock.uptimeMillis());
    }

    private void tick() {
        long left = timeLeft();
        setText(String.valueOf((left + 999) / 1000));
        if (left > 0) {
            mHandler.postDelayed(mTick, Math.min(1000, left));
            return;
        }
        mRunning = false;
        mRemainTime = 0;
        if (mOnCountdownEndListener != null) mOnCountdownEndListener.onEnd(this);
    }
}
