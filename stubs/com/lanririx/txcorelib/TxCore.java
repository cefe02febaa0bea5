/*
 * Stand-in for the maker's native tuning core (com.lanririx.txcorelib.TxCore), which cannot be had:
 * a small working replacement written from the app's calls. It keeps two pianos (model and storage
 * here), listens for tuning in TxTuning and detects a tuning curve in TxCurveDetector.
 */
package com.lanririx.txcorelib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;

public class TxCore {
    public static final int KEYS = 88;

    public static class JTxInsInfo {
        public String _szComment = "";
        public int _index;                 // 0 or 1: which piano this is
    }

    public static class JInsStretch {
        public String stretchName = "";
        public float[] stretchVals = new float[KEYS];
    }

    public static class JTxIntFloatStruct {
        public int txInt;
        public float txFloat;
    }

    /** Everything one piano keeps (package-private: TxTuning and TxCurveDetector read and write it). */
    static class Piano {
        String comment = "";
        float stdFreq = 440f;
        short noteFormat = 1;              // 1 scientific, 0 Helmholtz
        String stretchName = "";
        float[] stretch = new float[KEYS]; // cents per key, index key-1
        short[] har = new short[KEYS];     // partial tuned per key (1 = fundamental)
        boolean useStretch;
        long stretchTime;
        float[] detFreq = new float[KEYS]; // last detected frequency per key (0 = none)
        float[] detCents = new float[KEYS];// last detected deviation per key
        int[] detCount = new int[KEYS];    // detections per key
        float[] ih = new float[KEYS];      // measured inharmonicity B per key (0 = none)
        int[] ihCount = new int[KEYS];     // strikes counted per key
        boolean[] ihDone = new boolean[KEYS]; // key of the table finished (complete or removed)
        short[] ihTable = {4, 16, 28, 40, 52, 64, 76};
    }

    private static final String[] NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    private static final String[] PIANO_COLUMNS = {"comment", "std_freq", "note_format", "stretch_name", "stretch",
            "har", "use_stretch", "stretch_time", "det_freq", "det_cents", "det_count", "ih", "ih_count", "ih_done",
            "ih_table"};

    private static TxCore instance;
    private SQLiteDatabase db;
    private int current;                   // index of the current piano
    Piano piano = new Piano();
    int appMode = 1;
    int autoMode = 0;
    short playingString = 49;
    boolean unison;
    int sampleRate = 44100;
    final TxTuning tuning = new TxTuning(this);
    final TxCurveDetector curveDetector = new TxCurveDetector(this);

    public static synchronized TxCore getInstance() {
        if (instance == null) instance = new TxCore();
        return instance;
    }

