/*
 * Paints three bottom-aligned bars in one colour. While running, each bar's height follows its own
 * sine period and phase, measured from the time start() was called, and onDraw keeps requesting
 * frames. After stop(), one more draw leaves every bar at MIN_LEVEL and no further frames are
 * requested.
 */
package com.mk.music.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Three equaliser bars marking the playing track; between {@link #start()} and {@link #stop()}
 * their heights rise and fall, each at its own pace.
 */
public class NowPlayingIndicatorLightView extends View {

    private static final int BARS = 3;
    private static final long[] PERIOD_MS = { 700, 530, 860 };
    private static final float[] PHASE = { 0f, 0.35f, 0.7f };
    private static final float MIN_LEVEL = 0.2f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mRunning;
    private long mStartTime;

    public NowPlayingIndicatorLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GRAY);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * A second start while already running keeps the earlier start time, so the bars do not jump.
     */
    public void start() {
        if (!mRunning) {
            mRunning = true;
            mStartTime = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    public void stop() {
        mRunning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Three bars two gaps wide, with two gaps between them, fill eight gap units: width 80
        // gives gap 10, bars 20 wide and lefts at 0, 30 and 60.
        float gap = width / (BARS * 3 - 1);
        float barWidth = gap * 2;
        float bottom = getPaddingTop() + height;
        long t = SystemClock.uptimeMillis() - mStartTime;
        for (int i = 0; i < BARS; i++) {
            float level = MIN_LEVEL;
            if (mRunning) {
                double cycle = (double) (t % PERIOD_MS[i]) / PERIOD_MS[i] + PHASE[i];
                // |sin(π·cycle)| repeats once per unit of cycle, so each bar rises and falls once
                // per period; bar 1 at t = 265 ms has cycle 0.85 and level 0.2 + 0.8 × 0.454 ≈
                // 0.56.
                level = MIN_LEVEL + (1 - MIN_LEVEL) * (float) Math.abs(Math.sin(Math.PI * cycle));
            }
            float left = getPaddingLeft() + i * (barWidth + gap);
            canvas.drawRect(left, bottom - height * level, left + barWidth, bottom, mPaint);
        }
        if (mRunning && isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
