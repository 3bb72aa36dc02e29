package com.mk.music.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

import java.util.Random;

public final class MiscUtils {

    private static final Random RANDOM = new Random();

    private MiscUtils() {
    }

    /**
     * A random int in [min, max).
     */
    public static int randomGenerator(int min, int max) {
        // max must be greater than min, or nextInt throws. E.g. (3, 5) gives 3 or 4.
        return min + RANDOM.nextInt(max - min);
    }

    /**
     * Grows the touchable area of the view by the given dp on each side, through a
     * {@link TouchDelegate} on its parent once the view is laid out.
     */
    public static void increaseTouchArea(final View view, final int dp) {
        final View parent = (View) view.getParent();
        // A view with no parent yet gets nothing.
        if (parent == null) return;
        // Posted so the hit rect is read after layout; before layout it is empty.
        parent.post(new Runnable() {
            @Override
            public void run() {
                // dp to px, rounded: 8 dp at density 2.0 gives 8 * 2 + 0.5, which truncates to 16
                // px.
                int px = (int) (dp * view.getResources().getDisplayMetrics().density + 0.5f);
                Rect rect = new Rect();
                view.getHitRect(rect);
                rect.left -= px;
                rect.top -= px;
                rect.right += px;
                rect.bottom += px;
                // A parent holds one delegate, so a later call for another child of the same
                // parent replaces this one.
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }
}
