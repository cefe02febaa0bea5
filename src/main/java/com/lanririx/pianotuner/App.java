package com.lanririx.pianotuner;

import android.app.Application;
import android.content.Context;

/**
 * The application (named in the manifest); gives the helpers a context from onCreate on.
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Null until onCreate has run; helpers called before that get no context.
     */
    public static Context getContext() {
        return context;
    }
}
