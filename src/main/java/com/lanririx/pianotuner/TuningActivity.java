/*
 * Runs the piano tuning screen. It starts microphone detection through a TuningActivityHelper and
 * draws what that helper reports back. Raw audio blocks go straight to the waveform view through a
 * listener. Everything else arrives as messages on messageHandler, whose handleMessage passes each
 * message type to a show method: key and note, deviation value, tone state, detect mode and
 * notices. onCreate binds the views, onStart rebuilds the undetected key list and starts
 * recording, and onPause/onResume pause detection and then restore the user's own pause choice. A
 * delayed DelayFinishAction message greys a finished result after 500 ms, and every newly drawn
 * result cancels it.
 */
package com.lanririx.pianotuner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.newventuresoftware.waveform.WaveformView;

import java.util.ArrayList;
import java.util.Objects;

/**
 * All detection state lives in tuningHelper. The activity only forwards button presses to it and
 * renders the messages it posts back.
 */
public class TuningActivity extends AppCompatActivity {

	/**
	 * Created during field initialisation, so txCorePipe and the helper exist before onCreate
	 * attaches the waveform listener and the handler to them.
	 */
	private TuningActivityHelper tuningHelper = new TuningActivityHelper();
	private RecyclerView undetectedKeyListView;
	/**
	 * Read only in onCreate, so a settings change takes effect here only when the activity is
	 * created again.
	 */
	private boolean showKeyIndex, showNoteName;

