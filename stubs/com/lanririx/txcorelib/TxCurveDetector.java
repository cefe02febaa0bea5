/*
 * Part of the stand-in for the maker's native tuning core (see TxCore), written from the app's calls:
 * detecting a tuning curve (app mode 3). Measures each strike's inharmonicity B from its partials
 * (f_n = n f0 sqrt(1 + B n^2)), keeps the key table's state in the piano and estimates the curve.
 */
package com.lanririx.txcorelib;

import java.util.Arrays;

class TxCurveDetector {
    static final int IH_Incomplete = 0, IH_Complete = 1, IH_Inconsistent = 2, IH_DeficientHars = 3, IH_Invalid = 6;
    private static final int STRUCK = 0x4000, RESULT = 0x8000, HOLD = 0x10, AGAIN = 0x40;
    private static final int SKIP = 2048;            // the attack, left out of the analysis
    private static final int STRIKES = 2;            // consistent strikes a key needs
    private static final double AGREE = 0.3;         // strikes whose B differ by more disagree
    private static final int PARTIALS = 4;           // partials a strike needs
    private static final double WRONG = 60;          // cents from the asked key: another key was struck
    private static final short[] HAR = new short[TxCore.KEYS]; // partial tuned per key, as the default curves

    static {
        for (int i = 0; i < HAR.length; i++) HAR[i] = (short) (i < 4 ? 4 : i < 17 ? 3 : i < 30 ? 2 : 1);
    }

    private final TxCore core;
    private final TxTuning.Spectrum sp = new TxTuning.Spectrum(TxTuning.WIN);
    private final double[] cap = new double[SKIP + TxTuning.WIN];
    private final TxTuning.Level level = new TxTuning.Level(1.5, 0.5, 0.5);
    private int got = -1;                            // samples of the strike captured, -1 = waiting for one
    private int result;
    private float dev;

    TxCurveDetector(TxCore core) {
        this.core = core;
    }

    int lastResult() { return result; }

    float deviation() { return dev; }

    /** Waits for a strike, captures it, then measures it: 0x10 on the attack, 0x4000|0x8000(|1) with the result. */
    int putSamples(short[] s, int n) {
        boolean attack = level.update(s, n, core.sampleRate);
        int from = 0, flags = 0;
        if (got < 0) {
            if (!attack) return 0;
            got = 0;
            from = level.at;
            flags = HOLD;
        } else if (level.silent()) {
            got = -1;
            return AGAIN;                            // died away before it was captured
        }
        int m = Math.min(n - from, cap.length - got);
        for (int i = 0; i < m; i++) cap[got + i] = s[from + i];
        got += m;
        if (got < cap.length) return flags;
        got = -1;
        return analyse();
    }

    private int analyse() {
        int asked = core.playingString;
        sp.analyse(cap, SKIP, TxTuning.WIN, core.sampleRate);
        result = IH_DeficientHars;
        dev = 0;
        int k = sp.recognise(core, 1, TxCore.KEYS);
        if (k == 0) return STRUCK | RESULT;
        // follow the partials of the struck key, refitting f0 and B as they come
        double[] x = new double[16], y = new double[16];
        double f0 = core.targetFrequency(k), b = TxTuning.guessB(k);
        int cnt = 0;
        for (int n = 1, miss = 0; n <= 16 && miss < 3; n++) {
            double fn = n * f0 * Math.sqrt(1 + b * n * n);
            if (fn > sp.fmax) break;
            double w = cnt < 3 ? Math.min(TxTuning.TOL - 1, 0.4 / n) : Math.min(0.01, 0.4 / n);
            int p = sp.strongest(fn * (1 - w), fn * (1 + w));
            if (p < 0) {
                miss++;
                continue;
            }
            miss = 0;
            x[cnt] = n * n;
            y[cnt] = sp.pf[p] / n * sp.pf[p] / n;
            cnt++;
            if (cnt == 1) f0 = sp.pf[p] / (n * Math.sqrt(1 + b * n * n));
            double[] fit = cnt >= 3 ? fit(x, y, cnt) : null;
            if (fit != null && fit[1] > 0) {
                f0 = Math.sqrt(fit[0]);
                b = fit[1];
            }
        }
        if (cnt < PARTIALS) return STRUCK | RESULT;
        double[] fit = fit(x, y, cnt);
        if (!(fit[1] > 0)) return STRUCK | RESULT;
        dev = (float) (1200 * TxTuning.log2(Math.sqrt(fit[0] * (1 + fit[1])) / core.targetFrequency(asked)));
        if (Math.abs(dev) > WRONG) {
            result = IH_Invalid;
            return STRUCK | RESULT | 1;
        }
        TxCore.Piano pn = core.piano;
        int i = asked - 1;
        if (pn.ihCount[i] > 0 && Math.abs(fit[1] - pn.ih[i]) > AGREE * pn.ih[i]) {
            result = IH_Inconsistent;
            return STRUCK | RESULT;
        }
        pn.ih[i] = (float) ((pn.ih[i] * pn.ihCount[i] + fit[1]) / (pn.ihCount[i] + 1));
        pn.ihCount[i]++;
        pn.ihDone[i] = pn.ihCount[i] >= STRIKES;
        result = pn.ihDone[i] ? IH_Complete : IH_Incomplete;
        return STRUCK | RESULT;
    }

