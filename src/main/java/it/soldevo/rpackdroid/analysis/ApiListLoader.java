package it.soldevo.rpackdroid.analysis;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ApiListLoader {

    /**
     * Reads the API packages the analysis rates by from the asset called name: plain text, one
     * package a line in the dotted form of ApkAnalyser.dotifyTypeName (e.g. "android.app.admin").
     * Blank lines are skipped. A missing asset throws.
     */
    public static String[] loadApiList(String name, Context context) throws IOException {
        List<String> apiList = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(name), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty())
                    apiList.add(line);
            }
        } finally {
            reader.close();
        }
        return apiList.toArray(new String[apiList.size()]);
    }
}
