package it.soldevo.rpackdroid.analysis;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.google.common.collect.HashMultiset;

import it.soldevo.rpackdroid.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * Rates an APK from the API packages its dex code calls, with the linear model of the model.txt
 * asset. Results: 0 trusted, 1 malware, 2 ransomware.
 */
public final class ApkAnalyzer {

    private static final String MODEL_ASSET = "model.txt";
    private static final String KNOWN_RESULTS_ASSET = "known_results.ser";
    // Key of the model map that holds the three biases instead of a package's weights
    private static final String BIAS_KEY = "bias";
    private static final int CLASSES = 3;

    /**
     * Counts the calls into each package of apiList and rates them. The bundle holds "AA_RESULT"
     * (int, the most probable class), "AA_PROBABILITIES" (the three probabilities, space
     * separated, in class order) and "MOSTCALLED" (the called packages of apiList, most called
     * first). Returns null when the file can't be analysed or the list or model is missing.
     */
    public static Bundle analyse(Context context, String apkPath, String[] apiList) {
        boolean debugLogging = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_crash_key), false);

        if (apiList == null) {
            if (debugLogging) Crashlytics.log(Log.ERROR, "AnalyseApk", "API list not loaded");
            return null;
        }

        HashMultiset<String> callList;
        HashMap<String, float[]> model;
        try {
            model = loadModel(context);
            // Each element is the package of a called method's class, e.g. "android.view"
            callList = ApkAnalyser.analyseDex(apkPath, context, debugLogging);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            if (debugLogging) Crashlytics.logException(e);
            return null;
        }
        if (callList == null) {
            if (debugLogging) Crashlytics.log(Log.ERROR, "AnalyseApk", "No calls for " + apkPath);
            return null;
        }

        if (debugLogging) Crashlytics.log(Log.INFO, "AnalyseApk", "Calls collected - Rating");

        //Count the calls into each API package
        float[] counts = new float[apiList.length];
        for (int i = 0; i < apiList.length; i++)
            counts[i] = callList.count(apiList[i]);

        //Linear scores over each package's share of all calls
        int allCalls = callList.size();
        float[] bias = model.get(BIAS_KEY);
        double[] scores = new double[CLASSES];
        for (int c = 0; c < CLASSES; c++)
            scores[c] = bias[c];
        if (allCalls > 0) {
            for (int i = 0; i < apiList.length; i++) {
                float[] weights = model.get(apiList[i]);
                if (weights == null || counts[i] == 0)
                    continue;
                for (int c = 0; c < CLASSES; c++)
                    scores[c] += weights[c] * counts[i] / allCalls;
            }
        }

        //Softmax, shifted by the highest score so exp cannot overflow
        double max = scores[0];
        for (int c = 1; c < CLASSES; c++)
            max = Math.max(max, scores[c]);
        double sum = 0;
        for (int c = 0; c < CLASSES; c++) {
            scores[c] = Math.exp(scores[c] - max);
            sum += scores[c];
        }
        // On a tie the lower class wins, so trusted comes first
        int result = 0;
        StringBuilder probabilities = new StringBuilder();
        for (int c = 0; c < CLASSES; c++) {
            float probability = (float) (scores[c] / sum);
            if (c > 0)
                probabilities.append(' ');
            probabilities.append(Float.toString(probability));
            if (scores[c] > scores[result])
                result = c;
        }

        //Indices of the called packages, most called first; ties keep the list's order
        ArrayList<Integer> called = new ArrayList<>();
        for (int i = 0; i < apiList.length; i++) {
            if (counts[i] > 0)
                called.add(i);
        }
        Integer[] order = called.toArray(new Integer[called.size()]);
        sortByCountDescending(order, counts);
        ArrayList<String> mostCalled = new ArrayList<>();
        for (Integer index : order)
            mostCalled.add(apiList[index]);

        if (debugLogging) Crashlytics.log(Log.INFO, "AnalyseApk", "Rated: " + result);

        Bundle bundle = new Bundle();
        bundle.putInt("AA_RESULT", result);
        bundle.putString("AA_PROBABILITIES", probabilities.toString());
        bundle.putStringArrayList("MOSTCALLED", mostCalled);
        return bundle;
    }

    private static void sortByCountDescending(Integer[] indices, float[] counts) {
        Arrays.sort(indices, Collections.reverseOrder(new FloatIndexComparator(counts)));
    }

    /**
     * Reads model.txt, its lines trimmed and blank ones skipped as for the API list: "#" lines are
     * comments, the "bias" line holds the three biases and every other line is a package followed
     * by its three weights (trusted, malware, ransomware).
     */
    private static HashMap<String, float[]> loadModel(Context context) throws IOException {
        HashMap<String, float[]> model = new HashMap<>();
        for (String line : ApiListLoader.loadApiList(MODEL_ASSET, context)) {
            if (line.startsWith("#"))
                continue;
            String[] fields = line.split("\\s+");
            if (fields.length != CLASSES + 1)
                throw new IOException("Bad model line: " + line);
            float[] values = new float[CLASSES];
            for (int c = 0; c < CLASSES; c++)
                values[c] = Float.parseFloat(fields[c + 1]);
            model.put(fields[0], values);
        }
        if (!model.containsKey(BIAS_KEY))
            throw new IOException("Model without biases");
        return model;
    }

    /**
     * Reads the MD5 -> result map of known samples, a serialized HashMap<String,Integer> asset.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Integer> loadKnownResults(Context context)
            throws IOException, ClassNotFoundException {
        ObjectInputStream input = new ObjectInputStream(
                context.getAssets().open(KNOWN_RESULTS_ASSET));
        try {
            return (HashMap<String, Integer>) input.readObject();
        } finally {
            input.close();
        }
    }

    /**
     * Reads back what analyse stores under "AA_PROBABILITIES". A failed analysis stores " ", which
     * gives an empty array.
     */
    public static float[] parseProbabilities(String probabilities) {
        if (probabilities == null || probabilities.trim().isEmpty())
            return new float[0];
        String[] fields = probabilities.trim().split("\\s+");
        float[] values = new float[fields.length];
        for (int i = 0; i < fields.length; i++)
            values[i] = Float.parseFloat(fields[i]);
        return values;
    }

    /**
     * The bar's max is the number of items times 10000; it moves smoothly to done items.
     */
    public static void animateProgress(ProgressBar progressBar, int done) {
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", done * 10000);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }
}
