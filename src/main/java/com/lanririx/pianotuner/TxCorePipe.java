package com.lanririx.pianotuner;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lanririx.txcorelib.TxCore;

import java.util.Arrays;

/**
 * The app's link between the microphone, the tuning core and the helpers. A reader thread takes
 * the microphone's buffers and hands each one to the listener (the waveform) and to a worker
 * thread, which runs the core on it and posts what the core reports to mHelperHandler. Requests
 * that change the core's key or mode also run on the worker, between two buffers.
 */
public class TxCorePipe {
    /**
     * One core for the whole app; the helpers and tests call it directly.
     */
    static TxCore txCore = TxCore.getInstance();

    private static final int SAMPLE_RATE = 44100;
    private static TxCorePipe instance;

    /**
     * Set by the active helper; while null, the core's reports are dropped.
     */
    volatile Handler mHelperHandler;
    private volatile AudioDataReceivedListener mListener;
    private volatile Handler mWorker;
    /**
     * Written on the caller's thread and read by the reader and worker threads, hence volatile.
     */
    private volatile boolean mRunning, mPaused, mFinished;
    private volatile int mAppMode;
    private AudioRecord mRecorder;
    private Thread mReader;

    public static synchronized TxCorePipe getInstance() {
        if (instance == null) instance = new TxCorePipe();
        return instance;
    }

    public void setAudioDataReceivedListener(AudioDataReceivedListener listener) {
        mListener = listener;
    }

