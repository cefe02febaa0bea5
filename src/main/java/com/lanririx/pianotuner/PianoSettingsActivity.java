/*
 * Settings screen for the piano tuner: it shows and edits per-piano options such as standard
 * pitch, pitch notation, display switches, and wrong-string and accuracy notices, and it switches
 * between two stored pianos, keeps a piano description, and opens tuning-curve detection or
 * editing. Nearly every value is read from and written to PianoSettingsHelper, mostly through
 * static calls, while one helper instance handles standard pitch, curve state and purchase
 * requests. onCreate builds the picker lists and pickers, and onStart copies the helper's current
 * settings into the switches each time the screen becomes visible. Purchase work runs through the
 * helper and the Huawei IAP library; results come back either as numbered messages to
 * mMessageHandler or through onActivityResult, and both hide the waiting spinner and update the
 * purchase row. Leaving through the close button stores the user settings before finishing.
 */
package com.lanririx.pianotuner;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.hb.dialog.myDialog.ActionSheetDialog;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;

public class PianoSettingsActivity extends AppCompatActivity {

    /**
     * Standard pitch range in whole hertz, inclusive at both ends, so the picker list holds 61
     * entries and an entry's index equals its frequency minus Min_Std_Freq (440 Hz sits at index
     * 40).
     */
    private static final int Min_Std_Freq = 400, Max_Std_Freq = 460;
    /**
     * The display strings are kept because each picker's select listener reads the chosen entry
     * back by index and parses it into a number.
     */
    private ArrayList<String> stdFreqList = new ArrayList<>();
    private OptionsPickerView stdFreqPickerView;
    private Button stdFreqBtn;

    /**
     * These two boxes act as a radio pair: the press handlers keep exactly one checked, the
     * scientific box for pitch notation 1 and the other for 0.
     */
    private CheckBox scientificNotationBtn, hermhzNotationBtn;

    /**
     * Holds "3" through "11", so index i stands for a notice count of i + 3.
     */
    private ArrayList<String>wrongStringNoticeNumList = new ArrayList<>();
    private OptionsPickerView wrongStringNoticeNumPickerView;
    private Button wrongStringNoticeNumBtn;

    /**
     * Built from PianoSettingsHelper.getTuningAccuracyList in the helper's order, so the helper's
     * selected-accuracy index can be used directly as a picker index.
     */
    private ArrayList<String>tuningAccuracyList = new ArrayList<>();
    private OptionsPickerView tuningAccuracyPickerView;
    private Button tuningAccuracyBtn;

    private TextView  tuningCurveComment, purchaseCompatTextView;

    /**
     * This one instance serves the calls made on an object (standard pitch, curve detection state,
     * default curves and purchase requests); the other settings go through static methods.
     */
    private PianoSettingsHelper mPianoHelper = new PianoSettingsHelper();

