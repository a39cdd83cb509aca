/*
 * Drives the details screen end to end: apps are analysed through AnalysisService, their card is
 * tapped in a MainActivity list, and DetailsActivity is built from the intent that tap started.
 * Cases cover an installed app, a local APK and the Cloud section's APK, including rebuilding the
 * screen from the same intent after the package is removed or the file deleted. They also cover
 * the tour that shows once, and the report button with analytics off and then on. Test APKs merge
 * the app's own packaged files with a generated dex, so they carry a real manifest and
 * permissions.
 */
package it.soldevo.rpackdroid.activities;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import it.soldevo.rpackdroid.R;
import it.soldevo.rpackdroid.TestApks;
import it.soldevo.rpackdroid.analysis.ApiListLoader;
import it.soldevo.rpackdroid.services.AnalysisService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The details screen under test; openCard and openCloudCard set it, and text reads from it.
     */
    private Activity details;

    @Test
    @Config(qualifiers = "h1024dp")
    public void anInstalledAppsCardShowsItsDetails() throws Exception {
        // Two calls into android.app.admin and one into javax.crypto, so the details are expected
        // to list android.app.admin first as the more called package.
        File apk = apk("locker", "Landroid/app/admin/DevicePolicyManager;",
                "Landroid/app/admin/DevicePolicyManager;", "Ljavax/crypto/Cipher;");
        TestApks.install("app.locker", "Locker", apk);
        shadowOf(app.getPackageManager()).setApplicationIcon("app.locker", new ColorDrawable());
        // An app that requests no permission.
        TestApks.install("app.views", "Views", TestApks.apk(dir.getRoot(), "views", "Landroid/view/View;"));
        // The installed record is edited in place through the shadow, because install always adds
        // a requested permission.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("app.views").requestedPermissions = null;
        shadowOf(app.getPackageManager()).setApplicationIcon("app.views", new ColorDrawable());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.myapps_scan_analysis_button).performClick();
        // The scan button queues AnalysisService, and run executes that captured intent on this
        // thread.
        run(shadowOf(app).getNextStartedService());
        openCard(main, R.id.myapps_scan_list_view, "Locker");

        assertEquals("Locker", text(R.id.card_details_text_name));
        assertEquals("Package: app.locker", text(R.id.card_details_text_package));
        // Expected size: bytes integer-divided by 1024, then divided by 1000 as a float, shown
        // with one decimal; 2,150,400 bytes gives 2100, then "2.1".
        assertEquals(String.format("Size: %.1f MB", apk.length() / 1024 / 1000f), text(R.id.card_details_text_size));
        assertEquals("MD5: " + md5(apk), text(R.id.card_details_text_hash));
        assertTrue(text(R.id.card_details_text_time).matches("Analysed on \\d\\d/\\d\\d/\\d{4}, \\d\\d:\\d\\d"));
        assertEquals("gone", text(R.id.card_details_text_path));
        assertEquals("Most used API calls (2)", text(R.id.card_details_text_api_title));
        assertEquals("android.app.admin\njavax.crypto\n", text(R.id.card_details_text_apis));
        assertEquals("android.permission.SEND_SMS\n", text(R.id.card_details_text_permissions));

        openCard(main, R.id.myapps_scan_list_view, "Views");
        assertEquals("No permission to list", text(R.id.card_details_text_permissions));

        // Views is uninstalled while its card is still listed.
        shadowOf(app.getPackageManager()).removePackage("app.views");
        // The screen is rebuilt from the same intent after removal, and it is then expected to
        // show the not-found hash text and no permissions.
        details = Robolectric.buildActivity(DetailsActivity.class, details.getIntent()).setup().get();
        assertEquals("MD5: the APK file was not found", text(R.id.card_details_text_hash));
        assertEquals("No permission to list", text(R.id.card_details_text_permissions));
    }

    @Test
    public void aLocalApksCardShowsItsPathAndThirtyApisAndThenThatItsFileIsGone() throws Exception {
        // Turns each dotted API package into the descriptor of a class A inside it, e.g.
        // "android.app.admin" into "Landroid/app/admin/A;", so each call counts toward that
        // package.
        String[] calls = ApiListLoader.loadApiList(app.getString(R.string.api_list_name), app);
        for (int i = 0; i < calls.length; i++) {
            calls[i] = "L" + calls[i].replace('.', '/') + "/A;";
        }
        // The first 35 packages are each called once, yet the screen is expected to list only 30
        // of them.
        File apk = apk("many", java.util.Arrays.copyOf(calls, 35));
        // MODE 3 takes parallel NAME and PATH lists, here of one element each; the result is then
        // looked for in the Local section's list.
        run(new Intent(app, AnalysisService.class).putExtra("MODE", 3)
                .putStringArrayListExtra("NAME", new ArrayList<>(Collections.singletonList("many.apk")))
                .putStringArrayListExtra("PATH", new ArrayList<>(Collections.singletonList(apk.getPath()))));
        openCard(main("LOCAL_TAG"), R.id.local_scan_list_view, "many.apk");

        // The merged APK carries the app's own manifest, so its package and its storage permission
        // are the app's own.
        assertEquals("Package: it.soldevo.rpackdroid", text(R.id.card_details_text_package));
        assertEquals("Path: " + apk.getPath(), text(R.id.card_details_text_path));
        assertEquals("gone", text(R.id.card_details_text_time));
        assertEquals("Most used API calls (30)", text(R.id.card_details_text_api_title));
        assertEquals(30, text(R.id.card_details_text_apis).split("\n").length);
        assertTrue(text(R.id.card_details_text_permissions).contains("android.permission.READ_EXTERNAL_STORAGE\n"));

        assertTrue(apk.delete());
        // After the file is deleted, the package line is expected to stay, while path, hash and
        // permissions report the missing file.
        details = Robolectric.buildActivity(DetailsActivity.class, details.getIntent()).setup().get();
        assertEquals("Package: it.soldevo.rpackdroid", text(R.id.card_details_text_package));
        assertEquals("Path: " + apk.getPath() + " (file not found)", text(R.id.card_details_text_path));
        assertEquals("MD5: the APK file was not found", text(R.id.card_details_text_hash));
        assertEquals("No permission to list", text(R.id.card_details_text_permissions));
    }

    @Test
    public void theCloudCardShowsItsDetailsAndTheTourShowsOnce() throws Exception {
        // The APK's launcher icon is adaptive, as on current Android.
        AdaptiveIconDrawable icon = new AdaptiveIconDrawable(new ColorDrawable(), new ColorDrawable());
        // assertSame below expects the screen to show this exact drawable for the Cloud APK.
        shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon(app.getPackageName(), icon);
        File apk = openCloudCard();
        assertSame(icon, ((ImageView) details.findViewById(R.id.card_details_image_icon)).getDrawable());
        assertEquals("cloud.apk", text(R.id.card_details_text_name));
        assertEquals("MD5: " + md5(apk), text(R.id.card_details_text_hash));
        assertEquals("gone", text(R.id.card_details_text_path));
        assertEquals("android.telephony\n", text(R.id.card_details_text_apis));
        assertTrue(text(R.id.card_details_text_permissions).contains("android.permission.READ_EXTERNAL_STORAGE\n"));

        // The tour overlay is expected on the first opening only; a second DetailsActivity from
        // the same intent must not show it.
        assertTrue(shows(details.getWindow().getDecorView(), TapTargetView.class, null));
        details = Robolectric.buildActivity(DetailsActivity.class, details.getIntent()).setup().get();
        assertFalse(shows(details.getWindow().getDecorView(), TapTargetView.class, null));
    }

    @Test
    public void reportSendsTheMd5WhenAnalyticsIsOnAndPointsToSettingsWhenOff() throws Exception {
        String event = "Event report_send Bundle[{MD5=" + md5(openCloudCard()) + "}]";
        report();
        // Before the analytics preference is turned on, confirming a report is expected to point
        // to Settings and log no event.
        assertTrue(shows(details.getWindow().getDecorView(), TextView.class, "To send reports, turn on Analytics in Settings"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

        // commit writes synchronously, unlike apply, so the next report already sees analytics on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_analytics", true).commit();
        report();
        assertTrue(shows(details.getWindow().getDecorView(), TextView.class, "Report sent, thank you"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals(event)));
    }

    /** An APK of the app's own manifest and resources with a dex that calls the given classes. */
    private File apk(String name, String... calls) throws Exception {
        File apk = new File(dir.getRoot(), name + ".apk");
        // Copies every entry of the app's packaged file and then of the generated APK into one
        // zip; ZipOutputStream rejects a repeated entry name, so the two archives must not share
        // one.
        try (ZipFile base = new ZipFile(app.getPackageCodePath());
             ZipFile code = new ZipFile(TestApks.apk(dir.newFolder(), name, calls));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (ZipFile zip : new ZipFile[]{base, code}) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    // A fresh ZipEntry that carries only the name lets the stream compute sizes,
                    // CRC and compression itself instead of reusing the source entry's metadata.
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    ByteStreams.copy(zip.getInputStream(entry), out);
                }
            }
        }
        return apk;
    }

    /** Analyses an APK as the Cloud section has it analysed once picked, and taps its result card. */
    private File openCloudCard() throws Exception {
        MainActivity main = main("CLOUD_TAG");
        // The APK is placed under the files directory with the cloud_tmp_apk name, where the Cloud
        // section's analysis expects its copy.
        File apk = new File(app.getFilesDir(), app.getString(R.string.cloud_tmp_apk));
        Files.copy(apk("cloud", "Landroid/telephony/SmsManager;"), apk);
        // MODE 4 takes single NAME and PATH strings instead of lists.
        run(new Intent(app, AnalysisService.class).putExtra("MODE", 4).putExtra("NAME", "cloud.apk")
                .putExtra("PATH", apk.getPath()));
        main.findViewById(R.id.cloud_scan_result_card_view).performClick();
        // Robolectric records started activities without launching them, so the captured intent is
        // built into DetailsActivity here.
        details = Robolectric.buildActivity(DetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        return apk;
    }

    private MainActivity main(String section) {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("notificationToFragment", section)).setup().get();
    }

    private void run(Intent service) {
        // handleIntent runs the service's work synchronously on this thread, and idling the main
        // looper then runs whatever was posted to the main thread.
        Robolectric.buildIntentService(AnalysisService.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the list's loader, taps the card with the given name and opens the details it asks for. */
    private void openCard(Activity main, int listId, String name) throws Exception {
        ListView list = main.findViewById(listId);
        // Polls for the loaded list: idle the main looper, sleep 10 ms, up to 500 times (about 5
        // s), until a row shows the name.
        for (int i = 0; i < 500 && !shows(list, TextView.class, name); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Child index i is used as the adapter position, which only matches while the list's first
        // visible row is position 0.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), TextView.class, name)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        details = Robolectric.buildActivity(DetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void report() {
        details.findViewById(R.id.card_details_button_report).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String md5(File file) throws Exception {
        return Files.asByteSource(file).hash(Hashing.md5()).toString();
    }

    /** The text the details screen shows in that view, or "gone". */
    private String text(int id) {
        TextView view = details.findViewById(id);
        // Returning "gone" for a GONE view lets asserts tell a hidden row apart from an empty
        // text.
        return view.getVisibility() == View.GONE ? "gone" : view.getText().toString();
    }

    /** Whether the tree holds a view of the given class (showing the given text, if one is given). */
    private static boolean shows(View view, Class<?> type, String text) {
        // The cast runs only when a text is given, so such a caller must pass TextView or a
        // subclass as type.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return true;
        }
        // The ViewGroup check sits in the loop condition, so a leaf view ends the recursion
        // without a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), type, text)) {
                return true;
            }
        }
        return false;
    }
}
