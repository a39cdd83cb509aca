/*
 * Runs ApkAnalyzer.analyse end to end on small dex files from TestApks, using the API list loaded
 * from the app's resources. The bundle it returns is read for the chosen class, the called
 * packages from most to least called, and a text of class probabilities that parseProbabilities
 * turns into floats. Input that is not a dex must give a null bundle, and a blank probability text
 * parses to an empty array.
 */
package it.soldevo.rpackdroid.analysis;

import android.content.Context;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import it.soldevo.rpackdroid.R;
import it.soldevo.rpackdroid.TestApks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApkAnalyzerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private String[] apiList() throws Exception {
        // The list is loaded from the resource whose name is stored in api_list_name.
        return ApiListLoader.loadApiList(context.getString(R.string.api_list_name), context);
    }

    @Test
    public void ratesAnApkByTheApiPackagesItCalls() throws Exception {
        File apk = TestApks.apk(dir.getRoot(), "locker", "Landroid/app/admin/DevicePolicyManager;",
                "Landroid/app/admin/DevicePolicyManager;", "Landroid/app/admin/DevicePolicyManager;",
                "Ljavax/crypto/Cipher;", "Ljavax/crypto/Cipher;", "Landroid/view/View;");
        // Call counts here: DevicePolicyManager three times, Cipher twice and View once.
        Bundle bundle = ApkAnalyzer.analyse(context, apk.getPath(), apiList());

        assertEquals(2, bundle.getInt("AA_RESULT"));
        // Packages come in order of falling call count: 3, 2, then 1.
        assertEquals(Arrays.asList("android.app.admin", "javax.crypto", "android.view"),
                bundle.getStringArrayList("MOSTCALLED"));
        float[] probabilities = ApkAnalyzer.parseProbabilities(bundle.getString("AA_PROBABILITIES"));
        assertEquals(3, probabilities.length);
        assertEquals(1f, probabilities[0] + probabilities[1] + probabilities[2], 1e-4f);
        // Three probabilities sum to one within 1e-4, and index 2 is the largest, matching the
        // class 2 read from AA_RESULT.
        assertTrue(probabilities[2] > probabilities[0] && probabilities[2] > probabilities[1]);
    }

    @Test
    public void aFileThatIsNoDexGivesNullAndAFailedRowStillParses() throws Exception {
        File junk = dir.newFile("junk.apk");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not a dex".getBytes("UTF-8"));
        }
        // Bytes that are no dex make analyse return null rather than throw.
        assertNull(ApkAnalyzer.analyse(context, junk.getPath(), apiList()));
        assertArrayEquals(new float[0], ApkAnalyzer.parseProbabilities(" "), 0f);
    }
}
