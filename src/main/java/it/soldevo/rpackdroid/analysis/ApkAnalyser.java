package it.soldevo.rpackdroid.analysis;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.common.collect.aa;
import com.google.common.collect.au;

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

import java8.util.a.g;
import java8.util.a.k;
import java8.util.b.f;
import java8.util.b.y;
import java8.util.p;

import lanchon.multidexlib2.EmptyMultiDexContainerException;

import org.jf.dexlib2.b.a.m;
import org.jf.dexlib2.b.b.e;
import org.jf.dexlib2.b.c;
import org.jf.dexlib2.b.d;
import org.jf.dexlib2.b.h;
import org.jf.dexlib2.b.i;

@SuppressWarnings("Convert2MethodRef")
public final class ApkAnalyser {

    private static boolean debugLogging;

    /**
     * Returns "" unless the last path segment ends in "apk" in any case; the dot is not checked,
     * so "myapk" passes.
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
     * Copies the content into a private file named by cloud_tmp_apk, replacing it. Errors are only
     * printed, so the caller gets no sign of failure.
     */
    public static void copyUriToTempFile(Context context, Uri uri) {
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            // Only the bare name is passed because openFileOutput takes a name without path
            // separators.
            output = context.openFileOutput(new File(context.getFilesDir(),
                    context.getString(R.string.cloud_tmp_apk)).getName(), Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        byte[] buffer = new byte[8192];
        int length;
        // With no input stream nothing is copied, but the output file is still closed.
        if (input != null) {
            try {
                while ((length = input.read(buffer)) != -1) {
                    if (output != null)
                        output.write(buffer, 0, length);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (output != null)
                    try {
                        output.close();
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        } else if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Visits one class at a time. Returns null on any exception or OutOfMemoryError, so callers
     * must handle null.
     */
    private static aa<String> collectClassNames(d dexFile) {
        aa<String> callList = aa.e();
        try {
            //We iterate over methods of each class once
            for (c classDef : dexFile.a()) {
                callList.addAll(y.a(p.a(au.a(classDef.b())))
                        //Get the implementation of each method
                        .a((g<org.jf.dexlib2.b.g, h>) t -> t.e())
                        //Discard methods without an implementation
                        .a((k<h>) t -> t != null)
                        //Obtain a stream of instructions of all defined methods
                        .b(t -> y.a(p.a(au.a(t.a()))))
                        //Get only method call (instructions)
                        .a((k<org.jf.dexlib2.b.a.f>) t -> t instanceof m)
                        .a((g<org.jf.dexlib2.b.a.f, m>) t -> (m) t)
                        .a((k<m>) t -> t.c() == 3)
                        .a((g<m, org.jf.dexlib2.b.b.f>) m::b)
                        .a((g<org.jf.dexlib2.b.b.f, e>) t -> (e) t)
                        //Skip short type names
                        .a((k<e>) t -> t.a().length() > 6)
                        //Grab the package name of the referenced type
                        .a((g<e, String>) t -> dotifyTypeName(t.a()))
                        //Collect into a list
                        .a(f.a()));

            }

        } catch (Exception | OutOfMemoryError e) {
            // Errors are reported only when analyseDex turned on debug logging.
            if (debugLogging) Crashlytics.logException(e);
            return null;
        }
        return callList;
    }

    /**
     * Same result as collectClassNames, but it builds one stream over every class in the file.
     */
    private static aa<String> collectClassNamesAlt(d dexFile) {
        aa<String> callList = aa.e();
        try {
            callList.addAll(y.a(p.a(au.a(dexFile.a())))
                    //For each class extract the methods
                    .b(t -> y.a(p.a(au.a(t.b()))))
                    //Get the implementation of each method
                    .a((g<org.jf.dexlib2.b.g, h>) t -> t.e())
                    //Discard methods without an implementation
                    .a((k<h>) t -> t != null)
                    //Obtain a stream of instructions of all defined methods
                    .b(t -> y.a(p.a(au.a(t.a()))))
                    //Get only method call (instructions)
                    .a((k<org.jf.dexlib2.b.a.f>) t -> t instanceof m)
                    .a((g<org.jf.dexlib2.b.a.f, m>) t -> (m) t)
                    .a((k<m>) t -> t.c() == 3)
                    .a((g<m, org.jf.dexlib2.b.b.f>) m::b)
                    .a((g<org.jf.dexlib2.b.b.f, e>) t -> (e) t)
                    //Skip short type names
                    .a((k<e>) t -> t.a().length() > 6)
                    //Grab the package name of the referenced type
                    .a((g<e, String>) t -> dotifyTypeName(t.a()))
                    //Collect into a list
                    .a(f.a()));
        } catch (Exception | OutOfMemoryError e) {
            if (debugLogging) Crashlytics.logException(e);
            return null;
        }
        return callList;
    }

    //Turns a type descriptor into dotted form and cuts it before the first capitalised part
    private static String dotifyTypeName(String typeName) {
        // Example: "Landroid/view/View;" becomes "android.view.View". The scan from index 5 finds
        // 'V' at 13 and returns "android.view". Only one leading '[' is stripped.
        String temp;
        if (Character.toString(typeName.charAt(0)).equals("["))
            temp = typeName.substring(2, typeName.length() - 1);
        else
            temp = typeName.substring(1, typeName.length() - 1);
        temp = temp.replace("/", ".");

        // The character just before the first capital is dropped. That is the dot only when the
        // capital starts a segment. With no capital from index 5 on, the whole name is returned.
        for (int i = 5; i < temp.length(); i++) {
            if (Character.isUpperCase(temp.charAt(i)))
                return temp.substring(0, i - 1);
        }
        return temp;
    }

    /**
     * Sets the static debugLogging flag read by both collectors, so concurrent calls share one
     * flag. Returns null if loading or collecting fails.
     */
    static aa<String> analyseDex(String pathToFile, Context context, boolean dbgLog) {
        aa<String> callList;
        lanchon.multidexlib2.g dexFiles;
        debugLogging = dbgLog;

        if (debugLogging) Crashlytics.log(Log.INFO, "AnalyseApk", "Dex loading");

        //Load APK with multidexlib and dexlib2
        try {
            File f = new File(pathToFile);

            //To support MultiDex
            lanchon.multidexlib2.b options = new lanchon.multidexlib2.b();
            i ds;

            // A directory, a file accepted by k.a, and any other file each get their own
            // container. Any other path throws, which ends in null below.
            if (f.isDirectory()) {
                ds = new lanchon.multidexlib2.f(f, options);
            } else if (f.isFile()) {
                if (lanchon.multidexlib2.k.a(f)) {
                    ds = new lanchon.multidexlib2.k(f, options);
                } else {
                    ds = new lanchon.multidexlib2.i<>(lanchon.multidexlib2.h.a(f));
                }
            } else {
                throw new FileNotFoundException(f.toString());
            }
            // An empty container is rejected, so the collectors never see zero dex files.
            if (ds.a().size() == 0) {
                throw new EmptyMultiDexContainerException(f.toString());
            }

            dexFiles = new lanchon.multidexlib2.g<>(ds);

        } catch (Exception e) {
            e.printStackTrace();
            if (debugLogging) Crashlytics.logException(e);
            return null;
        }

        if (debugLogging) Crashlytics.log(Log.INFO, "AnalyseApk", "Dex loaded - Getting calls");

        //Get the ActivityManager of the current process
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo mi;

        //Get an empty MemoryInfo object...
        mi = new ActivityManager.MemoryInfo();

        //...then fill it with memory's state
        if (activityManager != null)
            activityManager.getMemoryInfo(mi);
        else
            mi = null;

        if (mi != null) {
            // Despite its name, this holds true when the system reports low memory.
            boolean available = mi.lowMemory;
            if (debugLogging) {
                if (available)
                    Crashlytics.log(Log.DEBUG, "ChooseAlgoritm", "lowMemory = true");
                Crashlytics.log(Log.DEBUG, "ChooseAlgoritm", "Available memory: "
                        + mi.availMem);
            }

            //Choose the algorithm based on the settings and the available memory
            if (MyApplication.getAlgorithm() == 10 || available) {
                if (debugLogging) Crashlytics.log(Log.DEBUG, "ChooseAlgoritm", "Algoritm chosen: normal");
                callList = collectClassNames(dexFiles);
            } else {
                if (debugLogging) Crashlytics.log(Log.DEBUG, "ChooseAlgoritm", "Algoritm chosen: heavy");
                callList = collectClassNamesAlt(dexFiles);
            }

        } else {
            if (debugLogging) Crashlytics.log(Log.DEBUG, "ChooseAlgoritm", "Algoritm chosen: default");
            // Without an ActivityManager the setting alone decides.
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
            while ((count = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            hash = digest.digest();
            // Signum 1 keeps the value non-negative. Leading zero bytes vanish, so a hash 00…01
            // gives "1", padded below to 31 zeros and "1".
            String hash_text = new BigInteger(1, hash).toString(16);
            return String.format("%32s", hash_text).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for hash", e);
        } finally {
            try {
                // Runs on success and on read failure alike, so the stream is never left open.
                fis.close();
            } catch (IOException e) {
                Log.e("MD5", "Exception on closing hash input stream", e);
            }
        }
    }
}