    /** Least squares of y = F + F B x: {F (= f0^2), B}. */
    private static double[] fit(double[] x, double[] y, int n) {
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int i = 0; i < n; i++) {
            sx += x[i]; sy += y[i]; sxx += x[i] * x[i]; sxy += x[i] * y[i];
        }
        double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx), icpt = (sy - slope * sx) / n;
        return new double[]{icpt, slope / icpt};
    }

    /** Starts the current key afresh: waits for a new strike. */
    void setDetection(int n) {
        got = -1;
    }

    /** The first key of the table not done yet, 0 when all are. */
    short nextString(boolean a, boolean b) {
        for (short k : core.piano.ihTable) if (!core.piano.ihDone[k - 1]) return k;
        return 0;
    }

    /** Marks the current key done: 0 when it has a measurement, 1 (not marked) when it has none. */
    int setStringComplete() {
        int i = core.playingString - 1;
        if (core.piano.ihCount[i] == 0) return 1;
        core.piano.ihDone[i] = true;
        return 0;
    }

    /** Drops key (0 = the current one): done without data. */
    boolean removeString(short key) {
        int i = (key != 0 ? key : core.playingString) - 1;
        core.piano.ih[i] = 0;
        core.piano.ihCount[i] = 0;
        core.piano.ihDone[i] = true;
        return true;
    }

    void resetString(short key) {
        core.piano.ih[key - 1] = 0;
        core.piano.ihCount[key - 1] = 0;
        core.piano.ihDone[key - 1] = false;
        setDetection(0);
    }

    void resetAll() {
        Arrays.fill(core.piano.ih, 0);
        Arrays.fill(core.piano.ihCount, 0);
        Arrays.fill(core.piano.ihDone, false);
        setDetection(0);
    }

    boolean isComplete() {
        return nextString(true, true) == 0;
    }

    /** 0 a curve is in use; 1 nothing measured; 2 part of the table measured; 3 all done but no curve. */
    int detectionState() {
        if (core.piano.useStretch) return 0;
        boolean any = false;
        for (short k : core.piano.ihTable) any |= core.piano.ihDone[k - 1] || core.piano.ihCount[k - 1] > 0;
        return !any ? 1 : isComplete() ? 3 : 2;
    }

    void setTable(short[] keys) {
        core.piano.ihTable = keys.clone();
        resetAll();
    }

    void setDefaultTable() {
        setTable(new short[]{4, 16, 28, 40, 52, 64, 76});
    }

    /**
     * The 88-key curve from the measured B (log B interpolated between the measured keys, extended
     * at the ends): key 49 = 0; A3..A5 split evenly; above, each fundamental on partial 2 of the key an
     * octave below; below, each key's partial 2h on partial h of the key an octave above (h = the
     * partial it is tuned by). The values are the tuned partial's cents. 0 ok, -2 no data, 1 too few keys.
     */
    int estimateCurve() {
        TxCore.Piano p = core.piano;
        int[] keys = new int[TxCore.KEYS];
        double[] lb = new double[TxCore.KEYS];
        int nk = 0;
        for (int k = 1; k <= TxCore.KEYS; k++) {
            if (p.ihCount[k - 1] > 0 && p.ih[k - 1] > 0) {
                keys[nk] = k;
                lb[nk++] = Math.log(p.ih[k - 1]);
            }
        }
        if (nk == 0) return -2;
        if (nk < 3) return 1;
        double[] bk = new double[TxCore.KEYS + 1], c = new double[TxCore.KEYS + 1];
        for (int k = 1; k <= TxCore.KEYS; k++) {
            int j = 1;
            while (j < nk - 1 && keys[j] < k) j++;
            double t = (double) (k - keys[j - 1]) / (keys[j] - keys[j - 1]);
            bk[k] = Math.min(0.02, Math.max(1e-5, Math.exp(lb[j - 1] + t * (lb[j] - lb[j - 1]))));
        }
        c[61] = 1200 * TxTuning.log2(ratio(2, bk[49]) / 2);
        c[37] = 1200 * TxTuning.log2(2 * ratio(HAR[36], bk[49]) / ratio(2 * HAR[36], bk[37]));
        for (int k = 38; k < 61; k++) c[k] = k < 49 ? c[37] * (49 - k) / 12 : c[61] * (k - 49) / 12;
        for (int k = 62; k <= TxCore.KEYS; k++) c[k] = c[k - 12] + 1200 * TxTuning.log2(ratio(2, bk[k - 12]) / 2);
        for (int k = 36; k >= 1; k--) {
            int h = HAR[k - 1];
            c[k] = c[k + 12] + 1200 * TxTuning.log2(2 * ratio(h, bk[k + 12]) / ratio(2 * h, bk[k]));
        }
        float[] vals = new float[TxCore.KEYS];
        for (int k = 1; k <= TxCore.KEYS; k++) {
            int h = HAR[k - 1];
            vals[k - 1] = (float) (c[k] + 1200 * TxTuning.log2(ratio(h, bk[k]) / h));
        }
        core.setPianoTuningCurve("detected", HAR, vals);
        core.piano.stretchTime = System.currentTimeMillis();
        return 0;
    }

    /** Partial n over the fundamental of a string with inharmonicity b. */
    private static double ratio(int n, double b) {
        return n * Math.sqrt((1 + b * n * n) / (1 + b));
    }
}
