/*
 * Breadcrumbs go to logcat at info level, exceptions at warning and keys at debug; none are kept
 * for a later report.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Fabric Crashlytics ({@code com.crashlytics.sdk.android:crashlytics}), which is not
 * on Maven Central. Nothing is sent anywhere: log lines, exceptions and keys go to
 * {@link android.util.Log} under the tag "Crashlytics". Only the members the app calls.
 */
public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** A breadcrumb line that would go with the next report. */
    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /** A non-fatal exception report. */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }

    /** A custom key attached to reports. */
    public static void setBool(String key, boolean value) {
        setKey(key, String.valueOf(value));
    }

    public static void setString(String key, String value) {
        setKey(key, value);
    }

    public static void setLong(String key, long value) {
        setKey(key, String.valueOf(value));
    }

    private static void setKey(String key, String value) {
        Log.d(TAG, "key " + key + " = " + value);
    }
}
