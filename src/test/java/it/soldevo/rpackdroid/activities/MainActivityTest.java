/*
 * Checks MainActivity's navigation across its three sections: which section fragment is visible,
 * together with its toolbar title, its checked drawer entry and the sort button. Sections change
 * through the drawer, the back button, and the notificationToFragment extra at launch, after
 * recreation and through a new intent. Settings and About are only checked as started activities,
 * and choosing them leaves the current section in place.
 */
package it.soldevo.rpackdroid.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import it.soldevo.rpackdroid.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The three arrays are indexed alike: section i has fragment tag TAGS[i], title TITLES[i] and
     * drawer item ITEMS[i], in the order My Apps, Local, Cloud.
     */
    private static final String[] TAGS = {"MYAPPS_TAG", "LOCAL_TAG", "CLOUD_TAG"};
    private static final int[] TITLES = {R.string.nav_myapps_scan_title, R.string.nav_local_scan_title,
            R.string.nav_cloud_scan_title};
    private static final int[] ITEMS = {R.id.nav_myapps_scan, R.id.nav_localapks_scan, R.id.nav_cloudapk_scan};

    /**
     * Returns the first view found for the string resource's text, or null if none.
     */
    static View withText(View root, int text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, root.getContext().getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The intent the welcome screen's Skip starts MainActivity with. */
    private static Intent fromWelcome() {
        // Going through the welcome screen's Skip yields the real intent MainActivity is started
        // with, instead of a bare one.
        WelcomeActivity welcome = WelcomeActivityTest.launch();
        welcome.findViewById(R.id.btn_skip).performClick();
        return shadowOf(welcome).getNextStartedActivity();
    }

    /** Opens the drawer and taps the entry with the given title; returns the activity it started, if any. */
    private static Intent pick(MainActivity activity, int title) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opens without animation, so the drawer counts as open once the looper idles.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ((View) withText(activity.findViewById(R.id.nav_view), title).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    static Intent startedFromDrawer(int title) {
        return pick(Robolectric.buildActivity(MainActivity.class, fromWelcome()).setup().get(), title);
    }

    /** Section i alone is shown, with its title and drawer entry; the sort button only on My Apps. */
    private static void assertSection(MainActivity activity, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int j = 0; j < TAGS.length; j++) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAGS[j]);
            // The tag is the failure message; a fragment counts as shown only if it is found and
            // visible.
            assertEquals(TAGS[j], i == j, fragment != null && fragment.isVisible());
        }
        assertEquals(activity.getString(TITLES[i]), activity.getSupportActionBar().getTitle().toString());
        assertEquals(ITEMS[i], ((NavigationView) activity.findViewById(R.id.nav_view)).getCheckedItem().getItemId());
        // The other sections are expected to hide the sort button with INVISIBLE, keeping its
        // space, not GONE.
        assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.sort_button).getVisibility());
    }

    @Test
    public void drawerOpensEachSectionSettingsAndAboutAndBackReturnsToMyApps() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, fromWelcome()).setup().get();
        assertSection(activity, 0);
        pick(activity, R.string.nav_local_scan_title);
        assertSection(activity, 1);
        pick(activity, R.string.nav_cloud_scan_title);
        assertSection(activity, 2);
        assertEquals(SettingsActivity.class.getName(),
                pick(activity, R.string.nav_settings_title).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(),
                pick(activity, R.string.nav_about_title).getComponent().getClassName());
        // Settings and About start other activities, so the shown section stays Cloud.
        assertSection(activity, 2);

        activity.onBackPressed();
        assertSection(activity, 0);
        // Back on My Apps moves the task away but keeps the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void notificationExtraOpensItsSectionWhichSurvivesRecreation() {
        Intent intent = fromWelcome().putExtra("notificationToFragment", "CLOUD_TAG");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertSection(controller.get(), 2);
        // recreate destroys and rebuilds the activity from its saved state, which must keep Cloud
        // selected.
        controller.recreate();
        assertSection(controller.get(), 2);

        // A new intent delivered between pause and resume switches the running activity to its
        // section as well.
        controller.pause().newIntent(new Intent(intent).putExtra("notificationToFragment", "LOCAL_TAG")).resume();
        assertSection(controller.get(), 1);
    }
}
