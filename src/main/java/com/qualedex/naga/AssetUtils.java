/*
 * Finds a named file among the app's assets, preferring a locale-specific directory, and returns
 * either an android_asset URL for it or its full text. Both public methods resolve the path
 * through findAssetPath and return null when no candidate directory holds the file; readAssetText
 * also returns null when reading fails.
 */
package com.qualedex.naga;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;

public class AssetUtils {

    public static String getAssetUrl(Context context, String pathRoot, String fileName) {
        String path = findAssetPath(context, pathRoot, fileName);
        return (path == null) ? null : "file:///android_asset/" + path;
    }

    public static String readAssetText(Context context, String pathRoot, String fileName) {
        //get locale specific assets path
        String stringFilePath = AssetUtils.findAssetPath(context, pathRoot, fileName);
        String result = null;

        // read the string definitions into result
        if (stringFilePath != null) {
            BufferedReader reader = null;
            try {
                StringBuilder buf = new StringBuilder();
                InputStream input = context.getAssets().open(stringFilePath);
                // No charset is given, so this decodes with the platform default; closing this
                // reader in finally also closes the asset stream.
                reader = new BufferedReader(new InputStreamReader(input));
                char[] cbuf = new char[128];
                int charsRead;
                while ((charsRead = reader.read(cbuf)) != -1) {
                    // Appends only the chars actually read, so a partly filled 128-char buffer
                    // adds no stale data.
                    buf.append(cbuf, 0, charsRead);
                }
                result = buf.toString();
            } catch (IOException e) {
                // not fatal, null is returned
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) { }
                }
            }
        }
        return result;
    }

    private static String findAssetPath(Context context, String pathRoot, String fileName) {
        // One try covers the whole loop, so an IOException while listing any candidate ends the
        // search with null instead of moving on to the next directory.
        try {
            Locale loc = Locale.getDefault();
            // Tried most specific first: for root "help" and locale en_US the order is
            // "help-en-rUS", "help-en", "help". With an empty country the first entry ends in
            // "-r".
            String[] paths = {
                    pathRoot + "-" + loc.getLanguage() + "-r" + loc.getCountry(),
                    pathRoot + "-" + loc.getLanguage(),
                    pathRoot
            };
            for (String path : paths) {
                // Only the directory's direct entries are compared, so fileName must be a bare
                // name; a name containing a slash never matches.
                if (Arrays.asList(context.getAssets().list(path)).contains(fileName)) {
                    return path + "/" + fileName;
                }
            }
        } catch (IOException e) {
            // ignore exception: just won't find the string
        }
        return null;
    }
}
