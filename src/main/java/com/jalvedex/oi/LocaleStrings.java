/*
 * Loads the texts once, on the first lookup after OfferTracker has a context, and serves them from
 * then on. Lookups are synchronized, so only one load runs.
 */
package com.jalvedex.oi;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

/**
 * The texts of the offer screens, read from the asset oi/strings_<language>.properties, else from
 * oi/strings.properties. A key without text reads as the key itself.
 */
public class LocaleStrings {
    private static Properties strings;

    public static synchronized String getString(String key) {
        Context context = OfferTracker.getContext();
        // Before initWithConfig there is no context, so the key itself comes back and loading
        // waits for a later call.
        if (strings == null && context != null) {
            strings = load(context);
        }
        return strings == null ? key : strings.getProperty(key, key);
    }

    private static Properties load(Context context) {
        Properties properties = new Properties();
        // The language file is tried first; for a German locale that is oi/strings_de.properties.
        String[] names = {"oi/strings_" + Locale.getDefault().getLanguage() + ".properties", "oi/strings.properties"};
        for (String name : names) {
            try {
                InputStream in = context.getAssets().open(name);
                try {
                    properties.load(new InputStreamReader(in, "UTF-8"));
                } finally {
                    in.close();
                }
                // Only the first file that loads is used. If neither loads, the empty result is
                // kept, so every key reads as itself for good.
                break;
            } catch (Exception e) {
                ErrorLog.log("no strings in %s", name);
            }
        }
        return properties;
    }
}
