/*
 * Holds the screen's mode and turns the activity's requests into calls on the tuning core reached
 * through TxCorePipe.txCore. Curve reads give empty arrays or 0 unless the instrument uses a
 * stretch curve (or, for keys and single values, the mode is create). Saves and resets write the
 * instrument back with updateInstrument. A successful save in create mode enables the stretch in
 * the core and moves the mode to edit.
 */
package com.lanririx.pianotuner;

import android.content.Context;
import android.util.Log;

import com.lanririx.txcorelib.TxCore;

import java.util.Date;

public class ResultActivityHelper {

	/**
	 * Mode values are compared only with == and !=. 0 is also what a missing intent extra yields.
	 */
	public static final int EditStretchMode_showDetectResults = 0 ;
	public static final int EditStretchMode_editCurve = 1 ;
	public static final int EditStretchMode_createCurve = 2 ;

	private int _iStretchEditMode = EditStretchMode_showDetectResults;

	public Context mActivityContext;

	public void UI_SetStretchEditMode(int mode){
		_iStretchEditMode = mode;
	}

	public int getStretchEditMode(){
		return _iStretchEditMode;
	}


	/**
	 * Returns keys 1..N, where N is the core's string count, in create mode or when the instrument
	 * uses a stretch. Otherwise it returns an empty array, which makes drawCurves stop.
	 */
	public int[] UI_GetStretchKeyList(){
		int[] keyList = new int[0];
		if(_iStretchEditMode == EditStretchMode_createCurve || TxCorePipe.txCore.TxIsInsUseStretch()){
			keyList = new int[TxCorePipe.txCore.TxGetInsStringCount()];
			for(int i=0; i<keyList.length;i++){
				keyList[i] = i+1;
			}
		}
		return keyList;
	}


	/**
	 * Copies the core's stretch values into a new array. It is empty unless the instrument uses a
	 * stretch, whatever the mode.
	 */
	public float[] UI_GetStretchValList(){
		float[] ret = new float[0] ;
		if(TxCorePipe.txCore.TxIsInsUseStretch()) {
			TxCore.JInsStretch stretch = TxCorePipe.txCore.TxGetInsStretch(false);
			ret = new float[stretch.stretchVals.length];
			float[] vallist = stretch.stretchVals;
			System.arraycopy(vallist, 0, ret, 0, vallist.length);
		}
		return ret ;
	}

	//获得单弦（或单个key）的调整值
	public float UI_GetStretchVal(short stringno){
		// Returns 0 outside create mode when no stretch is used, and for string numbers outside
		// 1..count. Key n reads slot n-1.
		float ret = 0;
		if(_iStretchEditMode == EditStretchMode_createCurve || TxCorePipe.txCore.TxIsInsUseStretch()) {
			if(stringno < 1 || stringno > TxCorePipe.txCore.TxGetInsStringCount())
				return 0 ;
			TxCore.JInsStretch stretch = TxCorePipe.txCore.TxGetInsStretch(false);
			ret = stretch.stretchVals[stringno-1];
		}
		return ret ;
	}

	/**
	 * Runs the core's curve estimation and returns its status code unchanged.
	 */
	public static int UI_GetCurveDetectionResult(){

		return TxCorePipe.txCore.estimatePianoTuningCurve();
	}


	//=============================================================================
	public float[] UI_GetDeviation(int stringno){
		return TxCorePipe.txCore.TxGetInsDetectedDeviation((short)(stringno));
	}
	//取得instrument整体偏移音分
	public float UI_GetInsOffset(){
		return TxCorePipe.txCore.getInsPitchOffset() ;
	};


	//=============================================================================

	public String UI_GetNoteName(short stringno){
		//ALL列表
		return TxCorePipe.txCore.TxGetNoteSymbal(stringno, (short)-1, (short)-1, true);
	}


	/**
	 * Out-of-range key numbers are ignored. With isStartBorder, key 1 passes spans 0 (left) and 24
	 * (right), and the last key passes 24 and 0. Every other call passes 0 and 0.
	 */
	public void UI_ModifyStretchKey(short j, float val, boolean isStartBorder){
		//一个键调整的偏移复杂处理，在Core里面处理。
		if(j <= 0 || j > TxCorePipe.txCore.TxGetInsStringCount())
			return ;
		short nLeft  = 0;
		short nRight = 0;
		if(j == 1 && isStartBorder) {
			nLeft  = 0;
			nRight = 24;
		}
		else if(j == TxCorePipe.txCore.TxGetInsStringCount() && isStartBorder) {
			nLeft  = 24;
			nRight = 0;
		}
		TxCorePipe.txCore.adjustTuningCurve(j ,val ,nLeft,nRight);
	}

