package com.lanririx.pianotuner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanririx.txcorelib.TxCore;

import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Random;

/** Shared test helpers: synthetic piano sounds fed to the microphone, and an app restart. */
final class TestSupport {
    static final int RATE = 44100;

    private TestSupport() {}

    static double keyFrequency(int key) {
        // Equal temperament with key 49 at 440 Hz: key 40 gives 440 * 2^(-9/12), about 261.6 Hz.
        return 440.0 * Math.pow(2, (key - 49) / 12.0);
    }

    /** A struck string: partials n f sqrt(1 + B n^2), decaying, amplitude falling with n. */
    static short[] tone(double f, double b, double seconds, int partials) {
        short[] s = new short[(int) (seconds * RATE)];
        for (int i = 0; i < s.length; i++) {
            double t = (double) i / RATE, v = 0;
            for (int n = 1; n <= partials; n++) {
                // With b = 0 the partials are exact multiples of f.
                double fn = n * f * Math.sqrt(1 + b * n * n);
                // Partials at or above half the sample rate (22050 Hz) are left out, as they can't
                // be represented.
                if (fn < RATE / 2.0) v += Math.sin(2 * Math.PI * fn * t) / n;
            }
            // Partial n has amplitude 9000/n, and the tone decays to about 22% after one second.
            s[i] = (short) (9000 * v * Math.exp(-t * 1.5));
        }
        return s;
    }

    /** Two strings of one key, beatHz apart: the beat a unison tuner listens to. */
    static short[] beating(double f, double beatHz, double seconds) {
        short[] a = tone(f, 0, seconds, 4), c = tone(f + beatHz, 0, seconds, 4);
        short[] s = new short[a.length];
        // Each tone fits in a short, so halving the sum keeps the mix in range.
        for (int i = 0; i < s.length; i++) s[i] = (short) ((a[i] + c[i]) / 2);
        return s;
    }

    static short[] noise(double seconds) {
        // A fixed seed gives the same noise on every run.
        Random r = new Random(7);
        short[] s = new short[(int) (seconds * RATE)];
        for (int i = 0; i < s.length; i++) s[i] = (short) (r.nextGaussian() * 6000);
        return s;
    }

    static short[] silence(double seconds) {
        return new short[(int) (seconds * RATE)];
    }

    /** The microphone: plays what is queued, then silence. */
    static final class Mic implements ShadowAudioRecord.AudioRecordSource {
        private final ArrayDeque<short[]> queue = new ArrayDeque<>();
        private short[] current;
        private int pos;

        static Mic install() {
            Mic mic = new Mic();
            ShadowAudioRecord.setSource(mic);
            return mic;
        }

        synchronized void play(short[]... sounds) {
            for (short[] s : sounds) queue.add(s);
        }

        synchronized boolean idle() {
            // Idle only once the sound being read is done and nothing more is queued.
            return current == null && queue.isEmpty();
        }

        /** Waits (real time: the pipe reads at the sample rate) until everything queued was read. */
        void waitPlayed() throws InterruptedException {
            // Gives up after 60 s, then waits 300 ms more so the last samples read have time to be
            // handled.
            long end = System.currentTimeMillis() + 60000;
            while (!idle() && System.currentTimeMillis() < end) Thread.sleep(20);
            Thread.sleep(300);
        }

        @Override
        public synchronized int readInShortArray(short[] data, int off, int size, boolean blocking) {
            // Every requested sample is filled, with 0 once the queue is empty, so reads are never
            // short.
            for (int i = 0; i < size; i++) {
                if (current == null) {
                    current = queue.poll();
                    pos = 0;
                }
                data[off + i] = current == null ? 0 : current[pos++];
                // Clearing current at the end of a sound lets the next sample come from the
                // following queued sound.
                if (current != null && pos == current.length) current = null;
            }
            return size;
        }
    }

    /** The process ends and starts again: the core is opened anew from its store. */
    static void restartCore() throws Exception {
        // The singleton field is cleared by reflection so getInstance builds a new core from its
        // store.
        Field f = TxCore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // TxCorePipe keeps its own reference, which would otherwise still point at the old core.
        TxCorePipe.txCore = TxCore.getInstance();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the first button under v that shows this text. */
    static boolean clickText(View v, String text) {
        // getText returns a CharSequence, hence contentEquals; the search stops at the first
        // button clicked.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