    /**
     * start: begins capture for app mode AM_PitchDetect (tuning) or AM_DetectInsIHS (curve
     * detection), false when the recorder can't start; starting again while running only takes the
     * new mode. !start: stops and releases the recorder.
     */
    public synchronized boolean beginDetection(boolean start, int appMode) {
        if (!start) {
            stopCapture();
            return true;
        }
        // Mode and flags are set before the running check, so a second call switches mode on the
        // running recorder.
        mAppMode = appMode;
        txCore.TxSetAppMode(appMode);
        mPaused = false;
        mFinished = false;
        if (mRunning) return true;

        // In bytes; a negative value is an error code. The recorder gets twice this, and each read
        // takes minSize / 2 shorts (minSize bytes). E.g. 3584 gives a 7168-byte buffer and reads
        // of 1792 samples, about 41 ms at 44100 Hz.
        final int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minSize <= 0) return false;
        final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize * 2);
        // On each failure the recorder is released and no field has changed, so a later call can
        // try again.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            return false;
        }
        recorder.startRecording();
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.release();
            return false;
        }
        txCore.TxSetPutinNumber(SAMPLE_RATE);

        HandlerThread workerThread = new HandlerThread("tx core worker");
        workerThread.start();
        mWorker = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handle(msg.what, msg.arg1, msg.arg2, msg.obj);
            }
        };
        // mRunning must be true before the reader starts, or its loop ends at once.
        mRecorder = recorder;
        mRunning = true;
        mReader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(recorder, new short[minSize / 2]);
            }
        }, "tx audio reader");
        mReader.start();
        return true;
    }

    private void stopCapture() {
        if (!mRunning) return;
        mRunning = false;
        // stop comes before interrupt so a read blocked in the recorder returns.
        mRecorder.stop();
        mReader.interrupt();
        try {
            // Waits at most 1 s for the reader to leave its loop.
            mReader.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mRecorder.release();
        // quit drops the messages still queued, so buffers not yet analysed are lost.
        mWorker.getLooper().quit();
        mRecorder = null;
        mReader = null;
        mWorker = null;
    }

    private void readLoop(AudioRecord recorder, short[] buffer) {
        long begin = System.nanoTime(), samples = 0;
        while (mRunning) {
            int n = recorder.read(buffer, 0, buffer.length);
            long ahead;
            if (n > 0) {
                if (!mPaused) {
                    // A copy, because the next read reuses buffer while the listener and worker
                    // still hold this one.
                    short[] data = Arrays.copyOf(buffer, n);
                    AudioDataReceivedListener listener = mListener;
                    if (listener != null) listener.onAudioDataReceived(data);
                    Handler worker = mWorker;
                    // arg1 carries the sample count.
                    if (worker != null) worker.obtainMessage(TxConstants.Msg_GetBuffer, n, 0, data).sendToTarget();
                }
                // A recorder that answers at once (no device behind it) is held to real time.
                samples += n;
                // Milliseconds of audio delivered minus milliseconds elapsed. E.g. 44100 samples
                // after 600 ms gives 1000 - 600 = 400 ms of sleep.
                ahead = samples * 1000 / SAMPLE_RATE - (System.nanoTime() - begin) / 1000000;
            } else {
                // An empty or failed read restarts the timing and waits 10 ms before reading
                // again.
                begin = System.nanoTime();
                samples = 0;
                ahead = 10;
            }
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    // The interrupt from stopCapture ends the thread.
                    return;
                }
            }
        }
    }

    /** Runs on the worker; without capture (no worker) it runs on the caller's thread. */
    private void handle(int what, int arg1, int arg2, Object obj) {
        switch (what) {
            case TxConstants.Msg_GetBuffer:
                // Buffers queued before a pause or finish are dropped here.
                if (!mPaused && !mFinished) analyse((short[]) obj, arg1);
                break;
            case TxConstants.MSG_ChangeMode:
                txCore.TxChangeAutoDetectMode(arg1);
                notifyHelper(TxConstants.NoticeChangedPitchRecognitionMode, arg1, null);
                break;
            case TxConstants.MSG_ChangeString:
                short key = (short) arg1;
                if (arg2 != 0) {
                    // Clamped to 1..string count. E.g. with 88 strings, key 88 + 1 stays 88 and
                    // key 1 - 1 stays 1.
                    key = (short) Math.max(1, Math.min(txCore.TxGetInsStringCount(), txCore.TxGetInsPlayingString() + arg2));
                }
                txCore.TxSetInsPlayingString(key);
                notifyHelper(TxConstants.NoticeChangedPlayingKey, key, null);
                break;
        }
    }

    private void analyse(short[] samples, int count) {
        int flags = txCore.TxPutinSamples(samples, count);
        // 0: nothing to report for this buffer.
        if (flags == 0) return;
        if (mAppMode != TxConstants.AM_DetectInsIHS) {
            // Outside curve detection the flags become the message code, with the deviation as the
            // object.
            notifyHelper(flags, 0, Float.valueOf(txCore.TxGetDetectedDeviation()));
            return;
        }
        int ih = txCore.TxGetIHDetectResult();
        // After a strike is analysed nothing more is analysed until the helper resumes the wave.
        int keyDone = TxConstants.DETECTRESULT_COMPLETE | TxConstants.DETECTRESULT_NEWSTRING;
        // The reader stops passing buffers until resumeAudioWave.
        if ((flags & TxConstants.DETECTRESULT_FINISHDETECTION) != 0) mPaused = true;
        // All other flags go first, so the helper handles them before the key-done report.
        if ((flags & ~keyDone) != 0) notifyHelper(flags & ~keyDone, ih, null);
        // The key-done bits go out only with COMPLETE; NEWSTRING without COMPLETE is not reported.
        if ((flags & TxConstants.DETECTRESULT_COMPLETE) != 0) notifyHelper(flags & keyDone, ih, null);
    }

    private void notifyHelper(int what, int arg1, Object obj) {
        Handler helper = mHelperHandler;
        if (helper != null) Message.obtain(helper, what, arg1, 0, obj).sendToTarget();
    }

    private void request(int what, int arg1, int arg2) {
        Handler worker = mWorker;
        // sendMessage fails once the worker's looper has quit; the request then runs on this
        // thread.
        if (worker == null || !worker.sendMessage(worker.obtainMessage(what, arg1, arg2))) {
            handle(what, arg1, arg2, null);
        }
    }

    public void pauseAudioWave() {
        mPaused = true;
    }

    public void resumeAudioWave() {
        mPaused = false;
    }

    public boolean isPausingDetection() {
        return mPaused;
    }

    /** false: one strike done, pause until resumeAudioWave; true: tuning finished, no analysis until beginDetection. */
    public void finishDetection(boolean finished) {
        if (finished) mFinished = true;
        else mPaused = true;
    }

    /** Answered with NoticeChangedPitchRecognitionMode (arg1 = mode). */
    public void changeAutoDetectMode(int mode) {
        request(TxConstants.MSG_ChangeMode, mode, 0);
    }

    /** incr != 0 steps from the current key (within 1..88), else newString; answered with NoticeChangedPlayingKey. */
    public void changeInsPlayingString(short newString, short incr) {
        request(TxConstants.MSG_ChangeString, newString, incr);
    }

    public String getPlayingNoteName() {
        return txCore.TxGetNoteSymbal(txCore.TxGetInsPlayingString(), (short) -1, (short) -1, true);
    }
}
