/*
 * Connects the native tuning core (txCore, reached through TxCorePipe) to the tuning screen.
 * initDetectingHelper must run first: it stores the activity's Handler, starts a "tuning help"
 * HandlerThread, installs that thread's Handler as txCorePipe.mHelperHandler, and loads the demo
 * key list. The core posts to that handler: negative codes report mode or key changes, and any
 * other code is a DETECTRESULT_ bitmask with the deviation as a Float. Results are filtered for
 * unpurchased users and sent to the activity as ActivityMsgType_* messages. The instance also
 * keeps deviation histories behind the wrong-pin and unstable-method hints.
 */
package com.lanririx.pianotuner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import static com.lanririx.pianotuner.TxCorePipe.txCore;

public class TuningActivityHelper {
    /**
     * Message.what codes sent to mActivityHandler, all negative, paired with the arg1/arg2/obj
     * layouts built by the _show* methods below.
     */
    public final static int ActivityMsgType_ShowKeyAndNote = -100;
    public final static int ActivityMsgType_ShowDetectResult = -101;
    public final static int ActivityMsgType_ShowPitchAutoRecogMode = -102; // 模式改，要求界面更改：不同音/同音，音，处理后调整提示音x2
    public final static int ActivityMsgType_showToneState = -103;      // 求界面更改：音符
    public final static int ActivityMsgType_showNotification = -104;  // 处理后的通知/提示

    /**
     * Values for the show argument of _showPlayingKeyandNote, delivered to the activity in arg1.
     */
    public final static int unknowNote = 1;
    public final static int normalShow = 2;
    public final static int showNewDetectedKey = 4;
    public final static int noteInactive = 3;  //不可检测音

    /**
     * Tone states delivered in arg1 of ActivityMsgType_showToneState messages.
     */
    public final static int toneValid = 0;  // 有效检测音调
    public final static int toneInvalid = 1;
    public final static int toneFinish = 2;
    public final static int toneEnd = 3;

    /**
     * SharedPreferences key counting how often the unstable-tuning hint has been shown;
     * _analyseTuning stops once it reaches AnalyseNoticeNumber.
     */
    public final static String key_notice_tuning = "notice tuning";

    /**
     * _analyseTuning only evaluates once more than TuningNumber (at least 9) deviations are
     * recorded, and scales its sign-change thresholds from it.
     */
    private final static int TuningNumber = 8;
    private final static int AnalyseNoticeNumber = 3;
    private final static int TuningError = 1;

    TxCorePipe txCorePipe;

    private HandlerThread mDetectingHlpThread;
    Handler mActivityHandler;
    /**
     * Static so the static key helpers can read it; null until initDetectingHelper runs, and the
     * for-each loops over it would then throw NullPointerException.
     */
    private static short[] demoKeys;  // 试用版允许检测的键序号

    /**
     * 1 always shows the curve hint with type 1, 2 shows it with type 3, and any other value
     * suppresses it.
     */
    private int noticeDetectIH = 2;  //0:不提示; 1:必须提示; 2; 若动态提示键了，就用动态提示键；如果不是，就用提示IH
    private ArrayList<Float> tuningRecoreds = new ArrayList<>();

    public TuningActivityHelper() {
        txCorePipe = TxCorePipe.getInstance();
    }

    /**
     * Must be called before any message is produced, because every _show* method posts to
     * mActivityHandler and the core needs mHelperHandler to deliver results.
     */
    public void initDetectingHelper(Handler activityHandler) {
        this.mActivityHandler = activityHandler;
        initHandlerThread();
        demoKeys = txCore.TxGetDemoStrings();
    }

