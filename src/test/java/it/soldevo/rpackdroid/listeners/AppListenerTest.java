/*
 * Checks the manifest's package receivers. Adding or replacing an app analyses it, posts a
 * notification with the result and stores the result, and removing an app deletes its rows.
 * broadcast() finds the receivers for the intent, calls onReceive directly, then runs on the test
 * thread any AnalysisService intent they started, so the notification and rows are in place when
 * it returns.
 */
package it.soldevo.rpackdroid.listeners;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.io.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import it.soldevo.rpackdroid.TestApks;
import it.soldevo.rpackdroid.data.ScannerContract;
import it.soldevo.rpackdroid.services.AnalysisService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppListenerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aNewOrReplacedAppIsAnalysedAndNotifiedAndARemovedAppsRowsGo() throws Exception {
        // The first APK references only Toast and is stored as result 0. The replacement
        // references DevicePolicyManager and Cipher and is stored as 2.
        TestApks.install("app.notes", "Notes", TestApks.apk(dir.getRoot(), "notes", "Landroid/widget/Toast;"));
        broadcast(Intent.ACTION_PACKAGE_ADDED, "app.notes");
        assertEquals("Notes: trusted", notificationText());
        assertEquals("0", results("app.notes"));

        TestApks.install("app.notes", "Notes", TestApks.apk(dir.getRoot(), "notes2",
                "Landroid/app/admin/DevicePolicyManager;", "Ljavax/crypto/Cipher;"));
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "app.notes");
        assertEquals("Notes: looks like ransomware", notificationText());
        // A single digit after the replace shows the new result took the old row's place rather
        // than adding a row.
        assertEquals("2", results("app.notes"));

        TestApks.install("app.other", "Other", TestApks.apk(dir.getRoot(), "other", "Landroid/widget/Toast;"));
        broadcast(Intent.ACTION_PACKAGE_ADDED, "app.other");
        // The package leaves the package manager before REMOVED is sent, as happens on a device.
        shadowOf(app.getPackageManager()).removePackage("app.notes");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "app.notes");
        assertEquals("", results("app.notes"));
        // Other's row stays; only the removed package's rows go.
        assertEquals("0", results("app.other"));
    }

    @Test
    public void aNewAppThatCannotBeAnalysedIsStoredAsUnknownAndNotifiedAsNotAnalysed() throws Exception {
        File junk = dir.newFile("junk.apk");
        // Plain text stands where the APK should be, so analysis fails and the row gets result 3.
        Files.write("not a dex".getBytes("UTF-8"), junk);
        TestApks.install("app.junk", "Junk", junk);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "app.junk");
        assertEquals("1 app could not be analysed", notificationText());
        assertEquals("3", results("app.junk"));
    }

    /**
     * Delivers the package broadcast to the receivers the manifest declares for it, as Android does
     * (Robolectric's own delivery drops the manifest's data scheme), and runs the service they start.
     */
    private void broadcast(String action, String packageName) throws Exception {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        // Each receiver class is created through its no-argument constructor, then handed the
        // intent.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        Intent service = shadowOf(app).getNextStartedService();
        // A broadcast that starts no service leaves null here, and then nothing runs.
        if (service != null) {
            Robolectric.buildIntentService(AnalysisService.class, service).create().handleIntent();
        }
    }

    private String notificationText() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(23);
        // The text line, not the title, carries the per-app result.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The results stored for the package, one digit per row. */
    private String results(String packageName) {
        StringBuilder results = new StringBuilder();
        try (Cursor cursor = app.getContentResolver().query(ScannerContract.MyApps.myAppsUri,
                new String[]{ScannerContract.MyApps.COLUMN_APP_NAME_RESULT},
                ScannerContract.MyApps.COLUMN_APP_NAME_PACKAGE_NAME + "=?", new String[]{packageName}, null)) {
            while (cursor.moveToNext()) {
                // The query sets no order, so with several rows the digits come in whatever order
                // the provider returns them.
                results.append(cursor.getInt(0));
            }
        }
        return results.toString();
    }
}
