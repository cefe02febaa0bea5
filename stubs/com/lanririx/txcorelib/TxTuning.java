/*
 * Part of the stand-in for the maker's native tuning core (see TxCore), written from the app's calls:
 * listening while tuning (app mode 1). Recognises the key from the spectrum, measures its pitch and
 * reports the deviation with the DETECTRESULT_* flags; in unison mode the beat between the strings.
 * Also holds the spectrum helpers TxCurveDetector uses.
 */
package com.lanririx.txcorelib;

import org.jtransforms.fft.DoubleFFT_1D;

import java.util.Arrays;

class TxTuning {
    static final int WIN = 16384;               // analysis window, samples
    static final int HOP = 2048;                // at most one analysis per this many new samples
    static final double SILENCE = 30;           // RMS (16-bit units) below this is silence
    static final double TOL = Math.pow(2, 0.5 / 12); // a partial is looked for within half a semitone
    private static final double WIDE = Math.pow(2, 2 / 12.0); // the selected key's, within two
    private static final int NEWSTRING = 0x1, EXCEEDRANGE = 0x2, QUICKDET = 0x8, SIGNAL = 0x20, AUDIO_I = 0x40,
            LOWPRICESE = 0x200, DETECTINSIH = 0x1000, COMPLETE = 0x8000;
    private static final int IDLE = 0, TONE = 1, WAIT = 2;
    private static final int LIVE = 3 * HOP;    // samples between two live values

    private final TxCore core;
    private final Spectrum sp = new Spectrum(WIN);
    private final Level level = new Level(2, 1.5, 2);
    private final double[] buf = new double[WIN];
    private final float[] cents = new float[512];
    private final float[] env = new float[1200];    // unison: envelope of the tuned partial at 100 Hz
    private int fresh, state, key, lastKey, validKey, valid, nCents, settling, missing, other;
    private double peak, part;
    private long length, sounding, quiet, low, invalid, live;
    private boolean newKey;
    private float dev, lastBeat = -1;
    private int quality;
    // unison demodulation around the tuned partial
    private double pRe, pIm, cosW, sinW, alpha, aRe, aIm, bRe, bIm;
    private int dStep, dCount, nEnv;

    TxTuning(TxCore core) {
        this.core = core;
    }

    float deviation() { return dev; }

    int partialQuality() { return quality; }

    /** Valid results of the key before the latest one in the current series (0 starts a series). */
    int validCount() { return valid; }

    int putSamples(short[] s, int n) {
        int fs = core.sampleRate;
        boolean attack = level.update(s, n, fs);
        double rms = level.rms;
        int m = Math.min(n, WIN);
        System.arraycopy(buf, m, buf, 0, WIN - m);
        for (int i = 0; i < m; i++) buf[WIN - m + i] = s[n - m + i];
        fresh += n;
        boolean silent = level.silent();
        sounding = attack ? n - level.at : silent ? 0 : sounding + n;
        int flags = 0;
        if (state == TONE) {
            if (core.playingString != key) {
                state = IDLE;               // the key was changed by hand: drop this tone
            } else {
                length += n;
                peak = Math.max(peak, rms);
                quiet = silent ? quiet + n : 0;
                low = rms < 0.03 * peak ? low + n : 0;
                if (core.unison && !silent) demodulate(s, n);
                if (quiet >= 2 * HOP || attack) {
                    flags = finish();
                    state = IDLE;
                } else if (missing >= 3 || low >= 4 * HOP || length > 8L * fs) {    // what is left is no new tone
                    flags = finish();
                    state = WAIT;
                }
            }
        } else if (state == WAIT && (silent || attack)) {
            state = IDLE;
        }
        if (silent) invalid = 0;
        if (flags != 0 || fresh < HOP) return flags;
        int step = fresh;
        fresh = 0;
        if (state == TONE) return frame(step, false);
        if (state == IDLE && sounding >= WIN / 2) return start(step);   // the bass needs that much to be told apart
        return 0;
    }

