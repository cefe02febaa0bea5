/*
 * Shows a help page in a WebView, picking a bundled HTML asset from the help type passed in the
 * starting intent and from the current language. getCurLanguage returns 1 for Chinese, which
 * selects the "_chs" pages, and 0 for anything else, which selects the "_en" pages. Only the
 * general help page also retitles the screen with the about string.
 */
package com.lanririx.pianotuner;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.Objects;

public class HelpActivity extends AppCompatActivity {
    private static final String TAG = "帮助页面";

    WebView helpView;
    public static final String Help_Type = "help type";
    int helpType = 1;

    public static final int fromStart = 1;
    public static final int fromResultChart = 2;
    public static final int fromCheckTuningCurveChart = 3;
    public static final int fromDetectedTuningCurveChart = 4;
    public static final int fromTuning = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Objects.requireNonNull(getSupportActionBar()).hide();

        int curLanguage = getCurLanguage();
        // With no extra the type is fromStart, which falls through to the final else and loads the
        // general help page.
        helpType = getIntent().getIntExtra(Help_Type, fromStart);
        helpView = findViewById(R.id.webView);
        if (curLanguage == 1) {
            // fromCheckTuningCurveChart and fromDetectedTuningCurveChart both load the same tuning
            // curve page.
            if (helpType == fromCheckTuningCurveChart) {
                helpView.loadUrl("file:///android_asset/tuning_curve_chs.html");
            } else if (helpType == fromDetectedTuningCurveChart) {
                helpView.loadUrl("file:///android_asset/tuning_curve_chs.html");
            } else if (helpType == fromTuning) {
                helpView.loadUrl("file:///android_asset/tuning_piano_chs.html");
            } else if (helpType == fromResultChart) {
                helpView.loadUrl("file:///android_asset/result_curve_chs.html");
            } else {
                helpView.loadUrl("file:///android_asset/help_chs.html");
                TextView ts = findViewById(R.id.helptitle_textView);
                ts.setText(getString(R.string.about));
            }
        } else {
            if (helpType == fromCheckTuningCurveChart) {
                helpView.loadUrl("file:///android_asset/tuning_curve_en.html");
            } else if (helpType == fromDetectedTuningCurveChart) {
                helpView.loadUrl("file:///android_asset/tuning_curve_en.html");
            } else if (helpType == fromTuning) {
                helpView.loadUrl("file:///android_asset/tuning_piano_en.html");
            } else if (helpType == fromResultChart) {
                helpView.loadUrl("file:///android_asset/result_curve_en.html");
            } else {
                helpView.loadUrl("file:///android_asset/help_en.html");
                TextView ts = findViewById(R.id.helptitle_textView);
                ts.setText(getString(R.string.about));
            }
        }
    }

    public void closeActivity(View view) {
        this.finish();
    }

    /**
     * Returns 1 for Chinese and 0 otherwise. A non-empty stored "language" setting decides alone.
     * An empty one falls back to the device locale. For example, stored "" with locale "zh" gives
     * 1, while a stored value other than the Chinese one gives 0 even on a "zh" device.
     */
    private int getCurLanguage() {
        String lan = SpUtil.getInstance(this).getString("language");
        Log.i(TAG, "存储的语言：" + lan);
        if (lan.isEmpty()) {
            String language = Locale.getDefault().getLanguage();
            Log.i(TAG, "当前语言：" + language);
            if (language.equals("zh")) {
                return 1;
            }
        } else if (lan.equals(LanguageType.CHINESE.getLanguage())) {
            return 1;
        }
        return 0;
    }
}