    private void initHandlerThread() {
        // Quitting the previous looper stops the old thread, so only the newest handler processes
        // core messages.
        if (txCorePipe.mHelperHandler != null)      // the replaced helper thread gets nothing more
            txCorePipe.mHelperHandler.getLooper().quitSafely();
        mDetectingHlpThread = new HandlerThread("tuning help");
        mDetectingHlpThread.start();

        txCorePipe.mHelperHandler = new Handler(mDetectingHlpThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TxConstants.NoticeChangedPitchRecognitionMode:
                        Log.i("调律检测页面帮助线程：", "接收到改变检测模式信息");
                        _showPitchAutoRecogMode(msg.arg1);
                        break;
                    case TxConstants.NoticeChangedPlayingKey:
                        Log.i("调律检测页面帮助线程：", "接收到键改变信息");
                        _showPlayingKeyandNote(normalShow);
                        break;
                    default:
                        Log.i("调律检测页面帮助线程：", "接收到检测结果处理信息");
                        // Every other code is read as a result bitmask; obj is unboxed to float,
                        // so the core must send a Float here.
                        _ProcessPitchDetectResult(msg.what, (float)msg.obj);
                }
            }
        };
    }

    /**
     * Linear scan of demoKeys; true when the core's playing string is absent from the list.
     */
    public static boolean isNotDemoKey() {
        short playingk = txCore.TxGetInsPlayingString();
        for (short k : demoKeys) {
            if (k == playingk) return false;
        }
        return true;
    }

    /**
     * Picks the first entry in array order above (up) or, scanning from the end, below the current
     * key; with an ascending list {40, 49, 52} and current 45 this gives 49 up and 40 down, and
     * from 52 upward no entry qualifies, so 52 is returned unchanged.
     */
    public static short getNextDemoKey(boolean up) {
        short current_k = txCore.TxGetInsPlayingString();
        short new_k = current_k;
        if (up) {
            for (short k : demoKeys) {
                if (k > current_k) {
                    new_k = k;
                    break;
                }
            }
        } else {
            for (int i = demoKeys.length - 1; i >= 0; i--) {
                if (demoKeys[i] < current_k) {
                    new_k = demoKeys[i];
                    break;
                }
            }
        }
        return new_k;
    }

    //////////////////////////////////////////////////////////
    // 接口方法（调用txcore）
    // 改变检测模式
    public void changeAutoDetectMode(int newMode) {
        Log.i("changeAutoDetectMode", "自动识别模式=" + newMode);
        // Ends the tone indicator before the core switches mode so the screen does not keep a
        // stale signal state.
        _showToneState(toneEnd);
        txCorePipe.changeAutoDetectMode(newMode);
    }

    public void changeInsPlayingString(short newString, short incr) {
        _showToneState(toneEnd);
        // Unpurchased users can only move between demo keys: incr > 0 searches upward, zero or
        // negative searches downward, and incr is then zeroed.
        if (!PianoSettingsHelper.isPurchase()) {
            newString = getNextDemoKey(incr > 0);
            incr = 0;  // 不提示了。
        }
        txCorePipe.changeInsPlayingString(newString, incr);
    }

    // 函数名：startDetection
    // 描述：开始检测
    // 参数：无
    // 返回值：是否成功
    public boolean startDetection() {
        // Purchase state is refreshed first; an unpurchased user sitting on a non-demo key is
        // moved to the next higher demo key, or stays put when none is higher.
        PianoSettingsHelper.verifyPurchase();
        if (!PianoSettingsHelper.isPurchase()) {
            if (isNotDemoKey()) { // 不检测不能检测的键 //
                short new_k = getNextDemoKey(true);
                txCore.TxSetInsPlayingString(new_k);
            }
        }
        boolean rtn = txCorePipe.beginDetection(true, TxConstants.AM_PitchDetect); //调用txcore，开始检测
        if (rtn) {
            // In the default auto mode the key is not yet known, so the screen is told unknowNote
            // instead of normalShow.
            _showPlayingKeyandNote(txCore.TxGetAutoDetectMode() == TxConstants.AM_Default ? unknowNote : normalShow);
            _showPitchAutoRecogMode(txCore.TxGetAutoDetectMode());
        }
        return rtn;
    }

    // 函数名：stopDetection
    // 描述：停止检测
    // 参数：无
    public void stopDetection() {
        // Purchase verification only follows a stop the pipe reports as successful.
        if (!txCorePipe.beginDetection(false, 0))
            return;
        PianoSettingsHelper.verifyPurchase();
    }

    public void setNoticeDetectIH(int i) {
        noticeDetectIH = i;
    }

    // 函数名：_ProcessPitchDetectResult
    // 描述：接收检测结果，然后通过消息传参数给UI，（1）键改变 （2）检测后数据处理结果
    // 处理检测结果，改变按键，是否调整完成，是否移动键以及调整拨弦等操作，回传UI
    /*
    1: 新的数据
    2：超出范围
    4：同弦
    8：快速检测
    16：检到B/0
    32: 有效数字信号
    64：I
    128：E
    256：强信号
    512：低精度
    1024：对应弦改变
    4096：自检IH完成
    16384：检测结束
    32768: 接收音符完毕
    */
    private void _ProcessPitchDetectResult(int nDetectResult, float detecteddeviation) {
        // Checked first, so a finish flag overrides every other bit in the same result.
        if ((nDetectResult & TxConstants.DETECTRESULT_FINISHDETECTION) != 0) {
            txCorePipe.finishDetection(true);
            return;
        }

        // 结束时，如果是常规模式，显示提示音；如果是IH或其他，显示对应弦
        if ((nDetectResult & TxConstants.DETECTRESULT_COMPLETE) != 0) {
            Log.i("_ProcessDetectResult", "请求完成检测后处理。signaltype = " + nDetectResult);
            // 提示音（有效/无效信号）、通知ui
            if ((nDetectResult & TxConstants.DETECTRESULT_AUDIO_I) != 0) {
                _showToneState(toneInvalid);
                if ((nDetectResult & TxConstants.DETECTRESULT_EXCEEDRANGE) != 0)
                    _showNotification(App.getContext().getString(R.string.NOTICE_EXCEEDRANGE), 1);
            } else {
                // Bit 5 (value 32) is the valid-signal flag from the list above.
                if ((nDetectResult & (0x1 << 5)) != 0) {
                    _showToneState(toneValid);
                }
                // 非付费要求对应键调准误差小于100cent
                if (!PianoSettingsHelper.isPurchase()) {
                    // Unpurchased limits: a non-demo key, or a deviation of 100 cents or more,
                    // discards the core's record for that key after notifying.
                    short cur_k = txCore.TxGetInsPlayingString();
                    if (isNotDemoKey()) {
                        _showNotification(App.getContext().getString(R.string.Not_demo_key, cur_k), 1);
                        txCore.TxResetDetectRecord(cur_k);
                    } else if (Math.abs(detecteddeviation) >= 100) {
                        _showNotification(App.getContext().getString(R.string.can_not_exceed_100cents_if_no_inapp_purchase), 1);
                        txCore.TxResetDetectRecord(cur_k);
                    }
                }

                // Non-unison instability is quality/20 capped at 1, so 12 gives 0.6 and 30 gives
                // 1.0; unison uses |quality|/100, so -45 gives 0.45.
                int detectQuality = txCore.TxGetPartialQuality();
                if (!txCore.TxIsUnison()) {
                    float tuneBeat = detectQuality / 20.0f;
                    tuneBeat = tuneBeat > 1.0f ? 1.0f : tuneBeat;
                    _showDetectResult(true, detecteddeviation, true, tuneBeat);
                    //对应弦调完，通知
                    _analyseTuning(detecteddeviation);
                    _noticeWrongString(detecteddeviation);
                    // Instrument-IH detection hint goes first; the low-precision notice only shows
                    // when that flag is absent.
                    if ((nDetectResult & TxConstants.DETECTRESULT_DETECTINSIH) != 0) {
                        // 频繁检测可弦
                        if (noticeDetectIH == 1)
                            _showNotification(App.getContext().getString(R.string.need_detect_tuning_curve), 1);
                        else if (noticeDetectIH == 2)
                            _showNotification(App.getContext().getString(R.string.need_detect_tuning_curve), 3);
                    } else if ((nDetectResult & TxConstants.DETECTRESULT_LOWPRICESE) != 0) {
                        Log.i("_ProcessDetectResult", "：---------------检测完成：检测精度低。");
                        _showNotification(App.getContext().getString(R.string.low_precision), 1);
                    }
                } else {
                    if((nDetectResult & TxConstants.DETECTRESULT_LOWPRICESE) != 0){
                        _showNotification(App.getContext().getString(R.string.NOTICE_EXCEEDRANGE_UNISONS), 2);
                    } else {
                        float tuneUni = Math.abs(detectQuality/100.0f);
                        _showDetectResult(true, Math.abs(detecteddeviation), true, tuneUni);
                    }
                }

                // 当前键的延伸
                if ((nDetectResult & TxConstants.DETECTRESULT_NEWSTRING) != 0) {
                    _showPlayingKeyandNote(showNewDetectedKey);
                } else if (txCore.TxGetAutoDetectMode() == TxConstants.AM_Default) {
                    _showPlayingKeyandNote(normalShow);
                }
                if ((nDetectResult & TxConstants.DETECTRESULT_CHANGESTRING) != 0)
                    Log.i("_ProcessDetectResult：", "检测完成, 可以改变检测弦/键设置");

                // Completion always finishes by resetting the tone indicator.
                _showToneState(toneEnd);
            }

            return;
        }

        // Results without the complete flag are progress updates: valid signal first, otherwise
        // the invalid-signal path.
        if ((nDetectResult & (0x1 << 5)) != 0) {  // 有信号
            Log.i("_ProcessDetectResult：", "检测到有效信号");
            _showToneState(toneValid);
            if ((nDetectResult & TxConstants.DETECTRESULT_NEWSTRING) != 0) {
                Log.i("_ProcessDetectResult：", "检测到不同弦/键");
                _showPlayingKeyandNote(showNewDetectedKey);
            } else {
                Log.i("_ProcessDetectResult：", "检测到相同弦/键");
                if(txCore.TxGetAutoDetectMode() == TxConstants.AM_Default)
                    _showPlayingKeyandNote(TuningActivityHelper.normalShow);
            }
        } else if ((nDetectResult & TxConstants.DETECTRESULT_AUDIO_I) != 0) {  //大信号
            _showToneState(toneInvalid);
            if ((nDetectResult & TxConstants.DETECTRESULT_EXCEEDRANGE) != 0)
                _showNotification(App.getContext().getString(R.string.NOTICE_EXCEEDRANGE), 1);
        }

        // Quick detection sends an interim, unfinished result with instability -1.
        if ((nDetectResult & TxConstants.DETECTRESULT_QUICKDET) != 0) {
            _showDetectResult(true, detecteddeviation, false, -1);
        }
    }

    /**
     * Deviations collected for the wrong-pin check; cleared after each check or when the core's
     * valid count is 0.
     */
    private ArrayList<Float> detectRecoreds = new ArrayList<>();
    private final static float detecterror = 0.2f;
    private final static float trebledetecterror = 0.3f;

    /**
     * Uses 0.3 cents for treble strings and 0.2 otherwise; once the history reaches the configured
     * count, a run with every step and the total drift within that limit means the pitch is not
     * moving, so a wrong-pin hint is shown.
     */
    private void _noticeWrongString(float detecteddeviation) {
        float detecterror;
        if(txCore.TxGetValidDetectCounts() == 0) detectRecoreds.clear();
        if(txCore.TxIsTrebleString(txCore.TxGetInsPlayingString()))
            detecterror = trebledetecterror;
        else
            detecterror = TuningActivityHelper.detecterror;
        detectRecoreds.add(detecteddeviation);
        if (PianoSettingsHelper.isNoticeWrongString()
                && detectRecoreds.size() == PianoSettingsHelper.getNoticeWrongStringNum()) {
            boolean steady = true;
            for (int i = 1; i < detectRecoreds.size(); i++) {
                if (Math.abs(detectRecoreds.get(i) - detectRecoreds.get(i - 1)) > detecterror) {
                    steady = false;
                    break;  // 有一个不同就不提示
                }
            }
            // Also catches slow drift: 5.0, 5.15, 5.3 passes every step at 0.2 but drifts 0.3
            // overall, so it is not steady.
            steady = Math.abs(detectRecoreds.get(detectRecoreds.size()-1)-detectRecoreds.get(0))> detecterror ? false : steady;
            if (steady) {
                _showNotification(App.getContext().getString(R.string.may_be_tuning_wrong_pin), 2);
            }
            detectRecoreds.clear();
        }
    }

    // 函数名：_showDetectResult
    // 描述：检测完成后的结果显示
    private void _showDetectResult(boolean show, float result, boolean finished, float instability) {
        // Unpurchased users see 0 on non-demo keys and a result clamped to ±100, so 130 becomes
        // 100.
        boolean purchase = PianoSettingsHelper.isPurchase();
        if (!purchase) {
            if (isNotDemoKey()) //不回传需调的键
                result = 0;
            else { //如果实际偏差大于100
                if (result >= 100) {
                    result = 100;
                } else if (result <= -100) {
                    result = -100;
                }
            }
        }
        // 如果调准即上一次视唱检测完成
        int tuningstate = 0;
        // Stays 0 unless the result is both shown and finished; -1 hides the state, otherwise
        // getTuningState yields 1 when the deviation is within tolerance.
        if(finished && show)
            tuningstate = ((!purchase && isNotDemoKey())||!PianoSettingsHelper.isTuningAccuracyNoticeEnable()) ?
                    -1 : getTuningState(result);    //-1表示不显示状态。
        MessageDetectResultsContent content = new MessageDetectResultsContent();
        content.show = show;
        content.result = result;
        content.finish = finished;
        content.tuningstate = tuningstate;
        content.instability = instability;
        ////////////////////////////////////////////////
        Message.obtain(mActivityHandler, ActivityMsgType_ShowDetectResult, content).sendToTarget();
    }

    private void _showToneState(int state) {
        // State goes in arg1; arg2 is unused.
        Message.obtain(mActivityHandler, ActivityMsgType_showToneState, state, 0)
                .sendToTarget();
    }

    private void _showNotification(String sNotification, int type) {
        // Notice type in arg1 and text in obj.
        Message.obtain(mActivityHandler, ActivityMsgType_showNotification, type, 0, sNotification)
                .sendToTarget();
    }

    // 定义存储检测到的按键和弦等信息的消息体
    public static class MessageDetectResultsContent {
        boolean show;       // 是否显示
        float result;    // 检测完成后的结果（相对偏差）
        boolean finish;     // 是否检测完成
        int tuningstate; // 调准状态
        float instability;       //不确定值
    }

    // 函数名：_showPlayingKeyandNote
    // 描述：检测到键移后，回传UI

    /*
    1：正在检查未知音信息，按常规显示
    2：按键确定，按常规显示
    4：正在检查新音信息，只显示音符，不显示自动标注
    */
    public void _showPlayingKeyandNote(int show) {
        // arg1 carries the show mode, arg2 the string index and obj the note symbol from the core.
        short playString = txCore.TxGetInsPlayingString();
        String sNote = txCore.TxGetNoteSymbal(playString, (short)-1, (short)-1, true);
        Message.obtain(mActivityHandler, ActivityMsgType_ShowKeyAndNote, show, playString, sNote)
                .sendToTarget();
    }

    private void _showPitchAutoRecogMode(int newMode) {
        short keyIndex = txCore.TxGetInsPlayingString();
        String sNote = txCorePipe.getPlayingNoteName();
        Message.obtain(mActivityHandler, ActivityMsgType_ShowPitchAutoRecogMode, newMode, keyIndex, sNote)
                .sendToTarget();
    }

    public int getAutoDetectMode() {
        return txCore.TxGetAutoDetectMode();
    }

    /**
     * Returns 0 unless the partial quality is negative, then +1 for a positive detected deviation
     * and -1 otherwise.
     */
    public static int getBeatChange() {
        int q = txCore.TxGetPartialQuality();
        int change = 0;
        if (q < 0) {
            change = txCore.TxGetDetectedDeviation() > 0 ? 1 : -1;
        }
        return change;
    }

    public int getTuningState(float curdeviation) {
        // Unison uses a fixed 1-cent tolerance, other strings the user setting; with accuracy 2, a
        // deviation of -1.5 returns 1, while exactly 2 returns 0.
        float tuningerror = txCore.TxIsUnison() ? 1 : PianoSettingsHelper.getTuningAccuracy();
        if (Math.abs(curdeviation) < tuningerror)
            return 1;
        else return 0;
    }

    /**
     * 获取整架钢琴未检测到的弦序数
     *
     * @return (0已调准 1没基音或偏差太大)
     */
    public short[] getUndetectedKeys() {
        // Core strings are 1-based while the array is 0-based; entry [0] is the detected pitch,
        // where 0 means none, and [1] the deviation, with 1 marking untuned or undetected.
        short strCount = txCore.TxGetInsStringCount();
        float tuningerror = PianoSettingsHelper.getTuningAccuracy();
        short[] result = new short[strCount];
        for (short si = 0; si < strCount; si++) {
            float[] pitch_deviation = txCore.TxGetInsDetectedDeviation((short) (si + 1));
            if (pitch_deviation != null) {
                short pitch = (short) Math.round(pitch_deviation[0]);
                if (pitch == 0 || Math.abs(pitch_deviation[1]) > tuningerror) {
                    result[si] = 1;
                } else result[si] = 0;
            } else result[si] = 1;
        }
        return result;
    }

    @Override
    public void finalize() {
    }

    public void pauseDetection() {
        txCorePipe.pauseAudioWave();
    }

    public void resumeDetection() {
        txCorePipe.resumeAudioWave();
    }

    public boolean isPauseDetection() {
        return txCorePipe.isPausingDetection();
    }

    /**
     * Stops for good after three notices; restarts the history when the core's valid count is 1,
     * then evaluates the whole growing list on each new record once it exceeds 8 entries.
     */
    private void _analyseTuning(float detecteddeviation) {
        SharedPreferences shares = App.getContext().getSharedPreferences("detecting helper", Context.MODE_PRIVATE);
        int notice_times = shares.getInt(key_notice_tuning, 0);
        if (notice_times >= AnalyseNoticeNumber) return;
        if(txCore.TxGetValidDetectCounts() == 1) tuningRecoreds.clear();
        tuningRecoreds.add(detecteddeviation);
        if (tuningRecoreds.size() > TuningNumber) {
            float absAverage = 0, average = 0, peakNum = 0;
            boolean allUpperZero = true;
            for (int idx = 0; idx < tuningRecoreds.size(); idx++) {
                float curdeviation = tuningRecoreds.get(idx);
                average += curdeviation;
                absAverage += Math.abs(curdeviation);
                if (idx == 0)
                    allUpperZero = curdeviation > 0;
                else {
                    if ((allUpperZero && curdeviation < 0) || (!allUpperZero && curdeviation >= 0)) {
                        allUpperZero = !allUpperZero;
                        peakNum++;
                    }
                }
            }
            average /= tuningRecoreds.size();
            absAverage /= tuningRecoreds.size();
            if ((absAverage > 1 && average < 2 && peakNum >= TuningNumber * 0.5)
                    || peakNum * TuningNumber >= 80) {
                SharedPreferences.Editor editor = shares.edit();
                editor.putInt(key_notice_tuning, ++notice_times);
                editor.apply();
                _showNotification(App.getContext().getString(R.string.tuning_method_isnot_stable), 2);
            }
        }

    }
}
