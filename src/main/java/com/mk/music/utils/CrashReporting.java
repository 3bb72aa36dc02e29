package com.mk.music.utils;

import com.crashlytics.android.Crashlytics;

/**
 * Reports caught (non-fatal) exceptions and errors to the crash reporting service.
 */
public final class CrashReporting {

    private CrashReporting() {
    }

    public static void crashReport(Throwable throwable) {
        // Logged as non-fatal; the app keeps running.
        Crashlytics.logException(throwable);
    }
}
