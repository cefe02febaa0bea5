/*
 * Runs the screen that listens through the microphone to detect a piano tuning curve, leaving the
 * detection work to DetectTuningCurveHelper and showing its progress. The helper reports back
 * through messageHandler with message types for comments, detected keys and message boxes, and
 * pushes raw audio buffers to the waveform view through the listener on its txCorePipe. onStart
 * begins detection, onResume and onPause resume and pause it, and onDestroy restores the auto mode
 * that onCreate stored. When the helper signals that detection is finished, the activity stops it
 * and either opens ResultActivity or shows an error and starts over.
 */
package com.lanririx.pianotuner;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.newventuresoftware.waveform.WaveformView;

import java.util.Objects;

/**
 * Detect tuning curve
 * - call DetectCurveHelper functions
 * - UI: show keys, messages (msgbox) and waveform
 */
public class DetectTuningCurveActivity extends AppCompatActivity {
    /**
     * One helper instance lives as long as the activity and is shared by every lifecycle callback
     * and dialog listener, so resets and restarts act on the same detection state.
     */
    private DetectTuningCurveHelper mDetectCurveHelper = new DetectTuningCurveHelper();

    private WaveformView mRealtimeWaveformView;
    private TextView messageOneTextView;
    private TextView messageTwoTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(FLAG_KEEP_SCREEN_ON,FLAG_KEEP_SCREEN_ON);//keep screen on

        setContentView(R.layout.activity_detect_tuningcurve);
        // requireNonNull makes a theme without an action bar fail here at once instead of with a
        // later null dereference.
        Objects.requireNonNull(getSupportActionBar()).hide();

        // The handler is handed over before any start call, so messages produced by detection have
        // somewhere to go.
        mDetectCurveHelper.initDetectingHelper(messageHandler);

        // Paired with restoreAutoMode in onDestroy; both are static and take this activity as
        // their context.
        DetectTuningCurveHelper.storeAutoMode(this);

        mRealtimeWaveformView = findViewById(R.id.waveformView);
        // Each buffer the pipe delivers replaces the samples drawn by the waveform view, giving a
        // live trace of the microphone input.
        mDetectCurveHelper.txCorePipe.setAudioDataReceivedListener(new AudioDataReceivedListener() {
            @Override
            public void onAudioDataReceived(short[] buffer) {
                mRealtimeWaveformView.setSamples(buffer);
            }
        });

        messageOneTextView = findViewById(R.id.textView_detectedkey);
        messageTwoTextView = findViewById(R.id.textView_detectnotice);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Both texts are cleared on every start so a key or comment from an earlier run is not
        // shown while a new one begins.
        messageOneTextView.setText("");
        messageTwoTextView.setText("");

        //A start result of 2 means a tuning curve was already detected; ask the user before starting over.
        int startResult = startDetection(true);

        if (startResult == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DetectTuningCurveActivity.this);
            builder.setTitle(getString(R.string.notice));
            builder.setMessage(getString(R.string.You_have_detected_a_tuning_curve__Do_you_want_to_start_a_new_detection));

