package it.soldevo.rpackdroid.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import it.soldevo.rpackdroid.R;
import it.soldevo.rpackdroid.cloudscan.CloudApkScanFragment;
import it.soldevo.rpackdroid.cloudscan.LocalApkScanFragment;
import it.soldevo.rpackdroid.cloudscan.MyAppsScanFragment;

import java.util.Objects;

/**
 * Main activity container.
 */
public class MainActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener {

    // Navigation view item
    private NavigationView navigationView;
    // Fragment that I have right now
    private String currentTag;
    // My Apps scan fragment
    private Fragment myAppsFragment = null;
    // Local Apks scan fragment
    private Fragment localApksFragment = null;
    // Cloud Apks scan fragment
    private Fragment cloudApksFragment = null;
    // My Apps displayed
    private boolean myAppsShown;
    // Is crash reporting enabled?
    private boolean crashReportingEnabled;

    /**
     * Every Crashlytics call in this class is guarded by crashReportingEnabled, because Fabric is
     * set up only when the user has opted in. A missing preference counts as opted out.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Make sure we call the parent's onCreate()
        super.onCreate(savedInstanceState);

        // Read the crash reporting opt-in, disabled by default
        SharedPreferences defaultSP =
                PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Initializing fabric only if the crash opt-in is enabled
        crashReportingEnabled =
                defaultSP.getBoolean(getString(R.string.pref_crash_key), false);
        // This must run before navigateTo below, since the navigation branches log through
        // Crashlytics when the flag is on. The preference is read once per creation, so a change
        // made in Settings takes effect on the next onCreate.
        if (crashReportingEnabled) {
            Fabric.with(this, new Crashlytics());
        }

        // Initializing the view
        setContentView(R.layout.activity_main);
        // Initializing the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Drawer layout component initialization
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Sync the toggle indicator with the drawer state
        toggle.syncState();

        // Navbar component initialization
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Child 0 is taken as the header; the subtitle lookup below depends on it.
        View headerView = navigationView.getHeaderView(0);
        navigationView.setNavigationItemSelectedListener(this);

        // Show the version name
        TextView versionTextView = (TextView) headerView.findViewById(R.id.nav_header_sub_title);
        // The string is passed as the argument of the nav_header_sub_title format resource.
        versionTextView.setText(getString(R.string.nav_header_sub_title, "1.0.3"));

        // If the app is restarted then display the last fragment
        if (savedInstanceState == null) {
            if (crashReportingEnabled) {
                Crashlytics.log(Log.INFO, "onCreate", "Displaying myapps scan");
            }
            // A fresh start always opens My Apps.
            navigateTo(R.id.nav_myapps_scan);
        } else {
            // Restore fragment's state
            myAppsFragment = getSupportFragmentManager().getFragment(savedInstanceState, "fragment1");
            localApksFragment = getSupportFragmentManager().getFragment(savedInstanceState, "fragment2");
            cloudApksFragment = getSupportFragmentManager().getFragment(savedInstanceState, "fragment3");

            // Remembering the current fragment
            currentTag = savedInstanceState.getString("lastfragment");

            // Display the last fragment
            switch (currentTag) {
                // These tags must equal the strings navigateTo assigns. An unknown tag matches no
                // case, and no section is shown.
                case "MYAPPS_TAG": {
                    if (crashReportingEnabled) {
                        Crashlytics.log(Log.INFO, "onCreate", "Displaying myapps scan");
                    }
                    navigateTo(R.id.nav_myapps_scan);
                    break;
                }
                case "LOCAL_TAG": {
                    if (crashReportingEnabled) {
                        Crashlytics.log(Log.INFO, "onCreate", "Displaying local scan");
                    }
                    navigateTo(R.id.nav_localapks_scan);
                    break;
                }
                case "CLOUD_TAG": {
                    if (crashReportingEnabled) {
                        Crashlytics.log(Log.INFO, "onCreate", "Displaying cloud scan");
                    }
                    navigateTo(R.id.nav_cloudapk_scan);
                    break;
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Keep the new intent for onResume
        super.onNewIntent(intent);
        // onResume runs after this and reads getIntent(), so the newest intent's extras decide
        // which section opens.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Back never pops the fragment back stack. From any other section it returns to My Apps.
        // From My Apps the task moves to the background instead of finishing, so the fragments and
        // their state survive.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Close the drawer
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            // Closing the drawer does not consume the press; the navigation below still happens on
            // the same press.
            drawer.closeDrawer(GravityCompat.START);
        }
        // Go right now to my apps scan
        if (!myAppsShown) {
            navigateTo(R.id.nav_myapps_scan);
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancel all the notifications
        if (notificationManager != null) {
            // This clears every notification this app has posted, including ones that would open a
            // section through notificationToFragment.
            notificationManager.cancelAll();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The extra holds one of the section tags. When it names the section already shown,
        // nothing changes and the extra stays in place.
        String notificationFragment = getIntent().getStringExtra("notificationToFragment");
        if (notificationFragment != null) {
            // I already have this open
            if (Objects.equals(notificationFragment, currentTag)) {
                return;
            } else {
                // Depending on notification source change the fragment
                switch (notificationFragment) {
                    case "MYAPPS_TAG": {
                        navigateTo(R.id.nav_myapps_scan);
                        navigationView.setCheckedItem(R.id.nav_myapps_scan);
                        // Notification action via crash logging
                        if (crashReportingEnabled) {
                            Crashlytics.log(Log.INFO, "onResume", "Displaying myapps scan");
                        }
                        break;
                    }
                    case "LOCAL_TAG": {
                        navigateTo(R.id.nav_localapks_scan);
                        navigationView.setCheckedItem(R.id.nav_localapks_scan);
                        if (crashReportingEnabled) {
                            Crashlytics.log(Log.INFO, "onResume", "Displaying local scan");
                        }
                        break;
                    }
                    case "CLOUD_TAG": {
                        navigateTo(R.id.nav_cloudapk_scan);
                        navigationView.setCheckedItem(R.id.nav_cloudapk_scan);
                        if (crashReportingEnabled) {
                            Crashlytics.log(Log.INFO, "onResume", "Displaying cloud scan");
                        }
                        break;
                    }
                }
                // Remove the extra string
                getIntent().removeExtra("notificationToFragment");
            }
        }
    }

    /**
     * The keys lastfragment, fragment1, fragment2 and fragment3 are read back in onCreate. Only
     * fragments that were created get stored.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the current fragment name
        savedInstanceState.putString("lastfragment", currentTag);

        // Save each fragment state
        if (myAppsFragment != null) {
            getSupportFragmentManager().putFragment(savedInstanceState, "fragment1", myAppsFragment);
        }
        if (localApksFragment != null) {
            getSupportFragmentManager().putFragment(savedInstanceState, "fragment2", localApksFragment);
        }
        if (cloudApksFragment != null) {
            getSupportFragmentManager().putFragment(savedInstanceState, "fragment3", cloudApksFragment);
        }

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate has already navigated, and it sets the same saved tag again.
        currentTag = savedInstanceState.getString("lastfragment");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Whenever an option is selected in the side menu.
     *
     * @param item MenuItem
     * @return boolean
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        // Swapping fragments
        navigateTo(item.getItemId());
        // Marking the item as checked
        item.setChecked(true);
        // Returning true keeps the item shown as selected.
        return true;
    }

    /**
     * Go to the specified int:resourceid.
     *
     * @param resId int:resourceid
     */
    private void navigateTo(int resId) {

        // fragment stays null for Settings, About and unknown ids. In that case no transaction
        // runs, and currentTag and the title are left as they were.
        Fragment fragment = null;
        String title = getString(R.string.app_name);
        String tag = "";
        // My Apps is for the moment not shown
        myAppsShown = false;

        // Sort button menu item
        final ImageButton sortButton = (ImageButton) findViewById(R.id.sort_button);

        // Getting the correct fragment
        switch (resId) {
            case R.id.nav_myapps_scan:
                // Setting the tag
                tag = "MYAPPS_TAG";
                // Creating the fragment only if not already created
                if (myAppsFragment == null) {
                    // Each section fragment is created at most once and then reused. An instance
                    // restored in onCreate takes precedence over a new one.
                    myAppsFragment = new MyAppsScanFragment();
                }
                // Setting the fragment title
                title = getString(R.string.nav_myapps_scan_title);
                // My Apps shown
                myAppsShown = true;
                // Show sort button for the MyApps
                sortButton.setVisibility(View.VISIBLE);
                // Assigning the fragment object
                fragment = myAppsFragment;
                break;
            case R.id.nav_localapks_scan:
                // Setting the tag
                tag = "LOCAL_TAG";
                // Creating the fragment only if not already created
                if (localApksFragment == null) {
                    localApksFragment = new LocalApkScanFragment();
                }
                // Setting the fragment title
                title = getString(R.string.nav_local_scan_title);
                // Hide sort button for the LocalApks
                sortButton.setVisibility(View.INVISIBLE);
                // Assigning the fragment object
                fragment = localApksFragment;
                break;
            case R.id.nav_cloudapk_scan:
                // Setting the tag
                tag = "CLOUD_TAG";
                // Creating the fragment only if not already created
                if (cloudApksFragment == null) {
                    cloudApksFragment = new CloudApkScanFragment();
                }
                // Setting the fragment title
                title = getString(R.string.nav_cloud_scan_title);
                // Hide sort button for the CloudApks
                sortButton.setVisibility(View.INVISIBLE);
                // Assigning the fragment object
                fragment = cloudApksFragment;
                break;
            case R.id.nav_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.nav_about:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                break;
            default:
                break;
        }

        if (fragment != null) {
            // Fragment Manager
            FragmentManager fm = getSupportFragmentManager();
            // Fragment Transaction
            FragmentTransaction ft = fm.beginTransaction();

            // Checking if I already have such fragment inside the manager
            Fragment savedFragment = fm.findFragmentByTag(tag);

            // Remember the current tag
            currentTag = tag;

            if (savedFragment == null) {
                // Adding the specified fragment to the transaction
                ft.add(R.id.content_frame, fragment, tag).addToBackStack(tag);
                switch (tag) {
                    case "MYAPPS_TAG": {
                        // Hide all the other fragments
                        if (localApksFragment != null) {
                            ft.hide(localApksFragment);
                        }
                        if (cloudApksFragment != null) {
                            ft.hide(cloudApksFragment);
                        }
                        // Marking the item as checked
                        navigationView.setCheckedItem(R.id.nav_myapps_scan);
                        break;
                    }
                    case "LOCAL_TAG": {
                        // Hide all the other fragments
                        if (myAppsFragment != null) {
                            ft.hide(myAppsFragment);
                        }
                        if (cloudApksFragment != null) {
                            ft.hide(cloudApksFragment);
                        }
                        // Marking the item as checked
                        navigationView.setCheckedItem(R.id.nav_localapks_scan);
                        break;
                    }
                    case "CLOUD_TAG": {
                        // Hide all the other fragments
                        if (myAppsFragment != null) {
                            ft.hide(myAppsFragment);
                        }
                        if (localApksFragment != null) {
                            ft.hide(localApksFragment);
                        }
                        // Marking the item as checked
                        navigationView.setCheckedItem(R.id.nav_cloudapk_scan);
                        break;
                    }
                }
                // Commit the transaction
                ft.show(fragment).commit();
            } else {
                // Switch on tag
                switch (tag) {
                    // Writing savedFragment back to the field keeps later hide calls and
                    // onSaveInstanceState working on the instance the manager actually holds.
                    case "MYAPPS_TAG": {
                        // Hide other fragments
                        if (localApksFragment != null) {
                            ft.hide(localApksFragment);
                        }
                        if (cloudApksFragment != null) {
                            ft.hide(cloudApksFragment);
                        }
                        // Marking the item as checked
                        navigationView.setCheckedItem(R.id.nav_myapps_scan);
                        // Re-assigning the previous reference
                        myAppsFragment = savedFragment;
                        break;
                    }
                    case "LOCAL_TAG": {
                        // Hide other fragments
                        if (myAppsFragment != null) {
                            ft.hide(myAppsFragment);
                        }
                        if (cloudApksFragment != null) {
                            ft.hide(cloudApksFragment);
                        }
                        // Marking the item as checked
                        navigationView.setCheckedItem(R.id.nav_localapks_scan);
                        // Re-assigning the previous reference
                        localApksFragment = savedFragment;
                        break;
                    }
                    case "CLOUD_TAG": {
                        // Hide other fragments
                        if (myAppsFragment != null) {
                            ft.hide(myAppsFragment);
                        }
                        if (localApksFragment != null) {
                            ft.hide(localApksFragment);
                        }
                        // Marking the item as checked
                        navigationView.setCheckedItem(R.id.nav_cloudapk_scan);
                        // Re-assigning the previous reference
                        cloudApksFragment = savedFragment;
                        break;
                    }
                }
                // Commit the transaction
                ft.show(savedFragment).commit();
            }
            // Set action bar title
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
        }
        // Close the navigation drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is closed on every call, including the ones from onCreate, onBackPressed and
        // onResume.
        drawer.closeDrawer(GravityCompat.START);
    }
}
