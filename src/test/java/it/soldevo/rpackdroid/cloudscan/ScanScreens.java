/*
 * Opens a section of MainActivity as a user would: it builds and shows the activity, opens the
 * drawer and picks the navigation item, idling the main looper after each step so that posted work
 * runs. The other helpers read the screen: they count local broadcast receivers by action, poll
 * until background work lands, and find the newest snackbar text. Every member is static and
 * shared by the scan screen tests.
 */
package it.soldevo.rpackdroid.cloudscan;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import it.soldevo.rpackdroid.R;
import it.soldevo.rpackdroid.activities.MainActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opens a section of the main screen through its drawer, as the user does, and reads the screen. */
final class ScanScreens {

    private ScanScreens() {
    }

    static MainActivity open(int navItem) throws Exception {
        // Returns only the activity; screen() is for callers that also need the controller for
        // lifecycle calls.
        return screen(navItem).get();
    }

    static ActivityController<MainActivity> screen(int navItem) throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ((DrawerLayout) screen.get().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        ((NavigationView) screen.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        idle();
        return screen;
    }

    /** How many receivers listen for the action through the app's local broadcasts. */
    @SuppressWarnings("unchecked")
    static int receivers(String action) throws Exception {
        // Uses reflection to read LocalBroadcastManager's private map, which links each action to
        // its registered receiver entries.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> listening = ((Map<String, List<?>>) actions.get(
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).get(action);
        // An action that was never registered has no entry and counts as 0.
        return listening == null ? 0 : listening.size();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until what background threads (loaders, AsyncTasks) post there is done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 1000 rounds of idling plus a 10 ms sleep, about ten seconds, then fails the
        // assertion if the condition still does not hold.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(View textView) {
        return ((TextView) textView).getText().toString();
    }

    /** The text of the newest snackbar on the screen, or null. */
    static String snackbar(Activity activity) {
        return newestSnackbar(activity.getWindow().getDecorView());
    }

    private static String newestSnackbar(View view) {
        // Searches depth-first, and a later match replaces an earlier one, so the text comes from
        // the last snackbar in child order.
        String text = view.getId() == android.support.design.R.id.snackbar_text ? text(view) : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String newer = newestSnackbar(((ViewGroup) view).getChildAt(i));
            text = newer != null ? newer : text;
        }
        return text;
    }
}