            //If yes, reset and start a new detection
            builder.setPositiveButton(getString(R.string.myok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The helper state is reset before starting again; the second start result is
                    // not checked.
                    mDetectCurveHelper.UI_ResetAllStringIH();
                    startDetection(true);
                }
            });

            //If no, go to result page
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Passing false skips the result check and opens ResultActivity directly with
                    // the curve already detected.
                    DetectTuningCurveActivity.this.gotoCurveView(false);
                }
            });
            builder.show();
        } else if (startResult != 0) {
            // Result 0 covers both a normal start and a refused microphone permission, so only
            // other codes besides 2 are logged.
            Log.e("DetectTuningCurveActivity", "程序流程错误。");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDetectCurveHelper.resumeDetection();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here and resuming in onResume keeps detection running only while the screen is
        // in the foreground.
        mDetectCurveHelper.pauseDetection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DetectTuningCurveHelper.restoreAutoMode(this);
    }

    /**
     * A Handler built without an explicit Looper binds to the thread that constructs the activity,
     * so handleMessage runs there and may update views directly.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ignore messages once the activity is finishing
            if (isFinishing())
                return;

            // The detect switch message is ignored.
            switch (msg.what) {
                // msg.obj must be a String for comment and key messages and a MessageBoxContent
                // for message boxes; any other object makes the cast throw.
                case DetectTuningCurveHelper.ActivityMsgType_ShowComment:
                    showDetectComment((String) msg.obj);
                    break;
                case DetectTuningCurveHelper.ActivityMsgType_ShowDetectOn:
                    break;
                case DetectTuningCurveHelper.ActivityMsgType_ShowDetectKey:
                    showDetectKey((String) msg.obj);
                    break;

                case DetectTuningCurveHelper.ActivityMsgType_ShowMessageBox:
                    DetectTuningCurveHelper.MessageBoxContent mb =
                            (DetectTuningCurveHelper.MessageBoxContent) msg.obj;
                    messageBox(mb.message, mb.msgtype, mb.actiontype, mb.result);
                    break;
                default:
                    Log.e("DetectingActivity消息错误", "没有定义。");
                    break;
            }
        }
    };

    /**
     * Any running blink is stopped first; an empty key leaves the old text in place without
     * animation.
     */
    private void showDetectKey(String key) {
        messageOneTextView.clearAnimation();
        if (!key.isEmpty()) {
            messageOneTextView.setText(key);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(800);
            // A repeat count of 3 plays the 800 ms fade-in four times, so a new key blinks for
            // about 3.2 seconds.
            alphaAnimation.setRepeatCount(3);
            messageOneTextView.startAnimation(alphaAnimation);
        }
    }

    private void showDetectComment(String comment) {
        messageTwoTextView.setText(comment);
    }

    /**
     * msgtype picks a toast, a yes/no dialog, an OK-only dialog or a silent action; any other
     * value is ignored.
     */
    public void messageBox(String message, int msgtype, final int actiontype, final int result) {
        if (msgtype == DetectTuningCurveHelper.MESSAGE_TOAST) {
            int[] location = new int[2];
            mRealtimeWaveformView.getLocationOnScreen(location);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            // The y offset is the waveform's top on screen, so the toast appears level with the
            // top of the waveform view.
            toast.setGravity(Gravity.TOP, 0, location[1]);
            toast.show();
        } else if (msgtype == DetectTuningCurveHelper.MESSAGE_ACTION) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DetectTuningCurveActivity.this);
            builder.setTitle(getString(R.string.notice));
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The yes button passes 0 and the no button passes -1 as the second argument,
                    // with actiontype and result passed through unchanged.
                    mDetectCurveHelper.UI_ViewAction(actiontype, 0, result);
                }
            });

            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mDetectCurveHelper.UI_ViewAction(actiontype, -1, result);
                }
            });
            builder.show();
        } else if (msgtype == DetectTuningCurveHelper.MESSAGE_NOTHING) {
            // With no text shown, only finishing detection is acted on.
            if (actiontype == DetectTuningCurveHelper.ACTION_TYPE_FINISHDETECT) {
                stopAndGotoCurveView();
            }
        } else if (msgtype == DetectTuningCurveHelper.MESSAGE_NOTICE_OK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DetectTuningCurveActivity.this);
            builder.setTitle(getString(R.string.notice));
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.myok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (actiontype == DetectTuningCurveHelper.ACTION_TYPE_FINISHDETECT) {
                        // Confirming a finish routes through the MESSAGE_NOTHING branch, so
                        // stopping and navigating happen in one place.
                        messageBox("", DetectTuningCurveHelper.MESSAGE_NOTHING, actiontype, result);
                    } else {
                        mDetectCurveHelper.UI_ViewAction(actiontype, 0, result);
                    }
                }
            });
            builder.show();
        }
    }

    private void stopAndGotoCurveView() {
        // Detection is stopped before gotoCurveView reads the detection result.
        startDetection(false);
        gotoCurveView(true);
    }

    private void gotoCurveView(boolean isStopped) {
        if (!isStopped) {
            Intent intent = new Intent(DetectTuningCurveActivity.this, ResultActivity.class);
            // Inform app to open ResultActivity and show results
            intent.putExtra(ResultActivity.Entance_Type, ResultActivityHelper.EditStretchMode_createCurve);
            startActivity(intent);
            finish();
            return;
        }

        // A result of 0 means success; -2 selects the error text for type 0, and any other
        // non-zero value uses the current detection type, so -1 with type 3 asks for the text for
        // type 3.
        int result = ResultActivityHelper.UI_GetCurveDetectionResult();
        if (result != 0) {
            String msg;
            if (result == -2) {
                msg = PianoSettingsHelper.getCurveDetectionErrorMsg(0, this);
            } else {
                msg = PianoSettingsHelper.getCurveDetectionErrorMsg(PianoSettingsHelper.getCurveDetectionType(), this);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(DetectTuningCurveActivity.this);
            builder.setTitle(getString(R.string.warning));
            builder.setMessage(msg);
            builder.setPositiveButton(getString(R.string.myok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // After an error is acknowledged the activity stays open, clears the helper
                    // and listens again.
                    mDetectCurveHelper.UI_ResetAllStringIH();
                    startDetection(true);
                }
            });
            builder.show();
        } else {
            Intent intent = new Intent(DetectTuningCurveActivity.this, ResultActivity.class);
            intent.putExtra(ResultActivity.Entance_Type, ResultActivityHelper.EditStretchMode_createCurve);
            // Both paths into ResultActivity also finish this activity, so going back does not
            // return to a stopped detection screen.
            startActivity(intent);
            finish();
        }
    }

    //Start or stop detection; without microphone permission, starting returns 0
    private int startDetection(boolean isStart) {
        if (isStart) {
            int startResult = 0;
            // The permission is only checked here, never requested; without it a toast is shown
            // and the helper is not started.
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                startResult = mDetectCurveHelper.UI_StartDetect(true);
            } else {
                Toast.makeText(this, "没有麦克风权限", Toast.LENGTH_SHORT).show();
            }
            return startResult;
        } else {
            // Stopping goes straight to the helper with no permission check and returns its code.
            return mDetectCurveHelper.UI_StartDetect(false);
        }
    }

    /**
     * The public View-taking signature matches a layout onClick handler; finishing runs onPause
     * and onDestroy, which pause detection and restore auto mode.
     */
    public void pressBackButton(View view) {
        finish();
    }
}
