/*
 * Tests the tuning screen by feeding synthetic sounds to TestSupport.Mic while the app reads the
 * recorder on its own threads in real time. setUp restarts the core, builds the home screen,
 * applies default curve 1 and installs the microphone; open then starts TuningActivity from home.
 * Because results arrive asynchronously, play waits until the queued samples are read and then
 * polls, idling the main looper, until the list of out-of-tune keys gets a new adapter; await
 * polls other conditions the same way for up to 3 s. tearDown passes false to beginDetection and
 * clears the purchase state.
 */
package com.lanririx.pianotuner;

import static com.lanririx.pianotuner.TestSupport.idle;
import static com.lanririx.pianotuner.TestSupport.beating;
import static com.lanririx.pianotuner.TestSupport.keyFrequency;
import static com.lanririx.pianotuner.TestSupport.noise;
import static com.lanririx.pianotuner.TestSupport.silence;
import static com.lanririx.pianotuner.TestSupport.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.huawei.hms.iap.IapClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Tuning (job 7) and unison tuning (job 8), sounds fed to the microphone. */
@RunWith(RobolectricTestRunner.class)
public class TuningTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport.Mic mic;
    private MainActivity home;
    private TuningActivity a;
    private ActivityController<TuningActivity> screen;

    @Before
    public void setUp() throws Exception {
        app.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).edit()
                .putBoolean("show privacy statement", true).putBoolean("privacy statement", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A fresh core for each test, built before the home screen that reads it.
        TestSupport.restartCore();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a curve in place, key() must add the key's stretch to hit the target.
        new PianoSettingsHelper().useDefaultCurve(1);
        mic = TestSupport.Mic.install();
    }

    @After
    public void tearDown() {
        TxCorePipe.getInstance().beginDetection(false, 0);
        IapClient.setOwnedPurchaseForTest(null);
        PianoSettingsHelper.mPurchased = false;
    }

    /**
     * Also keeps the controller so that the test can drive the screen's lifecycle.
     */
    private void open() {
        home.findViewById(R.id.starttuning_imageButton).performClick();
        screen = Robolectric.buildActivity(TuningActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        a = screen.get();
    }

    /** A key's string struck off its target (the curve included) by cents. */
    private static short[] key(int k, double cents) {
        // The target is the key's equal-tempered frequency moved by its curve value plus the
        // requested cents. For example, key 49 with curve 0 and 5 cents gives 440 * 2^(5/1200),
        // about 441.27 Hz, played for 1.3 s with 6 partials.
        float curve = TxCorePipe.txCore.TxGetInsStretch(false).stretchVals[k - 1];
        return tone(keyFrequency(k) * Math.pow(2, (curve + cents) / 1200), 0, 1.3, 6);
    }

    /** Plays a sound and waits for its end on the screen (the list of keys is rebuilt then). */
    private void play(short[] sound) throws InterruptedException {
        // Idled first so that the adapter taken is the one currently shown, not one about to be
        // replaced.
        idle();
        RecyclerView.Adapter<?> before = list().getAdapter();
        // Half a second of silence after the sound lets the detection see the sound end.
        mic.play(sound, silence(0.5));
        mic.waitPlayed();
        await(() -> list().getAdapter() != before);
    }

    private RecyclerView list() {
        return a.findViewById(R.id.undetectedkeys_recyclerView);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits up to 3 s for what the pipe answers from its threads to reach the screen. */
    private static void await(BooleanSupplier shown) throws InterruptedException {
        // 300 rounds of 10 ms give 3 s; the method returns quietly on timeout, so callers assert
        // after it.
        for (int i = 0; i < 300 && !shown.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private void click(int button, int id, String expected) throws InterruptedException {
        a.findViewById(button).performClick();
        // Waits for the text the click should produce, then asserts it so that a timeout fails
        // showing the text found.
        await(() -> text(id).equals(expected));
        assertEquals(expected, text(id));
    }

    private static String name(int k) {
        // Gives labels such as 49 A4 to compare with keynote_textView.
        return k + " " + TxCorePipe.txCore.TxGetNoteSymbal((short) k, (short) -1, (short) -1, true);
    }

    private float reading() {
        // Joins the three views into one number; for example, " 5", "0" and "3" read as 5.03.
        return Float.parseFloat(text(R.id.result1_textView2).trim() + "." + text(R.id.result2_textView2)
                + text(R.id.result21_textView2));
    }

    /** The entry of key k in the list of keys still out of tune ("" once in tune). */
    private String outOfTune(int k) {
        // Binds a fresh holder for position k - 1 directly, so the entry can be read without the
        // list laying out its rows.
        RecyclerView.Adapter adapter = list().getAdapter();
        RecyclerView.ViewHolder h = adapter.createViewHolder(list(), 0);
        adapter.bindViewHolder(h, k - 1);
        return ((TextView) h.itemView.findViewById(R.id.undetected_key_textView)).getText().toString();
    }

    private String mark() {
        View v = a.findViewById(R.id.result_accuracy_textView2);
        // A mark at alpha 0 is hidden and counts as none.
        return v.getAlpha() == 0 ? "" : text(R.id.result_accuracy_textView2);
    }

    /**
     * Key 49 played 5 cents sharp reads about 5 with the grey mark and stays listed; played in
     * tune, it gets the mark and leaves the list while 48 stays. Noise clears the reading and the
     * mark, a paused screen ignores sound across a lifecycle round trip, and leaving the screen
     * stops the recorder.
     */
    @Test
    public void tuneKeyShowsDeviationAndInTuneMark() throws Exception {
        open();
        assertEquals("--", text(R.id.result1_textView2).trim());
        assertEquals("49", outOfTune(49));
        play(key(49, 5));
        assertEquals("49 A4", text(R.id.keynote_textView));
        assertEquals(5.0f, reading(), 0.3f);
        assertEquals(a.getString(R.string.tuning_accuracy_symbol_grey), mark());
        assertEquals("49", outOfTune(49));

        play(key(49, 0));
        assertEquals(0f, reading(), 0.3f);
        assertEquals(a.getString(R.string.tuning_accuracy_symbol), mark());
        assertEquals("", outOfTune(49));
        assertEquals("48", outOfTune(48));

        mic.play(noise(0.6), silence(0.5));
        mic.waitPlayed();
        await(() -> text(R.id.result1_textView2).trim().equals("--"));
        assertEquals("--", text(R.id.result1_textView2).trim());
        assertEquals("", mark());

        // Paused, also after the app went away and back: the waveform gets no samples and nothing
        // is analysed; play resumes both.
        View wave = a.findViewById(R.id.waveformView);
        a.findViewById(R.id.pause_imageButton).performClick();
        screen.pause().stop().restart().start().resume();
        idle();
        // Cleared after the lifecycle round trip so that only a redraw caused by the sound played
        // next would count.
        shadowOf(wave).clearWasInvalidated();
        mic.play(key(49, 5), silence(0.5));
        mic.waitPlayed();
        idle();
        assertFalse(shadowOf(wave).wasInvalidated());
        assertEquals("--", text(R.id.result1_textView2).trim());
        a.findViewById(R.id.pause_imageButton).performClick();
        await(() -> shadowOf(wave).wasInvalidated());
        assertTrue(shadowOf(wave).wasInvalidated());

        ArrayList<View> back = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(back, a.getString(R.string.back), View.FIND_VIEWS_WITH_TEXT);
        back.get(0).performClick();
        assertTrue(a.isFinishing());
        // A running recorder would read 0.05 s of silence well within 600 ms, so the silence still
        // being queued shows that reading stopped.
        mic.play(silence(0.05));
        Thread.sleep(600);
        assertFalse("the recorder is still read after closing", mic.idle());
    }

    /**
     * With the wrong-string notice set to 3, the third reading of the same key shows the wrong-pin
     * dialog. While unpaid, stepping keys stops at 52, and a selected key more than 100 cents off
     * is clamped to 100 with a notice. A key outside the demo keys gets a notice and no reading.
     */
    @Test
    public void modesKeysAndUnpaidLimits() throws Exception {
        PianoSettingsHelper.setNoticeWrongStringNum(3, app);
        open();
        play(key(40, 2));
        assertEquals("40 C4", text(R.id.keynote_textView));
        assertEquals(2f, reading(), 0.3f);
        play(key(40, 2));
        // After two equal readings, no dialog has been shown yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        play(key(40, 2));
        AlertDialog wrongPin = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.may_be_tuning_wrong_pin), shadowOf(wrongPin).getMessage().toString());
        wrongPin.dismiss();

        // Auto mode: no stepping; semi-auto and selected-key mode step within the demo keys while unpaid.
        View up = a.findViewById(R.id.keyup_imageButton);
        assertFalse(up.isEnabled());
        a.findViewById(R.id.button_semirange).performClick();
        await(up::isEnabled);
        assertTrue(up.isEnabled());
        click(R.id.keyup_imageButton, R.id.keynote_textView, "41 C#4");
        click(R.id.button_notrecognize, R.id.keynote_title_textView, a.getString(R.string.keynote_title_selected));
        for (int k = 42; k <= 52; k++) click(R.id.keyup_imageButton, R.id.keynote_textView, name(k));
        assertEquals("52 C5", text(R.id.keynote_textView));
        a.findViewById(R.id.keyup_imageButton).performClick();
        // The text should not change, so there is nothing to await; a short sleep and an idle give
        // the app time to show a change if it made one.
        Thread.sleep(200);
        idle();
        assertEquals("52 C5", text(R.id.keynote_textView));

        // Selected key 49 off by more than 100 cents: clamped to 100 with a notice.
        for (int k = 51; k >= 49; k--) click(R.id.keydown_imageButton, R.id.keynote_textView, name(k));
        play(key(49, 130));
        assertEquals(a.getString(R.string.can_not_exceed_100cents_if_no_inapp_purchase), ShadowToast.getTextOfLatestToast());
        assertEquals(100f, reading(), 0);

        // A key outside the demo keys, unpaid: a notice and no reading of it.
        click(R.id.button_fullrange, R.id.keynote_textView, "-- --");
        // In full range the played key is recognised and shown, but while unpaid the reading stays
        // 0.
        play(key(20, 3));
        assertEquals("20 E2", text(R.id.keynote_textView));
        assertEquals(a.getString(R.string.Not_demo_key, 20), ShadowToast.getTextOfLatestToast());
        assertEquals(0f, reading(), 0);
        assertEquals("", mark());
    }

    /**
     * After a restored Full_Function purchase, selected-key mode steps from 49 down to 20 and key
     * 20 is read normally.
     */
    @Test
    public void purchasedTunesAnyKey() throws Exception {
        IapClient.setOwnedPurchaseForTest("{\"productName\":\"x\",\"purchaseState\":0,\"purchaseTime\":"
                + System.currentTimeMillis() + ",\"productId\":\"Full_Function\"}");
        PianoSettingsHelper.obtainPurchasedInfo(home, null);
        // Idles so that the purchase answer is applied before the screen opens.
        idle();
        open();
        click(R.id.button_notrecognize, R.id.keynote_textView, "49 A4");
        for (int k = 48; k >= 20; k--) click(R.id.keydown_imageButton, R.id.keynote_textView, name(k));
        play(key(20, 3));
        assertEquals("20 E2", text(R.id.keynote_textView));
        assertEquals(3f, reading(), 0.3f);
        assertEquals(a.getString(R.string.tuning_accuracy_symbol_grey), mark());
    }

    /**
     * Two strings 1 Hz apart at 440 Hz read about 3.9, which matches 1200 * log2(441/440) ≈ 3.93;
     * 2 Hz gives about 7.86. The hint after the beat grew from 1 to 2 Hz is turn_back, and after
     * it fell back to 1 Hz it is keep_going.
     */
    @Test
    public void unisonShowsBeatAndHints() throws Exception {
        PianoSettingsHelper.enableTuningUnisons(true);
        open();
        assertEquals(a.getString(R.string.unision_tuning), text(R.id.title_textView));
        double f = keyFrequency(49);
        play(beating(f, 1.0, 2.5));
        assertEquals("49 A4", text(R.id.keynote_textView));
        assertEquals(3.9f, reading(), 0.2f);
        assertTrue(text(R.id.unison_tuning_percent_textView), text(R.id.unison_tuning_percent_textView).matches("\\d+%"));
        assertEquals(a.getString(R.string.Wait_Tuning), text(R.id.unison_tuning_instruction_textView));

        play(beating(f, 2.0, 2.5));
        assertEquals(7.9f, reading(), 0.3f);
        assertEquals(a.getString(R.string.turn_back), text(R.id.unison_tuning_instruction_textView));

        play(beating(f, 1.0, 2.5));
        assertEquals(3.9f, reading(), 0.2f);
        assertEquals(a.getString(R.string.keep_going), text(R.id.unison_tuning_instruction_textView));
    }
}
