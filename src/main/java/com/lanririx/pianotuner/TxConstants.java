/*
 * Integer codes shared by the tuning core pipe and TuningActivityHelper: MSG_ message codes,
 * negative notice codes, AM_ detection modes and DETECTRESULT_ flags combined into a single result
 * int.
 */
package com.lanririx.pianotuner;

public final class TxConstants {
    public static final int MSG_ModeChanged = 0x7;
    public static final int MSG_PauseDetection = 0xE;
    public static final int MSG_ChangeString = 0x4;
    public static final int MSG_Finish = 0x2;
    public static final int MSG_StringChanged = 0x5;
    public static final int Msg_GetBuffer = 0x1;
    public static final int MSG_ChangeMode = 0x6;
    public static final int MSG_ChangeUnison = 0x8;
    public static final int MSG_UnisonChanged = 0x9;
	public static final int MSG_NoticeMuteUnison = 0x0A;
    public static final int MSG_ResumeDetection = 3;
	//////////////////////////////////////////////////////////////////////////
    public static final int NoticeMuteUnison = -3;		// 静音不同弦
    public static final int NoticeChangedPitchRecognitionMode = -2; // 识别模式发生改变。
    public static final int NoticeChangedPlayingKey = -1;// 键发生改变。

    //////////////////////////////////////////////////////////////////////////////////
	// 检测模式定义
    public static final int AM_Default = 0x0;		// 默认检测模式（用户设置）
    public static final int AM_PitchDetect = 0x1;	// 音高检测
    public static final int AM_DetectInsIHS = 0x3;	// 检测钢琴基准点
    public static final int AM_InsDiagnosis = 0x6;	// 钢琴诊断
    //////////////////////////////////////////////////////////////////////////////////
    // 检测回传结果
    public static final int DETECTRESULT_NONE = 0x0;
    /**
     * Each flag occupies its own bit so several can be ORed into one result; the helper tests bit
     * 5 (value 32) directly as the valid-signal flag.
     */
    public static final int DETECTRESULT_NEWSTRING = 0x1;       // 当前检测弦与上一次检测不同
    public static final int DETECTRESULT_SAMESTRING = 0x1 << 2; // 当前检测弦与上一次检测相同
    public static final int DETECTRESULT_QUICKDET = 0x1 << 3;   // 快速检测
    public static final int DETECTRESULT_AUDIO_B = 0x1 << 4;
    public static final int DETECTRESULT_AUDIO_I = 0x1 << 6;    // 无效信号
    public static final int DETECTRESULT_AUDIO_E = 0x1 << 7;
    public static final int DETECTRESULT_EXCEEDRANGE = 0x1 << 1;// 设定频率范围之外的信号。
    public static final int DETECTRESULT_AUDIO_AMP = 0x1 << 8;
    public static final int DETECTRESULT_LOWPRICESE = 0x1 << 9; // 低精度
    public static final int DETECTRESULT_CHANGESTRING = 0x1 << 10;
    public static final int DETECTRESULT_DETECTINSIH = 0x1 << 12;
    public static final int DETECTRESULT_FINISHDETECTION = 0x1 << 14;
    public static final int DETECTRESULT_COMPLETE = 0x1 << 15;	// 检测完成
    /**
     * Private constructor blocks instantiation; the class holds only static constants.
     */
    private TxConstants() {}
}
