package com.lanririx.pianotuner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

/**
 * Drives the per-key detection dialogue: results from the detection core arrive on a private
 * helper thread and are turned into comment, key, detect-switch and message-box messages posted to
 * the activity handler passed to initDetectingHelper.
 */
public class DetectTuningCurveHelper {
    private static final String key_auto_detect_mode = "auto detect mode";      // 自动检测模式的参数键

    /////////Send to Audio wave View Message code
    public final static int ACTION_TYPE_WORONGKEY = 1;              // 发送至音频视图的信息类型，更换琴键
    /**
     * The inst meaning differs per action type: here inst 0 replays the key and any other value
     * discards it, while for ACTION_TYPE_DISCARDED inst 0 removes the key and any other value
     * replays it.
     */
    public final static int ACTION_TYPE_TONE_INSTABLE = 2;         // 信号不稳定     Inst 0, re-play; Inst 1, Discard
    public final static int ACTION_TYPE_DISCARDED = 3;             // 弹除特定半音或丢弃当前半音  Inst 0, Discard; Inst 1, re-play
    public final static int ACTION_TYPE_FINISHDETECT = 4;          // 完成检测
    public final static int MESSAGE_NOTHING = 0;                // action type : none need to process
    public final static int MESSAGE_TOAST = 1;                  // action type : just show Comment
    public final static int MESSAGE_ACTION = 2;                 // message to user, user selection required


    public final static int MESSAGE_FINSISH = 3;
    public final static int MESSAGE_NOTICE_OK = 4;              // notice message, confirmed with OK
    /**
     * Result codes handed to showInsIHDetectResults2; any other value falls to its default branch,
     * which asks for the key to be played again.
     */
    public final static int IH_Incomplete = 0;      //  不完整的的检测；正在进行获取数据的过程
    public final static int IH_Complete = 1;        //  单个琴键完整检测
    public final static int IH_Inconsistent = 2;    //  出现不稳定信号
    public final static int IH_DeficientHars = 3;   //  出现微分谐波波缺失
    public final static int IH_Discard = 4;         //  出现丢弃峰值
    public final static int IH_Error = 5;           // 检测过程出现错误
    public final static int IH_Invalid = 6;         //  非设定范围内的琴键检测
    public final static int IH_IF = 7;              //  频率错误

    public static final int ActivityMsgType_ShowComment = 1;    // 在页面上显示出检测结果等提示信息
    public static final int ActivityMsgType_ShowDetectOn = 2;   // 检测开关
    public static final int ActivityMsgType_ShowDetectKey = 3;  // 刷新当前检测的目标键值。
    public static final int ActivityMsgType_ShowMessageBox = 4; // 显示消息对话框，询问用户进行下一步操作或选择。

    private HandlerThread mDetectCurveHlpThread;

    TxCorePipe txCorePipe = TxCorePipe.getInstance();

    Handler mActivityHandler;

    public DetectTuningCurveHelper() {

    }

    public void initDetectingHelper(Handler activityHandler) {
        mActivityHandler = activityHandler;

        // 初始化辅助线程
        initHandlerThread();
    }

