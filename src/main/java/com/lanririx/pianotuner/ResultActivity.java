/*
 * Shows a piano tuning curve, and in one mode the detected per-key deviations, on a line chart
 * with keys 1 to 88 on the X axis, and lets the user step through keys and nudge the curve in
 * cents. The int mode from the launch intent is stored in ResultActivityHelper and decides which
 * controls appear, what the value label reports and what the reset and done buttons do. The
 * selected key lives in curKeyIndex. Chart taps, arrow buttons and the bass/treble check boxes all
 * update it. Every curve change goes through the helper and is followed by a redraw from the
 * helper's data.
 */
package com.lanririx.pianotuner;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lanririx.txcorelib.TxCore;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ResultActivity extends AppCompatActivity
        implements OnChartValueSelectedListener {

     /**
      * Passed unchanged to modifyStretch, so ten plus presses move the selected key by about 1.0
      * cent.
      */
     static private final float AdjustCurveStep = 0.1f; //参考音在传统均律基础上调整的单位音分

     /**
      * Holds the mode and wraps every core call. The activity reads the mode back from it on each
      * decision instead of caching it, because a successful save can switch it from create to
      * edit.
      */
     ResultActivityHelper mHelper = new ResultActivityHelper();

    private LineChart chart ;

    /**
     * Intent extra key whose int value selects the mode; a missing extra reads as 0, the
     * show-detect-results mode.
     */
    public final static String Entance_Type = "ResultActivity Entance Type";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result);

        // Throws if the theme supplies no action bar, so this layout needs a theme that has one.
        Objects.requireNonNull(getSupportActionBar()).hide();

        mHelper.mActivityContext = this;

        //设置模式
        //EditStretchMode_showDetectResults 显示检测结果模式：  显示检测结果，可以查看键上标音分，可以查看曲线上点的音分，可以点击重新检测
        //EditStretchMode_editCurve 校音曲线编辑模式： 能编辑曲线
        //EditStretchMode_createCurve 生成校音曲线模式

        int defaultType = getIntent().getIntExtra(Entance_Type, 0);
        // Must run before the view setup below, since every branch that follows reads the mode
        // back from the helper.
        mHelper.UI_SetStretchEditMode(defaultType);

        // All views must be bound here before setEditCurve and showSelectKeyOperations run, as
        // both dereference them.
        mKeyIndexTextView = findViewById(R.id.value_textView);
        stretchBassCheckButton = findViewById(R.id.stretch_bass_checkBox) ;
        stretchTrebleCheckButton = findViewById(R.id.stretch_treble_checkBox) ;
        resetButton = findViewById(R.id.redetect_button) ;
        topLayout = findViewById(R.id.top_curve_layout) ;
        editButton = findViewById(R.id.edit_tuningcurve_imageButton) ;
        minusButton = findViewById(R.id.minus_button) ;
        plusButton = findViewById(R.id.plus_button) ;
        leftButton = findViewById(R.id.keydown_imageButton);
        rightButton = findViewById(R.id.keyup_imageButton);


        if (mHelper.getStretchEditMode() == ResultActivityHelper.EditStretchMode_showDetectResults) { //默认是显示检测结果状态
            //显示 重新检测
            TextView titleTextView = findViewById(R.id.resulttitle_textView) ;
            titleTextView.setText(R.string.Curve_title_results);
            // Spaces pad the label on both sides; the curve modes use the same padding.
            resetButton.setText(" "+getString(R.string.reset_results)+" ");
        }
        else{ //进入显示曲线状态
            TextView titleTextView = findViewById(R.id.resulttitle_textView) ;
            titleTextView.setText(R.string.Curve_title_curve);
            resetButton.setText(" "+getString(R.string.redetect_tuning_curve)+" ");
        }

        //初始化Chart图表
        initSetChart();

        //初始化界面：checkbox初始不选选中
        initStretchChecks();
        //初始化界面：非编辑状态
        setEditCurve(false);
        //初始化界面： key编辑项不显示
        showSelectKeyOperations(false);

        //显示全局平均
        chart.post(new Runnable() {
            @Override
            public void run() {
                // Deferred with post so the chart has been laid out and getLocationOnScreen gives
                // its real position for the toast.
                _showAverrage();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so core data changed while another screen was in front is shown
        // again.
        drawCurves(false);
    }

    /**
     * In results mode only, shows a short toast with the instrument's overall pitch offset in
     * cents. In the other modes it does nothing.
     */
    private void _showAverrage(){
        if (mHelper.getStretchEditMode() == ResultActivityHelper.EditStretchMode_showDetectResults) {
            float insOffset = mHelper.UI_GetInsOffset();
            int[] location = new int[2];
            chart.getLocationOnScreen(location);
            Toast toast = Toast.makeText(ResultActivity.this, getString(R.string.average_deviations_cents, insOffset), Toast.LENGTH_SHORT);
            // location[1] is the chart's Y on screen, so the toast appears at the chart's top edge
            // rather than at the default position.
            toast.setGravity(Gravity.TOP, 0, location[1]);
            toast.show();
        }
    }

     /**
      * In results mode the edit, plus/minus and stretch controls stay hidden whatever
      * startEditMode is, and the key row is left untouched. Otherwise true hides the top layout,
      * shows plus/minus and both check boxes, and shows the current key's curve value. False
      * reverses the visibility. Both paths clear the boxes, so a leftover bass or treble choice
      * cannot redirect the next plus/minus press.
      */
     private void setEditCurve(boolean startEditMode) {
         if(mHelper.getStretchEditMode() == ResultActivityHelper.EditStretchMode_showDetectResults){
             //非编辑模式
             editButton.setVisibility(View.INVISIBLE);
             minusButton.setVisibility(View.INVISIBLE);
             plusButton.setVisibility(View.INVISIBLE);

             stretchBassCheckButton.setVisibility(View.INVISIBLE);
             stretchTrebleCheckButton.setVisibility(View.INVISIBLE);
         }
         else {
             if(startEditMode){ //开始编辑曲线模式
                 //进入编辑曲线模式 ，能编辑曲线
                 topLayout.setVisibility(View.INVISIBLE) ;
                 minusButton.setVisibility(View.VISIBLE);
                 plusButton.setVisibility(View.VISIBLE);

                 stretchBassCheckButton.setVisibility(View.VISIBLE);
                 stretchTrebleCheckButton.setVisibility(View.VISIBLE);
                 stretchBassCheckButton.setChecked(false);
                 stretchTrebleCheckButton.setChecked(false);
                 // Also clamps curKeyIndex to 1..88 before the label is written.
                 showCurveOrResultValue(curKeyIndex);
                 TextView titleTextView = findViewById(R.id.resulttitle_textView) ;
                 titleTextView.setText(R.string.Curve_title_edit_curve);
             }
             else{ //显示曲线模式
                 //非编辑曲线模式
                 topLayout.setVisibility(View.VISIBLE) ;
                 minusButton.setVisibility(View.INVISIBLE);
                 plusButton.setVisibility(View.INVISIBLE);
                 stretchBassCheckButton.setVisibility(View.INVISIBLE);
                 stretchTrebleCheckButton.setVisibility(View.INVISIBLE);
                 //select click为false
                 stretchBassCheckButton.setChecked(false);
                 stretchTrebleCheckButton.setChecked(false) ;
                 TextView titleTextView = findViewById(R.id.resulttitle_textView) ;
                 titleTextView.setText(R.string.Curve_title_curve);
             }
             //显示或隐藏选键操作项
             showSelectKeyOperations(startEditMode);
        }
    }


    /**
     * Selected key number. 49 is the start value. Written by selectKey, the check boxes and
     * showCurveOrResultValue, which clamps it to 1..88; read by modifyStretch and the arrow
     * buttons.
     */
    int curKeyIndex = 49; //默认的选中 默认编辑、默认显示。

     /**
      * Shows or hides the value label and both arrow buttons together. modifyStretch treats a
      * hidden label as no key selected.
      */
     private void showSelectKeyOperations(boolean flag){
         mKeyIndexTextView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
         leftButton.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
         rightButton.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
     }

    /**
     * Adds step cents to the curve at the selected key. If the bass or treble box is checked, it
     * uses key 1 or 88 with border handling instead, and bass wins if both are checked. Example:
     * bass checked and step 0.1 give UI_ModifyStretchKey(1, 0.1, true), which the helper turns
     * into a 0/24 span. After the change the chart and the label are rebuilt for the key that was
     * actually modified.
     */
    private void modifyStretch(float step) {
        int index = curKeyIndex;
        boolean isTweakCheck = false;
        if(stretchBassCheckButton.isChecked()){
            isTweakCheck = true;
            index = 1;
        }
        else if(stretchTrebleCheckButton.isChecked()) {
            isTweakCheck = true;
            index = 88;
        }
        // Checked after the index is chosen but before any change, so no adjustment reaches the
        // core while the key label is hidden.
        if(mKeyIndexTextView.getVisibility() != View.VISIBLE)
            return ;
        mHelper.UI_ModifyStretchKey((short) index, step, isTweakCheck);

        drawCurves(true);
        showCurveOrResultValue(index);
    }

    /**
     * In results mode there is nothing to write, and true comes back at once. A non-zero helper
     * result shows an error dialog and returns false, so the caller stays on screen. After a
     * successful create-mode save the helper is in edit mode.
     */
    private boolean saveStetch() {
        // modify stretch to Tx core
        if (mHelper.getStretchEditMode() != ResultActivityHelper.EditStretchMode_showDetectResults) {
            int iRet = mHelper.UI_SaveStretch();
            if (iRet != 0) { //保存失败直接返回了
                displayAlertView(getString(R.string.warning), getString(R.string.app_error));
                return false;
            }
        }
        return true;
    }

     /**
      * Stores index as the current key and writes its label: the number, the note name in
      * parentheses, then a signed cent value. In results mode the value is element 1 of the core's
      * deviation array, or blanks when the core returns null. In the other modes it is the curve's
      * stretch value for that key.
      */
     private void showCurveOrResultValue(int index){
     	curKeyIndex = index;
        if(curKeyIndex < 1)
            curKeyIndex = 1;
        else if(curKeyIndex > 88)
            curKeyIndex = 88 ;

        String noteStr = mHelper.UI_GetNoteName((short)curKeyIndex); //ALL列表
        // "% 2d" gives the number a leading space and pads it to at least two digits, so key 7
        // prints as "  7" and key 49 as " 49".
        String offStr = String.format(" % 2d(%s) ", index, noteStr);
        // Two-character note names get one extra space so that the cent value starts in the same
        // column as it does after longer names.
        if(noteStr.length() ==2)
            offStr += " ";

         String tmp;
         if(mHelper.getStretchEditMode() == ResultActivityHelper.EditStretchMode_showDetectResults){
             float[] res = mHelper.UI_GetDeviation(index) ; //index 是 string
             // "%+6.1f " always prints a sign and one decimal in six characters plus a space. For
             // example, 2.04 becomes "  +2.0 ". The seven spaces keep the same width when the key
             // has no result.
             tmp = (res != null ? String.format("%+6.1f ", res[1]) : "       ") ;
         }
         else{ //在创建或者修改模式，都不显示真实检测
             //显示曲线值，不显示 detected
             float adj = mHelper.UI_GetStretchVal((short) index);
             tmp = String.format("%+6.1f ", adj);
         }
         offStr += tmp;
         mKeyIndexTextView.setText(offStr);
     }


    /**
     * Leaves neither border edit armed, so the first plus/minus acts on curKeyIndex.
     */
    private void initStretchChecks() {
        stretchTrebleCheckButton.setChecked(false);
        stretchBassCheckButton.setChecked(false);
    }

     /**
      * Its visibility doubles as the "a key is selected" flag for modifyStretch and
      * onValueSelected.
      */
     TextView mKeyIndexTextView  ;

     ImageButton leftButton, rightButton;

     Button plusButton, minusButton, resetButton;
     CheckBox stretchTrebleCheckButton;

     CheckBox stretchBassCheckButton;

     ImageButton editButton ;

     /**
      * Visible while viewing and hidden while editing; pressDoneButton uses that visibility to
      * tell the two states apart.
      */
     ConstraintLayout topLayout ;

    /**
     * Any mode value other than edit or create falls back to the results help page.
     */
    public void pressHelpButton(View v) {
        Intent intentHelp = new Intent(this, HelpActivity.class);
        // The help page type follows the mode: results, edit or create.
        int type = HelpActivity.fromResultChart;
        if(mHelper.getStretchEditMode() == ResultActivityHelper.EditStretchMode_editCurve )
            type = HelpActivity.fromCheckTuningCurveChart;
        else if(mHelper.getStretchEditMode() == ResultActivityHelper.EditStretchMode_createCurve )
            type = HelpActivity.fromDetectedTuningCurveChart;
        intentHelp.putExtra(HelpActivity.Help_Type, type);
        this.startActivity(intentHelp);
    }

    public void pressLeftButton(View v) {
     	// 上一个按键
    	selectKey(false);
    }

     /**
      * In results mode only detected keys are visited. The core supplies the next one, and the
      * highlight goes to data set 2, the detected points. In the other modes the index steps by
      * one, stops at 1 and 88, and highlights data set 1, the curve. The chart's highlight call
      * also notifies onValueSelected, which refreshes the label.
      */
     private void selectKey(boolean upkey){
         if(mHelper.getStretchEditMode() == ResultActivityHelper.EditStretchMode_showDetectResults) {
             final int nextKeyStretchNo = mHelper.UI_GetNextDetectedKey(upkey, curKeyIndex);
             curKeyIndex = nextKeyStretchNo;
             chart.highlightValue(nextKeyStretchNo, 2);
         }
         else{ //创建模式或者修改模式，所有琴键都能被选中
             // Bounds are checked before stepping, so curKeyIndex never leaves 1..88 on this path.
             if(!upkey && curKeyIndex == 1)
                 return ;
            if(upkey && curKeyIndex == 88)
                return;
            //高亮选中的气泡
            int nextKeyStretchNo = upkey?curKeyIndex+1:curKeyIndex-1 ;
             curKeyIndex = nextKeyStretchNo ;
            chart.highlightValue(nextKeyStretchNo, 1);
         }
     }

    public void pressRightButton(View v) {
     	// 下一个按键
     	selectKey(true);
    }

     public void pressPlusButton(View v) {
         modifyStretch(AdjustCurveStep);
     }

    public void pressMinusButton(View v) {
     	modifyStretch(-AdjustCurveStep);
    }

    /**
     * Create mode goes straight to a new curve detection. Edit mode does so only when zero days
     * remain; it shows the waiting days when the count is positive and an error when it is
     * negative. Results mode clears the detection record and closes.
     */
    public void pressResetButton(View v) {
        if(mHelper.getStretchEditMode() == ResultActivityHelper.EditStretchMode_createCurve) {
            gotoDetectCurveView();
        }else if(mHelper.getStretchEditMode() == ResultActivityHelper.EditStretchMode_editCurve){
            int days = PianoSettingsHelper.getNextDetectCurveDays() ;
            if(days == 0){
                gotoDetectCurveView() ;
            }
            else if(days > 0) {
                displayAlertView(getString(R.string.notice), getString(R.string.You_can_redetect_tuning_curve_in_days, days));
            }
            else {
                displayAlertView(getString(R.string.warning), getString(R.string.app_error));
            }
        }
        else if(mHelper.getStretchEditMode() == ResultActivityHelper.EditStretchMode_showDetectResults){
        	 //重新检测，清除检测记录
            mHelper.UI_ResetDetect();
            finish() ;
        }
    }

    /**
     * The core is reset first, while this helper's mode still decides how much is cleared. Then
     * this screen is finished, so going back from the detection screen does not land here.
     */
    private void gotoDetectCurveView(){
        //1 resetDetectCurve
        mHelper.UI_ResetDetect();

        //2close ResultActivity
        finish();

        //3call DetectCurveActivity
        Intent intent = new Intent(this, DetectTuningCurveActivity.class);
        startActivity(intent);
    }

    /**
     * Checking bass unchecks treble and highlights key 1 on the curve data set, so the next
     * plus/minus adjusts the bass border. Unchecking leaves the selection as it is.
     */
    public void pressStretchBassCheckButton(View v) {
        CheckBox cb = (CheckBox) v;
        if(cb.isChecked()) {
            stretchTrebleCheckButton.setChecked(false);
            curKeyIndex = 1 ;
            chart.highlightValue(1, 1);
        }
    }

    /**
     * Mirror of the bass handler for key 88.
     */
    public void pressStretchTrebleCheckButton(View v) {
        CheckBox cb = (CheckBox) v;
        if(cb.isChecked()) {
            stretchBassCheckButton.setChecked(false);
            curKeyIndex = 88 ;
            chart.highlightValue(88, 1);
        }
    }

     /**
      * Has no visible effect in results mode, where setEditCurve keeps the edit controls hidden.
      */
     public void pressEditButton(View v) {
         setEditCurve(true);
     }


    /**
     * Binds the chart and styles it with grey axes on both sides, X labels at the bottom, no grid,
     * and dragging without zoom. Registers this activity for selection callbacks and attaches the
     * marker drawn over a highlighted point.
     */
    private void initSetChart() {
        chart = findViewById(R.id.view_result);
        chart.setDrawGridBackground(false);

        // no description text
        chart.getDescription().setEnabled(false);

        chart.setDrawBorders(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setTextColor(Color.rgb(123,123,123)) ;

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(true);
        rightAxis.setDrawAxisLine(true);
        rightAxis.setTextColor(Color.rgb(123,123,123)) ;
        rightAxis.setDrawGridLines(false);


        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.rgb(123,123,123)) ;



        // set an alternative background color
        chart.setBackgroundColor(getColor(R.color.chart_background));

        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable dragging, disable scaling
        chart.setDragEnabled(true);
        chart.setScaleEnabled(false);

        chart.setPinchZoom(false);

        chart.setOnChartValueSelectedListener(this);

        chart.setDrawGridBackground(false);
        MyChartMarker mv = new MyChartMarker(this, R.layout.activity_marker);
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart

    }

    /**
     * Rebuilds all chart data from the helper. Data set 0 is a flat zero line, set 1 is the tuning
     * curve, and set 2 holds the detected points, which appear only in results mode when the core
     * returns detected keys. selectKey and the check boxes highlight by these indexes, so the
     * order must stay. If there are no keys, or the key and value counts differ, the method
     * returns before setData.
     */
    private void drawCurves(boolean refresh) {
        List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

        ArrayList<Entry> values = new ArrayList<Entry>();

        //X轴永远是 0 到 89
        values.add(new Entry(0, 0));
        // Spanning 0..89, one past each end key, keeps keys 1 and 88 off the chart's edges.
        values.add(new Entry(89, 0));

        LineDataSet set1 = new LineDataSet(values, "0");
        set1.setLineWidth(1.5f);
        set1.setColor(Color.rgb(123,123,123));
        set1.setDrawValues(false);
        set1.setDrawCircles(false);
        dataSets.add(set1);


        int[] keyList = mHelper.UI_GetStretchKeyList();
        float[] valList = mHelper.UI_GetStretchValList();
        if (keyList.length == 0 || valList.length != keyList.length)
            return;

        //调整曲线X是 1到88
        ArrayList<Entry> curveValues = new ArrayList<Entry>();
        // Values are taken by position, so valList[0] is drawn at X 1 and valList[87] at X 88.
        for (int i = 1; i <= valList.length; i++) { //1 到 88
            float temp = valList[i - 1];
            curveValues.add(new Entry(i, temp));
        }
        LineDataSet curveSet = new LineDataSet(curveValues, "tuning curve");
        curveSet.setLineWidth(1.2f);
        curveSet.setDrawCircleHole(false);
        curveSet.setDrawCircles(false);
        int color = getColor(R.color.chart_tuningcurveline);
        curveSet.setColor(color);
        curveSet.setCircleColor(color);
        curveSet.setCircleHoleColor(color);
        curveSet.setDrawValues(false);
        curveSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSets.add(curveSet);


        if (mHelper.getStretchEditMode() == ResultActivityHelper.EditStretchMode_showDetectResults) {
            //1  从Tx core中得到有多少点被检测
            TxCore.JTxIntFloatStruct[] res = mHelper.UI_GetDetectedKeys();
            if (res != null) { //返回的点值NULL表示没有
                ArrayList<Entry> pointValues = new ArrayList<Entry>();

                // Entries are read as keys 1, 2, 3… in order. keyIndex advances for skipped
                // entries too, so each drawn point keeps its own key's X.
                int keyIndex = 1;
                //设置每个被检测出来的和曲线
                for (TxCore.JTxIntFloatStruct points : res) { //Y是float值，X 对应 1-88
                    if (points.txInt > 0) {  //txint为0表示该顶点是没有被检测出来的，不需要画
                        float y = points.txFloat;
                        pointValues.add(new Entry(keyIndex, y));
                    }
                    keyIndex++;
                }
                LineDataSet pointSet = new LineDataSet(pointValues, "detected keys");
                pointSet.setLineWidth(1.2f);
                pointSet.setCircleHoleRadius(4) ;
                pointSet.setDrawCircleHole(true);
                pointSet.setDrawCircles(true);
                pointSet.setValueTextSize(16);
                color = getColor(R.color.chart_detectedkeys);
                pointSet.setColor(color);
                pointSet.setCircleColor(color);
                pointSet.setCircleHoleColor(color);
                pointSet.setDrawValues(false);
                pointSet.setMode(LineDataSet.Mode.LINEAR);
                dataSets.add(pointSet);
            }
        }

        LineData data = new LineData(dataSets);

        if (refresh) {
            chart.invalidate();
        }
        chart.setData(data);
    }

    /**
     * Saves first and stays on screen if that fails. It then closes in results mode, or when the
     * top layout is visible (viewing, not editing). While editing it only returns to the viewing
     * controls; after a create-mode save the helper already reports edit mode.
     */
    public void pressDoneButton(View v) {
        if(!saveStetch())
            return ;

        //返回（完成）时，如果不是编辑或创建模式，则返回， 否则退出editmode
        if((mHelper.getStretchEditMode() != ResultActivityHelper.EditStretchMode_editCurve
                && mHelper.getStretchEditMode() != ResultActivityHelper.EditStretchMode_createCurve)
                || topLayout.getVisibility() == View.VISIBLE)
            finish();
        else { //是编辑模式
            setEditCurve(false) ;
        }
    }


    /**
     * One-button dialog; the OK button has no listener and only dismisses it.
     */
    private void displayAlertView(String title, String text){
        AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
        builder.setTitle(title);
        builder.setMessage(text) ;
        builder.setPositiveButton(getString(R.string.myok), null);
        builder.show() ;

    }

    /**
     * Called by the chart for taps and for highlights set in code. It shows the key row if hidden,
     * clamps the point's X to a key in 1..88 (the zero line's ends at 0 and 89 map to 1 and 88),
     * and unchecks a bass or treble box whose key is no longer selected. Finally it refreshes the
     * label, which also stores the key.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

        Log.i("Entry selected", e.toString());

        Log.i("LOW HIGH", "low: " + chart.getLowestVisibleX() + ", high: " + chart.getHighestVisibleX());
        Log.i("MIN MAX", "xMin: " + chart.getXChartMin() + ", xMax: " + chart.getXChartMax() + ", yMin: " + chart.getYChartMin() + ", yMax: " + chart.getYChartMax());

        if(mKeyIndexTextView .getVisibility() != View.VISIBLE)
            showSelectKeyOperations(true);

        // Entries sit at whole-number X values, so the cast does not lose a key.
        int index = (int)e.getX() ;
        if(index < 1)
            index = 1 ;
        else if(index > 88)
            index = 88 ;

        //如果与stretchBass或者高音checkbox冲突时，取消其被选中
        if(index != 1 && stretchBassCheckButton.isChecked()){
            stretchBassCheckButton.setChecked(false);
        }
        if(index != 88 && stretchTrebleCheckButton.isChecked()){
            stretchTrebleCheckButton.setChecked(false);
        }
        showCurveOrResultValue(index);
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }
}
