/*
 * Runs AnalysisService in its all-apps mode on the test thread and checks what it stores in three
 * cases: a classified APK, an APK that cannot be parsed, and a map of known MD5 hashes that
 * replaces either outcome. Each test installs the same two apps and points the app's own package
 * at a generated APK. It then reads the results back through the provider, the static not-analysed
 * count and the notification under id 23.
 */
package it.soldevo.rpackdroid.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.text.Html;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import it.soldevo.rpackdroid.MyApplication;
import it.soldevo.rpackdroid.R;
import it.soldevo.rpackdroid.TestApks;
import it.soldevo.rpackdroid.analysis.ApkAnalyser;
import it.soldevo.rpackdroid.data.ScannerContract;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalysisServiceTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs a trusted-looking app and one whose APK is neither a zip nor a dex. */
    private File[] installViewsAndBroken() throws Exception {
        // References only Toast and View, which the first test expects to be stored as result 0.
        File views = TestApks.apk(dir.getRoot(), "views", "Landroid/widget/Toast;", "Landroid/view/View;");
        File broken = dir.newFile("broken.apk");
        Files.write(broken.toPath(), "not an apk".getBytes("UTF-8"));
        // An app whose label is styled text.
        TestApks.install("app.views", Html.fromHtml("<b>Views</b>", 0), views);
        TestApks.install("app.broken", "Broken", broken);
        // Robolectric installs this app with its resources apk only; on a device its APK holds a dex.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
                .sourceDir = TestApks.apk(dir.getRoot(), "self", "Landroid/view/View;").getPath();
        return new File[]{views, broken};
    }

    /** Runs the service as the My Apps screen starts it for all apps. */
    private void analyseMyApps() {
        // MODE 1 selects the all-apps run and FORCE false leaves it unforced. Calling create()
        // before handleIntent runs the service's onCreate first.
        Intent intent = new Intent(app, AnalysisService.class).putExtra("MODE", 1).putExtra("FORCE", false);
        Robolectric.buildIntentService(AnalysisService.class, intent).create().handleIntent();
    }

    private int storedResult(String packageName) {
        try (Cursor c = app.getContentResolver().query(ScannerContract.MyApps.myAppsUri, null,
                "package_name=?", new String[]{packageName}, null)) {
            // Exactly one row per package is expected, so a duplicate row fails here.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow("result"));
        }
    }

    @Test
    public void anApkThatCannotBeAnalysedIsStoredAsResult3AndCounted() throws Exception {
        installViewsAndBroken();
        analyseMyApps();

        assertEquals(0, storedResult("app.views"));
        // The unreadable APK is stored as 3 and counted once, and the completion text is the
        // plural resource for 1.
        assertEquals(3, storedResult("app.broken"));
        assertEquals(1, MyApplication.getNotAnalysedCount());
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(23);
        assertEquals(app.getResources().getQuantityString(R.plurals.numberOfAppsNotAnalysed, 1, 1),
                done.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aKnownMd5OverridesTheClassifierAndTheFailure() throws Exception {
        File[] apks = installViewsAndBroken();
        HashMap<String, Integer> known = new HashMap<>();
        // Views' hash maps to 2 and broken's to 1, which differ from the 0 and 3 the two apps get
        // without the map.
        known.put(ApkAnalyser.computeMd5(apks[0]), 2);
        known.put(ApkAnalyser.computeMd5(apks[1]), 1);
        // The known results are an asset of the app's apk: lay a second apk holding another map over it.
        File overlay = new File(dir.getRoot(), "known.apk");
        // The map is Java-serialized into the zip entry that the service reads as the
        // known_results.ser asset.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(overlay))) {
            zip.putNextEntry(new ZipEntry("assets/known_results.ser"));
            ObjectOutputStream out = new ObjectOutputStream(zip);
            out.writeObject(known);
            out.flush();
            zip.closeEntry();
        }
        AssetManager assets = app.getAssets();
        ApkAssets[] shipped = assets.getApkAssets();
        // addAssetPath layers the overlay over the app's assets, and the finally block puts back
        // the original set so the overlay does not outlive this test.
        assets.addAssetPath(overlay.getPath());
        try {
            analyseMyApps();
        } finally {
            assets.setApkAssets(shipped, true);
        }

        assertEquals(2, storedResult("app.views"));
        assertEquals(1, storedResult("app.broken"));
        // A known hash also keeps the broken APK out of the not-analysed count.
        assertEquals(0, MyApplication.getNotAnalysedCount());
    }
}