    /**
     * Saves the core's current auto detect mode into the "detecting helper" preferences; apply()
     * writes asynchronously, so a read right after may still see the old value.
     */
    public static void storeAutoMode(Context context) {
        SharedPreferences helperSp = context.getSharedPreferences("detecting helper", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefer = helperSp.edit();
        int mod = TxCorePipe.txCore.TxGetAutoDetectMode();
        sharedPrefer.putInt(key_auto_detect_mode, mod);
        sharedPrefer.apply();
    }

    /**
     * -1 is the "never stored" default, so a stored mode of -1 is indistinguishable from none and
     * is not applied.
     */
    public static void restoreAutoMode(Context context) {
        SharedPreferences helperSp = context.getSharedPreferences("detecting helper", Context.MODE_PRIVATE);
        int mod = helperSp.getInt(key_auto_detect_mode, -1);
        if (mod != -1) {
            TxCorePipe.txCore.TxChangeAutoDetectMode(mod);
        }
    }

    /**
     * Must run before any detection starts, because the core posts results through
     * txCorePipe.mHelperHandler; calling it twice starts a second thread and replaces the handler.
     */
    private void initHandlerThread() {// 创建一个线程，作为检测页面的帮助线程。
        mDetectCurveHlpThread = new HandlerThread("detect curve help");
        mDetectCurveHlpThread.start();
        txCorePipe.mHelperHandler = new Handler(mDetectCurveHlpThread.getLooper()) {//这样配置将等待队列将转到检测帮助线程上。
            @Override
            public void handleMessage(Message msg) {
                // A lone strong-signal flag is ignored; every other what is a bit-flag command
                // word and arg1 is the result code.
                if (msg.what != TxConstants.DETECTRESULT_AUDIO_AMP) {  // 256 以外的消息均为检测结果
                    Log.i("检测页面帮助线程", "接收到检测结果处理信息");
                    _ProcessIHDetectResult(msg.what, msg.arg1);
                }
            }
        };
    }

    /**
     * Writes the current instrument model back after any IH reset so the reset survives the
     * session.
     */
    private void _persistInsModel() {
        TxCorePipe.txCore.updateInstrument(TxCorePipe.txCore.TxGetInsInfo(), null, false);
    }

    public void UI_ResetStringIH(short key) {
        TxCorePipe.txCore.TxResetStringIH(key);     // reset ih & detection count of the key

        _persistInsModel();
    }

    public void UI_ResetAllStringIH() {
        TxCorePipe.txCore.TxResetIHAllStrings();
        TxCorePipe.txCore.TxEnableInsStretch(false);
        TxCorePipe.txCore.TxResetDetectRecord((short) 0);   // reset all detect key
        TxCorePipe.txCore.setInsStretchTime(0);
        _persistInsModel();
    }

    /**
     * Has a side effect when not complete: selects the next detectable key as the playing string
     * and calls TxSetDetection(0), so callers use it both as a test and to advance.
     */
    public boolean UI_IsIHDetectComplete() {

        if (TxCorePipe.txCore.TxIsIHDetectionComplete())
            return true;

        short key = TxCorePipe.txCore.TxGetIHNextString(true, true);//  get next detectable key
        TxCorePipe.txCore.TxSetInsPlayingString(key);
        TxCorePipe.txCore.TxSetDetection(0);
        return false;
    }

    public int UI_SetCurStringDetectCompelete() {
        return TxCorePipe.txCore.TxSetIHStringComplete();
    }

    /**
     * Returns 0 on success, 2 when every key is already detected, 1 when the wave view refuses to
     * start, and -1 when stopping fails.
     */
    public int UI_StartDetect(boolean start) {
        if (start) {
            // The app mode is set before the completeness check, so it stays on detection even
            // when 2 is returned.
            TxCorePipe.txCore.TxSetAppMode(TxConstants.AM_DetectInsIHS);//检测模式
            if (UI_IsIHDetectComplete()) {
                return 2;     //错误种类：重复检测
            }

            if (!txCorePipe.beginDetection(true, TxConstants.AM_DetectInsIHS)) {      // start audio wave view to detect
                // should not happen, if new detection was allowed.
                // 如果前次检测没有正确停止，可能出现此状态
                return 1;
            }

            _showDetectString();//第一根弦的两个标志都是亮的:
            _showDetectComment(App.getContext().getString(R.string.KEY_T2_STRIKE));


            _setDetect(true);
        } else {
            if (!txCorePipe.beginDetection(false, 0))      // stop audio wave view
                return -1;
            _setDetect(false);
        }
        return 0;
    }

    /**
     * Keys 16 to 64 inclusive are never removed; a discard on them falls back to re-detecting the
     * key.
     */
    private boolean canRemoveStretchKey() {
        boolean ret = true;
        short key = TxCorePipe.txCore.TxGetInsPlayingString();
        if (key >= 16 && key <= 64)
            ret = false;
        return ret;
    }

    /// <summary>
    /// 丢弃当前半音; 或者弹除当前半音。
    /// </summary>
    /// <param name="type"></param>
    /// <param name="inst">点击选项，0, 第一选项；1：取消；</param>
    /// <param name="ret">返回结果，用于传递到算法接口函数</param>
    public void UI_ViewAction(int type, int inst, int ret) {
        boolean finish = false;

        if (type == ACTION_TYPE_WORONGKEY) {    // fix the error of  keys selection
            if (inst == 0) {     // accept it; showInsIHDetectResults2 already finishes, resumes or waits for a box.
                showInsIHDetectResults2(ret);
                return;
            } else {  //ignore this detect
                short key = UI_GetCurString();
                UI_ResetStringIH(key);
            }
        } else if (type == ACTION_TYPE_TONE_INSTABLE) {     // process unstable signal
            short key = UI_GetCurString();
            if (inst == 0) {//retry
                UI_ResetStringIH(key);//重弹
                _showDetectComment(App.getContext().getString(R.string.KEY_T2_PLAY_AGAIN));
            } else {//discard
                // 1. shift next string, and mark current string resolved.
                // 2. if detecting is completed, quit.
                if (UI_SetCurStringDetectCompelete() == 0) {
                    if (!UI_IsIHDetectComplete()) {
                        _showDetectString();//下一个检测键
                    } else finish = true;
                } else {
                    if (canRemoveStretchKey() && TxCorePipe.txCore.TxRemoveIHString((short) 0)) {//丢弃
                        if (!UI_IsIHDetectComplete()) {
                            _showDetectString();//下一个键
                            _showDetectComment(App.getContext().getString(R.string.KEY_T2_STRIKE));
                        } else finish = true;
                    } else {
                        UI_ResetStringIH(key);//重新检测
                        _showDetectComment(App.getContext().getString(R.string.KEY_T2_PLAY_AGAIN_OR_REMOVE));
                    }
                }
            }
        } else if (type == ACTION_TYPE_DISCARDED) { // process discarded
            if (inst == 0) {    // goto next key detecting or quit if it's done
                if (canRemoveStretchKey() && TxCorePipe.txCore.TxRemoveIHString((short) 0)) {
                    if (!UI_IsIHDetectComplete()) {
                        _showDetectString();//下一个键
                        _showDetectComment(App.getContext().getString(R.string.KEY_T2_STRIKE));
                    } else finish = true;
                } else {
                    _showDetectComment(App.getContext().getString(R.string.KEY_T2_TONE_INSTABLE));
                    short key = TxCorePipe.txCore.TxGetInsPlayingString();
                    UI_ResetStringIH(key);
                }
            } else {//retry
                short key = TxCorePipe.txCore.TxGetInsPlayingString();      // get current play key
                UI_ResetStringIH(key);//重弹
            }
        }
        // Runs for every action but an accepted wrong key; with finish false it resumes the wave
        // view and turns detection back on.
        _finishDetect(finish, true);
    }

    /**
     * The complete bit (one key finished) returns early, so the B and I hints are shown only for
     * other words; the finish bit stops one pass and still lets those hints through.
     */
    private void _ProcessIHDetectResult(int cmdType, int ret) {
        if ((cmdType & TxConstants.DETECTRESULT_FINISHDETECTION) != 0) {   // 完成了一遍检测
            Log.i("调律检测页面帮助线程：", "收到完成一次检测消息。");
            txCorePipe.finishDetection(false);
        } else if ((cmdType & TxConstants.DETECTRESULT_COMPLETE) != 0) {// 已经完成一个琴键的检测。
            ShowInsIHDetectResults1(cmdType, ret);          // ret 使用了此值
            return;
        }
        if ((cmdType & TxConstants.DETECTRESULT_AUDIO_B) != 0) {//忽略的信号稳定性信号
            _showDetectComment(App.getContext().getString(R.string.KEY_T2_HOLDING));
        } else if ((cmdType & TxConstants.DETECTRESULT_AUDIO_I) != 0) {    // 显示需要重击
            _showDetectComment(App.getContext().getString(R.string.KEY_T2_STRIKE));
        }
    }

    /**
     * cmpl stops detection whether or not the keys are all done; the finish dialog appears only if
     * the completeness check passes. With cmpl false and renewDectInfo false, nothing resumes,
     * leaving the wait for a message-box answer.
     */
    private void _finishDetect(boolean cmpl, boolean renewDectInfo) {
        if (cmpl) {
            // This check also advances to the next key when detection is not yet complete.
            if (UI_IsIHDetectComplete())
            // 完成检测后，询问用户是否进入设计调律页面？
            {
                Log.i("_finishDetect：", "完成乐器检测；需要用户确认是否设计调律曲线。");
                _messageBox(App.getContext().getString(R.string.KEY_M_FINISHDETECT), MESSAGE_NOTICE_OK, ACTION_TYPE_FINISHDETECT, 0);
            } else
                Log.i("_finishDetect：", "程序或检测错误，无法继续检测。");

            Log.i("_finishDetect：", "完成乐器检测；停止检测。");


            UI_StartDetect(false);          // terminate hardware detection thread

        } else if (renewDectInfo) {
            txCorePipe.resumeAudioWave();    // continue audio wave view
            _setDetect(true);       // turn on detect signal
        }
    }

    /// <summary>
    /// 显示指定半音点的检测结果，出现的问题，以及需要用户进行处理的要求。
    /// </summary>
    /// <param name="type">检测命令</param>
    /// <param name="result">检测结果返回值：IH_Incomplete; IH_Complete; IH_Inconsistent; IH_DeficientHars; IH_Discard; IH_Invalid;</param>
    private void ShowInsIHDetectResults1(int type, int result) {
        _setDetect(false);          // turn off detect flag for processing audio data
        if ((type & TxConstants.DETECTRESULT_NEWSTRING) != 0) {    // wrong 偏差较大，需要用户确认。
            Log.i("ShowInsIHDetectResults1：", "检测偏差过大，需要用户确认。偏差=" + TxCorePipe.txCore.TxGetDetectedDeviation());

            _showDetectComment(App.getContext().getString(R.string.KEY_T2_WORONGKEY));
            _messageBox(App.getContext().getString(R.string.KEY_M_WORONGKEY), MESSAGE_ACTION, ACTION_TYPE_WORONGKEY, result);
        } else {
            showInsIHDetectResults2(result);
        }
    }

    /// <summary>
    /// 显示指定半音点的检测结果，出现的问题，以及需要用户进行处理的要求。
    /// </summary>
    /// <param name="result">检测结果返回值：IH_Incomplete; IH_Complete; IH_Inconsistent; IH_DeficientHars; IH_Discard; IH_Invalid;</param>
    private boolean showInsIHDetectResults2(int result) {
        boolean cmpl = true;
        boolean renew = false;
        switch (result) {
            case IH_Incomplete: //完成一个键的检测，但未达到检测次数
                Log.i("ShowInsIHDetectResults2：", "完成一个键的检测，但是没有达到检测次数；");
                _showDetectComment(App.getContext().getString(R.string.KEY_T2_PLAY_AGAIN));
                renew = true;
                cmpl = false;
                break;
            case IH_Complete: //完成检测，自动切换到下一个琴键
                Log.i("ShowInsIHDetectResults2：", "完成一个键的检测。");

                // 此时转换到下一键
                boolean isCmp = UI_IsIHDetectComplete();
                if (isCmp == false) {
                    _showDetectString();
                    _showDetectComment(App.getContext().getString(R.string.KEY_T2_STRIKE));
                    renew = true;
                    cmpl = false;
                    break;
                }
                // 这里肯定是true
                renew = true;
                break;
            case IH_Inconsistent: //信号不稳定
                Log.i("ShowInsIHDetectResults2：", "完成一个键的检测，但是信号不够稳定；");
                _showDetectComment(App.getContext().getString(R.string.KEY_T2_TONE_INSTABLE));
                _messageBox(App.getContext().getString(R.string.KEY_M_INCONSISTANT), MESSAGE_ACTION, ACTION_TYPE_TONE_INSTABLE, result);
                // Inconsistent and Discard leave detection paused; UI_ViewAction resumes it once
                // the user answers the box.
                renew = false;      // waiting for action
                cmpl = false;
                break;
            case IH_DeficientHars: //谐波微分不完整
                _showDetectComment(App.getContext().getString(R.string.KEY_T2_DEFICIENTHARS));
                renew = true;
                cmpl = false;
                break;
            case IH_Discard: //出现丢弃峰值
                //进入弹除状态.
                _showDetectComment(App.getContext().getString(R.string.KEY_T2_PLAY_AGAIN_OR_REMOVE));
                _messageBox(App.getContext().getString(R.string.KEY_M_PLAY_AGAIN_OR_REMOVE), MESSAGE_ACTION, ACTION_TYPE_DISCARDED, result);
                cmpl = false;
                renew = false;      // waiting for user action
                break;
            // cmpl stays true, so an error ends the whole detection session.
            case IH_Error: //检测错误，结束检测。
                _showDetectComment(App.getContext().getString(R.string.KEY_T2_DETECTERROR));

                renew = true;
                break;
            case IH_Invalid: //不是设定的检测键。
                Log.i("ShowInsIHDetectResults2：", "不是设定的检测弦；");
                _showDetectComment(App.getContext().getString(R.string.KEY_T2_INVALID_TONE));

                renew = true;
                cmpl = false;
                break;

            case IH_IF: //频率错误。
                Log.i("ShowInsIHDetectResults2：", "无效信号；");
                _showDetectComment(App.getContext().getString(R.string.KEY_T2_INVALID_TONE));

                renew = true;
                cmpl = false;
                break;

            default: //未知结果。重新检测这个键。
                Log.i("ShowInsIHDetectResults2：", "未知检测结果；");
                _showDetectComment(App.getContext().getString(R.string.KEY_T2_INVALID_TONE));

                renew = true;
                cmpl = false;
                break;
        }
        _finishDetect(cmpl, renew);
        return cmpl;
    }

    /**
     * Sends arg1 1 for on and 0 for off.
     */
    private void _setDetect(boolean on) {
        Message.obtain(mActivityHandler, ActivityMsgType_ShowDetectOn, on ? 1 : 0, 0).sendToTarget();
    }

    private void _showDetectString() {
        short key = TxCorePipe.txCore.TxGetInsPlayingString();
        String keyStrName;
        // Both flags on shows index and note name; index alone shows the index; otherwise the note
        // name is shown even when both flags are off.
        if (PianoSettingsHelper.isShowKeyIndex() && PianoSettingsHelper.isShowNoteName())
            keyStrName = App.getContext().getString(R.string.T1_PLAYKEY, (int) key, txCorePipe.getPlayingNoteName());
        else if (PianoSettingsHelper.isShowKeyIndex())
            keyStrName = App.getContext().getString(R.string.T1_PLAYKEY0, (int) key);
        else
            keyStrName = App.getContext().getString(R.string.T1_PLAYKEY1, txCorePipe.getPlayingNoteName());
        Message.obtain(mActivityHandler, ActivityMsgType_ShowDetectKey, keyStrName).sendToTarget();
    }

    private void _showDetectComment(String com) {
        Message.obtain(mActivityHandler, ActivityMsgType_ShowComment, com).sendToTarget();
    }

    private void _messageBox(String message, int msgtype, int actiontype, int ret) {
        MessageBoxContent msgbox = new MessageBoxContent();
        msgbox.actiontype = actiontype;
        msgbox.message = message;
        msgbox.msgtype = msgtype;
        msgbox.result = ret;
        Message.obtain(mActivityHandler, ActivityMsgType_ShowMessageBox, msgbox).sendToTarget();
    }

    public short UI_GetCurString() {
        return TxCorePipe.txCore.TxGetInsPlayingString();
    }

    public void pauseDetection() {
        txCorePipe.pauseAudioWave();
    }

    public void resumeDetection() {
        txCorePipe.resumeAudioWave();
    }

    public static class MessageBoxContent {
        String message = "";
        int msgtype;
        int actiontype;
        int result;
    }
}
