/*
 * Runs malware scans of Android packages on a worker thread, choosing the path from an integer
 * "MODE" extra: installed apps (1), one newly installed app (2), a list of local APK files (3), or
 * one APK obtained from the cloud (4). Each package goes through ApkAnalyzer.analyse, and its MD5
 * is then looked up in a table of known results that overrides the analyser's verdict. The outcome
 * is written through the content provider in modes 1 to 3, or sent as a local broadcast in mode 4.
 * Progress goes out as local broadcasts carrying TOTAL and LEFT, and to one notification with id
 * 23 that showNotification creates and the loops then update. A static running flag lets other
 * code stop a batch between packages.
 */
package it.soldevo.rpackdroid.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import it.soldevo.rpackdroid.AppPrefs;
import it.soldevo.rpackdroid.MyApplication;
import it.soldevo.rpackdroid.R;
import it.soldevo.rpackdroid.activities.MainActivity;
import it.soldevo.rpackdroid.analysis.ApkAnalyser;
import it.soldevo.rpackdroid.analysis.ApkAnalyzer;
import it.soldevo.rpackdroid.analysis.ApiListLoader;
import it.soldevo.rpackdroid.data.ScannerContract;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * IntentService handles queued start intents one at a time on a worker thread, and the instance
 * fields below are written by onHandleIntent and its helpers.
 */
public class AnalysisService extends IntentService {

    /**
     * Static so callers without a service instance can reach it. Volatile, together with the
     * synchronized accessors, makes a value set on another thread visible to the worker loop. It
     * starts true and is set true again at every start, so a stop request only affects the batch
     * in progress.
     */
    private static volatile boolean running = true;
    /**
     * Assigned inside showNotification. The later notify and cancel calls on this field rely on
     * showNotification having already run in the current mode.
     */
    private NotificationManager notificationManager;
    /**
     * Keeps the builder of the latest notification, so the loops can change only its text and post
     * it again under id 23.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of packages in the current batch, sent as TOTAL by every progress broadcast.
     */
    private int total;
    /**
     * Read from preferences at each start; every Crashlytics call in the class is guarded by it.
     */
    private boolean crashlyticsEnabled;
    public AnalysisService() {
        super("AnalysisService");
    }

    private static synchronized boolean isRunning() {
        return running;
    }

