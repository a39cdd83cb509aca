package it.soldevo.rpackdroid.cloudscan;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until what background threads (loaders, AsyncTasks) post there is done. */
    static void await(BooleanSupplier done) throws InterruptedException {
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
        String text = view.getId() == android.support.design.R.id.snackbar_text ? text(view) : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String newer = newestSnackbar(((ViewGroup) view).getChildAt(i));
            text = newer != null ? newer : text;
        }
        return text;
    }
}
