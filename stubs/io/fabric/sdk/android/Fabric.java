/*
 * Stand-in for Fabric (io.fabric.sdk.android), which is not served here: with() starts the
 * crash reporter, after which Crashlytics writes to the device log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public final class Fabric {

    private static final Fabric INSTANCE = new Fabric();
    private static volatile boolean initialized;

    private Fabric() {
    }

    public static Fabric with(Context context, Crashlytics... kits) {
        if (!initialized) {
            initialized = true;
            Log.i("Fabric", "Crash reporting started");
        }
        return INSTANCE;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