	/**
	 * Returns -2 when the core rejects the current stretch, otherwise updateInstrument's result.
	 * Only a 0 result in create mode enables the stretch and switches this helper to edit mode,
	 * which changes what later calls return.
	 */
	public int UI_SaveStretch(){
		//保存校音曲线
		if(!TxCorePipe.txCore.TxIsStretchValid(TxCorePipe.txCore.TxGetInsStretch(false)))
			return -2;
		TxCore.JTxInsInfo instrumentFull = TxCorePipe.txCore.TxGetInsInfo();
		int iRet =TxCorePipe.txCore.updateInstrument(instrumentFull, null, false);
		if(iRet == 0){
			if(_iStretchEditMode == EditStretchMode_createCurve) {
				TxCorePipe.txCore.TxEnableInsStretch(true);
				_iStretchEditMode = EditStretchMode_editCurve ;
			}
			else if(_iStretchEditMode == EditStretchMode_editCurve){
				Log.e("UI_SaveStretch", "应该已有调律曲线");
			}
		}
		return iRet ;
	}


	/**
	 * Outside results mode it also clears the strings, disables the stretch, restores the default
	 * detect strings and zeroes the stretch time. Every mode clears the detect record and writes
	 * the instrument back.
	 */
	public void UI_ResetDetect(){
		if(_iStretchEditMode != EditStretchMode_showDetectResults) { //重新检测为了计算平均值不需要还原设置
			TxCorePipe.txCore.TxResetIHAllStrings();
			TxCorePipe.txCore.TxEnableInsStretch(false);
			TxCorePipe.txCore.TxSetIHDefaultDetectStrings();
			TxCorePipe.txCore.setInsStretchTime(0);
		}
		TxCorePipe.txCore.TxResetDetectRecord((short)0);
		TxCorePipe.txCore.updateInstrument(TxCorePipe.txCore.TxGetInsInfo(), null, false);
	}


	//根据是正向还是负向，返回下一个被检测的键
	public int UI_GetNextDetectedKey(boolean highkey, int curstringNo){
		return TxCorePipe.txCore.getNextDetectedKey(highkey,curstringNo);
	}

	/**
	 * Types 1, 2 and 3 set 7, 13 or 25 strings from 4 to 76, spaced 12, 6 or 3 apart. Types -1 and
	 * -2 set 5 or 6 strings spaced 12. Any other type keeps the current table. With bEstimateCurve
	 * it also clears the strings, disables the stretch and resets the detect record. The
	 * instrument is always written back.
	 */
	public static void UI_SetDetectTuningCurveKeys(int type, boolean bEstimateCurve) {
		if(type == 1){
			final short[] offpitches = new short[]{4,16,28,40,52,64,76};
			TxCorePipe.txCore.TxSetIHDetectStringTable(offpitches);
		}
		else if(type == 2){
			final short[] offpitches = new short[]{4,10,16,22,28,34,40,46,52,58,64,70,76};
			TxCorePipe.txCore.TxSetIHDetectStringTable(offpitches);
		}
		else if(type == 3){
			final short[] offpitches = new short[]{4,7,10,13,16,19,22,25,28,31,34,37,40,43,46,49,52,55,58,61,64,67,70,73,76};
			TxCorePipe.txCore.TxSetIHDetectStringTable(offpitches);
		}
		else if(type == -1){
			final short[] offpitches = new short[]{16,28,40,52,64};
			TxCorePipe.txCore.TxSetIHDetectStringTable(offpitches);
		}
		else if(type == -2){
			final short[] offpitches = new short[]{16,28,40,52,64,76};
			TxCorePipe.txCore.TxSetIHDetectStringTable(offpitches);
		}

		if(bEstimateCurve){
			TxCorePipe.txCore.TxResetIHAllStrings();
			TxCorePipe.txCore.TxEnableInsStretch(false);
			TxCorePipe.txCore.TxResetDetectRecord((short)0);
		}

		TxCorePipe.txCore.updateInstrument(TxCorePipe.txCore.TxGetInsInfo(), null,false);
	}

	public   TxCore.JTxIntFloatStruct[] UI_GetDetectedKeys(){
		return TxCorePipe.txCore.TxGetInsDetectedKeys();
	}

	/**
	 * Always returns the epoch, time 0.
	 */
	public static Date getLastTuningCurveDate(){
		return new Date(0) ;
	}




}
