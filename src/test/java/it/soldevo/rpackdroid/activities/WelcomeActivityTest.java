/*
 * Starts WelcomeActivity with the launcher intent and checks the first-run flow. One test pages
 * through the three intro slides, checking the active dot colour, the button label and the skip
 * button on each page, and expects both the last tap and skip to open MainActivity and finish the
 * intro. The other works the privacy dialog shown at launch: OK is enabled only while the policy
 * is scrolled to its end, each checkbox writes its opt-in at once, and accepting leads to the
 * malware disclaimer dialog.
 */
package it.soldevo.rpackdroid.activities;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import it.soldevo.rpackdroid.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /** Starts the app as the launcher does. */
    static WelcomeActivity launch() {
        // The package manager's launch intent names the launcher activity, so the activity
        // receives what it would get on a real start.
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(WelcomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private static void assertStartedMain(WelcomeActivity activity) {
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextWalksThreeSlidesWithDotsAndStartOrSkipOpensMain() {
        WelcomeActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.viewpager_welcome);
        LinearLayout dots = activity.findViewById(R.id.layoutDots);
        Button next = activity.findViewById(R.id.btn_next);
        // The array gives the colour of the active dot for each page; only the dot of the current
        // page is checked.
        int[] active = activity.getResources().getIntArray(R.array.array_dot_active);
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(3, dots.getChildCount());
            assertEquals(active[page], ((TextView) dots.getChildAt(page)).getCurrentTextColor());
            // Pages 0 and 1 read next and show skip; page 2 reads start and hides skip, and the
            // third tap leaves the intro.
            assertEquals(activity.getString(page < 2 ? R.string.next : R.string.start),
                    next.getText().toString());
            assertEquals(page < 2 ? View.VISIBLE : View.GONE, activity.findViewById(R.id.btn_skip).getVisibility());
            next.performClick();
        }
        assertStartedMain(activity);

        // A fresh launch checks that skip from the first page also opens MainActivity.
        activity = launch();
        activity.findViewById(R.id.btn_skip).performClick();
        assertStartedMain(activity);
    }

    /** Scrolls as a user does; Robolectric never draws, so the tree observer is told as a drawn frame would. */
    private static void scroll(ScrollView scroll, int y) {
        scroll.scrollTo(0, y);
        // dispatchOnScrollChanged is not public on ViewTreeObserver, so it is called by
        // reflection; this runs the scroll listeners the dialog has registered.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    @Test
    public void privacyDialogNeedsScrollingStoresOptInsThenShowsDisclaimer() {
        WelcomeActivity activity = launch();
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        Button ok = privacy.getButton(DialogInterface.BUTTON_POSITIVE);
        ScrollView scroll = privacy.findViewById(R.id.dialog_privacy_policy_scrollview);
        // The content's bottom edge marks the end: one pixel short of bottom minus the view height
        // leaves OK disabled, and scrolling to bottom is clamped by ScrollView to the furthest
        // position, which enables it.
        int bottom = scroll.getChildAt(0).getBottom();
        assertFalse(ok.isEnabled());
        scroll(scroll, bottom - scroll.getHeight() - 1);
        assertFalse(ok.isEnabled());
        scroll(scroll, bottom);
        assertTrue(ok.isEnabled());
        scroll(scroll, 0);
        // Scrolling back to the top disables OK again, so the button follows the current position
        // rather than staying on once the end was reached.
        assertFalse(ok.isEnabled());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        View crash = privacy.findViewById(R.id.dialog_privacy_policy_checkbox_crash);
        crash.performClick();
        privacy.findViewById(R.id.dialog_privacy_policy_checkbox_analytics).performClick();
        // Each click writes its preference straight away, before OK is pressed; a second click on
        // crash writes false.
        assertTrue(prefs.getBoolean(activity.getString(R.string.pref_crash_key), false));
        assertTrue(prefs.getBoolean(activity.getString(R.string.pref_analytics_key), false));
        crash.performClick();
        assertFalse(prefs.getBoolean(activity.getString(R.string.pref_crash_key), true));

        // The last scroll left OK disabled at the top, so the end must be reached again before OK
        // is pressed.
        scroll(scroll, bottom);
        ok.performClick();
        // Idling runs the posted work, so the disclaimer dialog is shown before its title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(privacy.isShowing());
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals(activity.getString(R.string.malware_disclaimer_dialog_title, activity.getString(R.string.app_name)),
                title.getText().toString());
    }
}