    /** Opens the store under the app's files dir and loads the current piano; false when it cannot. */
    public synchronized boolean TxOpen(String filesDir) {
        File file = new File(filesDir, "txcore.db");
        if (db != null && db.isOpen() && db.getPath().equals(file.getPath())) return true;
        if (db != null) db.close();
        unison = false;
        current = 0;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS piano (idx INTEGER PRIMARY KEY, comment TEXT, std_freq REAL,"
                    + " note_format INTEGER, stretch_name TEXT, stretch TEXT, har TEXT, use_stretch INTEGER,"
                    + " stretch_time INTEGER, det_freq TEXT, det_cents TEXT, det_count TEXT, ih TEXT, ih_count TEXT,"
                    + " ih_done TEXT, ih_table TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS user_status (id INTEGER PRIMARY KEY, unison INTEGER, piano INTEGER)");
            try (Cursor c = db.rawQuery("SELECT unison, piano FROM user_status WHERE id = 1", null)) {
                if (c.moveToFirst()) {
                    unison = c.getInt(0) != 0;
                    current = c.getInt(1);
                }
            }
        } catch (SQLException e) {
            db = null;
            selectPiano(current);
            return false;
        }
        return selectPiano(current);
    }

    /** Sets the sample rate of the samples that TxPutinSamples will be given. */
    public void TxSetPutinNumber(int sampleRate) { this.sampleRate = sampleRate; }

    /**
     * Analyses one buffer of mono 16-bit samples in the current app mode; returns what there is to
     * report: app mode 1 the DETECTRESULT_* bits (deviation in TxGetDetectedDeviation), app mode 3
     * the command bits 0x4000/0x8000(|1)/0x10/0x40 (IH_* code in TxGetIHDetectResult); 0 = nothing.
     */
    public int TxPutinSamples(short[] samples, int count) {
        return appMode == 3 ? curveDetector.putSamples(samples, count) : tuning.putSamples(samples, count);
    }

    public int TxGetIHDetectResult() { return curveDetector.lastResult(); }

    // ---- listening (TxTuning) ----
    public float TxGetDetectedDeviation() { return appMode == 3 ? curveDetector.deviation() : tuning.deviation(); }
    public int TxGetPartialQuality() { return tuning.partialQuality(); }
    public int TxGetValidDetectCounts() { return tuning.validCount(); }

    // ---- curve detection (TxCurveDetector) ----
    public void TxSetDetection(int n) { curveDetector.setDetection(n); }
    public short TxGetIHNextString(boolean a, boolean b) { return curveDetector.nextString(a, b); }
    public int TxSetIHStringComplete() { return curveDetector.setStringComplete(); }
    public boolean TxRemoveIHString(short key) { return curveDetector.removeString(key); }
    public void TxResetStringIH(short key) { curveDetector.resetString(key); }
    public void TxResetIHAllStrings() { curveDetector.resetAll(); }
    public boolean TxIsIHDetectionComplete() { return curveDetector.isComplete(); }
    public int TxGetIHDetectionState() { return curveDetector.detectionState(); }
    public void TxSetIHDetectStringTable(short[] keys) { curveDetector.setTable(keys); }
    public void TxSetIHDefaultDetectStrings() { curveDetector.setDefaultTable(); }
    public int TxGetTuningCurveDetectionStrings() { return piano.ihTable.length; }
    public int estimatePianoTuningCurve() { return curveDetector.estimateCurve(); }

    // ---- model ----
    public void TxSetAppMode(int mode) { appMode = mode; }
    public int TxGetAutoDetectMode() { return autoMode; }
    public void TxChangeAutoDetectMode(int mode) { autoMode = mode; }
    public short TxGetInsPlayingString() { return playingString; }
    public void TxSetInsPlayingString(short key) { playingString = key; }
    public short TxGetInsStringCount() { return KEYS; }
    public void TxEnableUnison(boolean on) { unison = on; }
    public boolean TxIsUnison() { return unison; }

    public JTxInsInfo TxGetInsInfo() {
        JTxInsInfo info = new JTxInsInfo();
        info._szComment = piano.comment;
        info._index = current;
        return info;
    }

    public void TxSetInsInfo(JTxInsInfo info) { piano.comment = info._szComment; }

    public int getInstrumentIndex(JTxInsInfo info) { return info._index; }

    /** Makes piano index (0 or 1) current, loaded from the store, or a new piano when it was never stored. */
    public synchronized boolean selectPiano(int index) {
        Piano p = loadPiano(index);
        current = index;
        piano = p != null ? p : new Piano();
        return true;
    }

    /** Stores the current piano: 0 ok, 1 the store can't be opened or created, 2 info is not the current piano. */
    public int updateInstrument(JTxInsInfo info, JInsStretch stretch, boolean b) {
        if (info._index != current) return 2;
        return storePiano() ? 0 : 1;
    }

    /** Keeps the unison switch and which piano is current, and stores the current piano. */
    public synchronized void storeUserStatus() {
        if (db == null) return;
        ContentValues v = new ContentValues();
        v.put("id", 1);
        v.put("unison", unison ? 1 : 0);
        v.put("piano", current);
        try {
            db.replaceOrThrow("user_status", null, v);
        } catch (SQLException ignored) {
        }
        storePiano();
    }

    private synchronized boolean storePiano() {
        if (db == null) return false;
        Piano p = piano;
        ContentValues v = new ContentValues();
        v.put("idx", current);
        v.put("comment", p.comment);
        v.put("std_freq", p.stdFreq);
        v.put("note_format", p.noteFormat);
        v.put("stretch_name", p.stretchName);
        v.put("stretch", Arrays.toString(p.stretch));
        v.put("har", Arrays.toString(p.har));
        v.put("use_stretch", p.useStretch ? 1 : 0);
        v.put("stretch_time", p.stretchTime);
        v.put("det_freq", Arrays.toString(p.detFreq));
        v.put("det_cents", Arrays.toString(p.detCents));
        v.put("det_count", Arrays.toString(p.detCount));
        v.put("ih", Arrays.toString(p.ih));
        v.put("ih_count", Arrays.toString(p.ihCount));
        v.put("ih_done", Arrays.toString(p.ihDone));
        v.put("ih_table", Arrays.toString(p.ihTable));
        try {
            db.replaceOrThrow("piano", null, v);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    private Piano loadPiano(int index) {
        if (db == null) return null;
        try (Cursor c = db.query("piano", PIANO_COLUMNS, "idx = ?", new String[]{String.valueOf(index)},
                null, null, null)) {
            if (!c.moveToFirst()) return null;
            Piano p = new Piano();
            p.comment = c.getString(0);
            p.stdFreq = c.getFloat(1);
            p.noteFormat = c.getShort(2);
            p.stretchName = c.getString(3);
            String[] s = items(c.getString(4)), h = items(c.getString(5));
            p.useStretch = c.getInt(6) != 0;
            p.stretchTime = c.getLong(7);
            String[] df = items(c.getString(8)), dc = items(c.getString(9)), dn = items(c.getString(10));
            String[] ih = items(c.getString(11)), ic = items(c.getString(12)), id = items(c.getString(13));
            String[] t = items(c.getString(14));
            for (int i = 0; i < KEYS; i++) {
                p.stretch[i] = Float.parseFloat(s[i]);
                p.har[i] = Short.parseShort(h[i]);
                p.detFreq[i] = Float.parseFloat(df[i]);
                p.detCents[i] = Float.parseFloat(dc[i]);
                p.detCount[i] = Integer.parseInt(dn[i]);
                p.ih[i] = Float.parseFloat(ih[i]);
                p.ihCount[i] = Integer.parseInt(ic[i]);
                p.ihDone[i] = Boolean.parseBoolean(id[i]);
            }
            p.ihTable = new short[t.length];
            for (int i = 0; i < t.length; i++) p.ihTable[i] = Short.parseShort(t[i]);
            return p;
        } catch (SQLException e) {
            return null;
        }
    }

    /** The items of an array written by Arrays.toString. */
    private static String[] items(String s) {
        s = s.substring(1, s.length() - 1).trim();
        return s.isEmpty() ? new String[0] : s.split(", ");
    }

    public float TxGetInsStdFreq() { return piano.stdFreq; }
    public void TxChangeInsStdFreq(float freq, boolean b) { piano.stdFreq = freq; }
    public short TxGetInsNoteformat() { return piano.noteFormat; }
    public void TxSetInsNoteformat(short format) { piano.noteFormat = format; }

    /** The key's note name in the piano's format: scientific "A4", "C#5"; Helmholtz "a'", "c#''", "A,,". */
    public String TxGetNoteSymbal(short key, short a, short b, boolean c) {
        if (key < 1 || key > KEYS) return "";
        int midi = key + 20;
        int octave = midi / 12 - 1;
        String name = NAMES[midi % 12];
        if (piano.noteFormat == 1) return name + octave;
        StringBuilder sb = new StringBuilder(octave >= 3 ? name.toLowerCase() : name);
        for (int i = 3; i < octave; i++) sb.append('\'');
        for (int i = octave; i < 2; i++) sb.append(',');
        return sb.toString();
    }

    /** Sets the piano's curve (cents and tuned partial per key) and turns it on; false unless both have 88 values. */
    public boolean setPianoTuningCurve(String name, short[] har, float[] vals) {
        if (har.length != KEYS || vals.length != KEYS) return false;
        piano.stretchName = name;
        piano.har = har.clone();
        piano.stretch = vals.clone();
        piano.stretchTime = System.currentTimeMillis();
        piano.useStretch = true;
        return true;
    }

    public JInsStretch TxGetInsStretch(boolean b) {
        JInsStretch s = new JInsStretch();
        s.stretchName = piano.stretchName;
        s.stretchVals = piano.stretch.clone();
        return s;
    }

    /** 88 finite values within +-100 cents. */
    public boolean TxIsStretchValid(JInsStretch stretch) {
        if (stretch == null || stretch.stretchVals == null || stretch.stretchVals.length != KEYS) return false;
        for (float v : stretch.stretchVals) {
            if (!(Math.abs(v) <= 100)) return false;
        }
        return true;
    }

    /**
     * Adds cents to key and spreads the change over nLeft keys below and nRight keys above it,
     * tapering linearly: the key at distance d of n gets cents * (n + 1 - d) / (n + 1).
     */
    public void adjustTuningCurve(short key, float cents, short nLeft, short nRight) {
        float[] s = piano.stretch;
        if (key >= 1 && key <= KEYS) s[key - 1] += cents;
        for (int d = 1; d <= nLeft; d++) {
            if (key - d >= 1 && key - d <= KEYS) s[key - d - 1] += cents * (nLeft + 1 - d) / (nLeft + 1);
        }
        for (int d = 1; d <= nRight; d++) {
            if (key + d >= 1 && key + d <= KEYS) s[key + d - 1] += cents * (nRight + 1 - d) / (nRight + 1);
        }
    }

    public boolean TxIsInsUseStretch() { return piano.useStretch; }
    public void TxEnableInsStretch(boolean on) { piano.useStretch = on; }
    public void setInsStretchTime(long time) { piano.stretchTime = time; }

    /** {frequency Hz, cents from the target} of the key's last detection, or null when it has none. */
    public float[] TxGetInsDetectedDeviation(short key) {
        if (key < 1 || key > KEYS || piano.detCount[key - 1] == 0) return null;
        return new float[]{piano.detFreq[key - 1], piano.detCents[key - 1]};
    }

    /**
     * One entry per key in key order: txInt = detections, txFloat = the detected deviation plus the
     * curve value when the curve is on, so that a key in tune sits on the drawn curve.
     */
    public JTxIntFloatStruct[] TxGetInsDetectedKeys() {
        JTxIntFloatStruct[] res = new JTxIntFloatStruct[KEYS];
        for (int i = 0; i < KEYS; i++) {
            res[i] = new JTxIntFloatStruct();
            res[i].txInt = piano.detCount[i];
            res[i].txFloat = piano.detCents[i] + (piano.useStretch ? piano.stretch[i] : 0);
        }
        return res;
    }

    /** Average deviation in cents over the detected keys (0 when none). */
    public float getInsPitchOffset() {
        float sum = 0;
        int n = 0;
        for (int i = 0; i < KEYS; i++) {
            if (piano.detCount[i] > 0) {
                sum += piano.detCents[i];
                n++;
            }
        }
        return n == 0 ? 0 : sum / n;
    }

    /** The nearest detected key above (up) or below key; key itself when there is none. */
    public int getNextDetectedKey(boolean up, int key) {
        for (int k = up ? key + 1 : key - 1; k >= 1 && k <= KEYS; k += up ? 1 : -1) {
            if (piano.detCount[k - 1] > 0) return k;
        }
        return key;
    }

    /** Clears the detection record of key, or of all keys when key is 0. */
    public void TxResetDetectRecord(short key) {
        for (int i = 0; i < KEYS; i++) {
            if (key == 0 || key == i + 1) {
                piano.detFreq[i] = 0;
                piano.detCents[i] = 0;
                piano.detCount[i] = 0;
            }
        }
    }

    /** The keys usable unpaid: the middle octave C4..C5, ascending. */
    public short[] TxGetDemoStrings() {
        short[] keys = new short[13];
        for (int i = 0; i < keys.length; i++) keys[i] = (short) (40 + i);
        return keys;
    }

    public boolean TxIsTrebleString(short key) { return key > 52; }

    /** Target frequency of a key's fundamental: equal temperament at the standard pitch plus the curve when on. */
    float targetFrequency(int key) {
        double cents = (key - 49) * 100.0 + (piano.useStretch && key >= 1 && key <= KEYS ? piano.stretch[key - 1] : 0);
        return (float) (piano.stdFreq * Math.pow(2, cents / 1200));
    }

    /** Keeps a finished tuning reading of a key as its detection record, and stores it so it survives a restart. */
    void recordDetection(int key, float freq, float cents) {
        if (key < 1 || key > KEYS) return;
        piano.detFreq[key - 1] = freq;
        piano.detCents[key - 1] = cents;
        piano.detCount[key - 1]++;
        storePiano();
    }
}