	ImageButton pauseButton;
	private TextView resultText1,resultText2,resultText21,resultTextDot,tuningStateIndicator;
	private ProgressBar signalQualityProgress;
	private TextView soundInstablityText,keyNoteText,unisonsInstructionText, unisonsPercentText;
	private WaveformView mRealtimeWaveformView ;
	/**
	 * Set in onCreate and on each manual key step. The next key shown through
	 * showPlayingKeyandNote uses it once to label the title as user selected, then clears it.
	 */
	private boolean userSelectedKey;
	private boolean userPaused;     // paused with the pause button when the screen went away
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置屏幕不休眠
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_tuning);
		// requireNonNull throws a NullPointerException if the theme supplies no action bar.
		Objects.requireNonNull(getSupportActionBar()).hide();
		//实时波形图
		mRealtimeWaveformView = findViewById(R.id.waveformView);
		//音频数据
		tuningHelper.txCorePipe.setAudioDataReceivedListener(new AudioDataReceivedListener() {
			@Override
			public void onAudioDataReceived(short[] data) {
				mRealtimeWaveformView.setSamples(data);
			}
		});
		// messageHandler is a field, so it is already built when this runs. The helper posts all
		// display messages to it.
		tuningHelper.initDetectingHelper(messageHandler);
		//未调音的琴键列表视图
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		undetectedKeyListView =  findViewById(R.id.undetectedkeys_recyclerView);
		undetectedKeyListView.setLayoutManager(linearLayoutManager);
		//键盘是否显示编号、音名
		showKeyIndex= PianoSettingsHelper.isShowKeyIndex();
		showNoteName=PianoSettingsHelper.isShowNoteName();

		pauseButton= findViewById(R.id.pause_imageButton);

		//结果数值文本框
		resultText1= findViewById(R.id.result1_textView2);
		resultText2= findViewById(R.id.result2_textView2);
		resultText21= findViewById(R.id.result21_textView2);
		resultTextDot= findViewById(R.id.result0_textView2);

		//键、音显示
		tuningStateIndicator = findViewById(R.id.result_accuracy_textView2);
		soundInstablityText= findViewById(R.id.signal_quality_textView);
		keyNoteText= findViewById(R.id.keynote_textView);
		keyNoteText.setText("");
		unisonsInstructionText = findViewById(R.id.unison_tuning_instruction_textView);
		unisonsPercentText =findViewById(R.id.unison_tuning_percent_textView);
		signalQualityProgress= findViewById(R.id.signalQualityProgress_progressBar);
		signalQualityProgress.setMax(100);
		//默认显示空的检测结果
		resultText1.post(new Runnable() {
			@Override
			public void run() {
				showDetectResult(false, 0,false,0,0);
			}
		});
		//横屏时隐藏标题行
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			(findViewById(R.id.detect_title_textView)).setVisibility(View.INVISIBLE);
			(findViewById(R.id.keynote_title_textView)).setVisibility(View.INVISIBLE);
			(findViewById(R.id.detected_keylist_title_textView)).setVisibility(View.INVISIBLE);
			(findViewById(R.id.title_layout)).setVisibility(View.GONE);
		}
		// Makes the first key shown after creation carry the "selected" title.
		userSelectedKey =true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Checked on every start, so switching the unison setting and returning updates both
		// titles.
		if (PianoSettingsHelper.isTuningUnisons()) {
			((TextView) findViewById(R.id.title_textView)).setText(R.string.unision_tuning);
			((TextView) findViewById(R.id.detect_title_textView)).setText(R.string.unisions_deviation);
		}
		// Rebuilt on each start so keys detected while the screen was away are reflected.
		_setUndetectedKeyList();
		// A negative beat value clears the unison instruction and empties the shared progress bar.
		_showUnisonNotice(-1,0,false);
		// Detection is started on every onStart. If the start or the permission check fails, only
		// a toast is shown.
		startAudioRecordingSafe();

		//暂停按钮的呼吸动画
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 0f);
		alphaAnimation.setDuration(1000);
		// A repeat count of 2 plays the fade three times, for 3 seconds in all. fillAfter then
		// leaves the button fully transparent.
		alphaAnimation.setRepeatCount(2);
		alphaAnimation.setFillAfter(true);     //动画结束后保持结束的状态

		pauseButton.startAnimation(alphaAnimation);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// userPaused was captured in onPause before detection was paused there, so a user pause
		// survives leaving and returning.
		if (userPaused) tuningHelper.pauseDetection();      // onStart's start resumes detection
		else tuningHelper.resumeDetection();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Must be read before pauseDetection below, which would otherwise make every stored value
		// paused.
		userPaused = tuningHelper.isPauseDetection();
		tuningHelper.pauseDetection();
	}

	/**
	 * Builds one entry per key so positions match the array. A nonzero entry at index i becomes
	 * the label i+1, and a zero entry becomes blank. For example, {0,3,0} gives ["", "2", ""].
	 */
	private void _setUndetectedKeyList(){
		ArrayList<String> dataList = new ArrayList<>();
		short[] undetectedKeyData= tuningHelper.getUndetectedKeys();
		for (int i=0;i<undetectedKeyData.length;i++){
			if(undetectedKeyData[i]!=0) {
				dataList.add(String.valueOf(i + 1));
			}else {
				dataList.add("");
			}
		}
		UndetectedKeysRecyclerViewAdapter undetectedKeyRecyclerViewAdapter = new UndetectedKeysRecyclerViewAdapter(this, dataList);
		undetectedKeyListView.setAdapter(undetectedKeyRecyclerViewAdapter);
	}
	private void startAudioRecordingSafe() {
		// The permission is only checked here, never requested. Without it detection is never
		// started.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			if (!tuningHelper.startDetection()){
				Toast.makeText(this, getString(R.string.start_tuning_ddetecting_error), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.No_microphone_permissions), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stops detection before finishing so recording does not outlive the screen.
	 */
	public void closeView(View view) {
		tuningHelper.stopDetection();
		finish();
	}

	/**
	 * Mode 0 (auto) ignores manual stepping, and showPitchAutoMode also disables both step buttons
	 * in that mode. The direction is +1 for up and -1 for down.
	 */
	private void changePianoKey (short displaydirection){
		if (tuningHelper.getAutoDetectMode()!=0) {
			userSelectedKey =true;
			tuningHelper.changeInsPlayingString((short) 0, displaydirection);
		}
	}
	public void pressKeyNoteUp(View v){changePianoKey((short) 1);	}
	public void pressKeyNoteDown(View v){changePianoKey((short) -1);}
	/**
	 * Modes 0, 1 and 2 match the highlights on button_fullrange, button_semirange and
	 * button_notrecognize in showPitchAutoMode. The helper reports the change back through
	 * ShowPitchAutoRecogMode.
	 */
	public void pressAutoButton(View view) {
		tuningHelper.changeAutoDetectMode(0);
	}
	public void pressSemiAutoButton(View view) {
		tuningHelper.changeAutoDetectMode(1);
	}
	public void pressNotRecgnizedButton(View view) {
		tuningHelper.changeAutoDetectMode(2);
	}
	public void pressHelpButton(View view) {
		// pop up help
		Intent intentHelp = new Intent(TuningActivity.this, HelpActivity.class);
		intentHelp.putExtra(HelpActivity.Help_Type, HelpActivity.fromTuning);
		startActivity(intentHelp);
	}

	/**
	 * The pause state is taken from the helper, not from the icon. Pausing shows the play icon and
	 * pulses it between 0.3 and 0.8 without end. Resuming shows the pause icon and fades it out in
	 * 200 ms.
	 */
	public void pressPauseButton(View view) {
		//- 监听录音否关闭-//
		if (!tuningHelper.isPauseDetection()) {
			pauseButton.setImageResource(R.drawable.play);
			//- 动画-//
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 0.8f);
			alphaAnimation.setDuration(1600);
			alphaAnimation.setRepeatCount(-1);    //-1 意味着一直动画效果
			alphaAnimation.setFillAfter(true);     //动画结束后保持结束的状态
			pauseButton.startAnimation(alphaAnimation);
			tuningHelper.pauseDetection();
		} else {
			pauseButton.setImageResource(R.drawable.pause);
			//-设置动画-//
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 0f);
			alphaAnimation.setDuration(200);
			alphaAnimation.setRepeatCount(0);
			alphaAnimation.setFillAfter(true);     //动画结束后保持结束的状态
			pauseButton.startAnimation(alphaAnimation);
			tuningHelper.resumeDetection();
		}
	}


	//显示当前的检测和提示
	private void showDetectResult(boolean show, float result, boolean finish,int tuningstate ,float instability){

		// Cancels any pending dimming so an older timer cannot grey out the value drawn now.
		messageHandler.removeMessages(DelayFinishAction);

		//字号随文本框大小变化
		float textSize;
		// The size comes from the box in pixels and is applied as dip. For example, a portrait
		// width of 380 gives 50. The second decimal uses half that size.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			textSize = resultText1.getHeight()/4.2f;
		} else {
			textSize = resultText1.getWidth()/7.6f;
		}
		resultText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize);
		resultText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize);
		resultText21.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize/2);

		boolean isTuningUnison = PianoSettingsHelper.isTuningUnisons();

		if (show) {
			String strResult;
			if(!isTuningUnison) {
				// For 3.456 the signed format gives "  +3.46" (padded to 7). The split below
				// yields "  +3", then "4", then "6". The decimal point is the separate
				// resultTextDot view. Unison mode drops the sign and leaves the second decimal
				// blank.
				strResult = String.format("%+7.2f", result);
			}else {
				strResult = String.format("%7.2f", result);
			}

			//整数部分、第一位小数、第二位小数分开显示
			resultText1.setText(strResult.substring(0, strResult.length() - 3));
			resultText2.setText(strResult.substring(strResult.length() - 2, strResult.length() - 1));
			if (!isTuningUnison ) {
				resultText21.setText(strResult.substring(strResult.length() - 1));
			}else{
				resultText21.setText("");
			}

			resultText1.setTextColor(getColor(R.color.dialog_white));
			resultText2.setTextColor(getColor(R.color.dialog_white));
			resultText21.setTextColor(getColor(R.color.dialog_white));
			resultTextDot.setTextColor(getColor(R.color.dialog_white));
			// Only a finished result schedules the 500 ms grey-out and shows the state mark plus
			// either the unison notice or the instability. A live value stays white.
			if (finish) {
				messageHandler.sendEmptyMessageDelayed(DelayFinishAction, 500);
				if(isTuningUnison) {
					_showUnisonNotice(instability, tuningstate, false);
				}else{
					_showSoundInstability(instability);
				}
				showTuningStateImage(tuningstate);
			}
		} else {
			// Placeholder digits in grey. All hint texts and the state mark are cleared too.
			resultText1.setText("  --");
			resultText2.setText("-");
			if (!isTuningUnison) {
				resultText21.setText("-");
			}else{
				resultText21.setText("");
			}

			resultText1.setTextColor(getColor(R.color.helptext_grey));
			resultText2.setTextColor(getColor(R.color.helptext_grey));
			resultText21.setTextColor(getColor(R.color.helptext_grey));
			resultTextDot.setTextColor(getColor(R.color.helptext_grey));
			//默认界面，去掉提示文本。
			_showUnisonNotice(-1,0,false);
			_showSoundInstability(-1);
			showTuningStateImage(-1);
		}
	}

	/**
	 * Runs from the DelayFinishAction message to mark the shown value as settled.
	 */
	private void finishHighlightResults() {
		//结果数值变灰
		resultText1.setTextColor(getColor(R.color.dialog_gray));
		resultText2.setTextColor(getColor(R.color.dialog_gray));
		resultText21.setTextColor(getColor(R.color.dialog_gray));
		resultTextDot.setTextColor(getColor(R.color.dialog_gray));
	}
	/**
	 * -1 hides the mark through alpha but keeps its text. 1 shows the green symbol, and any other
	 * value shows the grey symbol.
	 */
	private void showTuningStateImage(int tuningInfo){
		if(tuningInfo==-1) {
			//全都灭了。
			tuningStateIndicator.setAlpha(0);
		}else{

			tuningStateIndicator.setAlpha(1);
			if (tuningInfo == 1){
				tuningStateIndicator.setText(getString(R.string.tuning_accuracy_symbol));
				tuningStateIndicator.setTextColor(getColor(R.color.accuracy_green));
			}else{
				tuningStateIndicator.setText(getString(R.string.tuning_accuracy_symbol_grey));
				tuningStateIndicator.setTextColor(getColor(R.color.text_middle_grey));
			}
		}
	}

	//消息内容
	private final int  DelayFinishAction = -10000;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity.
	 * DelayFinishAction shares this switch with the helper's message types, so it must differ from
	 * each of them.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while the activity is finishing are dropped.
			if(!TuningActivity.this.isFinishing()) {
				switch (msg.what) {
					case TuningActivityHelper.ActivityMsgType_ShowKeyAndNote:
						// arg1 is the show status, arg2 the key index, obj the note name.
						showPlayingKeyandNote(msg.arg1, msg.arg2, (String) msg.obj,false);
						break;
					case DelayFinishAction:
						finishHighlightResults();
						break;
					case TuningActivityHelper.ActivityMsgType_ShowPitchAutoRecogMode:
						// toString throws if obj is null, so this message type needs a note
						// string.
						Log.e("显示改变自动模式","模式="+msg.arg1+"；键="+msg.arg2+"；音符="+msg.obj.toString());
						showPitchAutoMode(msg.arg1,msg.arg2,msg.obj.toString());
						break;
					case TuningActivityHelper.ActivityMsgType_ShowDetectResult:
						TuningActivityHelper.MessageDetectResultsContent messageDetectResultsContent =(TuningActivityHelper.MessageDetectResultsContent)(msg.obj);
						// obj is a MessageDetectResultsContent. The cast fails on anything else.
						showDetectResult(messageDetectResultsContent.show,messageDetectResultsContent.result,messageDetectResultsContent.finish,messageDetectResultsContent.tuningstate,messageDetectResultsContent.instability);
						break;
					case TuningActivityHelper.ActivityMsgType_showToneState:
						// arg1 is the sound state: invalid, valid, anything else means the sound
						// ended.
						show(msg.arg1);
						break;
					case TuningActivityHelper.ActivityMsgType_showNotification:
						// Shows obj as a notice. arg1 picks a toast (1), a plain dialog (2) or a
						// dialog with remind options (3). Other values show nothing.
						showNotification((String) (msg.obj),msg.arg1);
						break;
					default:
						Log.e("DetectingActivity消息错误", "没有定义。");

				}
			}

		}
	};
	/**
	 * The toast is pinned to the top, offset down by resultText1's on-screen y, so it appears over
	 * the result digits.
	 */
	private void showNotification(String notification, int position) {
		//--1 通知类型-//
		//notification	//notice.position是通知位置。
		if(position == 1) {
			//1 toast 短通知。
			//--- 获取显示通知的位置。---------
			int[] location = new int[2];
			resultText1.getLocationOnScreen(location);
			//--- 在特定位置显示通知。---------
			Toast toast = Toast.makeText(this,notification,Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, location[1]);
			toast.show();
		}else if(position == 2) {
			//2  Alert 长通知。
			AlertDialog.Builder notificationDialog = new AlertDialog.Builder(this);
			notificationDialog.setTitle(getString(R.string.notice));
			notificationDialog.setMessage(notification);
			notificationDialog.setPositiveButton(getString(R.string.close), null);
			notificationDialog.show();
		}else if(position == 3) {
			AlertDialog.Builder notificationDialog = new AlertDialog.Builder(this);
			notificationDialog.setTitle(getString(R.string.notice));
			notificationDialog.setCancelable(true); //返回键可关闭。
			notificationDialog.setMessage(notification);

			// The positive button passes 1 and the neutral button passes 0 to the helper. The
			// negative button only closes the dialog.
			notificationDialog.setPositiveButton(getString(R.string.auto_close_remind), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					tuningHelper.setNoticeDetectIH(1);
				}
			});
			notificationDialog.setNeutralButton(getString(R.string.not_remind_again), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					tuningHelper.setNoticeDetectIH(0);
				}
			});
			notificationDialog.setNegativeButton(getString(R.string.close), null);
			notificationDialog.show();
		}
	}
	/**
	 * Highlights the button whose mode matches and resets the other two. Mode 0 disables and
	 * half-dims both key step buttons and shows the unknown-key placeholder. Other modes show the
	 * key passed in. It ends by clearing the result so an old deviation does not show under the
	 * new mode.
	 */
	private void showPitchAutoMode(int autoMode, int keypressed, String noteString){
		findViewById(R.id.button_fullrange). setBackgroundColor(autoMode==0?getColor(R.color.button_highlight):getColor(R.color.button_background));
		((Button)findViewById(R.id.button_fullrange)).setTextColor		  (autoMode==0?getColor(R.color.button_text_highlight):getColor(R.color.button_text_normal));

		findViewById(R.id.button_semirange).setBackgroundColor((autoMode==1?getColor(R.color.button_highlight):getColor(R.color.button_background)));
		((Button)findViewById(R.id.button_semirange)).setTextColor((autoMode==1?getColor(R.color.button_text_highlight):getColor(R.color.button_text_normal)));

		findViewById(R.id.button_notrecognize).setBackgroundColor((autoMode==2?getColor(R.color.button_highlight):getColor(R.color.button_background)));
		((Button)findViewById(R.id.button_notrecognize)).setTextColor((autoMode==2?getColor(R.color.button_text_highlight):getColor(R.color.button_text_normal)));

		if(autoMode!=2){
		//semi-auto or auto
			((TextView)findViewById(R.id.keynote_title_textView)).setText(getString(R.string.keynote_title_autokey));
		}else{
			//user-selected Key Index:
			((TextView)findViewById(R.id.keynote_title_textView)).setText(getString(R.string.keynote_title_selected));
		}

		//按钮是否可以使能：
		if (autoMode==0){
			//Auto mode,
			findViewById(R.id.keydown_imageButton).setEnabled(false);
			findViewById(R.id.keydown_imageButton).setAlpha(0.5f);
			findViewById(R.id.keyup_imageButton).setEnabled(false);
			findViewById(R.id.keyup_imageButton).setAlpha(0.5f);
		}else{
			findViewById(R.id.keydown_imageButton).setEnabled(true);
			findViewById(R.id.keydown_imageButton).setAlpha(1.0f);
			findViewById(R.id.keyup_imageButton).setEnabled(true);
			findViewById(R.id.keyup_imageButton).setAlpha(1.0f);
		}

		//try to show the key  we locked in.
		if(autoMode!=0){
			showPlayingKeyandNote(TuningActivityHelper.normalShow, keypressed,noteString,true);
		}else{
			showPlayingKeyandNote(TuningActivityHelper.unknowNote,0,"",true);
		}
		//去掉结果显示。
		showDetectResult(false, 0,false,0,0);
	}
	//showStatus: 1 无键；2 显示识别的键；4 闪烁显示键
	@SuppressLint("SetTextI18n")
	private void showPlayingKeyandNote(int showStatus, int keyIndex, String noteName , boolean fromAutoModeChange) {
		// fromAutoModeChange only affects the title choice when userSelectedKey is false.
		String showstring="";
		int textColor= getColor(R.color.dialog_white);
		// Stops any blinking left over from an earlier new-key flash.
		keyNoteText.clearAnimation();

		// No key shows a placeholder shaped like the enabled fields: "--" for the index only,
		// "---" for the note only, "-- --" for both.
		if(showStatus==TuningActivityHelper.unknowNote){
			if(!showNoteName){
				showstring = "--";
			}else{
				if(!showKeyIndex){
					showstring = "---";
				}else{
					showstring = "-- --";
				}
			}
			textColor= getColor(R.color.dialog_gray_text);
		}else {
			// With both flags, key 49 and note "A4" show as "49 A4". When the index is off, the
			// note name alone is shown.
			if (showKeyIndex && showNoteName) {
				showstring = String.format("%d %s", keyIndex, noteName);
			} else if (showKeyIndex) {
				showstring = String.format("%d", keyIndex);
			}else{
				showstring = String.format("%s", noteName);
			}
			// normalShow only logs. showNewDetectedKey fades 0 to 1 in 200 ms, repeated 4 times,
			// so the new key blinks five times over 1 s. Other statuses set the text without
			// animation.
			if (showStatus==TuningActivityHelper.normalShow){
				Log.w("显示检测键和检测音级", keyIndex+ " "+noteName);
			}else if(showStatus==TuningActivityHelper.showNewDetectedKey){
				keyNoteText.setText(showstring);
				AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
				alphaAnimation.setDuration(200);
				alphaAnimation.setRepeatCount(4);
				keyNoteText.startAnimation(alphaAnimation);
			}
			//键音文本改变
			if (userSelectedKey){
				((TextView) findViewById(R.id.keynote_title_textView)).setText(getString(R.string.keynote_title_selected));
				userSelectedKey=false;
			}else{
				if(fromAutoModeChange) {
					//change to key then detect pitch.
					if(tuningHelper.getAutoDetectMode()==0) {
						((TextView) findViewById(R.id.keynote_title_textView)).setText(getString(R.string.keynote_title_autokey));
					}else{
						((TextView) findViewById(R.id.keynote_title_textView)).setText(getString(R.string.keynote_title_selected));
					}
				}else if(tuningHelper.getAutoDetectMode()==2){
					//检测音级模式，键是用户指定的。
					((TextView) findViewById(R.id.keynote_title_textView)).setText(getString(R.string.keynote_title_selected));
				}else{
					//检测键
					((TextView) findViewById(R.id.keynote_title_textView)).setText(getString(R.string.keynote_title_autokey));
				}
			}
		}
		// Set last so both branches share it. The placeholder comes out grey and a real key comes
		// out white.
		keyNoteText.setTextColor(textColor);
		keyNoteText.setText(showstring);
	}
	private void _showSoundInstability(float instability){
		//显示声音不稳
		if(instability > 0.5f && PianoSettingsHelper.isQualityNoticeOn(this)) {
			soundInstablityText.setText(getString(R.string.sound_instable));
		}else{
			soundInstablityText.setText("");
		}
		if (instability > 0.5f){
			signalQualityProgress.setProgressTintList(ColorStateList.valueOf(Color.rgb(168, 122, 69)));
		}else{
			signalQualityProgress.setProgressTintList(ColorStateList.valueOf(Color.rgb(155, 155, 155)));
		}

		// -1 rounds to -100, which ProgressBar clamps to its minimum of 0, emptying the bar.
		signalQualityProgress.setProgress(Math.round(instability * 100), false);
	}
	/**
	 * Shares signalQualityProgress with _showSoundInstability. The bar shows beat strength in
	 * unison mode and instability otherwise. Holding shows the hold prompt. A negative beat or
	 * detectType 1 clears the text. A beat of 0 or below 0.2 shows the no-beat or weak-beat text
	 * with an empty bar.
	 */
	private void _showUnisonNotice(float beatCurrent, int detectType, boolean isTuningHolding){
		boolean showBeatTexts=false;
		int beatChange;

		if (isTuningHolding) {
			unisonsInstructionText.setText(getString(R.string.KEY_T2_HOLDING));
			unisonsPercentText.setText("");
			signalQualityProgress.setProgress(0);
		}else{
			if((beatCurrent<0)||(detectType==1)) {
				unisonsInstructionText.setText("");
				signalQualityProgress.setProgress(0, true);
			}else{
				//显示音高文字信息（振动与否或振幅大小）
				if(beatCurrent==0) {
					unisonsInstructionText.setText(getString(R.string.no_beat));
					signalQualityProgress.setProgress(0, true);
				}
				else if(beatCurrent < 0.2) {
					unisonsInstructionText.setText(getString(R.string.weak_beat));
					signalQualityProgress.setProgress(0, true);
				}else{
					//显示百分比
					int beatPercent=Math.round(beatCurrent * 100);
					unisonsPercentText.setText(String.format("%d%%",beatPercent));
					signalQualityProgress.setProgress(beatPercent);
					//进度条灰度随拍音强度变化，最亮为188
					int colorvalue=Math.round(beatCurrent*255);
					if (colorvalue>188){
						colorvalue=188;
					}
					signalQualityProgress.setProgressTintList(ColorStateList.valueOf(Color.rgb(colorvalue,colorvalue, colorvalue)));
					showBeatTexts=true;//显示提示文本
				}
			}
		}
		//显示提示文本
		if (showBeatTexts) {
			//显示音高变化的提示信息
			String notice;
			// A positive change gives the turn_back text, a negative one keep_going, and zero asks
			// the user to wait.
			beatChange =TuningActivityHelper.getBeatChange();
			if (beatChange > 0) {
				notice = getString(R.string.turn_back);
			} else if (beatChange < 0) {
				notice = getString(R.string.keep_going);
			} else {
				notice = getString(R.string.Wait_Tuning);
			}
			//提示音动画
			unisonsInstructionText.clearAnimation();
			AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
			alphaAnimation.setDuration(200);
			alphaAnimation.setRepeatCount(3);
			unisonsInstructionText.startAnimation(alphaAnimation);
			//显示提示文本。
			unisonsInstructionText.setText(notice);

		}
	}
	// 显示检测结果
	private void show(int detectState) {
		//1 声音无效；0 声音有效；其他 声音结束
		if(detectState == TuningActivityHelper.toneInvalid){
			// Invalid and valid tones both clear the digits. The -1 values are unused because show
			// is false. A valid tone also shows the hold prompt in unison mode and cancels any
			// pending grey-out. Any other state means the sound ended, and the undetected list is
			// rebuilt from the helper's current data.
			Log.i("TuningActivity：", "显示声音状态:声音无效，需要立即关闭高亮状态、闪烁显示检测键、不显示检测结果数值");
			showDetectResult(false, 0,false,-1,-1);
		}else if(detectState == TuningActivityHelper.toneValid){
			Log.i("TuningActivity：", "声音有效，需要高亮提示，清除检测结果数值显示");
			showDetectResult(false, 0, false,-1,-1);
			if (PianoSettingsHelper.isTuningUnisons()){
				//同度调音时显示保持提示。
				_showUnisonNotice(0.0f,0,true);
			}
			messageHandler.removeMessages(DelayFinishAction);

		}else{
			Log.i("TuningActivity：", "声音结束");
			_setUndetectedKeyList();
		}
	}

}
