/*
 * Extracts package-name statistics from Android bytecode. analyseDex loads a directory, a zip/APK
 * or a raw dex file through multidexlib2 as one merged DexFile. One of two collectors then walks
 * every method body, keeps each instruction that references a method, and counts the package
 * prefix of that method's defining class in a multiset. The collector is chosen from a stored
 * algorithm setting and the system low-memory flag, and the debug-logging choice is kept in a
 * static field that the collectors read. Helpers copy a content Uri into a private app file, check
 * an apk name and compute an MD5 hex string.
 */
package it.soldevo.rpackdroid.analysis;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;

import it.soldevo.rpackdroid.MyApplication;
import it.soldevo.rpackdroid.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;
import java8.util.Spliterators;

import lanchon.multidexlib2.BasicDexFileNamer;
import lanchon.multidexlib2.DirectoryDexContainer;
import lanchon.multidexlib2.EmptyMultiDexContainerException;
import lanchon.multidexlib2.MultiDexContainerBackedDexFile;
import lanchon.multidexlib2.RawDexIO;
import lanchon.multidexlib2.SingletonDexContainer;
import lanchon.multidexlib2.ZipFileDexContainer;

import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.MultiDexContainer;
import org.jf.dexlib2.ReferenceType;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;

/**
 * Holds only static members; the suppressed warning covers lambdas such as t ->
 * t.getImplementation() that are kept instead of method references.
 */
@SuppressWarnings("Convert2MethodRef")
public final class ApkAnalyser {

    /**
     * Set on every analyseDex call and read by both collectors, so it reflects the most recent
     * call; when true, progress and caught exceptions go to Crashlytics.
     */
    private static boolean debugLogging;

    /**
     * Returns the last path segment only when it ends in apk in any letter case, e.g. a path
     * ending /Game.APK gives Game.APK; anything else gives the empty string.
     */
    public static String getApkFileName(Uri uri) {
        String apkFileName = new File(uri.getPath()).getName();
        String fileExtension = apkFileName.toLowerCase();

        if (fileExtension.endsWith("apk"))
            return apkFileName;
        else
            return "";
    }