    /**
     * Callers set this to false to stop a batch. The mode 1 and mode 3 loops check it before each
     * package, so the package already being analysed finishes first.
     */
    public static synchronized void setRunning(boolean isRunning) {
        running = isRunning;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Crash reporting stays off unless the preference has been set, because the default passed
        // here is false.
        crashlyticsEnabled = sp.getBoolean(getString(R.string.pref_crash_key),false);
        if(crashlyticsEnabled) {
            Fabric.with(this, new Crashlytics());
        }

        if(crashlyticsEnabled) {
            Crashlytics.log(Log.INFO, "AnalysisService", "Service running");
            Crashlytics.log(Log.DEBUG, "AnalysisService", "Default algorithm: " + MyApplication.getAlgorithm());
        }

        // Indexed by the result code in mode 2, so results 0, 1 and 2 pick the first, second and
        // third message.
        String[] notificationText = new String[]{getString(R.string.notification_text_new_app_completed_result_trusted),
                getString(R.string.notification_text_new_app_completed_result_malware),
                getString(R.string.notification_text_new_app_completed_result_ransomware)};

        PackageManager packageManager = getApplicationContext().getPackageManager();
        // Reset at every run, so the not-analysed count reported at the end covers only this run.
        MyApplication.setNotAnalysedCount(0);
        setRunning(true);
        // With no intent, mode stays 0 and falls through to the default branch. With an intent but
        // no MODE extra, mode becomes 1.
        int mode = 0;
        if (intent != null) {
            mode = intent.getIntExtra("MODE",1);
        }
        String[] apiList = null;
        HashMap<String,Integer> results = null;
        // A load failure is only logged and the scan still runs. If loadApiList throws, both
        // apiList and results stay null; if only loadKnownResults throws, results stays null. A
        // null results map turns off the known-MD5 override below.
        try {
            apiList = ApiListLoader.loadApiList(getString(R.string.api_list_name), getApplicationContext());
            results = ApkAnalyzer.loadKnownResults(getApplicationContext());
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            if(crashlyticsEnabled) {
                Crashlytics.log(Log.ERROR, "AnalysisService", "API List NOT loaded");
            }
        }

        // apps whose analysis failed without a known result
        int cancelledApps = 0;

        // A Java switch shares one scope across its cases. Modes 3 and 4 therefore assign
        // variables declared in mode 2 (name, file, size, bundle, md5, result and others), and the
        // counter declared in mode 1, instead of declaring them again.
        switch (mode) {

            case 1: // installed applications, or the single one passed in the intent
                // FORCE makes apps that already have a stored row get analysed again instead of
                // skipped.
                boolean forceAnalysis = intent.getBooleanExtra("FORCE",false);
                AppPrefs prefs = new AppPrefs(getApplicationContext());
                prefs.analysisEditor.putBoolean("IsFirstAnalysisLaunch", false);
                // commit writes synchronously, so the first-launch flag is already false in
                // storage before the long scan begins.
                prefs.analysisEditor.commit();
                // Cleared here and set true only after the loop finishes, so a batch stopped by
                // the user leaves it false.
                prefs.setMyAppsAnalysisCompleted(false);
                List<ApplicationInfo> appsToAnalyse = new ArrayList<>();

                ApplicationInfo singleApp = intent.getParcelableExtra("APPINFO");
                // getInstalledApplications also returns system apps. total counts only non-system
                // ones, while the full list is kept and system apps are filtered out in the loop.
                // Example: 40 installed apps of which 12 are non-system give total 12, and the
                // first broadcast carries LEFT 12.
                if (singleApp == null) {
                    List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    int nonSystemApps = 0;
                    for (ApplicationInfo ai : apps) {
                        if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                            nonSystemApps++;
                        }
                    }
                    total = nonSystemApps;
                    appsToAnalyse = apps;
                } else {
                    appsToAnalyse.add(singleApp);
                    total = 1;
                }

                // Counts down once for each non-system app that is analysed or skipped, so it
                // reaches 0 at the end: 12, 11, and so on down to 0.
                int counter = total;
                broadcastProgress("MyAppsAnalysis.BROADCAST", counter);

                showNotification(
                        getString(R.string.notification_analysis_in_progress_title),
                        getResources().getQuantityString(R.plurals.numberOfAppsLeft, counter, counter),
                        false,
                        false,
                        mode,
                        false);

                for (ApplicationInfo ai : appsToAnalyse) {

                    // On a stop request the service stops itself, records the analysis time, and
                    // broadcasts LEFT 0 while clearing all notifications. It then returns, which
                    // skips the completion notification and the completion flags below.
                    if (!isRunning()) {

                        stopSelf();
                        prefs.recordLastAnalysis();
                        finishAnalysis("MyAppsAnalysis.BROADCAST");
                        if(crashlyticsEnabled) {
                            Crashlytics.log(Log.DEBUG, "AnalysisService", "MyApps Mode: analysisi stopped by user");
                        }
                        return;
                    }
                    boolean analyse = false;
                    // An app passed explicitly in APPINFO is analysed even when it is a system
                    // app.
                    if (singleApp != null) {
                        analyse = true;
                    } else if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        analyse = true;
                    }

                    if (!analyse)
                        continue;

                    String name = packageManager.getApplicationLabel(ai).toString();

                    String sourceDir = ai.sourceDir;
                    String packageName = ai.packageName;

                    File file = new File(Uri.parse(sourceDir).getPath());

                    // Size in KiB by integer division, so 1,500,000 bytes is stored as 1464.
                    long size = file.length() / 1024;
                    String[] columnProjection = {ScannerContract.MyApps._ID};
                    String[] selectionArgs = {packageName};
                    String selection = "package_name=?";
                    // Looks for an existing MyApps row for this package, to decide between
                    // skipping, updating and inserting.
                    Cursor cursor = getContentResolver().query(ScannerContract.MyApps.myAppsUri,
                            columnProjection, selection, selectionArgs, null);
                    if (cursor != null) {
                        // An app is skipped only when it already has a row, the current-app flag
                        // is true and FORCE is off. The flag is cleared before each analysis and
                        // set after it. If the process dies mid-analysis, the flag is still false
                        // on the next run, so the first stored app is analysed again and later
                        // stored apps are skipped. A skip lowers the counter without a broadcast;
                        // the next broadcast shows the new value.
                        if (cursor.getCount() != 0 && prefs.isCurrentMyAppCompleted() && !forceAnalysis) {
                            cursor.close();
                            counter--;
                            if(crashlyticsEnabled) {
                                Crashlytics.log(Log.INFO, "AnalysisService", "MyApps Mode: analysis skipped");
                            }
                            continue;
                        }

                        if(crashlyticsEnabled) {
                            Crashlytics.log(Log.INFO, "AnalysisService", "MyApps Mode: my apps analysis starting");
                        }
                        prefs.setCurrentMyAppCompleted(false);
                        // A null bundle is treated below as a failed analysis.
                        Bundle bundle = ApkAnalyzer.analyse(getApplicationContext(), sourceDir, apiList);
                        String md5 = ApkAnalyser.computeMd5(file);
                        int result;
                        // A verdict stored for this MD5 wins, otherwise AA_RESULT from the
                        // analyser is used, otherwise 3. Example: if the analyser fails but the
                        // MD5 is in the table, the table's result is stored and the app is not
                        // counted as not analysed.
                        if (results != null && results.containsKey(md5)) {
                            result = results.get(md5);
                        } else {
                            result = 3;
                            if (bundle != null)
                                result = bundle.getInt("AA_RESULT");
                        }
                        // Values stored when the analysis fails: empty API JSON and a single space
                        // for the probabilities.
                        String apiJson = "";
                        String prob = " ";
                        if (bundle == null) {
                            if(crashlyticsEnabled) {
                                Crashlytics.log(Log.ERROR, "AnalysisService", "MyApps Mode: exception occurred");
                            }
                            // Only a failure without a known verdict counts toward the
                            // not-analysed totals.
                            if (result == 3) {
                                MyApplication.setNotAnalysedCount(MyApplication.getNotAnalysedCount() + 1);
                                cancelledApps++;
                            }
                        } else {
                            Log.i("AnalysisService", "myApps Mode: analysis done");
                            // The MOSTCALLED list is stored in the api column as Gson JSON.
                            apiJson = new Gson().toJson(bundle.getStringArrayList("MOSTCALLED"));
                            prob = bundle.getString("AA_PROBABILITIES");
                        }
                        // With no existing row a new one is inserted with the package name;
                        // otherwise the first matching row is updated by its _ID.
                        if(cursor.getCount() == 0) {
                            insertScanResult(name, packageName, size, result, prob, apiJson);
                        } else {
                            cursor.moveToFirst();
                            updateScanResult(cursor.getInt(cursor.getColumnIndex(ScannerContract.MyApps._ID)),
                                    name, size, result, prob, apiJson);
                        }
                        // Marks this app as finished, which lets a later run skip it.
                        prefs.setCurrentMyAppCompleted(true);
                        cursor.close();
                    }
                    counter--;
                    // Sent only for apps that reached this point, not for skipped system apps.
                    broadcastProgress("MyAppsAnalysis.BROADCAST", counter);

                    notificationBuilder.setContentText(getResources().getQuantityString(R.plurals.numberOfAppsLeft, counter, counter));
                    // Posting with the same id 23 replaces the progress text instead of adding
                    // another notification.
                    notificationManager.notify(23, notificationBuilder.build());
                }

