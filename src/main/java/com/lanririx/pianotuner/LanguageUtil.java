package com.lanririx.pianotuner;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Wraps a context so that its resources use the chosen language.
 */
public class LanguageUtil {

    /** An empty language keeps the system's. */
    public static Context attachBaseContext(Context context, String language) {
        if (language == null || language.isEmpty()) {
            return context;
        }
        // Copies the current configuration so only the locale changes; the passed context itself
        // is left as it was.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(language));
        return context.createConfigurationContext(config);
    }
}
