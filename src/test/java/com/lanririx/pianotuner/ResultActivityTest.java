/*
 * Opens ResultActivity either from the home screen or from an intent carrying
 * ResultActivity.Entance_Type, after seeding the core with detections or a default curve. It then
 * checks the chart text, the edit controls and what is stored. Curve values are read straight from
 * the core's stretch values, key k at index k-1. Storage is checked by TestSupport.restartCore
 * followed by openCore, which reopens the core from the files directory. There is no setUp, so
 * each test prepares the state it needs.
 */
package com.lanririx.pianotuner;

import static com.lanririx.pianotuner.TxCorePipe.txCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanririx.txcorelib.DetectionSeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Jobs 10 (results chart) and 11 (curve chart and edit) through ResultActivity. */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    /**
     * Used for preferences, the permission, string lookups and the files directory that openCore
     * reopens the core from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Three seeded detections are shown and stepped through key by key, then cleared with Reset,
     * after which the home screen has nothing to show.
     */
    @Test
    public void resultsChartShowsDetectionsStepsBetweenThemAndResets() {
        app.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).edit()
                .putBoolean("show privacy statement", true).putBoolean("privacy statement", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        new PianoSettingsHelper().useDefaultCurve(1);
        DetectionSeed.record(txCore, 40, 4f);
        DetectionSeed.record(txCore, 49, -2f);
        DetectionSeed.record(txCore, 52, 7f);
        home.get().findViewById(R.id.showresult_imageButton).performClick();
        ResultActivity r = open(shadowOf(home.get()).getNextStartedActivity());
        assertEquals("Detection results", text(r, R.id.resulttitle_textView));
        // The average is signed: (4 - 2 + 7) / 3 = 3.0 cents.
        assertEquals("Average deviation: 3.0 cents", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, r.findViewById(R.id.plus_button).getVisibility());

        View chart = r.findViewById(R.id.view_result);
        // A tap at the left edge selects key 1; each up step then jumps to the next detected key
        // and stays on key 52, the last one.
        tap(chart, 0, chart.getHeight() / 2f);
        assertEquals("1(A0)", text(r, R.id.value_textView));
        String[] steps = {"40(C4) +4.0", "49(A4) -2.0", "52(C5) +7.0", "52(C5) +7.0"};
        for (String s : steps) {
            click(r, R.id.keyup_imageButton);
            assertEquals(s, text(r, R.id.value_textView));
        }
        click(r, R.id.keydown_imageButton);
        assertEquals("49(A4) -2.0", text(r, R.id.value_textView));

        assertEquals("Reset", text(r, R.id.redetect_button));
        click(r, R.id.redetect_button);
        assertTrue(r.isFinishing());
        // Running the home screen through a full return lets it refresh from the core after the
        // reset.
        home.pause().stop().restart().resume();
        assertEquals(0.3f, home.get().findViewById(R.id.showresult_imageButton).getAlpha(), 1e-6f);
        home.get().findViewById(R.id.showresult_imageButton).performClick();
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        assertEquals("There are no detection results yet.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Edits key 49 and its neighbours in steps of 0.1 and raises the bass and treble borders with
     * their taper. It then checks that two done presses leave edit mode and finish, and that every
     * edited key survives a restart.
     */
    @Test
    public void editMovesKeysAndBordersAndDoneKeepsThemAcrossRestart() throws Exception {
        defaultCurveStored();
        ResultActivity r = open(chartIntent(1));
        assertEquals("Tuning curve", text(r, R.id.resulttitle_textView));
        assertEquals(View.INVISIBLE, r.findViewById(R.id.plus_button).getVisibility());
        click(r, R.id.edit_tuningcurve_imageButton);
        assertEquals("Edit tuning curve", text(r, R.id.resulttitle_textView));
        // Editing starts on key 49, whose default value is 0.0; keys 50 and 51 read +0.1 and +0.3
        // from the same default.
        assertEquals("49(A4) +0.0", text(r, R.id.value_textView));
        click(r, R.id.plus_button);
        assertEquals("49(A4) +0.1", text(r, R.id.value_textView));
        assertEquals(0.1f, curve()[48], 1e-5f);
        click(r, R.id.minus_button);
        click(r, R.id.minus_button);
        assertEquals("49(A4) -0.1", text(r, R.id.value_textView));
        assertEquals(-0.1f, curve()[48], 1e-5f);
        click(r, R.id.keyup_imageButton);
        click(r, R.id.keyup_imageButton);
        assertEquals("51(B4) +0.3", text(r, R.id.value_textView));
        click(r, R.id.keydown_imageButton);
        assertEquals("50(A#4) +0.1", text(r, R.id.value_textView));

        float[] before = curve();
        click(r, R.id.stretch_bass_checkBox);
        click(r, R.id.plus_button);
        // With bass stretch checked, plus moves the border key 1 to -9.9 and tapers the 24 keys
        // above it.
        assertEquals("1(A0) -9.9", text(r, R.id.value_textView));
        assertTapers(before, curve(), 1, 1);
        before = curve();
        click(r, R.id.stretch_treble_checkBox);
        // Checking treble unchecks bass, so only one border is edited at a time.
        assertFalse(((CheckBox) r.findViewById(R.id.stretch_bass_checkBox)).isChecked());
        click(r, R.id.plus_button);
        // Key 88 starts at 45.91 in the default curve, so one plus gives 46.01, shown as +46.0.
        assertEquals("88(C8) +46.0", text(r, R.id.value_textView));
        assertTapers(before, curve(), 88, -1);

        float[] edited = curve();
        // The first done only leaves edit mode; the second closes the screen.
        done(r);
        assertEquals("Tuning curve", text(r, R.id.resulttitle_textView));
        assertEquals(View.INVISIBLE, r.findViewById(R.id.plus_button).getVisibility());
        assertFalse(r.isFinishing());
        done(r);
        assertTrue(r.isFinishing());

        TestSupport.restartCore();
        openCore();
        assertTrue(PianoSettingsHelper.hasTuningCurve());
        float[] reloaded = curve();
        for (int k = 0; k < 88; k++) assertEquals("key " + (k + 1), edited[k], reloaded[k], 1e-5f);
    }

    /**
     * 560 plus steps of 0.1 on key 88 raise 45.91 to about 101.91, above 100. Done then shows an
     * error, stays in edit mode and stores nothing, so after a restart key 88 is back at 45.91.
     */
    @Test
    public void curveBeyondRangeIsRefusedOnDone() throws Exception {
        defaultCurveStored();
        ResultActivity r = open(chartIntent(1));
        click(r, R.id.edit_tuningcurve_imageButton);
        click(r, R.id.stretch_treble_checkBox);
        for (int i = 0; i < 560; i++) click(r, R.id.plus_button);
        assertTrue(curve()[87] > 100);
        done(r);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.app_error), shadowOf(dialog).getMessage().toString());
        assertFalse(r.isFinishing());
        assertEquals(View.VISIBLE, r.findViewById(R.id.plus_button).getVisibility());
        TestSupport.restartCore();
        openCore();
        assertEquals(45.91f, curve()[87], 1e-4f);
    }

    /**
     * Entrance type 2 finishes on the first done and turns the curve on for the stored piano. In
     * type 1, Redetect opens curve detection, closes the chart and clears the curve.
     */
    @Test
    public void createModeDoneTurnsCurveOnAndRedetectOpensCurveDetection() throws Exception {
        openCore();
        assertEquals(0, PianoSettingsHelper.storeCurrentPiano());
        new PianoSettingsHelper().useDefaultCurve(1);
        ResultActivity r = open(chartIntent(2));
        assertEquals("Tuning curve", text(r, R.id.resulttitle_textView));
        done(r);
        assertTrue(r.isFinishing());
        TestSupport.restartCore();
        openCore();
        assertTrue(PianoSettingsHelper.hasTuningCurve());
        assertEquals(45.91f, curve()[87], 1e-4f);

        r = open(chartIntent(1));
        assertEquals("Redetect", text(r, R.id.redetect_button));
        click(r, R.id.redetect_button);
        Intent next = shadowOf(r).getNextStartedActivity();
        assertEquals(DetectTuningCurveActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(r.isFinishing());
        assertFalse(PianoSettingsHelper.hasTuningCurve());
    }

    /** The border key moves by 0.1, the next 24 keys (dir +1 up, -1 down) by less each, the 25th next not at all. */
    private static void assertTapers(float[] before, float[] after, int border, int dir) {
        // Starts just above 0.1 so that the border key, moved by exactly 0.1, passes the strict
        // comparison despite float rounding; each later key must move less than the one before.
        // For border 88 and dir -1, keys 88 down to 64 move and key 63 does not.
        float last = 0.1f + 1e-6f;
        for (int i = 0; i < 25; i++) {
            int k = border + dir * i;
            float d = after[k - 1] - before[k - 1];
            assertTrue("key " + k, d > 0 && d < last);
            last = d;
        }
        assertEquals(0.1f, after[border - 1] - before[border - 1], 1e-5f);
        int untouched = border + dir * 25;
        assertEquals(before[untouched - 1], after[untouched - 1], 0f);
    }

    /**
     * initialHelper is asserted to return true, so a core that fails to open stops the test here.
     */
    private void openCore() {
        assertTrue(new WelcomeHelper().initialHelper(app.getFilesDir().getPath()));
    }

    /**
     * Reopens the core, applies default curve 1 and stores it for the current piano so that a
     * restart can read it back.
     */
    private void defaultCurveStored() {
        openCore();
        assertTrue(new PianoSettingsHelper().useDefaultCurve(1));
        assertEquals(0, PianoSettingsHelper.storeCurrentPiano());
    }

    private Intent chartIntent(int type) {
        return new Intent(app, ResultActivity.class).putExtra(ResultActivity.Entance_Type, type);
    }

    /**
     * Idles after setup so that work the activity posts, such as the average toast, has run.
     */
    private static ResultActivity open(Intent intent) {
        ResultActivity r = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    private static float[] curve() {
        return txCore.TxGetInsStretch(false).stretchVals;
    }

    /**
     * Trims the text and collapses runs of spaces, so a padded label such as "40(C4)   +4.0"
     * compares as "40(C4) +4.0".
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim().replaceAll(" +", " ");
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Finds the views showing the done text and clicks the first one; with none found, get(0)
     * throws and the test fails.
     */
    private static void done(Activity a) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(R.string.done), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Sends a down and an up at the same point and time, which the chart receives as a tap.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }
}
