/*
 * Stand-in for Crashlytics (com.crashlytics.android), which is not served here: once Fabric.with
 * has started it, log() and logException() write to the device log (android.util.Log).
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void log(int priority, String tag, String msg) {
        if (Fabric.isInitialized()) {
            Log.println(priority, tag, msg);
        }
    }

    public static void logException(Throwable throwable) {
        if (Fabric.isInitialized()) {
            Log.e(TAG, "Non-fatal exception", throwable);
        }
    }
}
