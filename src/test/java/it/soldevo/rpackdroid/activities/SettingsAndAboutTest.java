/*
 * Drives the settings and about screens under Robolectric as a user would, starting each with the
 * intent the navigation drawer builds. The settings test taps the two opt-in switches in the
 * preference list and, after every step, checks the stored boolean, the summary text and the
 * restart notice. It then rebuilds the activity to see the stored values come back. The about test
 * follows each button in turn: the link to a browser intent, the privacy and credits dialogs, and
 * the licences screen with its seven texts.
 */
package it.soldevo.rpackdroid.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ms.square.android.expandabletextview.ExpandableTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import it.soldevo.rpackdroid.R;

import static it.soldevo.rpackdroid.activities.MainActivityTest.startedFromDrawer;
import static it.soldevo.rpackdroid.activities.MainActivityTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest {

    /**
     * Each row holds a switch's preference key, its summary when off (column 1) and its summary
     * when on (column 2). The row index is also the switch's position in the preference list,
     * since assertSwitch clicks list item i.
     */
    private static final int[][] SWITCHES = {
            {R.string.pref_crash_key, R.string.pref_crash_summary_false, R.string.pref_crash_summary_true},
            {R.string.pref_analytics_key, R.string.pref_analytics_summary_false, R.string.pref_analytics_summary_true}};

    /** Taps switch i if asked, then checks its stored value, its summary and whether the restart notice shows. */
    private static void assertSwitch(Activity settings, int i, boolean tap, boolean on, boolean notice) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_frame);
        if (tap) {
            // Clicking list item i toggles the switch at that position; idling the main looper
            // runs the queued work so the stored value and the summary are updated before they are
            // read.
            shadowOf((ListView) fragment.getView().findViewById(android.R.id.list)).performItemClick(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Preference preference = fragment.findPreference(settings.getString(SWITCHES[i][0]));
        // The default is the opposite of the expected value, so a key that was never written fails
        // instead of matching by chance.
        assertEquals(on, preference.getSharedPreferences().getBoolean(preference.getKey(), !on));
        assertEquals(settings.getString(SWITCHES[i][on ? 2 : 1]), preference.getSummary());
        // The notice is searched by its text anywhere in the window; null means it is not on
        // screen.
        assertEquals(notice, withText(settings.getWindow().getDecorView(), R.string.pref_message_restart_apply) != null);
        // Moving the clock on ten seconds lets a shown notice time out, so the next call starts
        // with none on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void switchesStoreTheOptInsTheirSummariesFollowAndRestartNoticeShows() {
        Intent intent = startedFromDrawer(R.string.nav_settings_title);
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Trace of the steps: both switches start off with no notice; switch 0 turned on shows the
        // notice; switch 1 turned on shows none; switch 1 turned off shows it again.
        assertSwitch(first.get(), 0, false, false, false);
        assertSwitch(first.get(), 1, false, false, false);
        assertSwitch(first.get(), 0, true, true, true);
        assertSwitch(first.get(), 1, true, true, false);
        assertSwitch(first.get(), 1, true, false, true);
        // The first activity is destroyed before the second is built, so switch 0 reading on
        // afterwards must come from the stored preferences.
        first.pause().stop().destroy();

        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertSwitch(settings, 0, false, true, false);
        assertSwitch(settings, 0, true, false, true);
    }

    @Test
    public void aboutOpensTheLinkPrivacyWithoutCheckBoxesCreditsAndTheSevenLicences() {
        Activity about = Robolectric.buildActivity(AboutActivity.class,
                startedFromDrawer(R.string.nav_about_title)).setup().get();
        View root = about.getWindow().getDecorView();
        // The link view's tag holds the address that the browser intent must carry as its data.
        View link = withText(root, R.string.about_apache_license_button);
        link.performClick();
        Intent browse = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(link.getTag(), browse.getDataString());

        withText(root, R.string.about_privacy_button).performClick();
        Dialog privacy = ShadowDialog.getLatestDialog();
        // Here the privacy dialog shows the policy text but hides both opt-in checkboxes.
        assertTrue(privacy.findViewById(R.id.dialog_privacy_policy_scrollview).isShown());
        assertFalse(privacy.findViewById(R.id.dialog_privacy_policy_checkbox_crash).isShown());
        assertFalse(privacy.findViewById(R.id.dialog_privacy_policy_checkbox_analytics).isShown());
        privacy.dismiss();

        withText(root, R.string.about_credits_button).performClick();
        // The credits dialog keeps its text in the standard message view, which must hold the icon
        // credits.
        TextView credits = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(about.getString(R.string.license_content_icons), credits.getText().toString());

        withText(root, R.string.about_licenses_button).performClick();
        Intent licences = shadowOf(about).getNextStartedActivity();
        // The licences button starts LicensesActivity; the test then builds that screen from the
        // very intent it received.
        assertEquals(LicensesActivity.class.getName(), licences.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(LicensesActivity.class, licences).setup().get();
        int[] texts = {R.string.license_content_baksmali, R.string.license_content_filepicker,
                R.string.license_content_multidexlib, R.string.license_content_expantext,
                R.string.license_content_taptarget, R.string.license_content_loadingdots,
                R.string.license_content_streamsupport};
        for (int i = 0; i < 7; i++) {
            // Views are found by name, license_content_1 to license_content_7, in the same order
            // as texts, so i = 0 checks license_content_1 against the baksmali text.
            int view = screen.getResources().getIdentifier("license_content_" + (i + 1), "id", screen.getPackageName());
            assertEquals(screen.getString(texts[i]), ((ExpandableTextView) screen.findViewById(view)).getText().toString());
        }
    }
}
