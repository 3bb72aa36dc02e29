/*
 * Colours a toolbar's title, subtitle and icons with one SRC_ATOP filter. colorizeToolbar sets the
 * text colours and calls tint once, then again on every global layout. tint walks the navigation
 * and overflow icons, the direct ImageView children and the items of any ActionMenuView, tinting
 * each drawable it finds.
 */
package com.mk.music.utils;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Paints a toolbar's icons (navigation, action items, overflow) and its title in one colour.
 */
public final class ToolbarColorizeHelper {

    private ToolbarColorizeHelper() {
    }

    /**
     * Colours what the toolbar shows now, and again after each layout so menu items
     * that the activity inflates later are coloured too.
     */
    public static void colorizeToolbar(final Toolbar toolbar, int iconColor, Activity activity) {
        // SRC_ATOP keeps each icon's alpha shape and replaces its colours with iconColor.
        final PorterDuffColorFilter filter = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setTitleTextColor(iconColor);
        toolbar.setSubtitleTextColor(iconColor);
        tint(toolbar, filter);
        // The listener stays registered, so tinting runs on each layout pass of the toolbar's view
        // tree.
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tint(toolbar, filter);
            }
        });
    }

    private static void tint(Toolbar toolbar, PorterDuffColorFilter filter) {
        tint(toolbar.getNavigationIcon(), filter);
        tint(toolbar.getOverflowIcon(), filter);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageView) {
                tint(((ImageView) child).getDrawable(), filter);
            } else if (child instanceof ActionMenuView) {
                ViewGroup menuView = (ViewGroup) child;
                for (int j = 0; j < menuView.getChildCount(); j++) {
                    View item = menuView.getChildAt(j);
                    if (item instanceof ImageView) {
                        tint(((ImageView) item).getDrawable(), filter);
                    } else if (item instanceof TextView) {
                        for (Drawable d : ((TextView) item).getCompoundDrawables()) {
                            tint(d, filter);
                        }
                    }
                }
            }
        }
    }

    private static void tint(Drawable drawable, PorterDuffColorFilter filter) {
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the filter does not tint other views
            // that share the same resource.
            drawable.mutate().setColorFilter(filter);
        }
    }
}