    private ProgressBar waitingAnimation;
    private EditText pianoDiscription;
    private ConstraintLayout purchaseInfoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_piano_settings);
        // requireNonNull throws at once if the theme supplies no support action bar, instead of
        // failing later on hide.
        Objects.requireNonNull(getSupportActionBar()).hide();           // 隐藏 ActionBar
        // handle for user settings
        mPianoHelper.initHelper(this, mMessageHandler);
        // init
        stdFreqBtn = findViewById(R.id.stdFreq_button);

        scientificNotationBtn = findViewById(R.id.scientificNotation_checkBox);
        hermhzNotationBtn = findViewById(R.id.hermhzNotation_checkBox);

        wrongStringNoticeNumBtn = findViewById(R.id.wrrongstringnoticenumber_button);
        tuningAccuracyBtn = findViewById(R.id.tuningaccuracynotice_button);
        tuningCurveComment = findViewById(R.id.textView_tuningcurvecomment);

        purchaseInfoLayout = findViewById(R.id.purchase_layout);
        purchaseCompatTextView = findViewById(R.id.purchase_appcompattextview);

        // The spinner starts hidden; only the purchase paths make it visible, and handler messages
        // or activity results hide it again.
        waitingAnimation = findViewById(R.id.waiting_progressBar);
        waitingAnimation.setVisibility(View.INVISIBLE);

        pianoDiscription = findViewById(R.id.editText_pianodisp);
        // On the Done action the field gives up focus yet stays focusable by touch so it can be
        // edited again, and the text is saved as the current piano's description; returning false
        // leaves the editor's default Done handling in place.
        pianoDiscription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    v.setFocusable(false);
                    v.setFocusableInTouchMode(true);
                    mPianoHelper.setPianoDiscription(v.getText().toString());
                }
                return false;
            }
        });

        // The lists must be filled before the three init calls, since each init selects an entry
        // by index and reads it with get; an empty list would throw there.
        setPickerViewContentList();
        initStdFreqPicker();
        initAccuracyPicker();
        initWrongStringNoticePicker(); 

        // Both piano buttons get fixed labels here; which one is highlighted is set later by
        // _selectPianoButton from onStart.
        Button pianoButton = findViewById(R.id.button_piano1);
        pianoButton.setText(R.string.piano_one);
        pianoButton = findViewById(R.id.button_piano2);
        pianoButton.setText(R.string.piano_two);
        // The description shown belongs to the piano the helper currently has selected.
        pianoDiscription.setText(PianoSettingsHelper.getPianoDiscription());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Refreshing on every start, not only on create, lets the switches and the curve note
        // reflect changes made in the detection or result screens opened from here.
        setUIObjects();
    }

    /**
     * Without a tuning curve the user is asked first: the positive button has a null listener and
     * only dismisses the dialog, while the negative button goes on to _closeActivity; with a curve
     * the screen closes at once.
     */
    public void pressCloseActivityBtn(View view)
    {
        if ( !PianoSettingsHelper.hasTuningCurve()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.notice));
            builder.setMessage(getString(R.string.piano_has_not_tuning_curve));
            builder.setPositiveButton(getString(R.string.stop_gaback), null);
            builder.setNegativeButton(getString(R.string.continue_goback), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    _closeActivity();
                }
            });
            builder.show();
        } else {
            _closeActivity();
        }
    }
    private void _closeActivity()
    {
        // Settings are stored before finish so that changes made on this screen are kept when the
        // activity goes away.
        PianoSettingsHelper.storeUserSettings();
        finish();
    }

    /**
     * Pushes the helper's stored state into the notation boxes, the six switches, the piano
     * highlight and the curve note.
     */
    private void setUIObjects()
    {
        // Pitch notation 1 checks the scientific box; any other value checks the other box.
        if(PianoSettingsHelper.getPitchNotation() == 1){
            scientificNotationBtn.setChecked(true);
        }else {
            hermhzNotationBtn.setChecked(true);
        }
        SwitchCompat onoffBtn = findViewById(R.id.showkeyindex_switch);
        onoffBtn.setChecked(PianoSettingsHelper.isShowKeyIndex());

        onoffBtn = findViewById(R.id.shownotename_switch);
        onoffBtn.setChecked(PianoSettingsHelper.isShowNoteName());

        onoffBtn = findViewById(R.id.wrrongstringnotice_switch);
        onoffBtn.setChecked(PianoSettingsHelper.isNoticeWrongString());

        onoffBtn = findViewById(R.id.tuningaccuracynotice_switch);
        onoffBtn.setChecked(PianoSettingsHelper.isTuningAccuracyNoticeEnable());

        onoffBtn = findViewById(R.id.toneinstablenotice_switch);
        onoffBtn.setChecked(PianoSettingsHelper.isQualityNoticeOn(this));

        onoffBtn = findViewById(R.id.unisontuningmode_switch);
        onoffBtn.setChecked(PianoSettingsHelper.isTuningUnisons());

        _selectPianoButton(PianoSettingsHelper.getPianoIndex());
        _showTuningCurveComment();
    }

    /**
     * getNextDetectCurveDays gives the wait before a curve may be detected again. With 0 the note
     * tells whether a curve exists and whether it is the default one; a positive count, e.g. 3, is
     * put into the text as the days to wait; a negative value is treated as an error and only an
     * alert is shown, leaving the old note text.
     */
    private void _showTuningCurveComment()
    {
        int days = PianoSettingsHelper.getNextDetectCurveDays();
        if ( days >= 0) {
            if (days == 0) {
                // 可以马上检测曲线。
                if ( PianoSettingsHelper.hasTuningCurve()) {
                    if ( PianoSettingsHelper.isDefaultCurve()) {
                        tuningCurveComment.setText(getString(R.string.is_using_default_curve));
                    } else {
                        tuningCurveComment.setText(getString(R.string.Tunning_curve_is_available));
                    }
                } else {
                    tuningCurveComment.setText(getString(R.string.You_should_detect_a_tuning_curve));
                }
            } else {
                tuningCurveComment.setText(getString(R.string.You_can_redetect_tuning_curve_in_days, days));
            }
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.warning));
            builder.setMessage(getString(R.string.app_error));
            builder.setPositiveButton(getString(R.string.myok), null);
            builder.show();
        }
    }

    /**
     * Index 0 highlights the first piano button and resets the second; any other index highlights
     * the second.
     */
    private void _selectPianoButton(int index)
    {
        if ( index == 0) {
            View pButton = findViewById(R.id.button_piano1);
            pButton.setBackgroundColor(getColor(R.color.button_highlight));
            pButton = findViewById(R.id.button_piano2);
            pButton.setBackgroundColor(getColor(R.color.button_background));
        } else {
            View pButton = findViewById(R.id.button_piano1);
            pButton.setBackgroundColor(getColor(R.color.button_background));
            pButton = findViewById(R.id.button_piano2);
            pButton.setBackgroundColor(getColor(R.color.button_highlight));
        }
    }

    /**
     * The current piano is stored before the new one is selected, so its edits are kept. The note
     * format is read before selectPiano and written back after it, so the chosen name format
     * carries over to the other piano. Any view other than the first piano button selects index 1.
     * Afterwards the description, the standard-pitch picker position and button text, and the
     * curve note are reloaded for the new piano.
     */
    public void pressPianoButton(View view)
    {
        // 记录当前的钢琴信息。
        PianoSettingsHelper.storeCurrentPiano();
        // 选择新的钢琴参数。
        int newIndex = 1;
        // 更新UI ========================================================================
        short noteFormat = TxCorePipe.txCore.TxGetInsNoteformat();
        if (view == findViewById(R.id.button_piano1)) {
            newIndex = 0;
        }
        _selectPianoButton(newIndex);
        PianoSettingsHelper.selectPiano(newIndex);
        // 切换钢琴后保持原来的音名格式。
        TxCorePipe.txCore.TxSetInsNoteformat(noteFormat);
        pianoDiscription.setText(PianoSettingsHelper.getPianoDiscription());

        float stdFreq = mPianoHelper.getInsStdFreq();
        // Same offset mapping as initStdFreqPicker: 442.0 Hz gives index 42; the cast truncates,
        // so 440.5 Hz would map and display as 440.
        stdFreqPickerView.setSelectOptions((int) stdFreq - Min_Std_Freq);
        int stdFreqInt = (int) stdFreq;
        String stdFreqDisplay = stdFreqInt + "Hz";
        stdFreqBtn.setText(stdFreqDisplay);
        _showTuningCurveComment();
    }

    public void pressStdFreqButton(View view)
    {
        stdFreqPickerView.show();
    }

    /**
     * Curve work needs the microphone, so without RECORD_AUDIO only a notice is shown. The current
     * piano is then stored, and a nonzero result ends the action without any message. With a curve
     * present the editor opens directly; otherwise an action sheet offers detection or a default
     * curve.
     */
    public void pressTuningCurveButton(View view)
    {
        if (ContextCompat.checkSelfPermission(this, permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.notice));
            builder.setMessage(getString(R.string.please_turnon_mic));
            builder.setPositiveButton(getString(R.string.myok), null);
            builder.show();
            return;
        }
        if ( PianoSettingsHelper.storeCurrentPiano() != 0) return;
        if ( PianoSettingsHelper.hasTuningCurve()) {
            showCurve();
        } else{
            ActionSheetDialog oDialog = new ActionSheetDialog(this).builder()
                    .setTitle(getString(R.string.select_tuningcurve_oprations));

            // The continue item appears only when the helper reports a detection state other than
            // 0; it passes startNew false and keys 0, while the two fresh-detection items pass
            // true with keys 1 and 2.
            if (mPianoHelper.getCurveDetectionState() != 0) {
                oDialog.addSheetItem(getString(R.string.continue_detect_tuning_curve), null,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                detectCurve(false,0);
                            }
                        });
            }

            oDialog.addSheetItem(getString(R.string.detect_tuning_curve_7keys), null,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            detectCurve(true, 1);
                        }
                    });
            oDialog.addSheetItem(getString(R.string.detect_tuning_curve_13keys), null,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            detectCurve(true, 2);
                        }
                    });
            oDialog.addSheetItem(getString(R.string.action_select_default_vertical), null,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            // The result screen opens only when useDefaultCurve returns true;
                            // argument 0 goes with the vertical-default item and 1 with the
                            // grand-default item.
                            if (mPianoHelper.useDefaultCurve(0))
                                showCurve();
                        }
                    });
            oDialog.addSheetItem(getString(R.string.action_select_default_grand), null,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            if (mPianoHelper.useDefaultCurve(1))
                                showCurve();
                        }
                    });
            oDialog.show();
        }
    }

    /**
     * Opens ResultActivity in curve-editing mode, chosen by the value put under the Entance_Type
     * extra.
     */
    private void showCurve()
    {
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra(ResultActivity.Entance_Type, ResultActivityHelper.EditStretchMode_editCurve);
        startActivity(intent);
    }

    /**
     * The key choice and start flag are handed to ResultActivityHelper before the detection
     * activity is started.
     */
    private void detectCurve(boolean startNew, int keys)
    {
        ResultActivityHelper.UI_SetDetectTuningCurveKeys(keys, startNew);
        Intent intent = new Intent(this, DetectTuningCurveActivity.class);
        startActivity(intent);
    }

    /**
     * Unchecking this box re-checks the other one rather than leaving both empty; the stored
     * notation is 1 when this box ends checked and 0 otherwise.
     */
    public void pressScientificNotationSwitch(View view)
    {
        short index = 0;
        if ( ((CheckBox) view).isChecked()) {
            index = 1;
            hermhzNotationBtn.setChecked(false);
        } else {
            hermhzNotationBtn.setChecked(true);
        }
        PianoSettingsHelper.setPitchNotation(index, this);
    }

    /**
     * Mirror of the scientific handler: checking this box stores 0 and clears the other, and
     * unchecking it re-checks the scientific box and stores 1.
     */
    public void pressHermhzNotationSwitch(View view)
    {
        short index = 1;
        if ( ((CheckBox) view).isChecked()) {
            index = 0;
            scientificNotationBtn.setChecked(false);
        } else {
            scientificNotationBtn.setChecked(true);
        }
        PianoSettingsHelper.setPitchNotation(index, this);
    }

    /**
     * Key index and note name cannot both be off: turning this off while note names are off forces
     * note names back on and stores that before storing this switch's value.
     */
    public void pressShowKeyIndexSwitch(View view)
    {
        boolean onoff = ((SwitchCompat) view).isChecked();
        if ( !onoff) {
            SwitchCompat onoffSwitch = findViewById(R.id.shownotename_switch);
            if ( !onoffSwitch.isChecked()) {
                onoffSwitch.setChecked(true);
                PianoSettingsHelper.enableShowNoteName(true, this);
            }
        }
        PianoSettingsHelper.enableShowKeyIndex(onoff, this);
    }

    /**
     * Same rule in the other direction: turning note names off while the key index is off turns
     * the key index back on and stores it first.
     */
    public void pressShowNoteNameSwitch(View view)
    {
        boolean onoff = ((SwitchCompat) view).isChecked();
        if ( !onoff) {
            SwitchCompat onoffSwitch = findViewById(R.id.showkeyindex_switch);
            if ( !onoffSwitch.isChecked()) {
                onoffSwitch.setChecked(true);
                PianoSettingsHelper.enableShowKeyIndex(true, this);
            }
        }
        PianoSettingsHelper.enableShowNoteName(onoff, this);
    }

    public void pressWrongStringNoticeSwitch(View view)
    {
        boolean onoff = ((SwitchCompat) view).isChecked();
        PianoSettingsHelper.enableNoticeWrongString(onoff, this);
    }

    /**
     * The count picker opens only while the wrong-string notice switch is on; otherwise the press
     * does nothing.
     */
    public void pressWrongStringNoticeBtn(View view)
    {
        SwitchCompat onoffSwitch = findViewById(R.id.wrrongstringnotice_switch);
        if ( onoffSwitch.isChecked()) {
            wrongStringNoticeNumPickerView.show();
        }
    }

    public void pressTuningAccuracySwitch(View view)
    {
        boolean onoff = ((SwitchCompat) view).isChecked();
        PianoSettingsHelper.enableTuningAccuracyNotice(onoff, this);
    }

    /**
     * As with the wrong-string button, the accuracy picker opens only while its switch is on.
     */
    public void pressTuningAccuracyBtn(View view)
    {
        SwitchCompat onoffSwitch = findViewById(R.id.tuningaccuracynotice_switch);
        if ( onoffSwitch.isChecked()) {
            tuningAccuracyPickerView.show();
        }
    }

    /**
     * setUIObjects reads this setting back through isQualityNoticeOn with the activity as context.
     */
    public void pressSoundQualitySwitch(View view)
    {
        boolean onoff = ((SwitchCompat) view).isChecked();
        PianoSettingsHelper.setSignalQualityNotice(onoff, this);
    }
    public void pressUnisonsTuningSwitch(View view)
    {
        boolean onoff = ((SwitchCompat) view).isChecked();
        PianoSettingsHelper.enableTuningUnisons(onoff);
    }

    /**
     * When the helper already records a purchase, the purchased look is applied at once and the
     * purchase info layout is hidden. Otherwise the helper starts checking whether in-app purchase
     * is available and the spinner stays visible until a handler message or activity result hides
     * it.
     */
    public void pressShowPurchaseInfoBtn(View view)
    {
        if (PianoSettingsHelper.isPurchase()) {
            Log.i("准备显示购买操作：", "已经购买，直接显示。");
            _setPurchasedButton();
            purchaseInfoLayout.setVisibility(View.INVISIBLE);
        } else {
            Log.i("准备显示购买操作：", "发起查询历史购买信息过程。");
            mPianoHelper.isEnableInAppPurchase(this);
            waitingAnimation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the purchase through the helper; the spinner is hidden again by a handler message or
     * by onActivityResult.
     */
    public void pressPurchaseBtn(View view)
    {
        mPianoHelper.purchaseFunction(this);
        waitingAnimation.setVisibility(View.VISIBLE);
    }

    /**
     * The handler is passed so the helper can report the restore outcome back through it.
     */
    public void pressRestorePurchaseBtn(View view)
    {
        PianoSettingsHelper.obtainPurchasedInfo(this, mMessageHandler);
        waitingAnimation.setVisibility(View.VISIBLE);
    }

    /**
     * A help text toggles between collapsed (one line, italic, grey, 14 sp) and expanded (no line
     * limit, normal style, help colour, 16 sp); its current max line count decides which way.
     */
    public void pressItemHelpText(View view)
    {
        TextView helpText = (TextView) view;
        if (helpText.getMaxLines() == 1) {
            // 点击后显示全部
            helpText.setMaxLines(Integer.MAX_VALUE);
            helpText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            helpText.setTextColor(getColor(R.color.help_text));
            helpText.setTextSize(16);
        }else {
            helpText.setMaxLines(1);
            helpText.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            helpText.setTextColor(getColor(R.color.helptext_grey));
            helpText.setTextSize(14);
        }
    }

    /**
     * Fills the three display lists: 400..460 Hz, counts 3..11 and the helper's accuracy values
     * with two decimals. Locale.US keeps a dot as decimal separator, so Float.parseFloat in the
     * accuracy listener can read the strings on devices whose locale writes a comma. Called once
     * from onCreate; a second call would append duplicates.
     */
    private void setPickerViewContentList()
    {
        for(int i = Min_Std_Freq; i <= Max_Std_Freq; ++i){
            stdFreqList.add(String.valueOf(i));
        }
        for(int i = 3; i<12; ++i){
            wrongStringNoticeNumList.add(String.valueOf(i));
        }
        for (float f : PianoSettingsHelper.getTuningAccuracyList()) {
            tuningAccuracyList.add(String.format(Locale.US, "%.2f", f));
        }
    }

    // UI 相关数据选择列表的设置。
    private void initStdFreqPicker() {
        // The listener maps the chosen index back to hertz, e.g. index 20 gives "420" and 420.0;
        // the label changes only when changeInsStdFreq accepts the value, so a refused change
        // leaves the old label. The styling is shared by all three pickers, with a fully
        // transparent area outside the wheel.
        stdFreqPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int options2, int options3, View v) {
                float freq = Float.parseFloat(stdFreqList.get(option1));
                if (mPianoHelper.changeInsStdFreq(freq)) {
                    String stdFreqDisplay = stdFreqList.get(option1)+"Hz";
                    stdFreqBtn.setText(stdFreqDisplay);
                }
            }
        })
                .setItemVisibleCount(8)
                .setContentTextSize(24)
                .setDividerColor(Color.LTGRAY)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false)
                .setOutSideColor(0x00000000)
                .build();

        // 初始化钢琴标准音选择器
        float stdFreq = mPianoHelper.getInsStdFreq();
        // The initial selection expects the stored pitch to lie in 400..460, since stdFreq minus
        // Min_Std_Freq is used as the list index.
        stdFreqPickerView.setTitleText(getString(R.string.standard_freq));
        stdFreqPickerView.setNPicker(stdFreqList, null, null);
        stdFreqPickerView.setSelectOptions((int) stdFreq - Min_Std_Freq);
        int stdFreqInt = (int) stdFreq;
        String stdFreqDisplay = stdFreqInt + "Hz";
        stdFreqBtn.setText(stdFreqDisplay);
    }

    private void initAccuracyPicker() {
        // The chosen string is parsed back to a float and passed to setTuningAccuracy with the
        // application context; the button label is updated only if that returns true.
        tuningAccuracyPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int options2, int options3, View v) {
                float accuracy = Float.parseFloat(tuningAccuracyList.get(option1));
                if (PianoSettingsHelper.setTuningAccuracy(accuracy, getApplicationContext())) {
                    String text = tuningAccuracyList.get(option1);
                    tuningAccuracyBtn.setText(getString(R.string.tuning_accuracy_btn_text, text));
                }
            }
        })
                .setItemVisibleCount(8)
                .setContentTextSize(24)
                .setDividerColor(Color.LTGRAY)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false)
                .setOutSideColor(0x00000000)
                .build();

        // 初始化调音精度选择器
        tuningAccuracyPickerView.setTitleText(getString(R.string.tuning_accuracy_notice));
        tuningAccuracyPickerView.setNPicker(tuningAccuracyList, null, null);
        // The helper's current index picks both the wheel position and the label text, so it must
        // be a valid index into tuningAccuracyList.
        int index = PianoSettingsHelper.getCurSelectTuningAccuracyIndex();
        tuningAccuracyPickerView.setSelectOptions(index);
        tuningAccuracyBtn.setText(getString(R.string.tuning_accuracy_btn_text, tuningAccuracyList.get(index)));
    }

    private void initWrongStringNoticePicker()
    {
        // Unlike the other two pickers, this listener stores the count and relabels the button
        // without checking a result.
        wrongStringNoticeNumPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int options2, int options3, View v) {
                PianoSettingsHelper.setNoticeWrongStringNum(Integer.parseInt(wrongStringNoticeNumList.get(option1)), getApplicationContext());
                String text = wrongStringNoticeNumList.get(option1);
                wrongStringNoticeNumBtn.setText(getString(R.string.wrong_string_notice_btn_text, text));
            }
        })
                .setItemVisibleCount(8)
                .setContentTextSize(24)
                .setDividerColor(Color.LTGRAY)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false)
                .setOutSideColor(0x00000000)
                .build();

        // 初始化错弦提示数量选择器
        int noticeNum = PianoSettingsHelper.getNoticeWrongStringNum();
        wrongStringNoticeNumPickerView.setTitleText(getString(R.string.wrong_string_notice));
        wrongStringNoticeNumPickerView.setNPicker(wrongStringNoticeNumList, null, null);
        // Counts start at 3, so a stored count of 5 maps to index 2; the stored value must stay
        // within 3..11 for the get call to succeed.
        int index = noticeNum - 3;
        wrongStringNoticeNumPickerView.setSelectOptions(index);
        wrongStringNoticeNumBtn.setText(getString(R.string.wrong_string_notice_btn_text, wrongStringNoticeNumList.get(index)));

    }

    /**
     * Receives numeric result codes from PianoSettingsHelper, which is given this handler in
     * initHelper and obtainPurchasedInfo. It is built on the main looper, so handleMessage runs on
     * the UI thread and may touch views directly.
     */
    private final Handler mMessageHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Messages arriving once the activity is finishing are dropped, so no toast or view
            // update is made for a screen that is going away.
            if (PianoSettingsActivity.this.isFinishing()) return;
            switch (msg.what) {
                // Code 1 goes straight on to request the in-app product list, passing getParent()
                // as the activity.
                case 1:
                    // 启动购买过程。
                    mPianoHelper.requestInAppList(getParent());
                    Log.d("查询是否可以内购","用户登录的帐号在华为IAP支持的范围内。");
                    break;
                // Almost every case hides the spinner first; code 107 hides it only when no
                // purchase is recorded.
                case 100:
                    waitingAnimation.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), getString(R.string.The_current_region_does_not_support_HUAWEI_IAP), Toast.LENGTH_SHORT).show();
                    break;
                // msg.obj carries the price string, which is appended in brackets to the purchase
                // text, e.g. label plus "(" + price + ")"; the info layout is then hidden.
                case 101:
                    waitingAnimation.setVisibility(View.INVISIBLE);
                    String priceString = (String)msg.obj;
                    String hintString = getString(R.string.purchase_fullfunction) + "(" + priceString + ")";
                    purchaseCompatTextView.setText(hintString);
                    Log.d("完成价格查询：", "显示本地货币价格。");
                    purchaseInfoLayout.setVisibility(View.INVISIBLE);
                    break;
                // For 102 and 103, arg1 of 0 means arg2 holds a return code that goes into the
                // toast; any other arg1 gives a generic error toast.
                case 102:
                    waitingAnimation.setVisibility(View.INVISIBLE);
                    if(msg.arg1 == 0) {
                        int returnCode = msg.arg2;
                        String msgStr = getString(R.string.get_productlist_error, returnCode);
                        Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.get_productlist_unkonwerror), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 103:
                    waitingAnimation.setVisibility(View.INVISIBLE);
                    if(msg.arg1 == 0) {
                        int returnCode = msg.arg2;
                        String msgStr =  getString(R.string.purchase_error, returnCode);
                        Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.purchase_unknowerror), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // For 104, arg1 is the return code and arg2 a mode flag: with return code 0, flag
                // 0 is a normal restore and -1 a sandbox-test restore, both recorded as purchased,
                // while any other flag only shows an ID error; a nonzero return code is shown in
                // the toast.
                case 104:
                    waitingAnimation.setVisibility(View.INVISIBLE);
                    int returnCode = msg.arg1;
                    int SandBoxTesting = msg.arg2;
                    if(returnCode == 0) {
                        if ( SandBoxTesting == 0) {
                            Log.d("查询产品列表","确定已经购买。");
                            Toast.makeText(getApplicationContext(), getString(R.string.purchase_result_restoresuccess), Toast.LENGTH_SHORT).show();
                            _setPurchaseSuccess();
                        }else if (SandBoxTesting == -1){
                            Log.d("查询产品列表","沙盒测试：确定已经购买。");
                            Toast.makeText(getApplicationContext(), getString(R.string.purchase_result_restoresuccess_dev), Toast.LENGTH_SHORT).show();
                            _setPurchaseSuccess();
                        }else {
                            Toast.makeText(getApplicationContext(), getString(R.string.purchased_ID_error), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.obtainPurchaseInfo_other_results, returnCode), Toast.LENGTH_LONG).show();
                    }
                    break;
                // Here arg1 of 1 means arg2 holds the error code to show; for any other arg1, arg1
                // itself is appended to the generic message.
                case 105:
                    waitingAnimation.setVisibility(View.INVISIBLE);
                    if(msg.arg1 == 1) {
                        int errorcode = msg.arg2;
                        String msgStr =  getString(R.string.obtainPurchaseInfo_error, errorcode);
                        Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.obtainPurchaseInfo_unknowerror) + "code=" + msg.arg1, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // arg1 selects among three notices (1, 0 and 2); other values show nothing, though
                // the spinner is still hidden.
                case 106:
                    waitingAnimation.setVisibility(View.INVISIBLE);
                    if(msg.arg1 == 1) {
                        Toast.makeText(getApplicationContext(), getString(R.string.purchase_result_no_anypurchase), Toast.LENGTH_SHORT).show();
                    } else if(msg.arg1 == 0){
                        Toast.makeText(getApplicationContext(), getString(R.string.purse_productslist_error), Toast.LENGTH_SHORT).show();
                    } else if(msg.arg1 == 2){
                        Toast.makeText(getApplicationContext(), getString(R.string.obtainPurchaseInfo_nopurchase), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // When a purchase is already recorded, the spinner is left as it is.
                case 107:
                    // 完成一次查询。
                    if (!PianoSettingsHelper.isPurchase()) {
                        waitingAnimation.setVisibility(View.INVISIBLE);
                        Log.i("Activity获得购买结果查询信息：","完成一次购买信息查询。");
                    }
                    break;
                // Shows the generic failure text followed by arg1 as the code.
                case 6668:
                    waitingAnimation.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), getString(R.string.obtainPurchaseInfo_unknowerror) + "code=" + msg.arg1, Toast.LENGTH_SHORT).show();
                    break;
                // An unexpected code still hides the spinner so the screen does not stay in the
                // waiting state.
                default:
                    waitingAnimation.setVisibility(View.INVISIBLE);
                    Log.d("错误", "未定义。");
            }
        }
    };

    /**
     * Two request codes are handled. For 6666 the response code is parsed from the returned
     * intent: success goes on to request the product list, a cancel just hides the spinner, and
     * anything else shows an error toast carrying resultCode; a null intent also ends the wait.
     * For 6667 the purchase result is parsed and mapped onto the stored purchase state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PurchaseResultInfo purchaseResultInfo;

        if(requestCode == 6666){
            if (data != null) {
                Log.e("onActivityResult：完成登录", "开始请求产品列表。");
                int ret = IapClientHelper.parseRespCodeFromIntent(data);
                if(ret == OrderStatusCode.ORDER_STATE_SUCCESS)
                {
                    mPianoHelper.requestInAppList(this);
                }else if (ret == OrderStatusCode.ORDER_STATE_CANCEL) {
                    waitingAnimation.setVisibility(View.INVISIBLE);
                } else {
                    Toast.makeText(this, getString(R.string.inapp_purchase_request_error, resultCode), Toast.LENGTH_SHORT).show();
                    waitingAnimation.setVisibility(View.INVISIBLE);
                }
            }else {
                Log.e("onActivityResult：取消登录", "停止等待状态。");
                waitingAnimation.setVisibility(View.INVISIBLE);
            }
        }else if(requestCode == 6667) {
            // The spinner is hidden before the null check, so an empty result also ends the wait.
            waitingAnimation.setVisibility(View.INVISIBLE);
            if (data == null) {
                Log.e("onActivityResult", "data is null");
                return;
            }
            IapClient iapClient = Iap.getIapClient(this);
            purchaseResultInfo = iapClient.parsePurchaseResultInfoFromIntent(data);
            switch (purchaseResultInfo.getReturnCode()) {
                // Cancel, failure and any unlisted return code all store the item as not purchased
                // with time 0.
                case OrderStatusCode.ORDER_STATE_CANCEL:
                    //用户取消。
                    PianoSettingsHelper.setPurchased(false, 0, this);
                    Log.d("onActivityResult", "User cancel payment");
                    break;
                case OrderStatusCode.ORDER_STATE_FAILED:
                    //Order failed.
                    PianoSettingsHelper.setPurchased(false, 0, this);
                    Log.d("onActivityResult", "ORDER_STATE_FAILED");
                    break;
                // Once the purchase data parses, the purchase is recorded whatever its type: type
                // 0 records and breaks early, other types reach the call after the try. If the
                // JSON cannot be parsed, the switch ends without changing the stored state.
                case OrderStatusCode.ORDER_STATE_SUCCESS:
                    Log.d("onActivityResult", "购买成功！");
                    String originalJsonData = purchaseResultInfo.getInAppPurchaseData();
                    InAppPurchaseData purchaseData;
                    try {
                        purchaseData = new InAppPurchaseData(originalJsonData);
                        int purchaseType = purchaseData.getPurchaseType();
                        if (purchaseType == 0) {
                            _setPurchaseSuccess();
                            break;
                        }
                    } catch (JSONException e) {
                        Log.d("onActivityResult", "获得购买成功反馈，但是获取购买数据失败，App设置为没有购买。");
                        e.printStackTrace();
                        break;
                    }
                    _setPurchaseSuccess();
                    break;
                // A product the account already owns is treated as a completed purchase.
                case OrderStatusCode.ORDER_PRODUCT_OWNED:
                    Log.d("onActivityResult", "已经购买。");
                    _setPurchaseSuccess();
                    break;
                default:
                    PianoSettingsHelper.setPurchased(false, 0, this);
                    Log.d("onActivityResult", "未知购买错误。");
                    break;
            }
        }

    }

    /**
     * Records the purchase with the current time in milliseconds, then switches the purchase row
     * to its purchased look.
     */
    private void _setPurchaseSuccess() {
        PianoSettingsHelper.setPurchased(true, new Date().getTime(), this);
        _setPurchasedButton();
    }

    private void _setPurchasedButton()
    {
        String info = getString(R.string.purchase_fullfunction) + getString(R.string.have_purchased);
        // Used both after a new purchase and when the stored state already says purchased; besides
        // the text, both the purchase and restore image buttons are disabled and faded to half
        // opacity so neither can be started again.
        purchaseCompatTextView.setText(info);
        ((ImageButton)findViewById(R.id.purchase_imageButton)).setEnabled(false);
        ((ImageButton)findViewById(R.id.purchase_imageButton)).setAlpha(0.5f);
        ((ImageButton)findViewById(R.id.restore_imageButton)).setEnabled(false);
        ((ImageButton)findViewById(R.id.restore_imageButton)).setAlpha(0.5f);
    }
}