                // Reached only when the loop ends without a stop request.
                prefs.recordLastAnalysis();
                prefs.setCurrentMyAppCompleted(true);
                prefs.setMyAppsAnalysisCompleted(true);
                break;

            case 2: // a newly installed application

                AppPrefs appPrefs = new AppPrefs(getApplicationContext());
                appPrefs.setCurrentMyAppCompleted(false);

                // Mode 2 analyses the single app passed in APPINFO.
                ApplicationInfo info = intent.getParcelableExtra("APPINFO");
                String name = packageManager.getApplicationLabel(info).toString();

                String sourceDir = info.sourceDir;
                String packageName = info.packageName;
                total = 1;

                // An ongoing notification showing the app's label while its analysis runs.
                showNotification(
                        getString(R.string.notification_analysis_in_progress_title),
                        name,
                        true,
                        false,
                        mode,
                        false);

                File file = new File(Uri.parse(sourceDir).getPath());

                long size = file.length() / 1024;

                if(crashlyticsEnabled) {
                    Crashlytics.log(Log.INFO, "AnalysisService", "NewApp Mode: analysis starting");
                }
                // Uses the same verdict order as mode 1: known MD5 first, then AA_RESULT, then 3.
                Bundle bundle = ApkAnalyzer.analyse(getApplicationContext(),sourceDir,apiList);
                String md5 = ApkAnalyser.computeMd5(file);
                int result;
                if (results != null && results.containsKey(md5)) {
                    result = results.get(md5);
                } else {
                    result = 3;
                    if (bundle != null)
                        result = bundle.getInt("AA_RESULT");
                }
                String apiJson = "";
                String prob = " ";

