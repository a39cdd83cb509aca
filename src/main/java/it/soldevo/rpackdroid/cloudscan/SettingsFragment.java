/*
 * Shows the app's preference screen and keeps the summaries of the crash-reporting and analytics
 * switches in step with their stored booleans, which default to true when unset. onCreate builds
 * the screen, sets both summaries once and creates a listener that updates them on later changes.
 * The listener is registered in onCreate and onResume and unregistered in onPause.
 */
package it.soldevo.rpackdroid.cloudscan;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import it.soldevo.rpackdroid.R;

public final class SettingsFragment extends PreferenceFragment {

    // This variable holds the preference listener
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // Get SharedPreferences object to manage settings
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        // findPreference returns null if the key is absent from R.xml.preferences, so both keys
        // must exist there for the setSummary calls.
        final Preference crashPreference = findPreference(getString(R.string.pref_crash_key));
        // The default true matches the listener's default, so an unset value shows the enabled
        // summary.
        if(preferences.getBoolean(getString(R.string.pref_crash_key), true))
            crashPreference.setSummary(R.string.pref_crash_summary_true);
        else
            crashPreference.setSummary(R.string.pref_crash_summary_false);

        final Preference analyticsPreference = findPreference(getString(R.string.pref_analytics_key));
        if(preferences.getBoolean(getString(R.string.pref_analytics_key), true))
            analyticsPreference.setSummary(R.string.pref_analytics_summary_true);
        else
            analyticsPreference.setSummary(R.string.pref_analytics_summary_false);

        // Update the summaries when crash reporting or analytics are toggled
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the crash and analytics keys are handled; any other key is ignored.
                if(key.equals(getString(R.string.pref_crash_key))) {
                    if(sharedPreferences.getBoolean(key, true)) {
                        crashPreference.setSummary(R.string.pref_crash_summary_true);
                        // Turning crash reporting on starts Fabric with Crashlytics right away;
                        // turning it off only changes the summary.
                        Fabric.with(getActivity(), new Crashlytics());
                    } else {
                        crashPreference.setSummary(R.string.pref_crash_summary_false);
                    }
                    // The restart hint shows for both directions of the crash switch, whereas for
                    // analytics it shows only when switched off.
                    Snackbar.make(getView(), R.string.pref_message_restart_apply, Snackbar.LENGTH_LONG).show();
                } else if (key.equals(getString(R.string.pref_analytics_key))) {
                        if(sharedPreferences.getBoolean(key, true))
                            analyticsPreference.setSummary(R.string.pref_analytics_summary_true);
                        else {
                            analyticsPreference.setSummary(R.string.pref_analytics_summary_false);
                            Snackbar.make(getView(), R.string.pref_message_restart_apply, Snackbar.LENGTH_LONG).show();
                        }
                    }
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public final void onResume(){
        super.onResume();
        // Re-registers after onPause removed it, so summaries and snackbars update only while the
        // fragment is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public final void onPause(){
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }
}
