/*
 * Shows the settings screen by making its toolbar the action bar and putting a new
 * SettingsFragment into the settings frame.
 */
package it.soldevo.rpackdroid.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import it.soldevo.rpackdroid.R;
import it.soldevo.rpackdroid.cloudscan.SettingsFragment;

/**
 * Settings activity.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializing the view
        setContentView(R.layout.activity_settings);
        // Initializing the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        // On every creation, rotation included, replace swaps any restored fragment for a fresh
        // one; the platform getFragmentManager is used, not the support one.
        setSupportActionBar(toolbar);
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_frame, new SettingsFragment())
                .commit();
    }
}