                if (bundle == null) {
                    if(crashlyticsEnabled) {
                        Crashlytics.log(Log.ERROR, "AnalysisService", "NewApp Mode: analysis exception occurred");
                    }
                    if (result == 3) {
                        MyApplication.setNotAnalysedCount(MyApplication.getNotAnalysedCount() + 1);
                        cancelledApps++;
                    }
                } else {
                    Log.i("AnalysisService", "NewApp analysis done");
                    apiJson = new Gson().toJson(bundle.getStringArrayList("MOSTCALLED"));
                    prob = bundle.getString("AA_PROBABILITIES");
                }

                // The row is looked up only after the analysis. There is no skip check here, so an
                // existing row is always overwritten.
                String[] columnProjection = {ScannerContract.MyApps._ID};
                String[] selectionArgs = {packageName};
                String selection = "package_name=?";
                Cursor cursor = getContentResolver().query(ScannerContract.MyApps.myAppsUri, columnProjection, selection,
                        selectionArgs, null);
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        insertScanResult(name, packageName, size, result, prob, apiJson);
                    } else {
                        cursor.moveToFirst();
                        updateScanResult(cursor.getInt(cursor.getColumnIndex(ScannerContract.MyApps._ID)),
                                name, size, result, prob, apiJson);
                    }
                    cursor.close();
                }

                appPrefs.recordLastAnalysis();
                appPrefs.setCurrentMyAppCompleted(true);
                MyApplication.setRunning(false);
                // Removes the in-progress notification before the verdict is posted under the same
                // id.
                notificationManager.cancel(23);
                // cancelledApps is positive only when the analysis failed without a known verdict.
                // The not-analysed count was reset at start, so the plural text reports 1.
                if (cancelledApps > 0) {
                    showNotification(
                            getString(R.string.notification_analysis_completed_title),
                            getResources().getQuantityString(R.plurals.numberOfAppsNotAnalysed,MyApplication.getNotAnalysedCount(),MyApplication.getNotAnalysedCount()),
                            true,
                            true,
                            mode,
                            true);
                } else {
                    // Result 0 posts without sound, and other results play the default
                    // notification sound. Mode 2 is passed, so a tap opens the MYAPPS_TAG
                    // fragment.
                    if (result == 0) {
                        showNotification(
                                getString(R.string.notification_analysis_completed_title),
                                getString(R.string.notification_text_new_app_completed_message, name, notificationText[result]),
                                true,
                                false,
                                2,
                                true); //no sound if trusted
                    } else {
                        showNotification(
                                getString(R.string.notification_analysis_completed_title),
                                getString(R.string.notification_text_new_app_completed_message, name, notificationText[result]),
                                true,
                                true,
                                2,
                                true);
                    }
                }
                // Returning here skips the generic completion notification at the end of the
                // method, which would otherwise replace this verdict-specific one.
                return;

            case 3: // local apk files
                // NAME and PATH are parallel lists, so index i of one belongs to index i of the
                // other. total comes from the names list.
                ArrayList<String> fileNames = intent.getStringArrayListExtra("NAME");
                ArrayList<String> filePaths = intent.getStringArrayListExtra("PATH");

                total = fileNames.size();
                counter = total;
                broadcastProgress("LocalApkAnalysis.BROADCAST", counter);

                showNotification(
                        getString(R.string.notification_analysis_in_progress_title),
                        getResources().getQuantityString(R.plurals.numberOfAppsLeft, counter, counter),
                        false,
                        false,
                        mode,
                        false);
                for(int i=0;i<fileNames.size();i++) {
                    // Unlike mode 1, stopping here does not record an analysis time.
                    if(!isRunning()) {
                        stopSelf();
                        finishAnalysis("LocalApkAnalysis.BROADCAST");
                        if(crashlyticsEnabled) {
                            Crashlytics.log(Log.DEBUG, "AnalysisService", "LocalApk Mode: analysisi stopped by user");
                        }
                        return;
                    }
                    String fileName = fileNames.get(i);
                    String filePath = filePaths.get(i);
                    packageName = "";
                    // getPackageArchiveInfo parses an APK file that is not installed. When it
                    // returns null, packageName stays empty.
                    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath,0);
                    if(packageInfo != null) {
                        ApplicationInfo ai = packageInfo.applicationInfo;
                        ai.sourceDir = filePath;
                        ai.publicSourceDir = filePath;
                        packageName = packageInfo.applicationInfo.packageName;
                    }

                    file = new File(Uri.parse(filePath).getPath());

                    size = file.length() / 1024;

                    if(crashlyticsEnabled) {
                        Crashlytics.log(Log.INFO, "AnalysisService", "LocalApk Mode: analysis starting");
                    }
                    bundle = ApkAnalyzer.analyse(getApplicationContext(),filePath,apiList);
                    // The counter is lowered and broadcast right after the analysis and before the
                    // database write, so receivers can see LEFT drop before the row exists.
                    counter--;
                    broadcastProgress("LocalApkAnalysis.BROADCAST", counter);
                    md5 = ApkAnalyser.computeMd5(file);
                    if (results != null && results.containsKey(md5)) {
                        result = results.get(md5);
                    } else {
                        result = 3;
                        if (bundle != null)
                            result = bundle.getInt("AA_RESULT");
                    }

                    // In this mode a failed analysis stores a single space for the API JSON, not
                    // an empty string.
                    apiJson = " ";
                    prob = " ";
                    if (bundle == null) {
                        if(crashlyticsEnabled) {
                            Crashlytics.log(Log.ERROR, "AnalysisService", "LocalApk Mode: analysis exception occurred");
                        }
                        if (result == 3) {
                            MyApplication.setNotAnalysedCount(MyApplication.getNotAnalysedCount() + 1);
                            cancelledApps++;
                        }
                    } else {
                        Log.i("AnalysisService", "LocalApk analysis done");
                        apiJson = new Gson().toJson(bundle.getStringArrayList("MOSTCALLED"));
                        prob = bundle.getString("AA_PROBABILITIES");
                    }

                    // Apks rows are keyed by file path, so scanning the same path again updates
                    // its row. The stored package name may be empty.
                    columnProjection = new String[]{ScannerContract.Apks._ID};
                    selectionArgs = new String[]{filePath};
                    selection = "file_path=?";
                    cursor = getContentResolver().query(ScannerContract.Apks.apksUri, columnProjection, selection,
                            selectionArgs, null);
                    if (cursor != null) {
                        if (cursor.getCount() == 0) {
                            ContentValues values = new ContentValues();
                            values.put("file_name", fileName);
                            values.put("file_path", filePath);
                            values.put("package_name", packageName);
                            values.put("size", size);
                            values.put("result", result);
                            values.put("probabilities", prob);
                            values.put("api", apiJson);

                            Uri uri = getContentResolver().insert(ScannerContract.Apks.apksUri, values);
                            if(crashlyticsEnabled) {
                                if(uri==null) {
                                    Crashlytics.log(Log.ERROR, "ScannerDb", "Row NOT inserted");
                                } else {
                                    Crashlytics.log(Log.DEBUG, "ScannerDb", "Row inserted");
                                }
                            }
                        } else {
                            cursor.moveToFirst();
                            int rowId = cursor.getInt(cursor.getColumnIndex(ScannerContract.Apks._ID));
                            ContentValues values = new ContentValues();
                            values.put("file_name", fileName);
                            values.put("file_path", filePath);
                            values.put("package_name", packageName);
                            values.put("size", size);
                            values.put("result", result);
                            values.put("probabilities", prob);
                            values.put("api", apiJson);
                            String[] argsUpdate = {Integer.toString(rowId)};
                            int rowsUpdated = getContentResolver().update(ScannerContract.Apks.apksUri, values, ScannerContract.Apks._ID + "=?", argsUpdate);
                            if(crashlyticsEnabled) {
                                if(rowsUpdated == 0) {
                                    Crashlytics.log(Log.ERROR, "ScannerDb", "Apk Row NOT updated");
                                } else {
                                    Crashlytics.log(Log.DEBUG, "ScannerDb", "Apk Row updated");
                                }
                            }
                        }
                        cursor.close();
                    }
                    // Updates the shared notification with the remaining count after each file.
                    notificationBuilder.setContentText(getResources().getQuantityString(R.plurals.numberOfAppsLeft, counter, counter));
                    notificationManager.notify(23, notificationBuilder.build());
                }
                break;
            // Mode 4 does not write to the database. The outcome is handed to receivers of
            // CloudApkAnalysis.BROADCAST.
            case 4: // apk downloaded from the cloud
                name = intent.getStringExtra("NAME");
                String path = intent.getStringExtra("PATH");
                showNotification(
                        getString(R.string.notification_analysis_in_progress_title),
                        getString(R.string.notification_analysis_progress_cloud_text),
                        true,
                        false,
                        mode,
                        false);

                packageName = "";
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path,0);
                if(packageInfo != null) {
                    ApplicationInfo ai = packageInfo.applicationInfo;
                    ai.sourceDir = path;
                    ai.publicSourceDir = path;
                    packageName = packageInfo.applicationInfo.packageName;
                }

                file = new File(Uri.parse(path).getPath());

                size = file.length() / 1024;

                if(crashlyticsEnabled) {
                    Crashlytics.log(Log.INFO, "AnalysisService", "CloudApk: analysis starting");
                }
                bundle = ApkAnalyzer.analyse(getApplicationContext(),path,apiList);
                md5 = ApkAnalyser.computeMd5(file);
                if (results != null && results.containsKey(md5)) {
                    result = results.get(md5);
                } else {
                    result = 3;
                    if (bundle != null)
                        result = bundle.getInt("AA_RESULT");
                }

                apiJson = "";
                // A failure with no known verdict sends an error broadcast and breaks out of the
                // switch, so the result broadcast below is not sent. The final notification then
                // reports one app not analysed.
                if (bundle == null) {
                    if(crashlyticsEnabled) {
                        Crashlytics.log(Log.ERROR, "AnalysisService", "CloudApk: exception occurred");
                    }
                    if (result == 3) {
                        MyApplication.setNotAnalysedCount(MyApplication.getNotAnalysedCount() + 1);
                        if(crashlyticsEnabled) {
                            Crashlytics.log(Log.INFO, "AnalysisService", "CloudApk: Broadcasting error message");
                        }
                        Intent broadcastIntent = new Intent("CloudApkAnalysis.BROADCAST");
                        broadcastIntent.putExtra("error",true);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                        cancelledApps++;
                        break;
                    }
                } else {
                    Log.i("AnalysisService", "CloudApk analysis done");
                    apiJson = new Gson().toJson(bundle.getStringArrayList("MOSTCALLED"));
                }

                if(crashlyticsEnabled) {
                    Crashlytics.log(Log.INFO, "AnalysisService", "CloudApk: Broadcasting message");
                }
                // Carries the name, path, package name, size in KiB, result and API JSON.
                // Probabilities are not included.
                Intent broadcastIntent = new Intent("CloudApkAnalysis.BROADCAST");
                broadcastIntent.putExtra("MODE",4);
                broadcastIntent.putExtra("NAME",name);
                broadcastIntent.putExtra("PATH",path);
                broadcastIntent.putExtra("PACKAGE",packageName);
                broadcastIntent.putExtra("SIZE",size);
                broadcastIntent.putExtra("RESULT",result);
                broadcastIntent.putExtra("API",apiJson);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                break;
            // Any other mode does no work inside the switch.
            default:
        }

        // Clears the progress notification before the completion notification is posted under the
        // same id.
        notificationManager.cancel(23);

        // cancelledApps counts failures without a known verdict. When it is positive, the plural
        // text reports that number; otherwise a generic subtitle is shown. Both notifications play
        // a sound.
        if (cancelledApps > 0) {
            showNotification(
                    getString(R.string.notification_analysis_completed_title),
                    getResources().getQuantityString(R.plurals.numberOfAppsNotAnalysed,cancelledApps,cancelledApps),
                    true,
                    true,
                    mode,
                    true);
        } else {
            showNotification(
                    getString(R.string.notification_analysis_completed_title),
                    getString(R.string.notification_analysis_completed_subtitle),
                    true,
                    true,
                    mode,
                    true);
        }
        if(crashlyticsEnabled) {
            Crashlytics.log(Log.INFO, "AnalysisService", "Task completed");
        }
    }

    /**
     * Used only on stop paths. Broadcasting LEFT 0 with the current TOTAL tells receivers the
     * batch ended. cancelAll then removes every notification of the app, not only id 23.
     */
    private void finishAnalysis(String action) {
        broadcastProgress(action, 0);
        NotificationManager nm = ((NotificationManager) getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE));
        if (nm != null) {
            nm.cancelAll();
        }
    }

    /**
     * Rewrites the MyApps row with this _ID, keeping its package_name and stamping time with the
     * current milliseconds. When zero rows change, it is only logged.
     */
    private void updateScanResult(int rowId, String name, long size, int result, String prob, String api) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("size", size);
        values.put("result", result);
        values.put("api", api);
        values.put("probabilities", prob);
        values.put("time", System.currentTimeMillis());
        String[] argsUpdate = {Integer.toString(rowId)};
        int rowsUpdated = getContentResolver().update(ScannerContract.MyApps.myAppsUri, values,
                ScannerContract.MyApps._ID + "=?",
                argsUpdate);
        if(crashlyticsEnabled) {
            if(rowsUpdated == 0) {
                Crashlytics.log(Log.ERROR, "ScannerDb", "Row NOT updated");
            } else {
                Crashlytics.log(Log.DEBUG, "ScannerDb", "Row updated");
            }
        }
    }

    /**
     * Builds a new builder on every call and stores it in the field that the loops later reuse.
     * completed picks the done icon, sound adds the default notification ringtone, and ongoing
     * stops the user from swiping the notification away.
     */
    private void showNotification(String title, String subtitle, boolean ongoing, boolean sound, int mode, boolean completed) {
        notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(title)
                        .setContentText(subtitle);

        if(completed) {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_done);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_progress);
        }
        if (sound) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(uri);
        }
        notificationBuilder.setOngoing(ongoing);
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Picks the screen a tap opens: mode 3 goes to LOCAL_TAG, mode 4 to CLOUD_TAG, and modes
        // 1, 2 and any other to MYAPPS_TAG.
        switch (mode) {
            case 3:
                resultIntent.putExtra("notificationToFragment", "LOCAL_TAG");
                break;
            case 4:
                resultIntent.putExtra("notificationToFragment", "CLOUD_TAG");
                break;
            default:
                resultIntent.putExtra("notificationToFragment", "MYAPPS_TAG");
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on every call, so a tap always follows the latest mode.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);
        // Fetched here, so the first showNotification call of a run is what sets the field used
        // for later updates.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(23, notificationBuilder.build());
    }

    /**
     * Inserts a new MyApps row stamped with the current time. A null Uri from the insert is only
     * logged as a failure.
     */
    private void insertScanResult(String name, String packageName, long size, int result, String prob, String api) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("package_name", packageName);
        values.put("size", size);
        values.put("result", result);
        values.put("probabilities", prob);
        values.put("api", api);
        values.put("time", System.currentTimeMillis());
        Uri uri = getContentResolver().insert(ScannerContract.MyApps.myAppsUri, values);
        if(crashlyticsEnabled) {
            if(uri==null) {
                Crashlytics.log(Log.ERROR, "ScannerDb", "Row NOT inserted");
            } else {
                Crashlytics.log(Log.DEBUG, "ScannerDb", "Row inserted");
            }
        }
    }

    /**
     * Sends a broadcast inside the app's process through LocalBroadcastManager. TOTAL comes from
     * the total field, and LEFT is the value passed in.
     */
    private void broadcastProgress(String action, int progress) {
        if(crashlyticsEnabled) {
            Crashlytics.log(Log.INFO, "AnalysisService", action + ": Broadcasting message");
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.putExtra("TOTAL", total);
        broadcastIntent.putExtra("LEFT", progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * When the user removes the app's task, all of its notifications are cleared. The running flag
     * is not touched here.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        NotificationManager nm = ((NotificationManager) getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE));
        if (nm != null) {
            nm.cancelAll();
        }
        super.onTaskRemoved(intent);
    }
}