    /**
     * Streams the content behind uri into a private app file named by the cloud_tmp_apk string,
     * replacing any earlier copy because MODE_PRIVATE truncates. Failures are printed and
     * swallowed, so callers get no signal that the copy is missing or partial.
     */
    public static void copyUriToTempFile(Context context, Uri uri) {
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            // Only the name part of the File is passed, because openFileOutput takes a bare name
            // inside the files directory.
            output = context.openFileOutput(new File(context.getFilesDir(),
                    context.getString(R.string.cloud_tmp_apk)).getName(), Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        byte[] buffer = new byte[8192];
        int length;
        // If the output could not be opened, the input is still read to the end and closed, with
        // nothing written.
        if (input != null) {
            try {
                while ((length = input.read(buffer)) != -1) {
                    if (output != null)
                        output.write(buffer, 0, length);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed in finally, so a read or write failure mid-copy still
                // releases them.
                if (output != null)
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (output != null) {
            // The input failed but the output opened, so the empty file it created is closed.
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Per-class collector: for each class it streams that class's methods, keeps implemented ones,
     * scans their instructions for method references and adds the package names to the multiset
     * before moving on, so only one class's list exists at a time. Each call site counts once, so
     * a package referenced by 40 instructions gets count 40.
     */
    private static HashMultiset<String> collectClassNames(DexFile dexFile) {
        HashMultiset<String> callList = HashMultiset.create();
        try {
            //We iterate over methods of each class once
            for (ClassDef classDef : dexFile.getClasses()) {
                // Instructions carrying field, string or type references are dropped; defining
                // classes of six characters or fewer, such as LFoo; or [I, are dropped before
                // dotifyTypeName strips their first and last characters.
                callList.addAll(StreamSupport.stream(Spliterators.spliterator(Lists.newArrayList(classDef.getMethods())), false)
                        //Get the implementation of each method
                        .map(t -> t.getImplementation())
                        //Discard methods without an implementation
                        .filter(t -> t != null)
                        //Obtain a stream of instructions of all defined methods
                        .flatMap(t -> StreamSupport.stream(Spliterators.spliterator(Lists.newArrayList(t.getInstructions())), false))
                        //Get only method call (instructions)
                        .filter(t -> t instanceof ReferenceInstruction)
                        .map(t -> (ReferenceInstruction) t)
                        .filter(t -> t.getReferenceType() == ReferenceType.METHOD)
                        .map(ReferenceInstruction::getReference)
                        .map(t -> (MethodReference) t)
                        //Skip short type names
                        .filter(t -> t.getDefiningClass().length() > 6)
                        //Grab the package name of the referenced type
                        .map(t -> dotifyTypeName(t.getDefiningClass()))
                        //Collect into a list
                        .collect(Collectors.toList()));

            }

        } catch (Exception | OutOfMemoryError e) {
            // Any exception or OutOfMemoryError while walking the dex discards the partial counts
            // and yields null, which analyseDex returns as is.
            if (debugLogging) Crashlytics.logException(e);
            return null;
        }
        return callList;
    }

    /**
     * Same result as collectClassNames, but one stream spans every class, so the list of all
     * package names in the file is built in full before it is added; analyseDex avoids this path
     * when the system reports low memory.
     */
    private static HashMultiset<String> collectClassNamesAlt(DexFile dexFile) {
        HashMultiset<String> callList = HashMultiset.create();
        try {
            callList.addAll(StreamSupport.stream(Spliterators.spliterator(Lists.newArrayList(dexFile.getClasses())), false)
                    //For each class extract the methods
                    .flatMap(t -> StreamSupport.stream(Spliterators.spliterator(Lists.newArrayList(t.getMethods())), false))
                    //Get the implementation of each method
                    .map(t -> t.getImplementation())
                    //Discard methods without an implementation
                    .filter(t -> t != null)
                    //Obtain a stream of instructions of all defined methods
                    .flatMap(t -> StreamSupport.stream(Spliterators.spliterator(Lists.newArrayList(t.getInstructions())), false))
                    //Get only method call (instructions)
                    .filter(t -> t instanceof ReferenceInstruction)
                    .map(t -> (ReferenceInstruction) t)
                    .filter(t -> t.getReferenceType() == ReferenceType.METHOD)
                    .map(ReferenceInstruction::getReference)
                    .map(t -> (MethodReference) t)
                    //Skip short type names
                    .filter(t -> t.getDefiningClass().length() > 6)
                    //Grab the package name of the referenced type
                    .map(t -> dotifyTypeName(t.getDefiningClass()))
                    //Collect into a list
                    .collect(Collectors.toList()));
        } catch (Exception | OutOfMemoryError e) {
            if (debugLogging) Crashlytics.logException(e);
            return null;
        }
        return callList;
    }

    //Turns a type descriptor into dotted form and cuts it before the first capitalised part
    private static String dotifyTypeName(String typeName) {
        // Example: Landroid/app/Activity; loses L and ; to give android/app/Activity, and
        // [Ljava/lang/String; loses [L and ; to give java/lang/String.
        String temp;
        if (Character.toString(typeName.charAt(0)).equals("["))
            temp = typeName.substring(2, typeName.length() - 1);
        else
            temp = typeName.substring(1, typeName.length() - 1);
        temp = temp.replace("/", ".");

        // The scan starts at index 5 and cuts one character before the first capital to drop the
        // dot too: android.app.Activity has A at 12, giving substring(0, 11) = android.app; with
        // no capital from index 5 on, the whole name is returned.
        for (int i = 5; i < temp.length(); i++) {
            if (Character.isUpperCase(temp.charAt(i)))
                return temp.substring(0, i - 1);
        }
        return temp;
    }

    /**
     * Returns null if loading fails or the chosen collector fails, otherwise the counts over all
     * dex entries. dbgLog is stored first because the collectors read the static field.
     */
    static HashMultiset<String> analyseDex(String pathToFile, Context context, boolean dbgLog) {
        HashMultiset<String> callList;
        MultiDexContainerBackedDexFile<DexBackedDexFile> dexFiles;
        debugLogging = dbgLog;

        if (debugLogging) Crashlytics.log(Log.INFO, "AnalyseApk", "Dex loading");

        //Load APK with multidexlib and dexlib2
        try {
            File f = new File(pathToFile);

            //To support MultiDex
            BasicDexFileNamer options = new BasicDexFileNamer();
            MultiDexContainer<DexBackedDexFile> ds;

            // A directory, a zip file (ZipFileDexContainer.isZipFile), and any other file each get their own
            // container. Any other path throws, which ends in null below.
            if (f.isDirectory()) {
                ds = new DirectoryDexContainer(f, options, null);
            } else if (f.isFile()) {
                if (ZipFileDexContainer.isZipFile(f)) {
                    ds = new ZipFileDexContainer(f, options, null);
                } else {
                    ds = new SingletonDexContainer<>(RawDexIO.readRawDexFile(f, null));
                }
            } else {
                throw new FileNotFoundException(f.toString());
            }
            // A container with no dex entries is rejected rather than producing an empty view; the
            // exception lands in the catch below.
            if (ds.getDexEntryNames().size() == 0) {
                throw new EmptyMultiDexContainerException(f.toString());
            }

            // Presents every dex entry of the container as one DexFile, so the collectors see all
            // classes together.
            dexFiles = new MultiDexContainerBackedDexFile<>(ds);

        } catch (Exception e) {
            e.printStackTrace();
            if (debugLogging) Crashlytics.logException(e);
            return null;
        }

        if (debugLogging) Crashlytics.log(Log.INFO, "AnalyseApk", "Dex loaded - Getting calls");

        //Get the ActivityManager of the current process
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);

        // mi ends up null when the activity service is unavailable, which sends the choice to the
        // settings-only branch below.
        ActivityManager.MemoryInfo mi;

        //Get an empty MemoryInfo object...
        mi = new ActivityManager.MemoryInfo();

        //...then fill it with memory's state
        if (activityManager != null)
            activityManager.getMemoryInfo(mi);
        else
            mi = null;

        // With memory info, low memory forces the per-class collector whatever the setting;
        // otherwise setting value 10 picks it and any other value picks the single-stream one.
        if (mi != null) {
            boolean lowMemory = mi.lowMemory;
            if (debugLogging) {
                if (lowMemory)
                    Crashlytics.log(Log.DEBUG, "ChooseAlgoritm", "lowMemory = true");
                Crashlytics.log(Log.DEBUG, "ChooseAlgoritm", "Available memory: "
                        + mi.availMem);
            }

            //Choose the algorithm based on the settings and the available memory
            if (MyApplication.getAlgorithm() == 10 || lowMemory) {
                if (debugLogging) Crashlytics.log(Log.DEBUG, "ChooseAlgoritm", "Algoritm chosen: normal");
                callList = collectClassNames(dexFiles);
            } else {
                if (debugLogging) Crashlytics.log(Log.DEBUG, "ChooseAlgoritm", "Algoritm chosen: heavy");
                callList = collectClassNamesAlt(dexFiles);
            }

        } else {
            // Without memory info only the setting decides, with the same mapping as above.
            if (debugLogging) Crashlytics.log(Log.DEBUG, "ChooseAlgoritm", "Algoritm chosen: default");
            if (MyApplication.getAlgorithm() == 10) {
                callList = collectClassNames(dexFiles);
            } else {
                callList = collectClassNamesAlt(dexFiles);
            }
        }

        return callList;
    }

    //Method that uses MD5 to get an unique "fingerprint" for every file
    public static String computeMd5(File apkFile) {
        // Returns null if MD5 is unavailable or the file cannot be opened.
        InputStream fis;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", "Exception while getting digest", e);
            return null;
        }
        try {
            fis = new FileInputStream(apkFile);
        } catch (FileNotFoundException e) {
            Log.e("MD5", "Exception while getting FileInputStream", e);
            return null;
        }
        byte[] buffer = new byte[8192];
        int count;
        byte[] hash;
        try {
            // Feeds the file to the digest in chunks of up to 8192 bytes until read reports end of
            // stream.
            while ((count = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            hash = digest.digest();
            // Signum 1 keeps the 16-byte digest positive, but toString(16) drops leading zeros, so
            // a digest starting with byte 0x0A gives 31 digits; %32s left-pads with spaces, which
            // become zeros to restore 32 lowercase hex characters.
            String hash_text = new BigInteger(1, hash).toString(16);
            return String.format("%32s", hash_text).replace(' ', '0');
        } catch (IOException e) {
            // Read errors are not returned as null like the setup failures above but surface as an
            // unchecked exception; the stream is still closed in finally.
            throw new RuntimeException("Unable to process file for hash", e);
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                Log.e("MD5", "Exception on closing hash input stream", e);
            }
        }
    }
}