    /** A sound without a tone yet: start a tone when a key is recognised, else count it as invalid. */
    private int start(int step) {
        sp.analyse(buf, 0, (int) Math.min(WIN, sounding), core.sampleRate);
        int k = recognise();
        if (k == 0) {
            invalid += step;
            if (invalid < 3 * HOP) return 0;
            invalid = 0;
            state = WAIT;
            double top = sp.topFreq();
            boolean out = top > 0 && (top < 27.5 / TOL || top > 4186 * TOL);
            return COMPLETE | AUDIO_I | (out ? EXCEEDRANGE : 0);
        }
        invalid = 0;
        state = TONE;
        key = k;
        newKey = k != lastKey;
        lastKey = k;
        if (newKey) lastBeat = -1;
        core.playingString = (short) k;
        nCents = settling = missing = other = 0;
        quiet = low = 0;
        length = sounding;
        live = LIVE;
        peak = level.rms;
        nEnv = 0;
        return frame(0, true);
    }

    /** One analysis of a sounding tone: measure it and report a live value every few buffers. */
    private int frame(int step, boolean analysed) {
        live += step;
        if (!analysed) {
            sp.analyse(buf, 0, (int) Math.min(WIN, sounding), core.sampleRate);
            int k = recognise();
            other = k != 0 && k != key ? other + 1 : 0;
            if (other >= 2) {               // another key sounds now
                state = IDLE;
                return finish();
            }
            if (other > 0) return 0;
        }
        double f = measure(key);
        if (f <= 0) {
            missing++;
            return 0;
        }
        missing = 0;
        if (nCents == 0 && core.unison) startDemodulation(part);
        if (nCents < cents.length) cents[nCents++] = (float) (1200 * log2(f / core.targetFrequency(key)));
        if (length < WIN) settling = nCents;        // the window still holds the attack or what was before
        if (live < LIVE) return 0;
        live = 0;
        int flags = SIGNAL | (newKey ? NEWSTRING : 0);
        newKey = false;
        if (core.unison) return nCents == 1 ? flags : 0;    // the beat needs the whole tone
        float q = 0;
        int from = Math.max(0, nCents - 3);
        for (int i = from; i < nCents; i++) q += cents[i];
        dev = q / (nCents - from);
        return flags | QUICKDET;
    }

    /** The key sounding now per the recognition mode (auto, near the selected key, the selected key), 0 none. */
    private int recognise() {
        int sel = core.playingString;
        if (core.autoMode == 0) return sp.recognise(core, 1, TxCore.KEYS);
        if (core.autoMode == 1) return sp.recognise(core, Math.max(1, sel - 2), Math.min(TxCore.KEYS, sel + 2));
        return measure(sel) > 0 ? sel : 0;
    }

    /** The tone has died away: the final value from its stable part, and the key's record. */
    private int finish() {
        int flags = COMPLETE | SIGNAL | (newKey ? NEWSTRING : 0) | (core.piano.useStretch ? 0 : DETECTINSIH);
        newKey = false;
        if (nCents == 0) return COMPLETE | AUDIO_I;
        if (core.unison) return flags | beat();
        int from = nCents - settling >= 3 ? settling : 0;
        float[] v = Arrays.copyOfRange(cents, from, nCents);
        float[] sorted = v.clone();
        Arrays.sort(sorted);
        float med = sorted[sorted.length / 2];
        double s = 0, s2 = 0;
        int c = 0;
        for (float x : v) {
            if (Math.abs(x - med) > 3) continue;    // an outlier (attack, noise)
            s += x;
            s2 += x * x;
            c++;
        }
        double mean = s / c, sd = Math.sqrt(Math.max(0, s2 / c - mean * mean));
        dev = (float) mean;
        quality = (int) Math.round(sd * 10);        // 1 cent of spread reads as half unstable
        if (c < 3 || sd > 2) flags |= LOWPRICESE;
        valid = key == validKey ? valid + 1 : 0;
        validKey = key;
        core.recordDetection(key, (float) (core.targetFrequency(key) * Math.pow(2, mean / 1200)), dev);
        return flags;
    }

