package com.mk.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.mk.music.utils.CrashReporting;

/**
 * A {@link ViewFlipper} that survives the "Receiver not registered" {@link IllegalArgumentException}
 * some platform versions throw from {@link ViewFlipper#onDetachedFromWindow()}.
 */
public class SafeViewFlipper extends ViewFlipper {

    public SafeViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught; others propagate.
            CrashReporting.crashReport(e);
            // The super call was interrupted, so flipping is stopped here so it doesn't keep
            // advancing after detach.
            stopFlipping();
        }
    }
}
