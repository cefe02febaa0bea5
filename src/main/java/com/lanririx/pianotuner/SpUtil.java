package com.lanririx.pianotuner;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small string settings (e.g. the chosen language) kept in SharedPreferences.
 */
public class SpUtil {
    private static final String FILE_NAME = "app settings";
    private final SharedPreferences sp;

    private SpUtil(Context context) {
        // The application context, so no activity is held; every instance reads the same file.
        sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static SpUtil getInstance(Context context) {
        return new SpUtil(context);
    }

    /** Returns "" when nothing is stored under the key. */
    public String getString(String key) {
        return sp.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background; a read right after already sees the value.
        sp.edit().putString(key, value).apply();
    }
}
