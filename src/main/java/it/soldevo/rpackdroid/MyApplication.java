/*
 * Keeps process-wide analysis state in static fields, and at process start sets up optional crash
 * reporting and picks an algorithm number from the device's memory. The running, paused and
 * cloud-analysis flags go through static synchronized accessors, which lock on the class. The
 * not-analysed count and the algorithm are plain statics. onCreate resets state and reads the
 * user's crash-reporting preference. Only when that preference is on does it start Crashlytics and
 * log memory figures.
 */
package it.soldevo.rpackdroid;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class MyApplication extends Application {

    private static boolean running;
    private static boolean paused;
    private static boolean cloudAnalysisRunning;
    private static int notAnalysedCount;
    /**
     * Set only in onCreate, to 10 or 11, and read through getAlgorithm.
     */
    private static int algorithm;

    private MyApplication instance;
    private Context appContext;
    private boolean crashReportingEnabled;

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized void setRunning(boolean running) {
        MyApplication.running = running;
    }

    public static synchronized boolean isPaused() {
        return paused;
    }

    public static synchronized void setPaused(boolean _paused) {
        paused = _paused;
    }

    public static synchronized boolean isCloudAnalysisRunning() {
        return cloudAnalysisRunning;
    }

    public static synchronized void setCloudAnalysisRunning(boolean cloudAnalysisRunning) {
        MyApplication.cloudAnalysisRunning = cloudAnalysisRunning;
    }

    public static int getNotAnalysedCount() {
        return notAnalysedCount;
    }

    public static void setNotAnalysedCount(int count) {
        notAnalysedCount = count;
    }

    public static int getAlgorithm() {
        return algorithm;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        appContext = instance.getApplicationContext();
        // Every process start begins not running, with no app counted as not analysed.
        running = false;
        notAnalysedCount = 0;

        // Crash reporting is opt-in because the preference defaults to false. Every Crashlytics
        // call below is guarded by this same flag, so none runs unless Fabric was initialised with
        // Crashlytics.
        crashReportingEnabled = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean(getString(R.string.pref_crash_key),false);
        if (crashReportingEnabled) {
            Fabric.with(this, new Crashlytics());
        }

        ActivityManager activityManager = (ActivityManager) getAppContext().getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // If there is no ActivityManager, the memory test is skipped and 11 is used.
        if (activityManager != null)
        {
            activityManager.getMemoryInfo(memoryInfo);
            // Dividing bytes by 2^30 gives gigabytes; for example, a totalMem of 3221225472 gives
            // 3.0.
            double totalMemory = memoryInfo.totalMem / 1073741824.0;
            long maxHeapSize = Runtime.getRuntime().maxMemory();
            double maxMemory = maxHeapSize  / 1073741824.0;
            // The memory class is the per-app heap limit in megabytes. For example, 3.0 GB of RAM
            // with a class of 256 picks 11, while 2.0 GB with a class of 128 picks 10.
            int memoryClass = activityManager.getMemoryClass();


            if (crashReportingEnabled) {
                Crashlytics.log(Log.INFO, "MyApplication", "Device RAM: " + totalMemory + " GB");
                Crashlytics.log(Log.INFO, "MyApplication", "maxMemory: " + maxMemory + " GB");
                Crashlytics.log(Log.INFO, "MyApplication", "memoryClass: " + memoryClass + " MB");
            }

            // Algorithm 11 only on devices with more than 1.6 GB of RAM and a large heap class
            if (totalMemory > 1.6 && memoryClass > 191)
                algorithm = 11;
            else
                algorithm = 10;

        } else
            algorithm = 11;

        if (crashReportingEnabled)
            Crashlytics.log(Log.INFO, "MyApplication", "Algoritm set to " + algorithm);

    }

    private synchronized Context getAppContext() {
        return this.appContext;
    }

}
