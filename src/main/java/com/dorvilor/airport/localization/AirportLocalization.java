/*
 * Keeps one process-wide catalog of key/value strings for native screens. It is built from JSON
 * handed in by the caller or, if that fails, from a bundled asset chosen by language preference.
 * The catalog sits in a volatile field that configure sets under the class lock. If nothing was
 * configured, the first lookup creates it with the "auto" preference. Text lookups, the language
 * code and Intent extras all read that one catalog, and readFromIntent rebuilds it in a launched
 * Activity from the preference and raw JSON that addToIntent stored.
 */
package com.dorvilor.airport.localization;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AirportLocalization {
    private static final String EXTRA_PREFERENCE = "airport.localization.preference";
    private static final String EXTRA_CATALOG = "airport.localization.catalog";
    /**
     * Null until configured or lazily loaded, and stays null if even the bundled asset cannot be
     * read, so each reader checks for null and a later lookup tries loading again.
     */
    private static volatile Catalog current;

    private AirportLocalization() {}

    public static synchronized void configure(
            Activity activity, String preference, String json) {
        // Any exception while parsing or validating the given JSON drops to the bundled asset for
        // the same preference; the previous catalog is not kept.
        try {
            current = new Catalog(preference, json);
        } catch (Exception invalidCatalog) {
            Log.w("AirportLocalization", "Using bundled native language catalog.");
            current = load(activity, preference);
        }
    }

    public static String text(Context context, String key) {
        Catalog catalog = catalog(context);
        String value = catalog == null ? null : catalog.values.get(key);
        // Falling back to the key itself keeps something readable on screen; the error log marks
        // each miss, including when no catalog could be loaded at all.
        if (value != null) return value;
        Log.e("AirportLocalization", "Missing native localization key: " + key);
        return key;
    }

    public static String languageCode(Context context) {
        Catalog catalog = catalog(context);
        if (catalog != null) return catalog.language;
        // Only Russian is recognized from the device locale; any other language, e.g. "de", maps
        // to "en".
        return "ru".equals(Locale.getDefault().getLanguage()) ? "ru" : "en";
    }

    public static void addToIntent(Context context, Intent intent) {
        Catalog catalog = catalog(context);
        // With no catalog the Intent gets no extras, so the receiving Activity's readFromIntent
        // hands nulls to configure.
        if (catalog == null) return;
        intent.putExtra(EXTRA_PREFERENCE, catalog.preference);
        // The raw JSON travels rather than the parsed map, so the receiver validates it again
        // through the same Catalog constructor.
        intent.putExtra(EXTRA_CATALOG, catalog.json);
    }

    public static void readFromIntent(Activity activity) {
        Intent intent = activity.getIntent();
        configure(
                activity,
                intent.getStringExtra(EXTRA_PREFERENCE),
                intent.getStringExtra(EXTRA_CATALOG));
    }

    private static Catalog catalog(Context context) {
        // Double-checked locking: the volatile read skips the lock once a catalog exists, and the
        // second check under the lock stops two threads from both loading the asset.
        Catalog value = current;
        if (value != null) return value;
        synchronized (AirportLocalization.class) {
            if (current == null) current = load(context, "auto");
            return current;
        }
    }

    private static Catalog load(Context context, String preference) {
        // "ru" or "en" are used as given, anything else (null or "auto" included) follows the
        // device locale; e.g. "auto" on a Russian device opens Localization/ru/native.json.
        String language =
                "ru".equals(preference) || "en".equals(preference) ? preference :
                ("ru".equals(Locale.getDefault().getLanguage()) ? "ru" : "en");
        try (InputStream input = context.getAssets().open("Localization/" + language + "/native.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                output.write(buffer, 0, read);
            }
            return new Catalog(preference, new String(
                    output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception missingCatalog) {
            // Returning null instead of throwing lets text() and languageCode() fall back to keys
            // and the device locale.
            Log.e("AirportLocalization", "Bundled native language catalog is unavailable.");
            return null;
        }
    }

    private static final class Catalog {
        final String preference;
        final String language;
        final String json;
        final Map<String, String> values;

        Catalog(String preference, String json) throws Exception {
            // Unknown preferences collapse to "auto", so the value forwarded through addToIntent
            // is always "ru", "en" or "auto".
            this.preference =
                    "ru".equals(preference) || "en".equals(preference) ? preference : "auto";
            this.language = "auto".equals(this.preference)
                    ? ("ru".equals(Locale.getDefault().getLanguage()) ? "ru" : "en")
                    : this.preference;
            this.json = json;
            JSONArray entries = new JSONObject(json).getJSONArray("entries");
            Map<String, String> catalog = new HashMap<String, String>();
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                String key = entry.getString("key");
                String value = entry.getString("value");
                // The catalog is all-or-nothing: one entry with an empty key or value, or a
                // repeated key, rejects the whole JSON, as does a missing "entries" array or a
                // missing key or value field.
                if (key.isEmpty() || value.isEmpty() || catalog.containsKey(key)) {
                    throw new IllegalArgumentException("Invalid localization catalog entry.");
                }
                catalog.put(key, value);
            }
            // An empty entries array also counts as invalid, which sends configure to the bundled
            // asset.
            if (catalog.isEmpty()) throw new IllegalArgumentException("Empty localization catalog.");
            this.values = Collections.unmodifiableMap(catalog);
        }
    }
}
