/*
 * Drives the cloud APK screen of MainActivity end to end. Tapping the analysis button sends a
 * GET_CONTENT chooser, which the test answers with a uri served by the Storage provider; the
 * fragment copies that content to a file and starts AnalysisService with mode 4. The test runs the
 * service by hand and idles so its broadcast reaches the screen, then checks the result card, the
 * details intent, a refused text file and a reported failure with its notification. Counting
 * receivers around recreate checks the turned screen takes over listening, and each test ends a
 * run after the screen is destroyed, expecting MyApplication.isRunning to be false.
 */
package it.soldevo.rpackdroid.cloudscan;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import it.soldevo.rpackdroid.MyApplication;
import it.soldevo.rpackdroid.R;
import it.soldevo.rpackdroid.TestApks;
import it.soldevo.rpackdroid.activities.DetailsActivity;
import it.soldevo.rpackdroid.activities.MainActivity;
import it.soldevo.rpackdroid.services.AnalysisService;

import static it.soldevo.rpackdroid.cloudscan.ScanScreens.idle;
import static it.soldevo.rpackdroid.cloudscan.ScanScreens.receivers;
import static it.soldevo.rpackdroid.cloudscan.ScanScreens.screen;
import static it.soldevo.rpackdroid.cloudscan.ScanScreens.snackbar;
import static it.soldevo.rpackdroid.cloudscan.ScanScreens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudApkScanFragmentTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** A storage app: it names the type of a file by its extension; the tests register the contents. */
    public static final class Storage extends ContentProvider {
        @Override
        public String getType(Uri uri) {
            // The type rests on the path suffix alone, so notes.txt reports text/plain and a .apk
            // name reports the package-archive type.
            return uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "text/plain";
        }

        @Override public boolean onCreate() { return true; }
        /**
         * The contents are served through registerInputStream in pick, so the remaining operations
         * return empty results.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Test
    public void aPickedApkIsCopiedAnalysedAndItsCardOpensItsDetails() throws Exception {
        File apk = TestApks.apk(dir.getRoot(), "locker", "Landroid/app/admin/DevicePolicyManager;", "Ljavax/crypto/Cipher;");
        ActivityController<MainActivity> screen = screen(R.id.nav_cloudapk_scan);

        Intent started = pick(screen.get(), "locker.apk", new FileInputStream(apk));
        assertEquals(4, started.getIntExtra("MODE", 0));
        assertEquals("locker.apk", started.getStringExtra("NAME"));
        // The file at PATH must hold exactly the bytes of the picked APK, so the fragment copies
        // the whole stream.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(started.getStringExtra("PATH")).toPath()));
        // The screen turns while the APK is analysed: the new one alone listens and shows the result.
        int listening = receivers("CloudApkAnalysis.BROADCAST");
        // recreate destroys the screen and builds a new one; an unchanged receiver count means the
        // old one unregistered as the new one registered.
        MainActivity activity = screen.recreate().get();
        assertEquals(listening, receivers("CloudApkAnalysis.BROADCAST"));
        // The IntentService runs its intent on the test thread; idle then delivers its broadcast
        // to the screen.
        Robolectric.buildIntentService(AnalysisService.class, started).create().handleIntent();
        idle();

        assertEquals("locker.apk", text(activity.findViewById(R.id.cloud_card_text_name)));
        assertEquals(app.getString(R.string.result_ransomware), text(activity.findViewById(R.id.cloud_card_text_result)));
        // Tapping the card opens DetailsActivity with the mode, the result class and the called
        // packages of the analysis.
        activity.findViewById(R.id.cloud_scan_result_card_view).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(4, details.getIntExtra("MODE", 0));
        // Result 2 is the class shown as result_ransomware on the card.
        assertEquals(2, details.getIntExtra("RESULT", 0));
        assertEquals(Arrays.asList("android.app.admin", "javax.crypto"), details.getStringArrayListExtra("API"));

        // The user leaves and the screen is destroyed before the next run ends: the run still ends.
        analyseOnceTheScreenIsGone(screen, "locker.apk", new FileInputStream(apk));
        assertFalse(MyApplication.isRunning());
    }

    @Test
    public void aFileThatIsNoApkIsRefusedAndOneThatCannotBeAnalysedReportsAnError() throws Exception {
        ActivityController<MainActivity> screen = screen(R.id.nav_cloudapk_scan);
        MainActivity activity = screen.get();

        // A text file starts no service, so pick returns null, and the screen says it is not an
        // APK.
        assertNull(pick(activity, "notes.txt", new ByteArrayInputStream("notes".getBytes("UTF-8"))));
        assertEquals(app.getString(R.string.cloud_not_apk), snackbar(activity));

        Intent started = pick(activity, "broken.apk", new ByteArrayInputStream("not a zip".getBytes("UTF-8")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the "analysis started" snackbar ends
        Robolectric.buildIntentService(AnalysisService.class, started).create().handleIntent();
        idle();
        assertEquals("1 app could not be analysed", snackbar(activity));
        // After the failure no result card is shown and the button reads as before the run.
        assertEquals(View.GONE, activity.findViewById(R.id.cloud_scan_result_card_view).getVisibility());
        assertEquals(app.getString(R.string.local_scan_analysis_button), text(activity.findViewById(R.id.cloud_scan_analysis_button)));
        // Notification 23 carries the same message as the snackbar.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(23);
        assertEquals("1 app could not be analysed", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The same failure once the screen is destroyed has no screen to report to, and still ends the run.
        analyseOnceTheScreenIsGone(screen, "broken.apk", new ByteArrayInputStream("not a zip".getBytes("UTF-8")));
        assertFalse(MyApplication.isRunning());
    }

    /** Picks a file, then the screen is destroyed, as Android may do once the user leaves, before it is analysed. */
    private void analyseOnceTheScreenIsGone(ActivityController<MainActivity> screen, String name, InputStream content) {
        // The pick comes first so the service intent exists before the screen goes.
        Intent started = pick(screen.get(), name, content);
        screen.pause().stop().destroy();
        Robolectric.buildIntentService(AnalysisService.class, started).create().handleIntent();
        idle();
    }

    /** Taps the analysis button and answers its GET_CONTENT request with a file of the storage app. */
    private Intent pick(MainActivity activity, String name, InputStream content) {
        // The provider is registered under the authority test.storage that the uri below names.
        Robolectric.setupContentProvider(Storage.class, "test.storage");
        Uri uri = Uri.parse("content://test.storage/" + name);
        shadowOf(app.getContentResolver()).registerInputStream(uri, content);
        activity.findViewById(R.id.cloud_scan_analysis_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser wraps the real request in EXTRA_INTENT, which must ask for content of the
        // APK type.
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("application/vnd.android.package-archive", request.getType());
        // The result goes back through the chooser intent, as if the user had picked the file
        // there.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        // The service intent the fragment starts after copying the file; null when it started
        // none.
        return shadowOf(app).getNextStartedService();
    }
}
