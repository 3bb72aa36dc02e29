/*
 * Draws a spinner: an arc that keeps turning while its length swells and shrinks, timed from when
 * the view was created rather than from any start call. Each onDraw fits a centred square into the
 * padded content area, derives the angle and sweep from elapsed uptime, draws one arc, and asks
 * for the next frame while the view is shown.
 */
package com.mk.music.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * An indeterminate material spinner: an arc that turns while its length grows and shrinks.
 */
public class MaterialProgress extends View {

    private static final long TURN_MS = 1333;
    private static final long GROW_MS = 1500;
    private static final float MIN_SWEEP = 20f;
    private static final float MAX_SWEEP = 270f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private final long mStart = SystemClock.uptimeMillis();

    public MaterialProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
        TypedValue accent = new TypedValue();
        mPaint.setColor(context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true) ? accent.data : Color.GRAY);
    }

    /**
     * Colour of the turning arc.
     */
    public void setRimColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The square is inset by half the stroke so the stroke, centred on the arc, stays inside
        // it; content 100 by 60 gives a 60 px square placed 20 px right of the left padding.
        float inset = mPaint.getStrokeWidth() / 2;
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        mBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

        long t = SystemClock.uptimeMillis() - mStart;
        float rotation = 360f * (t % TURN_MS) / TURN_MS;
        // Eased from 0 at the start of each 1500 ms cycle to 1 halfway: at t = 750 ms grow is 1
        // and the sweep is the full 270°, at t = 0 it is 20°.
        float grow = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * (t % GROW_MS) / GROW_MS));
        // Subtracting 90° puts rotation 0 at twelve o'clock, since canvas angles start at three
        // o'clock.
        canvas.drawArc(mBounds, rotation - 90f, MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * grow, false, mPaint);

        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
