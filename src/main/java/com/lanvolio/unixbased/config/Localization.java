/*
 * Loads translated UI strings into one static map and looks them up by key. initialize clears the
 * map and loads layers in order: built-in raw resources for en (unless the language is English),
 * the language and language-country, then external .strings files for the language and
 * language-country. Each layer goes through parseStrings, so a later layer overwrites earlier
 * values for the same key. translate and format only read the map, so before initialize runs they
 * give back the key or an empty string.
 */
package com.lanvolio.unixbased.config;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.FileUtils;
import com.lanvolio.unixbased.utils.DSApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

public class Localization {
    private static final HashMap<String, String> strings = new HashMap<>();

    public static boolean hasStrings() {
        return !strings.isEmpty();
    }

    private static void loadInternalStrings(Context context, String lang_key) {
        // getIdentifier returns 0 when no raw resource has this name, and the method then returns
        // without loading anything.
        int resource_id = context.getResources().getIdentifier(lang_key, "raw", context.getPackageName());
        if (resource_id == 0) {
            return;
        }

        try {
            InputStream in_s = context.getResources().openRawResource(resource_id);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in_s, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with \n and no trailing newline, matching the split in
                // parseStrings.
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }
            reader.close();
            in_s.close();

            parseStrings(sb.toString());

            if (AppConfig.debug) {
                Log.v("VendorA_Localize", "Load internal string: " + lang_key);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void initialize(Application app) {
        Locale locale;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locale = app.getResources().getConfiguration().locale;
        } else {
            LocaleList locales = app.getResources().getConfiguration().getLocales();
            // On Android N and later only the first preferred locale is used.
            locale = locales.get(0);
        }
        String lang = locale.getLanguage();
        String country = locale.getCountry();

        if (AppConfig.debug) {
            Log.i("VendorA_Localize", "Current locale: " + lang + "-" + country);
        }

        // Example: for locale fr-CA the order is raw en, fr, fr-CA, then fr.strings and
        // fr-CA.strings, so a key in fr-CA.strings wins.
        strings.clear();

        if (!lang.equals("en")) {
            // Load default language first
            loadInternalStrings(app, "en");
        }

        // Load more specific languages
        loadInternalStrings(app, lang);
        // Loaded after the plain language, so country-specific values replace plain-language ones
        // for the same key.
        loadInternalStrings(app, lang + "-" + country);

        // Load external strings
        loadExternalStrings(app, lang);
        loadExternalStrings(app, lang + "-" + country);

        // The finished map is passed on only when the application is a DSApplication.
        if (app instanceof DSApplication) {
            ((DSApplication)app).addData(strings);
        } else {
            Log.w("VendorA_Localize", "Failed to set localization data");
        }
    }

    public static String translate(String key) {
        String result = strings.get(key);
        if (result != null) {
            return result;
        }
        return key;
    }

    private static void loadExternalStrings(Context context, String fileName) {
        // Files sit in the app's external files dir, named like fr.strings; a null result from
        // readFileText skips this layer.
        String filePath = context.getExternalFilesDir(".") + File.separator + fileName + ".strings";
        String content = FileUtils.readFileText(filePath, StandardCharsets.UTF_8.displayName());
        if (content != null) {
            // Override internal strings
            parseStrings(content);

            if (AppConfig.debug) {
                Log.v("VendorA_Localize", "Load external string: " + fileName);
            }
        }
    }

    /**
     * Each entry line looks like "title" = "Hello\nWorld"; and stores title mapped to Hello, a
     * newline, World.
     */
    private static void parseStrings(String content) {
        String[] lines = content.split("\n");
        int count = 0;

        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("//")) {
                continue;
            }

            // A limit of 2 splits at the first = only, so later = signs stay in the value.
            String[] pair = line.split("=", 2);
            if (pair.length < 2) {
                // Invalid line
                continue;
            }

            String key = pair[0].trim();
            String value = pair[1].trim();

            // Replace control codes
            // Support \n only
            String v = value.replaceAll("\\\\n", "\n");
            // A missing semicolon is only logged; the line is still stored and its last two
            // characters are still cut off.
            if (!v.endsWith(";")) {
                // Check semi-colon
                Log.e("VendorA_Localize", "Semi-colon missed with " + key);
            }

            // The key needs two quote characters and the value a quote, a quote and a semicolon,
            // so anything shorter is skipped.
            if (key.length() < 2 || v.length() < 3) {
                // Invalid line
                continue;
            }
            key = key.substring(1, key.length() - 1);
            // Removes the leading quote and the trailing quote and semicolon without checking what
            // those characters are.
            v = v.substring(1, v.length() - 2);
            strings.put(key, v);
            count++;
        }

        if (AppConfig.debug) {
            Log.v("VendorA_Localize", "Parse " + count + " strings from localization file");
        }
    }

    /**
     * Unlike translate, a missing key gives an empty string; String.format uses the default
     * locale.
     */
    public static String format(String key, Object ... params) {
        String format = strings.get(key);
        if (format != null) {
            return String.format(format, params);
        } else {
            return "";
        }
    }
}
