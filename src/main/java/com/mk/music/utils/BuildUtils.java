package com.mk.music.utils;

import android.os.Build;

/**
 * Facts about this build and the device it runs on.
 */
public final class BuildUtils {

    private static final String APP_STORE_LONG_URL = "http://play.google.com/store/apps/details?id=com.mk.music";

    private BuildUtils() {
    }

    /**
     * The app's page on the store.
     */
    public static String AppStoreLongUrl() {
        return APP_STORE_LONG_URL;
    }

    /**
     * Nokia X family (Nokia's Android fork: Nokia_X, Nokia_XL, Nokia X2...).
     */
    public static boolean isNokiaX() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("nokia")
                && Build.MODEL != null && Build.MODEL.toLowerCase().replace('_', ' ').startsWith("nokia x");
    }
}
