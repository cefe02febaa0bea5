/*
 * Robolectric tests for detecting a tuning curve. A fake microphone from TestSupport plays
 * synthetic string tones, the real TxCorePipe and tuning core analyse them on their own threads,
 * and the tests check the detection screen's texts and boxes. setUp accepts the privacy statement,
 * grants the microphone and installs the fake mic before home is built; tearDown stops capture so
 * the shared pipe's threads do not carry into the next test. The cases are a full pass over the
 * seven table keys, a wrong key followed by a failed curve estimate, and the helper's handling of
 * a wrong-key result.
 */
package com.lanririx.pianotuner;

import static com.lanririx.pianotuner.TestSupport.text;
import static com.lanririx.pianotuner.TestSupport.idle;
import static com.lanririx.pianotuner.TestSupport.clickText;
import static com.lanririx.pianotuner.TxCorePipe.txCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** Job 9: detecting a tuning curve by striking the keys of the 7-key table. */
@RunWith(RobolectricTestRunner.class)
public class DetectTuningCurveTest {
    /**
     * Keys asked for in this order, every twelfth key from 4 up to 76.
     */
    private static final int[] TABLE = {4, 16, 28, 40, 52, 64, 76};
    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport.Mic mic;
    private MainActivity home;

    @Before
    public void setUp() {
        app.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).edit()
                .putBoolean("show privacy statement", true).putBoolean("privacy statement", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Installed before any screen starts capture.
        mic = TestSupport.Mic.install();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops and releases the singleton pipe's recorder, reader and worker, which would
        // otherwise live on into the next test.
        TxCorePipe.getInstance().beginDetection(false, 0);
    }

