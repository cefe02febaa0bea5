/*
 * Robolectric tests that drive the home screen through the first-run privacy statement, the
 * microphone permission checks, the language picker and the help pages. Each test starts
 * MainActivity with the package's launch intent, follows the intents it starts through the shadow
 * activity, and builds the next screen from that intent. The "detecting helper" preference file
 * records whether the statement was shown and accepted; acceptedHome sets both so a test skips the
 * statement. Tuning-core state is changed through the shared TxCorePipe.txCore before home
 * resumes, so its labels and button alpha reflect that state.
 */
package com.lanririx.pianotuner;

import static com.lanririx.pianotuner.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanririx.txcorelib.TxCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Locale;

/** Jobs 1-4: start/home, privacy statement, language, help pages. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    /**
     * Robolectric's application; the screens under test read its shared preferences and granted
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The package's launch intent, so home starts as it would from the launcher.
     */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The first start: home opens the statement; returns the statement screen. */
    private PrivacyStatementActivity firstStart(ActivityController<MainActivity> home) {
        // The first activity started by home must be the statement. getNextStartedActivity also
        // takes the intent off the queue, so later checks see only what comes after it.
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(PrivacyStatementActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PrivacyStatementActivity.class, next).setup().get();
    }

    private static void backHome(ActivityController<MainActivity> home) {
        // Runs home through leaving and coming back, so its restart, start and resume steps run
        // again as they would when the statement closes.
        home.pause().stop().restart().start().resume();
    }

    private MainActivity acceptedHome() {
        // Marks the statement as both shown and accepted, so home opens without it.
        app.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).edit()
                .putBoolean("show privacy statement", true).putBoolean("privacy statement", true).commit();
        return Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
    }

    private static View viewWithText(Activity a, String text) {
        ArrayList<View> out = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches substrings without regard to case, so the loop keeps only a
        // view whose text equals the label exactly.
        a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : out) {
            if (((TextView) v).getText().toString().equals(text)) return v;
        }
        // Fails the test instead of returning null when no view shows the label.
        throw new AssertionError("no view shows " + text);
    }

    private String inChinese(int res) {
        // Works on a copy of the app configuration set to Chinese, so it yields the Chinese string
        // without changing the app's own locale.
        Configuration c = new Configuration(app.getResources().getConfiguration());
        c.setLocale(Locale.CHINESE);
        return app.createConfigurationContext(c).getString(res);
    }

    @Test
    public void firstStartShowsPrivacyThenHome() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        MainActivity main = home.get();
        PrivacyStatementActivity privacy = firstStart(home);
        // No permission has been requested while the statement is still unanswered.
        assertNull(shadowOf(main).getLastRequestedPermission());

        // A comment set on the current piano appears in home's tuning title inside the
        // parentheses, as "Upright" does below.
        TxCore.JTxInsInfo info = TxCorePipe.txCore.TxGetInsInfo();
        info._szComment = "Upright";
        TxCorePipe.txCore.TxSetInsInfo(info);
        // Agreeing closes the statement and stores the acceptance.
        viewWithText(privacy, privacy.getString(R.string.agree)).performClick();
        assertTrue(privacy.isFinishing());
        assertTrue(app.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).getBoolean("privacy statement", false));
        backHome(home);

        assertFalse(main.isFinishing());
        // Back on home, the microphone permission is requested; Robolectric records this as a
        // started REQUEST_PERMISSIONS intent, and nothing else is started after it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Start tuning(Upright)", text(main, R.id.tuningpiano_textView));
        // Start and Show result are both dimmed to 0.3 while the piano has no curve in use and no
        // detection results.
        assertEquals(0.3f, main.findViewById(R.id.starttuning_imageButton).getAlpha(), 0);
        assertEquals(0.3f, main.findViewById(R.id.showresult_imageButton).getAlpha(), 0);
        assertEquals("Piano settings and purchase", text(main, R.id.settings_textView));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        View start = main.findViewById(R.id.starttuning_imageButton);
        // Without the permission, a tap only shows the box asking to turn on the microphone, and
        // no screen starts.
        start.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.please_turnon_mic), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        // With the permission but no curve, a tap shows a toast asking for a curve, and still
        // nothing starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start.performClick();
        assertEquals(main.getString(R.string.please_set_or_select_tuning_curve), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Stays open on later starts; a curve brightens Start, which then opens tuning.
        TxCorePipe.txCore.TxEnableInsStretch(true);
        // After the curve is enabled, returning to home reads it again, so Start goes to full
        // alpha and now opens tuning.
        backHome(home);
        assertFalse(main.isFinishing());
        assertEquals(1f, start.getAlpha(), 0);
        start.performClick();
        assertEquals(TuningActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingPrivacyClosesHome() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        PrivacyStatementActivity privacy = firstStart(home);
        viewWithText(privacy, privacy.getString(R.string.not_agree)).performClick();
        assertTrue(privacy.isFinishing());
        assertFalse(home.get().isFinishing());
        backHome(home);
        assertTrue(home.get().isFinishing());
        assertTrue(Robolectric.buildActivity(MainActivity.class, launcher()).setup().get().isFinishing());
    }

    /** Picks entry index in the home language picker; returns the restarted home screen. */
    private MainActivity pickLanguage(MainActivity main, int index) {
        // Opens the language picker; picking an item and confirming stores the language and
        // restarts home.
        main.findViewById(R.id.language_button).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(index);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that confirming posted to the main looper before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the restarted home replace the task instead of stacking
        // on the old screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void languageChoiceRestartsHomeInThatLanguage() {
        MainActivity main = acceptedHome();
        // The English label is kept so it can be compared after switching back.
        String english = main.getString(R.string.start_tuning);
        assertEquals("English", text(main, R.id.language_button));

        // Index 1 is Chinese, stored as "zh", the code of LanguageType.CHINESE.
        main = pickLanguage(main, 1);
        assertEquals("zh", SpUtil.getInstance(app).getString("language"));
        // Makes sure the Chinese resource really differs from the English one, so the equality
        // checks below prove the language changed.
        assertNotEquals(english, inChinese(R.string.start_tuning));
        // The piano has no comment, so the title ends in empty parentheses.
        assertEquals(inChinese(R.string.start_tuning) + "()", text(main, R.id.tuningpiano_textView));
        assertEquals(inChinese(R.string.piano_settings) + inChinese(R.string.and_purchase), text(main, R.id.settings_textView));
        assertEquals("中文", text(main, R.id.language_button));

        main = pickLanguage(main, 0);
        assertEquals("en", SpUtil.getInstance(app).getString("language"));
        assertEquals(english + "()", text(main, R.id.tuningpiano_textView));
        assertEquals("English", text(main, R.id.language_button));
    }

    @Test
    public void helpPagesPerTypeAndLanguage() throws Exception {
        MainActivity main = acceptedHome();
        // Help/About on home starts HelpActivity with help type 1.
        viewWithText(main, main.getString(R.string.help_about)).performClick();
        Intent fromHome = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), fromHome.getComponent().getClassName());
        assertEquals(1, fromHome.getIntExtra(HelpActivity.Help_Type, 0));

        // Page base name by help type. Index 0 is unused, and types 3 and 4 share the tuning_curve
        // page; the suffix is en or chs, following the stored language.
        String[] pages = {null, "help", "result_curve", "tuning_curve", "tuning_curve", "tuning_piano"};
        for (String lang : new String[]{"en", "chs"}) {
            // Storing zh before the screens are built makes them load the chs pages.
            if (lang.equals("chs")) SpUtil.getInstance(app).putString("language", "zh");
            for (int type = 1; type <= 5; type++) {
                Intent i = type == 1 ? fromHome : new Intent(app, HelpActivity.class).putExtra(HelpActivity.Help_Type, type);
                HelpActivity help = Robolectric.buildActivity(HelpActivity.class, i).setup().get();
                String page = pages[type] + "_" + lang + ".html";
                assertEquals("file:///android_asset/" + page,
                        shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
                // Opening the asset shows that the page exists, not only that its URL was loaded.
                help.getAssets().open(page).close();
                // Type 1 is titled About, and every other type is titled Help.
                assertEquals(help.getString(type == 1 ? R.string.about : R.string.help), text(help, R.id.helptitle_textView));
            }
        }
    }
}
