/*
 * Shows one scan result in detail: name, icon, package, size, MD5 hash, result colour, the APIs
 * found and the requested permissions. All input comes from the starting Intent's extras. MODE 1
 * looks the app up as an installed package; any other value reads an APK file from PATH, and mode
 * 3 also shows that path. The package manager then supplies the icon and permissions, and the
 * file, when it exists, supplies the hash. A report button can send the hash as an analytics
 * event, and a guide highlights that button on the first visit.
 */
package it.soldevo.rpackdroid.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.firebase.analytics.FirebaseAnalytics;

import it.soldevo.rpackdroid.AppPrefs;
import it.soldevo.rpackdroid.R;
import it.soldevo.rpackdroid.analysis.ApkAnalyser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DetailsActivity extends AppCompatActivity {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        ImageView cardDetailsBackground = (ImageView) findViewById(R.id.card_details_image_background);
        final TextView cardDetailsName = (TextView) findViewById(R.id.card_details_text_name);
        TextView cardDetailsTime = (TextView) findViewById(R.id.card_details_text_time);
        TextView cardDetailsPath = (TextView) findViewById(R.id.card_details_text_path);
        ImageView cardDetailsIcon = (ImageView) findViewById(R.id.card_details_image_icon);
        TextView cardDetailsPackage = (TextView) findViewById(R.id.card_details_text_package);
        TextView cardDetailsSize = (TextView) findViewById(R.id.card_details_text_size);
        TextView cardDetailsHash = (TextView) findViewById(R.id.card_details_text_hash);
        TextView cardDetailsApi = (TextView) findViewById(R.id.card_details_text_apis);
        TextView cardDetailsApiTitle = (TextView) findViewById(R.id.card_details_text_api_title);
        TextView cardDetailsPermissions = (TextView) findViewById(R.id.card_details_text_permissions);

        String path;
        long time = 0;
        boolean isLocalApk = true;
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;

        String[] permissionsList = null;

        Bundle extras = getIntent().getExtras();
        // Extras are required; with none, the getInt call below throws.
        assert extras != null;
        // When the extras are absent, MODE defaults to 3 (the file-path mode) and RESULT defaults
        // to 0, which is drawn as trusted.
        int mode = extras.getInt("MODE", 3);
        final String name = extras.getString("NAME");
        final String packageName = extras.getString("PACKAGE");
        final long size = extras.getLong("SIZE", 0);
        final int result = extras.getInt("RESULT", 0);

        ArrayList<String> apiList = extras.getStringArrayList("API");
        float[] probabilities = extras.getFloatArray("PROBABILITIES");
        // For an installed app, the path becomes the package's installed APK, the path line is
        // hidden, and the TIME extra is shown in the same format recordLastAnalysis uses.
        if (mode == 1) {     //Scan from APP
            path = null;
            try {
                // If the package is no longer installed, the exception is logged and the app is
                // shown as an APK whose file is gone.
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                path = packageInfo.applicationInfo.sourceDir;
                cardDetailsPath.setVisibility(View.GONE);
                Drawable icon = pm.getApplicationIcon(packageName);
                cardDetailsIcon.setImageDrawable(icon);
                time = extras.getLong("TIME");
                Date d = new Date(time);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.getDefault());
                String currentDateAndTime = sdf.format(d);
                cardDetailsTime.setVisibility(View.VISIBLE);
                cardDetailsTime.setText(getString(R.string.card_details_text_time, currentDateAndTime));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // An empty path never exists as a file, so the hash line shows its not-found text.
                // With isLocalApk false, the no-permission text is shown.
                path = "";
                isLocalApk = false;
            }
        } else {    //SCAN FROM OUTSIDE APP
            // Any mode other than 1 takes the APK location from PATH.
            path = extras.getString("PATH");

            if (mode == 3) {
                cardDetailsPath.setVisibility(View.VISIBLE);
                // isLocalApk records whether the file still exists, which chooses between the
                // local-path text and the path-not-found text.
                if (path != null)
                    isLocalApk = new File(path).exists();
                if (isLocalApk)
                    cardDetailsPath.setText(getString(R.string.card_details_text_local_path, path));
                else
                    cardDetailsPath.setText(getString(R.string.card_details_text_path_not_found, path));
            }

            // This archive parse is used only to get the ApplicationInfo for the icon; if the file
            // cannot be parsed, the icon keeps its layout default.
            packageInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                final ApplicationInfo appInfo = packageInfo.applicationInfo;
                // Pointing sourceDir and publicSourceDir at the archive lets loadIcon read the
                // icon from the resources of an APK that is not installed.
                appInfo.sourceDir = path;
                appInfo.publicSourceDir = path;
                cardDetailsIcon.setImageDrawable(appInfo.loadIcon(getPackageManager()));
            }
        }

        // A second archive lookup, this time for requested permissions. In mode 1 the path is the
        // installed APK, so this one call covers both branches.
        packageInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_PERMISSIONS);
        // If the file is missing, permissionsList stays null. An archive that cannot be parsed
        // yields a single-space entry instead.
        if (isLocalApk) {
            if (packageInfo != null)
                permissionsList = packageInfo.requestedPermissions;
            else
                permissionsList = new String[]{" "};
        }

        final String md5;
        assert path != null;
        if (new File(path).exists()) {
            // The MD5 is computed only when the file exists, and it is the only data a report
            // later sends.
            md5 = ApkAnalyser.computeMd5(new File(path));
        } else
            md5 = getString(R.string.card_details_text_hash_apk_not_found);


        // RESULT values 0 to 3 select the trusted, malware, ransomware or unknown colour and icon;
        // any other value leaves the header as it is in the layout.
        switch (result) {
            case 0:
                cardDetailsBackground.setBackground(getApplicationContext().getDrawable(R.color.color_trusted));
                cardDetailsBackground.setImageResource(R.drawable.ic_result_trusted);
                break;
            case 1:
                cardDetailsBackground.setBackground(getApplicationContext().getDrawable(R.color.color_malware));
                cardDetailsBackground.setImageResource(R.drawable.my_android_malware_grey_48px);
                break;
            case 2:
                cardDetailsBackground.setBackground(getApplicationContext().getDrawable(R.color.color_ransomware));
                cardDetailsBackground.setImageResource(R.drawable.my_android_ransomware_grey_48px);
                break;
            case 3:
                cardDetailsBackground.setBackground(getApplicationContext().getDrawable(R.color.color_unknown));
                cardDetailsBackground.setImageResource(R.drawable.ic_result_unknown);
                break;
        }

        cardDetailsName.setText(name);
        cardDetailsPackage.setText(getString(R.string.card_details_text_package, packageName));
        // SIZE is in kB (file length / 1024), so dividing by 1000 shows MB, e.g. 2500 is shown as 2.5.
        cardDetailsSize.setText(getString(R.string.card_details_text_size, ((float) size / 1000)));
        cardDetailsHash.setText(getString(R.string.card_details_text_hash, md5));

        // Unknown results skip the API list. Otherwise at most the first 30 entries are listed;
        // for example, 45 APIs gives a title count of 30, while 12 gives 12.
        if (result != 3 && apiList != null) {
            int number = 30;
            if (apiList.size() < 30) {
                number = apiList.size();
            }
            cardDetailsApiTitle.setText(getString(R.string.card_details_text_api_title, number));

            for (int i = 0; i < number; i++)
                cardDetailsApi.append(apiList.get(i) + "\n");
        } else {
            cardDetailsApi.setVisibility(View.GONE);
            cardDetailsApiTitle.setVisibility(View.GONE);
        }

        // Each permission goes on its own line. A null list, whether from a missing file or an app
        // that requests none, shows the no-permission text.
        if (permissionsList != null) {
            for (String permission : permissionsList)
                cardDetailsPermissions.append(permission + "\n");
        } else
            cardDetailsPermissions.setText(R.string.card_details_text_no_permission);

        ImageButton report = (ImageButton) findViewById(R.id.card_details_button_report);
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(v.getContext(), R.style.dialog);
                } else {
                    builder = new AlertDialog.Builder(v.getContext());
                }
                builder.setTitle(R.string.card_details_text_dialog_report_title)
                        .setMessage(R.string.card_details_text_dialog_report_message)
                        .setPositiveButton(R.string.card_details_text_dialog_report_positive_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                boolean analyticsCrashEnabled = sharedPreferences.getBoolean(getString(R.string.pref_analytics_key), false);
                                // Reporting needs the user's analytics opt-in, which defaults to
                                // off. Analytics data is reset and collection is turned on only
                                // for this one report_send event carrying the MD5, then turned off
                                // again. Without the opt-in, a snackbar points to the settings
                                // entry instead.
                                if (analyticsCrashEnabled) {
                                    final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                                    mFirebaseAnalytics.resetAnalyticsData();
                                    mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("MD5", md5);
                                    mFirebaseAnalytics.logEvent("report_send", bundle);
                                    mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
                                    Snackbar.make(v, R.string.card_details_dialog_report_sent, Snackbar.LENGTH_SHORT)
                                            .show();
                                } else {
                                    Snackbar.make(v, getString(R.string.card_details_dialog_text_enable_settings, getString(R.string.pref_analytics_title), getString(R.string.nav_settings_title)), Snackbar.LENGTH_LONG)
                                            .show();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        // Unknown results also raise a short toast.
        if (result == 3)
            Toast.makeText(getApplicationContext(), R.string.analysis_message_not_completed_errors, Toast.LENGTH_SHORT).show();

        AppPrefs pref = new AppPrefs(DetailsActivity.this);
        // The guide runs only once: the flag defaults to true, and after the tap target is shown
        // the flag is committed as false, so later visits skip it.
        if (pref.introPrefs.getBoolean("IsFirstDetailsActivityLaunch", true)) {
            TapTarget reportTap = TapTarget.forView(findViewById(R.id.card_details_button_report),
                    getString(R.string.card_details_guide_report_title),
                    getString(R.string.card_details_guide_report_descr));
            reportTap.outerCircleColor(R.color.colorAccent);
            reportTap.outerCircleAlpha(0.96f);
            reportTap.targetCircleColor(android.R.color.white);
            reportTap.titleTextSize(20);
            reportTap.titleTextColor(android.R.color.black);
            reportTap.descriptionTextSize(15);
            reportTap.descriptionTextColor(android.R.color.black);

            reportTap.textColor(android.R.color.black).textTypeface(Typeface.SANS_SERIF);
            reportTap.dimColor(android.R.color.black);
            reportTap.drawShadow(true);
            // Tapping outside the target does not dismiss the guide.
            reportTap.cancelable(false);
            reportTap.tintTarget(true);
            reportTap.transparentTarget(false);
            reportTap.targetRadius(60);
            TapTargetView.showFor(this, reportTap);

            pref.introEditor.putBoolean("IsFirstDetailsActivityLaunch", false);
            pref.introEditor.commit();
        }
    }
}