    @Test
    public void sevenKeysStruckGiveCurveSavedFromChart() throws Exception {
        DetectTuningCurveActivity d = startFromSettings();
        AlertDialog box = null;
        // For each table key the screen first asks for it. Strikes then repeat until the screen
        // moves to another key or a box appears, at most four times, and only the last key may
        // bring up the finish box.
        for (int i = 0; i < TABLE.length; i++) {
            assertEquals(playKey(TABLE[i]), text(d, R.id.textView_detectedkey));
            assertEquals(app.getString(R.string.KEY_T2_STRIKE), text(d, R.id.textView_detectnotice));
            for (int n = 1; box == null && text(d, R.id.textView_detectedkey).equals(playKey(TABLE[i])); n++) {
                assertTrue("key " + TABLE[i] + " not done after 4 strikes: " + text(d, R.id.textView_detectnotice), n <= 4);
                strike(TABLE[i]);
                box = ShadowAlertDialog.getLatestAlertDialog();
                // Still on the same key with no box means the strike was not enough, and the
                // screen asks to play again.
                if (box == null && text(d, R.id.textView_detectedkey).equals(playKey(TABLE[i]))) {
                    assertEquals(app.getString(R.string.KEY_T2_PLAY_AGAIN), text(d, R.id.textView_detectnotice));
                }
            }
            // A box must appear for the last key and for no earlier one.
            assertEquals(i == TABLE.length - 1, box != null);
        }
        assertEquals(app.getString(R.string.KEY_M_FINISHDETECT), shadowOf(box).getMessage().toString());
        // Accepting the finish box builds the curve, closes detection and opens the chart with
        // entrance type 2.
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(d.isFinishing());
        Intent chart = shadowOf(d).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(2, chart.getIntExtra(ResultActivity.Entance_Type, -1));
        // Index 0 is key 1. Key 49 at index 48 sits near 0, the treble is sharp, the bass is flat,
        // and values rise through the upper octaves.
        float[] curve = txCore.TxGetInsStretch(false).stretchVals;
        assertEquals(0f, curve[48], 0.05f);
        assertTrue("treble " + curve[87], curve[87] > 5 && curve[87] < 15);
        assertTrue("bass " + curve[0], curve[0] < -1 && curve[0] > -8);
        assertTrue(curve[75] > curve[63] && curve[63] > 0 && curve[15] < 0);

        // Done on the chart keeps the curve. restartCore reopens the core so the last checks read
        // the curve back, and home then shows Start at full alpha.
        ResultActivity r = Robolectric.buildActivity(ResultActivity.class, chart).setup().get();
        idle();
        ArrayList<View> done = new ArrayList<>();
        r.getWindow().getDecorView().findViewsWithText(done, r.getString(R.string.done), View.FIND_VIEWS_WITH_TEXT);
        done.get(0).performClick();
        assertTrue(r.isFinishing());
        TestSupport.restartCore();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1f, again.findViewById(R.id.starttuning_imageButton).getAlpha(), 0);
        assertEquals(curve[87], txCore.TxGetInsStretch(false).stretchVals[87], 1e-4f);
    }

    @Test
    public void wrongKeyAskedAgainAndFailedEstimateStartsOver() throws Exception {
        DetectTuningCurveActivity d = startFromSettings();
        assertEquals("Play key 4 (C1)", text(d, R.id.textView_detectedkey));
        // Key 21 is struck while key 4 is asked for.
        strike(21);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.KEY_M_WORONGKEY), shadowOf(ask).getMessage().toString());
        assertEquals(app.getString(R.string.KEY_T2_WORONGKEY), text(d, R.id.textView_detectnotice));
        // The negative answer stays on key 4; the next strike is asked to be played again and
        // brings no new box.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(playKey(4), text(d, R.id.textView_detectedkey));
        strike(4);
        assertEquals(app.getString(R.string.KEY_T2_PLAY_AGAIN), text(d, R.id.textView_detectnotice));
        assertEquals(playKey(4), text(d, R.id.textView_detectedkey));
        assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());

        // The other keys skipped as the discard answer leaves them: too few keys for a curve.
        for (int i = 1; i < TABLE.length; i++) assertTrue(txCore.TxRemoveIHString((short) TABLE[i]));
        // With the other six keys removed, key 4 is struck until a new box appears, at most three
        // times; that box must be the finish box.
        AlertDialog box = ask;
        for (int n = 0; n < 3 && box == ask; n++) {
            strike(4);
            box = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals(app.getString(R.string.KEY_M_FINISHDETECT), shadowOf(box).getMessage().toString());
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With one key the curve estimate fails: an error box comes up, nothing starts and no
        // curve is in use.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(box, error);
        assertEquals(app.getString(R.string.curve_detection_error), shadowOf(error).getMessage().toString());
        assertNull(shadowOf(d).getNextStartedActivity());
        assertFalse(txCore.TxIsInsUseStretch());
        // Confirming the error starts over at key 4 on the same screen, which listens again.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isFinishing());
        assertEquals(playKey(4), text(d, R.id.textView_detectedkey));
        assertEquals(app.getString(R.string.KEY_T2_STRIKE), text(d, R.id.textView_detectnotice));
        strike(4);
        assertEquals(app.getString(R.string.KEY_T2_PLAY_AGAIN), text(d, R.id.textView_detectnotice));
        assertEquals(error, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void acceptedWrongKeyResultIsHandledOnce() {
        // Drives the helper directly and records only the action types of the boxes it asks the UI
        // to show.
        ArrayList<Integer> boxes = new ArrayList<>();
        DetectTuningCurveHelper helper = new DetectTuningCurveHelper();
        helper.initDetectingHelper(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DetectTuningCurveHelper.ActivityMsgType_ShowMessageBox)
                    boxes.add(((DetectTuningCurveHelper.MessageBoxContent) msg.obj).actiontype);
            }
        });
        TxCorePipe pipe = TxCorePipe.getInstance();
        assertEquals(0, helper.UI_StartDetect(true));
        pipe.pauseAudioWave();      // as after a strike
        // A wrong-key result with inconsistent IH yields one tone-unstable box and no wrong-key
        // box, and the pipe stays paused while that box waits.
        helper.UI_ViewAction(DetectTuningCurveHelper.ACTION_TYPE_WORONGKEY, 0, DetectTuningCurveHelper.IH_Inconsistent);
        idle();
        assertEquals(Arrays.asList(DetectTuningCurveHelper.ACTION_TYPE_TONE_INSTABLE), boxes);
        assertTrue("listening again while the unstable box waits", pipe.isPausingDetection());

        boxes.clear();
        // With every table key removed, a complete wrong-key result yields only the finish box.
        for (int key : TABLE) txCore.TxRemoveIHString((short) key);
        helper.UI_ViewAction(DetectTuningCurveHelper.ACTION_TYPE_WORONGKEY, 0, DetectTuningCurveHelper.IH_Complete);
        idle();
        assertEquals(Arrays.asList(DetectTuningCurveHelper.ACTION_TYPE_FINISHDETECT), boxes);
    }

    /** Home -> settings -> tuning curve -> "detect with 7 keys"; returns the detection screen. */
    private DetectTuningCurveActivity startFromSettings() {
        // Settings opens from home, and its Tuning curve entry shows a list box; the 7-key item is
        // then found by its text.
        home.findViewById(R.id.settings_textView).performClick();
        Activity s = Robolectric.buildActivity(PianoSettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(clickText(s.getWindow().getDecorView(), s.getString(R.string.tuning_curve)));
        idle();
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        int item = 0;
        while (!app.getString(R.string.detect_tuning_curve_7keys).equals(String.valueOf(sheet.getListView().getAdapter().getItem(item)))) item++;
        shadowOf(sheet).clickOnItem(item);
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(DetectTuningCurveActivity.class.getName(), next.getComponent().getClassName());
        // Reset so that getLatestAlertDialog sees only boxes from detection, not the settings
        // sheet.
        ShadowAlertDialog.reset();
        DetectTuningCurveActivity d = Robolectric.buildActivity(DetectTuningCurveActivity.class, next).setup().get();
        idle();
        return d;
    }

    /**
     * A string of this key struck and let ring (B from ~5e-5 in the bass to ~2e-3 in the treble);
     * waits until it was heard, or 2 s when a box came up (the finish box stops listening).
     */
    private void strike(int key) throws InterruptedException {
        // B at key 49 is 4e-4, and every twelve keys multiply it by 2^0.9, about 1.87, so key 61
        // gets about 7.5e-4.
        double b = 4e-4 * Math.pow(2, (key - 49) / 12.0 * 0.9);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The tone is followed by silence, so one strike ends before the next one starts.
        mic.play(TestSupport.tone(TestSupport.keyFrequency(key), b, 1.2, 10), TestSupport.silence(0.4));
        // Polls every 50 ms for at most 200 rounds (10 s). It stops once the mic has played
        // everything, or, after 40 rounds (2 s), once a new box has appeared.
        for (int i = 0; i < 200 && !mic.idle() && (i < 40 || ShadowAlertDialog.getLatestAlertDialog() == before); i++) {
            Thread.sleep(50);
            idle();
        }
        // Another 300 ms lets the worker finish the last buffers and post to the screen.
        Thread.sleep(300);
        idle();
        while (!mic.idle()) mic.readInShortArray(new short[4096], 0, 4096, true);  // not listened to
    }

    private static String playKey(int key) {
        // Expected prompt: the key number and the core's note symbol for it, so key 4 gives "Play
        // key 4 (C1)".
        return App.getContext().getString(R.string.T1_PLAYKEY, key,
                txCore.TxGetNoteSymbal((short) key, (short) -1, (short) -1, true));
    }

}