    /**
     * Measures the key's tuned partial (the curve's har for the bass, else the fundamental; another
     * of its first partials converted when that one is missing) and returns it divided by its number.
     * In selected-key mode the tuned partial may be up to two semitones off.
     */
    private double measure(int k) {
        TxCore.Piano p = core.piano;
        int n = p.useStretch ? Math.max(1, (int) p.har[k - 1]) : 1;
        double t = n * core.targetFrequency(k), b = p.ih[k - 1] > 0 ? p.ih[k - 1] : guessB(k);
        double rn = n * Math.sqrt(1 + b * n * n);
        for (int i = 0; i <= 6; i++) {
            int m = i == 0 ? n : i;
            if (i > 0 && m == n) continue;
            double rm = m * Math.sqrt(1 + b * m * m), fm = t * rm / rn;
            double tol = i == 0 && core.autoMode == 2 ? WIDE : TOL;
            int j = sp.strongest(fm / tol, fm * tol);
            if (j >= 0) {
                part = sp.pf[j];
                return part * rn / rm / n;
            }
        }
        return 0;
    }

    private void startDemodulation(double fp) {
        int fs = core.sampleRate;
        double w = 2 * Math.PI * fp / fs, fc = Math.min(12, fp / 4);
        cosW = Math.cos(w);
        sinW = Math.sin(w);
        pRe = 1;
        pIm = aRe = aIm = bRe = bIm = 0;
        alpha = 1 - Math.exp(-2 * Math.PI * fc / fs);
        dStep = fs / 100;
        dCount = nEnv = 0;
    }

    /** Envelope of the tuned partial: shift it to 0 Hz, low-pass twice, keep the magnitude at 100 Hz. */
    private void demodulate(short[] s, int n) {
        if (dStep == 0 || nCents == 0) return;
        for (int i = 0; i < n; i++) {
            double r = pRe * cosW - pIm * sinW;
            pIm = pRe * sinW + pIm * cosW;
            pRe = r;
            aRe += alpha * (s[i] * pRe - aRe);
            aIm += alpha * (-s[i] * pIm - aIm);
            bRe += alpha * (aRe - bRe);
            bIm += alpha * (aIm - bIm);
            if (++dCount == dStep) {
                dCount = 0;
                if (nEnv < env.length) env[nEnv++] = (float) Math.hypot(bRe, bIm);
            }
        }
        double g = 1 / Math.hypot(pRe, pIm);
        pRe *= g;
        pIm *= g;
    }

