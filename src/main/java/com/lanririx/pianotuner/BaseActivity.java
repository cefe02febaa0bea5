package com.lanririx.pianotuner;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Define common functions of app:
 *  1. select language at runtime
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Reads the saved language before the base context exists, so it uses the application
        // context rather than this one.
        String mLanType= SpUtil.getInstance(App.getContext()).getString("language");
        // Wrapping the context here makes every resource lookup in the activity use the chosen
        // language.
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase,mLanType));
    }

}
