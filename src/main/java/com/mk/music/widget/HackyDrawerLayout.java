/*
 * A DrawerLayout whose touch interception catches any Throwable thrown by the parent's handling,
 * prints its stack trace and reports the event as not intercepted.
 */
package com.mk.music.widget;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyDrawerLayout extends DrawerLayout {

    public HackyDrawerLayout(final Context context) {
        super(context);
    }

    public HackyDrawerLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyDrawerLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning false on failure lets the event carry on to the child views as if the drawer had
     * never claimed it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            result = super.onInterceptTouchEvent(ev);
        } catch (Throwable e){
            e.printStackTrace();
        }
        return result;
    }

}