    /**
     * Unison: the beat frequency from the envelope (decay taken out, then the best fitting sine
     * between 0.3 and 12 Hz), the detuning in cents, its strength in percent (negative when the beat
     * changed since the last reading, the deviation's sign then telling whether it grew).
     */
    private int beat() {
        // without the attack (0.1 s) and the fall into silence at the end
        int end = nEnv - 3;
        while (end > 30 && env[end - 1] < 0.5 * env[end - 21]) end--;
        int skip = 10, m = end - skip;
        if (m < 100) {
            dev = 0;
            quality = 0;
            return LOWPRICESE;
        }
        double sw = 0, sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int i = 0; i < m; i++) {
            double e = env[skip + i], w = e * e, y = Math.log(e + 1e-9);
            sw += w; sx += w * i; sy += w * y; sxx += w * i * i; sxy += w * i * y;
        }
        double slope = (sw * sxy - sx * sy) / (sw * sxx - sx * sx), icpt = (sy - slope * sx) / sw;
        double[] r = new double[m];
        double mean = 0;
        for (int i = 0; i < m; i++) {
            r[i] = env[skip + i] / Math.exp(icpt + slope * i);
            mean += r[i] / m;
        }
        // remove the mean and a linear trend
        double tx = (m - 1) / 2.0, num = 0, den = 0;
        for (int i = 0; i < m; i++) {
            num += (i - tx) * (r[i] - mean);
            den += (i - tx) * (i - tx);
        }
        for (int i = 0; i < m; i++) r[i] -= mean + num / den * (i - tx);
        double best = 0, fb = 0, amp = 0;
        for (double f = 0.3; f <= 12; f += 0.01) {
            double cw = Math.cos(2 * Math.PI * f / 100), swv = Math.sin(2 * Math.PI * f / 100), c = 1, sn = 0;
            double cc = 0, ss = 0, cs = 0, rc = 0, rs = 0;
            for (int i = 0; i < m; i++) {
                cc += c * c; ss += sn * sn; cs += c * sn; rc += r[i] * c; rs += r[i] * sn;
                double t = c * cw - sn * swv;
                sn = c * swv + sn * cw;
                c = t;
            }
            double d = cc * ss - cs * cs;
            if (d <= 0) continue;
            double a = (rc * ss - rs * cs) / d, bb = (rs * cc - rc * cs) / d, ex = a * rc + bb * rs;
            if (ex > best) {
                best = ex;
                fb = f;
                amp = Math.hypot(a, bb);
            }
        }
        int percent = (int) Math.round(Math.min(1, amp / mean) * 100);
        if (percent < 5) fb = 0;
        double c = 1200 * log2((part + fb) / part);
        boolean changed = lastBeat >= 0 && Math.abs(fb - lastBeat) > Math.max(0.15, 0.1 * lastBeat);
        dev = (float) (changed && fb < lastBeat ? -c : c);
        quality = changed ? -percent : percent;
        lastBeat = (float) fb;
        return fb > 11.5 ? LOWPRICESE : 0;      // beyond what the envelope can show
    }

    /** The sound's level in blocks of HOP samples (over the lowest periods): the buffer's RMS and where a strike began. */
    static final class Level {
        private final double rise, overHold, release;
        private double sum;
        private int count;
        private long last;                      // System.nanoTime() of the last buffer
        double prev, hold, rms;
        int at;                                 // sample of the buffer where a strike began, -1 none

        /** A strike: a block rises rise times over the one before and overHold times over the held level. */
        Level(double rise, double overHold, double release) {
            this.rise = rise;
            this.overHold = overHold;
            this.release = release;
        }

        boolean update(short[] s, int n, int fs) {
            long now = System.nanoTime();
            if (last != 0 && now - last > n * 1000000000L / fs + 300000000L) {
                // buffers were left out (paused, e.g. after a strike until the answer): a strike then
                // needs only to rise over the last level heard, which a dying tail doesn't
                sum = count = 0;
                prev /= rise;
            }
            last = now;
            double all = 0;
            at = -1;
            for (int i = 0; i < n; i++) {
                double v = (double) s[i] * s[i];
                all += v;
                sum += v;
                if (++count < HOP) continue;
                double r = Math.sqrt(sum / HOP);
                if (at < 0 && r >= SILENCE && r > rise * prev && r > overHold * hold) at = Math.max(0, i + 1 - HOP);
                prev = r;
                hold = Math.max(r, hold * Math.exp(-HOP / (release * fs)));
                sum = count = 0;
            }
            rms = n > 0 ? Math.sqrt(all / n) : 0;
            return at >= 0;
        }

        boolean silent() {
            return rms < SILENCE;
        }
    }

    /** A rough inharmonicity for key k, used only to place the search for its partials. */
    static double guessB(int k) {
        return Math.pow(10, k < 26 ? -4.2 + 0.025 * (26 - k) : -4.2 + 0.035 * (k - 26));
    }

    static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    /** Hann-windowed, (at least) twice zero-padded spectrum of a window and the peaks standing out in it. */
    static final class Spectrum {
        final int win, size;
        private final double[] hann, a, mag;
        private final DoubleFFT_1D fft;
        final double[] pf = new double[512], pa = new double[512];  // peaks: frequency Hz, magnitude
        int np;
        double fmax;

        Spectrum(int win) {
            this.win = win;
            size = 2 * win;
            hann = new double[win];
            for (int i = 0; i < win; i++) hann[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / win);
            a = new double[size];
            mag = new double[size / 2];
            fft = new DoubleFFT_1D(size);
        }

        /** Analyses the last len (up to win) samples of x[off, off + win): a sound younger than the window alone. */
        void analyse(double[] x, int off, int len, int fs) {
            off += win - len;
            double mean = 0;
            for (int i = 0; i < len; i++) mean += x[off + i] / len;
            for (int i = 0; i < len; i++) {
                a[i] = (x[off + i] - mean) * (len == win ? hann[i] : 0.5 - 0.5 * Math.cos(2 * Math.PI * i / len));
            }
            Arrays.fill(a, len, size, 0);
            fft.realForward(a);
            double hz = (double) fs / size, top = 0;
            for (int k = 1; k < size / 2; k++) mag[k] = Math.sqrt(a[2 * k] * a[2 * k] + a[2 * k + 1] * a[2 * k + 1]);
            fmax = 0.45 * fs;
            int lo = Math.max(5, (int) (15 / hz)), hi = Math.min(size / 2 - 5, (int) (fmax / hz));
            double[] some = new double[(hi - lo) / 4 + 1];
            for (int k = lo, i = 0; k < hi; k += 4) some[i++] = mag[k];
            Arrays.sort(some);
            for (int k = lo; k < hi; k++) top = Math.max(top, mag[k]);
            double thr = Math.max(10 * some[some.length / 2], 1e-3 * top);
            np = 0;
            for (int k = lo; k < hi && np < pf.length; k++) {
                double m = mag[k];
                if (m <= thr) continue;
                boolean max = true;
                for (int j = 1; j <= 4 && max; j++) max = m > mag[k + j] && m >= mag[k - j];
                if (!max) continue;
                double l = Math.log(mag[k - 1] + 1e-30), c = Math.log(m), r = Math.log(mag[k + 1] + 1e-30);
                double den = l - 2 * c + r, d = den < 0 ? 0.5 * (l - r) / den : 0;
                pf[np] = (k + d) * hz;
                pa[np++] = m;
            }
        }

        /** Index of the strongest peak in [lo, hi] Hz, -1 when none. */
        int strongest(double lo, double hi) {
            int i = 0, j = np;
            while (i < j) {
                int h = (i + j) >>> 1;
                if (pf[h] < lo) i = h + 1; else j = h;
            }
            int best = -1;
            for (; i < np && pf[i] <= hi; i++) if (best < 0 || pa[i] > pa[best]) best = i;
            return best;
        }

        double topFreq() {
            int best = -1;
            for (int i = 0; i < np; i++) if (best < 0 || pa[i] > pa[best]) best = i;
            return best < 0 ? 0 : pf[best];
        }

        /** Sum of the magnitudes of the harmonic series on f0 (0 when needFund and no fundamental). */
        double score(double f0, double b, boolean needFund) {
            double s = 0, ref = f0;
            for (int n = 1, m = 1; n <= 12; n++) {
                // from the last partial found (m at ref), so the series follows a detuned or stretched tone
                double fn = ref * n * Math.sqrt(1 + b * n * n) / (m * Math.sqrt(1 + b * m * m));
                if (fn * TOL > fmax) break;
                int p = strongest(fn / TOL, fn * TOL);
                if (p >= 0) {
                    s += pa[p];
                    ref = pf[p];
                    m = n;
                } else if (n == 1 && needFund) {
                    return 0;
                }
            }
            return s;
        }

        /**
         * The key among from..to whose harmonic series is the strongest; from the top down, a lower
         * key must score clearly more, so a sub-octave (which covers the same partials) loses. Keys
         * above the low bass need their fundamental.
         */
        int recognise(TxCore core, int from, int to) {
            int best = 0;
            double bs = 0;
            for (int k = to; k >= from; k--) {
                double s = score(core.targetFrequency(k), guessB(k), k > 24);
                if (s > bs * 1.1) {
                    best = k;
                    bs = s;
                }
            }
            return best;
        }
    }
}
