/*
 * Reacts to package broadcasts. A fresh install or a completed update starts the analysis service
 * for that package, and an uninstall deletes the package's myapps rows through the content
 * provider. Because the broadcasts flagged as replacing are skipped, an update does not delete the
 * stored rows; it only triggers a new analysis.
 */
package it.soldevo.rpackdroid.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import it.soldevo.rpackdroid.MyApplication;
import it.soldevo.rpackdroid.data.ScannerContract;
import it.soldevo.rpackdroid.services.AnalysisService;

public class AppListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The data URI uses the package scheme, so its scheme-specific part is the bare package
        // name.
        String packageName = intent.getData().getSchemeSpecificPart();
        ApplicationInfo info = null;
        final PackageManager pm = context.getPackageManager();
        try {
            // If the package is not installed, as after a removal, the exception is ignored and
            // info stays null. Only the start branch passes info on.
            info = pm.getApplicationInfo(packageName, 0);
            Log.d("PACKAGE NAME", "Intent" + info);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // An update sends removed and added broadcasts flagged as replacing, then the replaced one.
        final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if ((action.equals(Intent.ACTION_PACKAGE_ADDED) && !replacing) ||
                action.equals(Intent.ACTION_PACKAGE_REPLACED)) {

            Log.d("AppListener", "DATA:" + intent.getData().toString());
            Intent serviceIntent = new Intent(context, AnalysisService.class);
            serviceIntent.putExtra("MODE", 2);
            // ApplicationInfo is Parcelable, so it can travel as an intent extra, and the value
            // here may be null.
            serviceIntent.putExtra("APPINFO", info);
            // The running flag is set before startService, so it is already true by the time the
            // service starts.
            MyApplication.setRunning(true);
            context.startService(serviceIntent);
        }
        if (action.equals(Intent.ACTION_PACKAGE_REMOVED) && !replacing) {
            Log.d("AppListener", "DATA:" + intent.getData().toString());
            // Matches on package name, so every myapps row for the package is deleted, including
            // duplicates.
            String selection = ScannerContract.MyApps.COLUMN_APP_NAME_PACKAGE_NAME + "=?";
            String[] selArgs = {packageName};
            int nRows = context.getContentResolver().delete(ScannerContract.MyApps.myAppsUri, selection, selArgs);
            Log.d("AppListener", "rows deleted: " + nRows);
        }
    }
}
