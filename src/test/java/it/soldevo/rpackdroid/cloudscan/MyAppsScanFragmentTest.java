/*
 * Drives MainActivity under Robolectric to check the My Apps screen from end to end: running and
 * stopping an analysis, sorting the list, the per-card menus and uninstall button, the threat
 * count and the first-launch tour. Before each test, three fake apps are installed whose generated
 * APKs reference chosen framework classes. Each test then either inserts rows straight through the
 * content resolver or runs the AnalysisService intent the screen started. start() must run before
 * any view helper, because they all read the activity held in main. The list fills from a loader
 * off the main thread, so checks on it go through until() or expectCards(), which poll while
 * idling the looper.
 */
package it.soldevo.rpackdroid.cloudscan;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import it.soldevo.rpackdroid.MyApplication;
import it.soldevo.rpackdroid.R;
import it.soldevo.rpackdroid.TestApks;
import it.soldevo.rpackdroid.activities.MainActivity;
import it.soldevo.rpackdroid.data.ScannerContract;
import it.soldevo.rpackdroid.services.AnalysisService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The My Apps section, which MainActivity opens first: analysis, sorting, the list's menus, the tour. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class MyAppsScanFragmentTest {

    /**
     * Holds the generated APK files; JUnit creates the folder before each test and deletes it
     * after.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(), so it is null until then, and each later call replaces it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void installApps() throws Exception {
        // Locker's APK references DevicePolicyManager and Cipher. After a full analysis, the first
        // test expects Locker as Ransomware, Sms (SmsManager) as Malware and Views (View only) as
        // Trusted.
        TestApks.install("app.locker", "Locker", TestApks.apk(dir.getRoot(), "locker",
                "Landroid/app/admin/DevicePolicyManager;", "Ljavax/crypto/Cipher;"));
        TestApks.install("app.sms", "Sms", TestApks.apk(dir.getRoot(), "sms",
                "Landroid/telephony/SmsManager;", "Landroid/telephony/SmsManager;"));
        TestApks.install("app.views", "Views", TestApks.apk(dir.getRoot(), "views", "Landroid/view/View;"));
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so the screen is
        // laid out when this returns.
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Idles the main looper until done: the CursorLoader queries on a background thread. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // A 20-second deadline; on timeout it returns without failing, which is why callers assert
        // after it.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep gives the background query time to work, and idleFor moves the paused main
            // looper's clock on by 20 ms so that posted results get delivered.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void runStartedService() {
        // Pops the intent the screen last started and runs the service's handleIntent on the test
        // thread, so the analysis is finished when this returns.
        Robolectric.buildIntentService(AnalysisService.class, shadowOf(app).getNextStartedService()).handleIntent();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return main.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The list's cards as "name result", as shown. */
    private List<String> cards() {
        ListView list = (ListView) view(R.id.myapps_scan_list_view);
        List<String> cards = new ArrayList<>();
        // Cards are read only when every adapter item has a laid-out child. While the list is only
        // partly laid out this returns an empty list, so polling goes on instead of matching part
        // of the list; for example, 4 items with 3 children give [].
        for (int i = 0; list.getChildCount() == list.getCount() && i < list.getChildCount(); i++) {
            cards.add(text(list.getChildAt(i), R.id.card_text_name) + " " + text(list.getChildAt(i), R.id.card_text_result));
        }
        return cards;
    }

    private void expectCards(String... expected) throws InterruptedException {
        until(() -> cards().equals(Arrays.asList(expected)));
        // Asserting again after the poll turns a timeout into a failure message that shows both
        // lists.
        assertEquals(Arrays.asList(expected), cards());
    }

    /**
     * Walks the laid-out children from the top and returns the first card whose name matches, so
     * with duplicate names it returns the upper one.
     */
    private View card(String name) {
        ListView list = (ListView) view(R.id.myapps_scan_list_view);
        int i = 0;
        while (!text(list.getChildAt(i), R.id.card_text_name).equals(name)) i++;
        return list.getChildAt(i);
    }

    private static void choose(ListView menu, int itemId) {
        for (int i = 0; i < menu.getCount(); i++) {
            // Clicks every entry with the wanted id and passes that id as the row id the listener
            // receives; idling afterwards runs whatever the click posted.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) menu.performItemClick(null, i, itemId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a My Apps row directly, skipping analysis. The result codes show as 0 Trusted, 1
     * Malware, 2 Ransomware and 3 Unknown, and the default order puts the larger time first.
     */
    private void row(String name, String pkg, int result, long time) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("package_name", pkg);
        values.put("size", 1);
        values.put("result", result);
        values.put("time", time);
        app.getContentResolver().insert(ScannerContract.MyApps.myAppsUri, values);
    }

    private String notificationTitle() {
        // Reads the notification posted under id 23, where the analysis shows its progress and its
        // end.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(23);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void analysisFillsTheListCanBeStoppedAndResumedAndAsksBeforeAnalysingAgain() throws Exception {
        start();
        // A one-slot array so the anonymous observer can record the title it saw.
        final String[] inProgress = new String[1];
        // With a null handler, the observer runs on the thread that notifies, here the test thread
        // inside runStartedService. The stop click therefore lands between the first row and the
        // second, and the null check makes it act on the first change only.
        ContentObserver userStopsAfterTheFirstRow = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                if (inProgress[0] == null) {
                    inProgress[0] = notificationTitle();
                    view(R.id.myapps_scan_stop_button).performClick();
                }
            }
        };
        app.getContentResolver().registerContentObserver(ScannerContract.MyApps.myAppsUri, true, userStopsAfterTheFirstRow);
        // Clicking only starts the service; nothing runs until runStartedService.
        view(R.id.myapps_scan_analysis_button).performClick();
        assertEquals("Analysing", text(R.id.myapps_scan_analysis_button));
        assertEquals(View.VISIBLE, view(R.id.myapps_scan_progress_bar).getVisibility());
        runStartedService();
        app.getContentResolver().unregisterContentObserver(userStopsAfterTheFirstRow);
        assertEquals("Analysis in progress", inProgress[0]);
        // Only the first row was written before the stop: the app itself, stored as Unknown.
        expectCards("RPackDroid Unknown");
        assertFalse(MyApplication.isRunning());
        assertEquals(View.VISIBLE, view(R.id.myapps_scan_middle_text_threats).getVisibility());

        // Only the turned screen's list listens.
        int listening = ScanScreens.receivers("MyAppsAnalysis.BROADCAST");
        // recreate() rebuilds the activity as turning the device does. The receiver count taken
        // before it must match the count after, so the destroyed screen has to drop its listener
        // while the new one adds its own.
        main.recreate();
        assertEquals(listening, ScanScreens.receivers("MyAppsAnalysis.BROADCAST"));
        // The stopped run is offered as Resume, and clicking it starts a service that analyses the
        // remaining apps.
        assertEquals("Resume", text(R.id.myapps_scan_analysis_button));
        view(R.id.myapps_scan_analysis_button).performClick();
        runStartedService();
        until(() -> cards().size() == 4);
        // The resumed run's order is not checked, so the cards are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("RPackDroid Unknown", "Locker Ransomware", "Sms Malware",
                "Views Trusted")), new HashSet<>(cards()));
        // Two threats: Locker's Ransomware and Sms's Malware. Trusted and Unknown results are not
        // counted.
        assertEquals("2 threats found", text(R.id.myapps_scan_middle_text_threats));
        assertEquals(View.VISIBLE, view(R.id.myapps_scan_middle_text_threats).getVisibility());
        assertTrue(text(R.id.myapps_scan_card_last_analysis).matches("Last analysis: \\d\\d/\\d\\d/\\d{4}, \\d\\d:\\d\\d"));
        assertEquals("Analysis completed", notificationTitle());
        // The button's shift back after the run stays inside the card.
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the button's right edge plus its horizontal translation must not pass its
        // parent's width.
        View button = view(R.id.myapps_scan_analysis_button);
        assertTrue(button.getRight() + button.getTranslationX() <= ((View) button.getParent()).getWidth());

        // Clicking again after a finished run opens a dialog first and starts no service. Only
        // pressing the positive button starts one, with FORCE true.
        view(R.id.myapps_scan_analysis_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(shadowOf(app).peekNextStartedService());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("FORCE", false));
    }

    private ListView openSortPopup() {
        view(R.id.sort_button).performClick();
        // The popup's content view is the ListView that holds the sort menu's items.
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private void sortBy(int itemId) {
        choose(openSortPopup(), itemId);
    }

    /** The items the sort popup marks as it opens. */
    private List<Integer> marked() {
        // Opens a new popup on each call and collects the ids of the checked items.
        ListView menu = openSortPopup();
        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            if (item.isChecked()) marked.add(item.getItemId());
        }
        return marked;
    }

    /**
     * With times 3000, 2000 and 1000, the list starts as beta, Alpha, gamma. Alphabetical gives
     * Alpha, beta, gamma, and choosing it again reverses that. Last update then orders by times
     * 1000, 2000, 3000, and result orders by 0, 1, 2. Only the chosen item is checked.
     */
    @Test
    public void theSortPopupOrdersByNameTimeOrResultAndTheSameChoiceFlipsTheDirection() throws Exception {
        row("beta", "app.b", 2, 3000);
        row("Alpha", "app.a", 0, 2000);
        row("gamma", "app.g", 1, 1000);
        start();
        expectCards("beta Ransomware", "Alpha Trusted", "gamma Malware");
        sortBy(R.id.sort_menu_alphabetical);
        expectCards("Alpha Trusted", "beta Ransomware", "gamma Malware");
        assertEquals(Arrays.asList(R.id.sort_menu_alphabetical), marked());
        sortBy(R.id.sort_menu_alphabetical);
        expectCards("gamma Malware", "beta Ransomware", "Alpha Trusted");
        sortBy(R.id.sort_menu_last_update);
        expectCards("gamma Malware", "Alpha Trusted", "beta Ransomware");
        sortBy(R.id.sort_menu_result);
        expectCards("Alpha Trusted", "gamma Malware", "beta Ransomware");
        assertEquals(Arrays.asList(R.id.sort_menu_result), marked());
    }

    private void longPressAndChoose(String name, int itemId) {
        card(name).performLongClick();
        // The long-press menu is a framework AlertDialog, unlike the support-library dialogs cast
        // elsewhere in this class.
        choose(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView(), itemId);
    }

    @Test
    public void theContextMenuDeletesAnAppsRowsAndRescansOneApp() throws Exception {
        // Two rows for one package show as two cards, and the delete must remove both of them.
        row("Sms", "app.sms", 1, 1000);
        row("Sms", "app.sms", 1, 1500);
        row("Locker", "app.locker", 0, 2000);
        start();
        expectCards("Locker Trusted", "Sms Malware", "Sms Malware");
        longPressAndChoose("Sms", R.id.menu_myapps_delete);
        expectCards("Locker Trusted");

        longPressAndChoose("Locker", R.id.menu_myapps_rescan);
        // The rescan intent carries the app's ApplicationInfo under APPINFO. Running it stores
        // Locker again from its APK, now as Ransomware, and only one Locker card remains.
        Intent rescan = shadowOf(app).peekNextStartedService();
        assertEquals("app.locker", ((ApplicationInfo) rescan.getParcelableExtra("APPINFO")).packageName);
        runStartedService();
        expectCards("Locker Ransomware");
    }

    @Test
    public void onlyMalwareAndRansomwareCardsOfferUninstallAndConfirmAsksAndroidToDelete() throws Exception {
        row("Locker", "app.locker", 2, 4000);
        row("Sms", "app.sms", 1, 3000);
        row("Views", "app.views", 0, 2000);
        row("Broken", "app.broken", 3, 1000);
        start();
        expectCards("Locker Ransomware", "Sms Malware", "Views Trusted", "Broken Unknown");
        // Results 2 and 1 show the uninstall button, while 0 and 3 hide it. Confirming the dialog
        // starts ACTION_DELETE on the package: URI.
        List<Integer> shown = new ArrayList<>();
        for (String name : Arrays.asList("Locker", "Sms", "Views", "Broken")) {
            shown.add(card(name).findViewById(R.id.card_button_uninstall).getVisibility());
        }
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), shown);
        card("Sms").findViewById(R.id.card_button_uninstall).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:app.sms", delete.getDataString());
    }

    @Test
    public void theThreatCountSkipsTrustedAndUnknownResultsAndItsColourFollows() throws Exception {
        row("Locker", "app.locker", 2, 2000);
        row("Views", "app.views", 0, 1000);
        start();
        TextView threats = (TextView) view(R.id.myapps_scan_middle_text_threats);
        // One threat uses the singular form of the text.
        until(() -> threats.getText().toString().equals("1 threat found"));
        assertEquals(app.getColor(R.color.color_malware), threats.getCurrentTextColor());
        ContentValues unknown = new ContentValues();
        // Setting Locker's result to 3 drops the count from 1 to 0, and the text colour moves from
        // the malware colour to the trusted one.
        unknown.put("result", 3);
        app.getContentResolver().update(ScannerContract.MyApps.myAppsUri, unknown, "package_name=?",
                new String[]{"app.locker"});
        until(() -> threats.getText().toString().equals("0 threats found"));
        assertEquals("0 threats found", threats.getText().toString());
        assertEquals(app.getColor(R.color.color_trusted), threats.getCurrentTextColor());
    }

    private boolean tourShown() {
        // The tour adds a TapTargetView as a direct child of the window's decor view.
        ViewGroup decor = (ViewGroup) main.get().getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) return true;
        }
        return false;
    }

    @Test
    public void theTourShowsOnTheFirstLaunchOnly() {
        start();
        assertTrue(tourShown());
        // The first activity is fully destroyed before the second starts, so the tour staying
        // hidden depends on state kept outside the activity.
        main.pause().stop().destroy();
        start();
        assertFalse(tourShown());
    }
}
