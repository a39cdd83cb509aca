/*
 * Drives the local APK screen of MainActivity. Tapping analysis asks for READ_EXTERNAL_STORAGE,
 * which the test answers by hand, then a FilePickerDialog appears in which the test marks files
 * and folders. The APKs found go to AnalysisService with mode 3, and the list fills with one card
 * per APK. With the card switch on, a tap walks the /mnt tree on an AsyncTask instead; the test
 * replaces the executor so each walk waits until the test runs it. The tests also check the busy
 * refusal, a denied permission, a pick without APKs, receiver handover on recreate and a tour
 * shown once.
 */
package it.soldevo.rpackdroid.cloudscan;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.angads25.filepicker.view.FilePickerDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import it.soldevo.rpackdroid.R;
import it.soldevo.rpackdroid.TestApks;
import it.soldevo.rpackdroid.activities.MainActivity;
import it.soldevo.rpackdroid.services.AnalysisService;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static it.soldevo.rpackdroid.cloudscan.ScanScreens.await;
import static it.soldevo.rpackdroid.cloudscan.ScanScreens.idle;
import static it.soldevo.rpackdroid.cloudscan.ScanScreens.open;
import static it.soldevo.rpackdroid.cloudscan.ScanScreens.receivers;
import static it.soldevo.rpackdroid.cloudscan.ScanScreens.screen;
import static it.soldevo.rpackdroid.cloudscan.ScanScreens.snackbar;
import static it.soldevo.rpackdroid.cloudscan.ScanScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalApkScanFragmentTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void twoApksAndAFolderPickedAreAnalysedIntoTheList() throws Exception {
        File locker = TestApks.apk(dir.getRoot(), "locker", "Landroid/app/admin/DevicePolicyManager;", "Ljavax/crypto/Cipher;");
        File views = TestApks.apk(dir.getRoot(), "views", "Landroid/widget/Toast;");
        File inner = dir.newFolder("folder", "inner");
        // The inner folder holds sms.apk and broken.APK, which is no zip and has an upper-case
        // suffix; only the parent folder is picked, so APKs nested below a picked folder must be
        // found.
        TestApks.apk(inner, "sms", "Landroid/telephony/SmsManager;");
        Files.write(new File(inner, "broken.APK").toPath(), "not a zip".getBytes("UTF-8"));
        MainActivity activity = open(R.id.nav_localapks_scan);
        Button button = activity.findViewById(R.id.local_scan_analysis_button);

        button.performClick();
        answerPermission(activity, PERMISSION_GRANTED);
        // Three picked items give four APKs: locker, views and the two found inside the folder.
        pick(locker, views, inner.getParentFile());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(3, started.getIntExtra("MODE", 0));
        // A second tap before the service has run is refused with the busy message.
        button.performClick();
        idle();
        assertEquals(app.getString(R.string.cloud_busy), snackbar(activity));
        Robolectric.buildIntentService(AnalysisService.class, started).create().handleIntent();

        ListView list = activity.findViewById(R.id.local_scan_list_view);
        // The results may arrive off the main thread, so the list is polled until it holds four
        // cards.
        await(() -> list.getAdapter().getCount() == 4);
        // The TreeSet sorts the card lines, so the order in which results arrive does not matter.
        TreeSet<String> cards = new TreeSet<>();
        for (int i = 0; i < 4; i++) {
            View card = list.getAdapter().getView(i, null, list);
            cards.add(text(card.findViewById(R.id.card_text_name)) + " " + text(card.findViewById(R.id.card_text_result)));
            // An APK file is not installed: no card offers to uninstall it, whatever its result.
            assertEquals(View.GONE, card.findViewById(R.id.card_button_uninstall).getVisibility());
        }
        assertEquals("[broken.APK Unknown, locker.apk Ransomware, sms.apk Malware, views.apk Trusted]", cards.toString());
        // Trusted and unknown results are no threats.
        assertEquals("2 threats found", text(activity.findViewById(R.id.local_scan_middle_text_threats)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.local_scan_middle_text_threats).getVisibility());
        // broken.APK is the one APK counted as not analysed.
        assertEquals("1 app could not be analysed", snackbar(activity));
        assertEquals(app.getString(R.string.local_scan_analysis_button), text(button));
        // The button's shift back after the run stays inside the card.
        idle();
        // After idling, the button's animation has ended; its right edge plus its translation must
        // stay within the parent's width.
        assertTrue(button.getRight() + button.getTranslationX() <= ((View) button.getParent()).getWidth());
    }

    @Test
    public void aRefusedPermissionAndAPickWithoutApksSaySo() throws Exception {
        File folder = dir.newFolder("nothing");
        dir.newFile("nothing/readme.txt");
        MainActivity activity = open(R.id.nav_localapks_scan);

        activity.findViewById(R.id.local_scan_analysis_button).performClick();
        answerPermission(activity, PERMISSION_DENIED);
        // After a denial no picker dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.local_scan_snack_text_cannot_start_permission), snackbar(activity));

        // With the permission already granted, the next tap goes straight to the picker without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.local_scan_analysis_button).performClick();
        pick(folder);
        // A folder holding only readme.txt starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.local_scan_no_apk_found), snackbar(activity));
    }

    /**
     * The walk covers the real /mnt of the machine, which a test can't write: this expects no APK there.
     * The test holds each walk until it runs it.
     */
    @Test
    public void withTheSwitchOnTheWholeMntTreeIsWalked() throws Exception {
        List<Runnable> walks = new ArrayList<>();
        // The executor now only collects each task in walks, so nothing runs until the test calls
        // run.
        ShadowPausedAsyncTask.overrideExecutor(walks::add);
        ActivityController<MainActivity> screen = screen(R.id.nav_localapks_scan);
        MainActivity activity = screen.get();
        Button button = activity.findViewById(R.id.local_scan_analysis_button);

        activity.findViewById(R.id.local_scan_card_switch).performClick();
        // Turning the switch on changes the button's label to card_first_analysis_button.
        assertEquals(app.getString(R.string.card_first_analysis_button), text(button));
        button.performClick();
        answerPermission(activity, PERMISSION_GRANTED);
        // A second tap while the walk runs starts no second one.
        button.performClick();
        idle();
        assertEquals(app.getString(R.string.cloud_busy), snackbar(activity));
        // Two taps queued a single walk.
        assertEquals(1, walks.size());
        walks.get(0).run();
        // The walk's result may come back later, so the snackbar is polled until it reports that
        // storage holds no APK.
        await(() -> app.getString(R.string.local_scan_no_apk_found_storage).equals(snackbar(activity)));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.card_first_analysis_button), text(button));

        // The screen turns during the next walk: the new one alone listens, and can walk once that one ends.
        button.performClick();
        // This tap queues walk 1; the receiver count is taken before the screen turns.
        int listening = receivers("LocalApkAnalysis.BROADCAST");
        MainActivity turned = screen.recreate().get();
        assertEquals(listening, receivers("LocalApkAnalysis.BROADCAST"));
        // Walk 1 was started by the old screen, yet its end lets the turned screen walk again.
        walks.get(1).run();
        idle();
        turned.findViewById(R.id.local_scan_analysis_button).performClick();
        // The tap on the turned screen queued a third walk, so the busy state ended with walk 1.
        assertEquals(3, walks.size());
    }

    @Test
    public void theTourOnTheSwitchShowsOnce() throws Exception {
        String title = app.getString(R.string.local_scan_guide_switch_title);
        // Each open builds a new activity: the first shows the switch tour, the second must not.
        assertTrue(tours(open(R.id.nav_localapks_scan).getWindow().getDecorView()).contains(title));
        assertFalse(tours(open(R.id.nav_localapks_scan).getWindow().getDecorView()).contains(title));
    }

    /** Android answers the fragment's request (code 5, which FragmentActivity tags with the fragment). */
    private void answerPermission(MainActivity activity, int answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Masking with 0xffff strips the tag above the low 16 bits, so a tagged code such as
        // 0x10005 gives 5.
        assertEquals(5, request.requestCode & 0xffff);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (answer == PERMISSION_GRANTED) {
            // Granting in the application makes later permission checks pass as well.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // The full tagged code is passed back so FragmentActivity can route the answer to the
        // fragment.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
        idle();
    }

    /** Marks the files in the picker shown and taps its select button. */
    private static void pick(File... files) {
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        // markFiles selects the given paths in the picker, and the select button hands the
        // selection to the fragment.
        picker.markFiles(paths);
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        idle();
    }

    private static List<String> tours(View view) throws Exception {
        List<String> titles = new ArrayList<>();
        if (view instanceof TapTargetView) {
            // TapTargetView's title field is private, so it is read by reflection; the method
            // recurses through every ViewGroup and collects the title of each tour view in the
            // tree.
            Field title = TapTargetView.class.getDeclaredField("title");
            title.setAccessible(true);
            titles.add(String.valueOf(title.get(view)));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            titles.addAll(tours(((ViewGroup) view).getChildAt(i)));
        }
        return titles;
    }
}
