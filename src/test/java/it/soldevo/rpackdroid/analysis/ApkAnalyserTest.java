/*
 * Checks three static helpers of ApkAnalyser. The helpers take a file name from a uri and count
 * the packages of the types referenced in a dex file built by TestApks. They also give a file's
 * MD5 digest as hexadecimal text. Each test calls a helper directly on small inputs made in a
 * temporary folder.
 */
package it.soldevo.rpackdroid.analysis;

import android.net.Uri;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableMultiset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import it.soldevo.rpackdroid.TestApks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ApkAnalyserTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void anApkFileNameIsTheLastSegmentEndingInApkInAnyCase() {
        // Only the last segment is tested, ignoring case: "myapk" ends in apk even without a dot,
        // "app.apk.txt" ends in txt and gives an empty name, and a folder called apk earlier in
        // the path does not count.
        assertEquals("App.APK", ApkAnalyser.getApkFileName(Uri.parse("content://docs/tree/App.APK")));
        assertEquals("myapk", ApkAnalyser.getApkFileName(Uri.parse("file:///sdcard/myapk")));
        assertEquals("", ApkAnalyser.getApkFileName(Uri.parse("file:///sdcard/app.apk.txt")));
        assertEquals("", ApkAnalyser.getApkFileName(Uri.parse("file:///sdcard/apk/notes")));
    }

    @Test
    public void calledTypesCountUnderTheirPackage() throws Exception {
        // View is listed twice, so its package must appear twice in the multiset.
        File apk = TestApks.apk(dir.getRoot(), "names", "Landroid/view/View;", "Landroid/view/View;",
                "[Ljava/lang/String;", "Lfoo/bar/baz;", "La/Bc;", "Lcom/fooBar/X;");
        HashMultiset<String> calls = ApkAnalyser.analyseDex(apk.getPath(), RuntimeEnvironment.getApplication(), false);

        // An array type loses its "[", a name without capitals stays whole, a type of 6 characters or
        // fewer is skipped, and the character before the first capital is cut with the rest.
        assertEquals(ImmutableMultiset.of("android.view", "android.view", "java.lang", "foo.bar.baz", "com.fo"),
                ImmutableMultiset.copyOf(calls));
    }

    @Test
    public void md5IsZeroPaddedHexAndNullForAMissingFile() throws Exception {
        File file = dir.newFile("small");
        Files.write(file.toPath(), "rpack249".getBytes("UTF-8"));

        // The expected digest begins with "00": a leading zero byte must still give two hex
        // characters.
        assertEquals("001800d85c4288f90e050a282a587def", ApkAnalyser.computeMd5(file));
        // A file that cannot be read gives null instead of throwing.
        assertNull(ApkAnalyser.computeMd5(new File(dir.getRoot(), "missing")));
    }
}
