/*
 * Touch events go through the parent's handling unchanged unless it throws an
 * IllegalArgumentException. Any other exception still reaches the caller.
 */
package com.mk.music.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mk.music.utils.CrashReporting;

/**
 * A {@link android.support.v4.widget.SwipeRefreshLayout} which will report and swallow
 * any {@link java.lang.IllegalArgumentException}s thrown while handling touch events.
 *
 */
public class HackySwipeRefreshLayout extends SwipeRefreshLayout {

    public HackySwipeRefreshLayout(final Context context) {
        super(context);
    }

    public HackySwipeRefreshLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            result = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            CrashReporting.crashReport(e);
            // The failed event is marked as consumed, so it is not passed on to other views after
            // the crash report is sent.
            result = true;
        }
        return result;
    }

}
