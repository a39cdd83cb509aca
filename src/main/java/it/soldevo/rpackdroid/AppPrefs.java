/*
 * Wraps three private SharedPreferences files (intro flags, analysis state and list sort order)
 * behind typed accessors with fixed keys and defaults. The constructor creates one Editor per
 * file, and the setters reuse it and call commit, so each write reaches disk before the setter
 * returns. The intro and analysis editors are public, and DetailsActivity writes an intro key
 * directly through one.
 */
package it.soldevo.rpackdroid;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class AppPrefs {
    /**
     * Public so callers can read intro keys that have no wrapper here, as DetailsActivity does for
     * its first-launch guide flag.
     */
    public SharedPreferences introPrefs;
    private SharedPreferences analysisPrefs,
            sortPrefs;

    public SharedPreferences.Editor introEditor,
            analysisEditor;
    private SharedPreferences.Editor sortEditor;



    /**
     * Opens the three files in private mode and creates their editors; every accessor below
     * depends on these fields, so they must all be set here.
     */
    public AppPrefs(Context context) {
        String PREF_INTRO_NAME = "com.example.rpackdroid.PREF_INTRO_WELCOME";
        introPrefs = context.getSharedPreferences(PREF_INTRO_NAME, Context.MODE_PRIVATE);
        introEditor = introPrefs.edit();

        String PREF_ANALYSIS_NAME = "com.example.rpackdroid.PREF_ANALYSIS";
        analysisPrefs = context.getSharedPreferences(PREF_ANALYSIS_NAME, Context.MODE_PRIVATE);
        analysisEditor = analysisPrefs.edit();

        sortPrefs = context.getSharedPreferences("SortType", Context.MODE_PRIVATE);
        sortEditor = sortPrefs.edit();
    }

    public boolean isFirstTimeLaunch() {
        return introPrefs.getBoolean("IsFirstTimeLaunch", true);
    }

    //INSTALLED APPS
    public boolean isMyAppsAnalysisCompleted() {
        return analysisPrefs.getBoolean("IsMyAppsAnalysisCompleted", false);
    }

    public void setMyAppsAnalysisCompleted(boolean isMyAppsAnalysisCompleted) {
        analysisEditor.putBoolean("IsMyAppsAnalysisCompleted", isMyAppsAnalysisCompleted);
        analysisEditor.commit();
    }

    public boolean isCurrentMyAppCompleted() {
        return analysisPrefs.getBoolean("IsCurrentMyAppCompleted", true);
    }

    public void setCurrentMyAppCompleted(boolean isCurrentMyAppCompleted) {
        analysisEditor.putBoolean("IsCurrentMyAppCompleted", isCurrentMyAppCompleted);
        analysisEditor.commit();
    }

    public boolean isFirstAnalysisLaunch() {
        return analysisPrefs.getBoolean("IsFirstAnalysisLaunch", true);
    }

    /**
     * Formats the current time with the device locale as day/month/year and hours:minutes; until
     * this runs, getLastMyAppsAnalysis returns a single space.
     */
    public void recordLastAnalysis() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.getDefault());
        String currentDateAndTime = sdf.format(Calendar.getInstance().getTime());

        analysisEditor.putString("LastMyAppsAnalysis", currentDateAndTime);
        analysisEditor.commit();
    }

    public String getLastMyAppsAnalysis() {
        return analysisPrefs.getString("LastMyAppsAnalysis", " ");
    }

    public int getThreatsFound() {
        return analysisPrefs.getInt("ThreatsFound", 0);
    }

    public int getApkThreatsFound() { return analysisPrefs.getInt("ApkThreatsFound", 0); }

    //SORT TYPE
    public String getSortType() {
        return sortPrefs.getString("SortType", "time COLLATE NOCASE DESC");
    }

    /**
     * 19 is the length of " COLLATE NOCASE ASC", so a stored "name COLLATE NOCASE ASC" strips to
     * "name"; choosing "name" again then stores "name COLLATE NOCASE DESC". Otherwise the chosen
     * column is stored ascending.
     */
    public void setSortType(String sortType) {
        String actualSortType = getSortType();
        if (actualSortType.substring(0, actualSortType.length() - 19).equals(sortType)) {
            if (actualSortType.endsWith("ASC"))
                sortEditor.putString("SortType", sortType + " COLLATE NOCASE DESC");
            else
                sortEditor.putString("SortType", sortType + " COLLATE NOCASE ASC");
        } else
            sortEditor.putString("SortType", sortType + " COLLATE NOCASE ASC");
        sortEditor.commit();
    }
}
