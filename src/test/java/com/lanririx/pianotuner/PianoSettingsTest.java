/*
 * Drives the piano settings screen under Robolectric. Each test opens PianoSettingsActivity from
 * the home screen by clicking its settings view and building the activity from the captured
 * intent. It then clicks views and dialog items and checks view text, PianoSettingsHelper's static
 * state and the core reached through TxCorePipe.txCore. Dialogs are read as the latest shown
 * AlertDialog after the main looper is idled, so a click that shows nothing leaves the earlier
 * dialog in place. Persistence is checked by TestSupport.restartCore, which makes the core load
 * again from its store, followed by a fresh MainActivity; the test purchase on IapClient and the
 * static purchase flag are reset after each test.
 */
package com.lanririx.pianotuner;

import static com.lanririx.pianotuner.TestSupport.text;
import static com.lanririx.pianotuner.TestSupport.idle;
import static com.lanririx.pianotuner.TestSupport.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.hms.iap.IapClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Piano settings (job 5), choosing a tuning curve (job 6), purchase and restore (job 12). */
@RunWith(RobolectricTestRunner.class)
public class PianoSettingsTest {
    /**
     * The Robolectric application, used for its preferences and, in one test, to grant the
     * microphone permission.
     */
    private Application app;
    /**
     * Home screen built in setUp; openSettings starts every settings screen from it, and its
     * started-activity queue is consumed by each call.
     */
    private MainActivity home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Written with commit, which stores synchronously, before MainActivity is built, so its
        // startup already reads both flags.
        app.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).edit()
                .putBoolean("show privacy statement", true).putBoolean("privacy statement", true).commit();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Both purchase values are static, so without this reset a purchase restored in one test would
     * carry into the next.
     */
    @After
    public void tearDown() {
        IapClient.setOwnedPurchaseForTest(null);
        PianoSettingsHelper.mPurchased = false;
    }

    /**
     * Gives each of two pianos its own description and settings and leaves without a tuning curve.
     * It then restarts the core and checks that the last piano, its standard frequency, notation
     * and switches come back, while piano 1 keeps its own 440 Hz.
     */
    @Test
    public void pianoSettingsKeptAcrossRestart() throws Exception {
        PianoSettingsActivity s = openSettings(home);
        describe(s, "Grand in the hall");
        s.findViewById(R.id.hermhzNotation_checkBox).performClick();
        s.findViewById(R.id.button_piano2).performClick();
        // Piano 2 starts with no description and 440 Hz; with Helmholtz notation checked, key 49
        // is named a'.
        assertEquals("", text(s, R.id.editText_pianodisp));
        assertEquals("440Hz", text(s, R.id.stdFreq_button));
        assertEquals("a'", noteName49());
        describe(s, "Upright");
        s.findViewById(R.id.stdFreq_button).performClick();
        AlertDialog picker = dialog();
        assertEquals("440", marked(picker));
        // Before the click, 440 was the marked item; item 42 is shown afterwards as 442Hz.
        choose(picker, 42);
        assertEquals("442Hz", text(s, R.id.stdFreq_button));
        s.findViewById(R.id.showkeyindex_switch).performClick();
        s.findViewById(R.id.wrrongstringnotice_switch).performClick();
        s.findViewById(R.id.toneinstablenotice_switch).performClick();
        s.findViewById(R.id.unisontuningmode_switch).performClick();

        // With no tuning curve, the back button asks first; the activity only starts finishing
        // once the negative button is pressed and the looper has run.
        clickButton(s, R.string.back);
        AlertDialog ask = dialog();
        assertEquals(s.getString(R.string.piano_has_not_tuning_curve), shadowOf(ask).getMessage().toString());
        assertFalse(s.isFinishing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(s.isFinishing());

        // Simulates a process restart: the core instance is dropped and opened again, so what
        // follows is read from storage only.
        TestSupport.restartCore();
        MainActivity home2 = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen appends the current piano's description to the start-tuning label, which
        // shows that piano 2 stayed selected.
        assertEquals(home2.getString(R.string.start_tuning) + "(Upright)", text(home2, R.id.tuningpiano_textView));
        s = openSettings(home2);
        assertEquals("Upright", text(s, R.id.editText_pianodisp));
        assertEquals("442Hz", text(s, R.id.stdFreq_button));
        assertTrue(checked(s, R.id.hermhzNotation_checkBox));
        assertFalse(checked(s, R.id.scientificNotation_checkBox));
        assertFalse(checked(s, R.id.showkeyindex_switch));
        assertTrue(checked(s, R.id.shownotename_switch));
        assertFalse(checked(s, R.id.wrrongstringnotice_switch));
        assertFalse(checked(s, R.id.toneinstablenotice_switch));
        assertTrue(checked(s, R.id.unisontuningmode_switch));
        assertEquals("a'", noteName49());
        // Piano 1 still shows its own description and 440 Hz, so the standard frequency is kept
        // per piano, not shared between them.
        s.findViewById(R.id.button_piano1).performClick();
        assertEquals("Grand in the hall", text(s, R.id.editText_pianodisp));
        assertEquals("440Hz", text(s, R.id.stdFreq_button));
        s.findViewById(R.id.stdFreq_button).performClick();
        assertEquals("440", marked(dialog()));
    }

    /**
     * Picks new values in the wrong-string and tuning-accuracy pickers and checks that the button
     * labels and PianoSettingsHelper follow. A reopened screen must show and mark the same values,
     * and a switched-off notice must no longer open its picker.
     */
    @Test
    public void noticePickersMarkAndKeepTheirValues() {
        PianoSettingsActivity s = openSettings(home);
        s.findViewById(R.id.wrrongstringnoticenumber_button).performClick();
        AlertDialog picker = dialog();
        assertEquals("4", marked(picker));
        // Item 8 of the wrong-string picker reads 11 and item 3 of the accuracy picker reads 1.00,
        // as the label checks below show.
        choose(picker, 8);
        assertEquals(s.getString(R.string.wrong_string_notice_btn_text, "11"), text(s, R.id.wrrongstringnoticenumber_button));
        s.findViewById(R.id.tuningaccuracynotice_button).performClick();
        picker = dialog();
        assertEquals("0.50", marked(picker));
        choose(picker, 3);
        assertEquals(s.getString(R.string.tuning_accuracy_btn_text, "1.00"), text(s, R.id.tuningaccuracynotice_button));
        // The chosen accuracy reaches PianoSettingsHelper at once as a float, not only as button
        // text.
        assertEquals(1.0f, PianoSettingsHelper.getTuningAccuracy(), 1e-6f);

        // A second screen built from the same home shows the stored values.
        s = openSettings(home);
        assertEquals(s.getString(R.string.wrong_string_notice_btn_text, "11"), text(s, R.id.wrrongstringnoticenumber_button));
        assertEquals(s.getString(R.string.tuning_accuracy_btn_text, "1.00"), text(s, R.id.tuningaccuracynotice_button));
        s.findViewById(R.id.wrrongstringnoticenumber_button).performClick();
        assertEquals("11", marked(dialog()));
        s.findViewById(R.id.tuningaccuracynotice_button).performClick();
        picker = dialog();
        assertEquals("1.00", marked(picker));
        // a notice switched off doesn't open its picker
        s.findViewById(R.id.tuningaccuracynotice_switch).performClick();
        s.findViewById(R.id.wrrongstringnotice_switch).performClick();
        s.findViewById(R.id.tuningaccuracynotice_button).performClick();
        s.findViewById(R.id.wrrongstringnoticenumber_button).performClick();
        // Neither click showed a new dialog, so the latest is still the accuracy picker opened
        // before.
        assertSame(picker, dialog());
    }

    /**
     * Key index and note name can't both be hidden: turning off the one that is alone left on
     * turns the other back on, and the result is kept for the next screen.
     */
    @Test
    public void keyIndexOrNoteNameStaysShown() {
        PianoSettingsActivity s = openSettings(home);
        s.findViewById(R.id.showkeyindex_switch).performClick();
        assertFalse(checked(s, R.id.showkeyindex_switch));
        assertTrue(checked(s, R.id.shownotename_switch));
        // Note name is now the only one shown, so switching it off brings key index back on.
        s.findViewById(R.id.shownotename_switch).performClick();
        assertFalse(checked(s, R.id.shownotename_switch));
        assertTrue(checked(s, R.id.showkeyindex_switch));
        s = openSettings(home);
        assertTrue(checked(s, R.id.showkeyindex_switch));
        assertFalse(checked(s, R.id.shownotename_switch));
    }

    /**
     * Without the microphone permission, the tuning-curve button only asks for it. With the
     * permission, a sheet of five choices opens, one starting curve detection on 7 keys and one
     * using the default grand curve through ResultActivity. Once a curve exists, the button skips
     * the sheet.
     */
    @Test
    public void chooseTuningCurve() {
        PianoSettingsActivity s = openSettings(home);
        clickButton(s, R.string.tuning_curve);
        assertEquals(s.getString(R.string.please_turnon_mic), shadowOf(dialog()).getMessage().toString());
        // The home screen from setUp dims its start-tuning button to 0.3 while no curve exists; a
        // new home built after the default curve shows it at full alpha.
        assertEquals(0.3f, home.findViewById(R.id.starttuning_imageButton).getAlpha(), 1e-6f);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        clickButton(s, R.string.tuning_curve);
        AlertDialog sheet = dialog();
        // Expected choices in order: continue detection, 7 keys, 13 keys, default upright, default
        // grand.
        String[] items = {s.getString(R.string.continue_detect_tuning_curve), s.getString(R.string.detect_tuning_curve_7keys),
                s.getString(R.string.detect_tuning_curve_13keys), s.getString(R.string.action_select_default_vertical),
                s.getString(R.string.action_select_default_grand)};
        assertEquals(items.length, sheet.getListView().getAdapter().getCount());
        for (int i = 0; i < items.length; i++) assertEquals(items[i], String.valueOf(sheet.getListView().getAdapter().getItem(i)));
        // Item 1 is the 7-key detection: it starts DetectTuningCurveActivity and sets the core to
        // detect 7 strings, but no curve exists yet.
        shadowOf(sheet).clickOnItem(1);
        started(s, DetectTuningCurveActivity.class);
        assertEquals(7, TxCorePipe.txCore.TxGetTuningCurveDetectionStrings());
        assertFalse(PianoSettingsHelper.hasTuningCurve());

        clickButton(s, R.string.tuning_curve);
        // Item 4, the default grand curve, opens the chart with entrance type 1.
        shadowOf(dialog()).clickOnItem(4);
        Intent chart = started(s, ResultActivity.class);
        assertEquals(1, chart.getIntExtra("ResultActivity Entance Type", -1));
        // The default curve is checked as in use only after ResultActivity has been set up from
        // that intent.
        Robolectric.buildActivity(ResultActivity.class, chart).setup();
        assertTrue(PianoSettingsHelper.isDefaultCurve());
        MainActivity home2 = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1f, home2.findViewById(R.id.starttuning_imageButton).getAlpha(), 1e-6f);

        // Taken before the click so that assertSame proves no sheet was shown this time and the
        // chart opened directly.
        AlertDialog last = dialog();
        clickButton(s, R.string.tuning_curve);
        assertSame(last, dialog());
        chart = started(s, ResultActivity.class);
        assertEquals(1, chart.getIntExtra("ResultActivity Entance Type", -1));
    }

    /**
     * With no purchase set on IapClient, restore, purchase and the show-purchase button each end
     * in a toast. The spinner shows while a request waits for the looper and hides once it is
     * answered, and the app stays unpaid.
     */
    @Test
    public void purchaseAndRestoreUnpaid() {
        PianoSettingsActivity s = openSettings(home);
        View spinner = s.findViewById(R.id.waiting_progressBar);
        s.findViewById(R.id.restore_imageButton).performClick();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        idle();
        assertEquals(s.getString(R.string.purchase_result_no_anypurchase), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        s.findViewById(R.id.purchase_imageButton).performClick();
        idle();
        // The purchase error toast formats the numeric code returned by the purchase call into its
        // text.
        assertEquals(s.getString(R.string.purchase_error, 60054), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        clickButton(s, R.string.show_purchase);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        idle();
        assertEquals(s.getString(R.string.The_current_region_does_not_support_HUAWEI_IAP), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertFalse(PianoSettingsHelper.isPurchase());
        assertTrue(s.findViewById(R.id.purchase_imageButton).isEnabled());
    }

    /**
     * Restore accepts an owned purchase only if its product id is Full_Function. Another id gives
     * an error toast and leaves restore usable; Full_Function marks the app as paid, disables both
     * buttons and labels the purchase as done.
     */
    @Test
    public void restoreAcceptsOnlyTheFullFunctionPurchase() {
        PianoSettingsActivity s = openSettings(home);
        // The JSON is cut before the product id so that the two restores below differ only in that
        // id; purchaseState 0 and the current time are the same in both.
        String json = "{\"productName\":\"x\",\"purchaseState\":0,\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"productId\":";
        IapClient.setOwnedPurchaseForTest(json + "\"Other_Product\"}");
        s.findViewById(R.id.restore_imageButton).performClick();
        idle();
        assertEquals(s.getString(R.string.purchased_ID_error), ShadowToast.getTextOfLatestToast());
        assertFalse(PianoSettingsHelper.isPurchase());
        assertTrue(s.findViewById(R.id.restore_imageButton).isEnabled());

        IapClient.setOwnedPurchaseForTest(json + "\"Full_Function\"}");
        s.findViewById(R.id.restore_imageButton).performClick();
        idle();
        assertEquals(s.getString(R.string.purchase_result_restoresuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(PianoSettingsHelper.isPurchase());
        assertFalse(s.findViewById(R.id.purchase_imageButton).isEnabled());
        assertFalse(s.findViewById(R.id.restore_imageButton).isEnabled());
        assertEquals(s.getString(R.string.purchase_fullfunction) + s.getString(R.string.have_purchased),
                text(s, R.id.purchase_appcompattextview));
    }

    /**
     * Clicks the settings view on main, checks that it started PianoSettingsActivity and builds
     * that activity from the same intent, so any extras reach onCreate. The started intent is
     * taken off the shadow's queue, so every call needs its own click.
     */
    private static PianoSettingsActivity openSettings(MainActivity main) {
        main.findViewById(R.id.settings_textView).performClick();
        Intent next = started(main, PianoSettingsActivity.class);
        return Robolectric.buildActivity(PianoSettingsActivity.class, next).setup().get();
    }

    /**
     * Takes the next started intent off the activity's shadow queue, failing if none was started
     * or if it names another activity.
     */
    private static Intent started(Activity a, Class<?> cls) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(new ComponentName(a, cls), next.getComponent());
        return next;
    }

    /**
     * Sets the description and then fires the keyboard's done action, as a user finishing the text
     * would.
     */
    private static void describe(Activity a, String desc) {
        EditText e = a.findViewById(R.id.editText_pianodisp);
        e.setText(desc);
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Name of key 49 as the core gives it under the notation now chosen; the three trailing
     * arguments are passed as they stand.
     */
    private static String noteName49() {
        return TxCorePipe.txCore.TxGetNoteSymbal((short) 49, (short) -1, (short) -1, true);
    }

    /**
     * CompoundButton covers both the checkboxes and the switches of the screen.
     */
    private static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    /** Clicks the button (no id in the layout) showing this text. */
    private static void clickButton(Activity a, int textId) {
        // Asserted so that a label with no matching button fails the test instead of doing
        // nothing.
        assertTrue(clickText(a.getWindow().getDecorView(), a.getString(textId)));
    }

    /**
     * Idles first so that a dialog posted by the last click is shown; if none was, the earlier
     * dialog comes back, which the assertSame checks rely on.
     */
    private static AlertDialog dialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The picker's marked option. */
    private static String marked(AlertDialog picker) {
        ListView list = picker.getListView();
        // The checked position of the single-choice list selects the adapter item, which is
        // returned as text.
        return String.valueOf(list.getAdapter().getItem(list.getCheckedItemPosition()));
    }

    /**
     * Clicks the item, confirms with the positive button and idles so that the new value reaches
     * the screen.
     */
    private static void choose(AlertDialog picker, int index) {
        shadowOf(picker).clickOnItem(index);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
