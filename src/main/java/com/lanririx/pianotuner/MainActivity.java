/*
 * Runs the tuner's home screen. In onCreate it prepares the detection helper in the app's files
 * directory and warns if that fails. Each onStart first applies a privacy gate, then refreshes
 * labels and button dimming from the piano settings and detection results, asks Huawei's JOS
 * client to check for an update, rebuilds the language picker and requests the microphone. The
 * gate shares the "detecting helper" preferences with PrivacyStatementActivity: the first start
 * after a fresh install opens that screen, and a later start exits unless acceptance was stored.
 * Picking a language stores it and restarts this activity in a cleared task.
 */
package com.lanririx.pianotuner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class MainActivity extends BaseActivity
{
    private static final String TAG = "主页面";
    private OptionsPickerView languageListView;
    private Button languageListButton;
    private static final int DEFAULT_VALUE = -10000;
    /**
     * Its detection state decides whether the show-results button is active; it must be
     * initialised with the files path in onCreate before onStart queries it.
     */
    private WelcomeHelper mHelper = new WelcomeHelper();
    /**
     * Order matters: index 0 is English and index 1 is Chinese, matching getCurLanguage and the
     * picker's select listener.
     */
    private ArrayList<String> languageList = new ArrayList<>();
    /**
     * Limits the purchase-state load to the first onStart of this instance, since onStart runs
     * every time the screen becomes visible again.
     */
    private boolean firstStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Objects.requireNonNull(getSupportActionBar()).hide();

        languageListButton = findViewById(R.id.language_button);
        //初始化检测助手
        String sys_files_path = getFilesDir().getPath();
        // On failure only a dismissible notice is shown; the activity continues to run.
        boolean init_res = mHelper.initialHelper(sys_files_path);
        if (!init_res){
            //初始化出现了故障，我们发出警告！
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setCancelable(true);
            builder.setTitle(getString(R.string.notice));
            builder.setMessage(getString(R.string.initial_error));
            builder.setPositiveButton(getString(R.string.myok), null);
            builder.show();
        }


    }

    @Override
    protected void onStart() {
        super.onStart();

        //如果是首次安装（非更新）APP，则弹出隐私说明，并要求同意。如果不同意了，就退出app。
        if(isFirstInstall()){
            boolean show_privacy_statement = getSharedPreferences("detecting helper", MODE_PRIVATE).getBoolean("show privacy statement", false);
            // The flag is set before opening the statement, so the next onStart, after that screen
            // closes, checks the answer instead of reopening it.
            if(!show_privacy_statement){
                SharedPreferences.Editor editor = getSharedPreferences("detecting helper", MODE_PRIVATE).edit();
                editor.putBoolean("show privacy statement", true);
                editor.apply();
                startActivity(new Intent(MainActivity.this, PrivacyStatementActivity.class));
                // Skips the rest of setup; it runs on the onStart that follows the statement
                // screen closing.
                return;
            }else{
                boolean privacy_statement = getSharedPreferences("detecting helper", MODE_PRIVATE).getBoolean("privacy statement", false);
                // A missing key also counts as refusal, so leaving the statement screen without
                // pressing either button also closes the app.
                if(!privacy_statement){
                    Log.e(TAG, "不接受隐私声明，退出App");
                    finish();
                    return;
                }
            }
        }

        if(firstStart){
            PianoSettingsHelper.initSetPurchaseState(MainActivity.this);
            PianoSettingsHelper.obtainPurchasedInfo(MainActivity.this, null);
            firstStart = false;
        }
        //更新钢琴信息和按钮状态
        String tuningText = getString(R.string.start_tuning) + "(" + PianoSettingsHelper.getPianoDiscription() + ")";
        TextView tuningTextView = findViewById(R.id.tuningpiano_textView);
        tuningTextView.setText(tuningText);
        ImageButton startButton = findViewById(R.id.starttuning_imageButton);
        // Dims the button to 30% opacity without a tuning curve; presses still reach
        // pressStartButton, which then shows a hint.
        startButton.setAlpha(PianoSettingsHelper.hasTuningCurve()?1:0.3f);
        ImageButton showButton = findViewById(R.id.showresult_imageButton);
        boolean showDetectingResult = mHelper.enableShowDetectResult();
        showButton.setAlpha(showDetectingResult?1:0.3f);
        //找到setting_textView, 变更提示购买的内容。
        String setting_message = getString(R.string.piano_settings);
        // Appends the purchase hint to the settings label when the helper says a notice is due.
        if(PianoSettingsHelper.showPurchaseNotice(getApplication())){
            setting_message = setting_message + getString(R.string.and_purchase) ;
        }
        TextView textView = findViewById(R.id.settings_textView);
        textView.setText(setting_message);

        //华为市场检查是否有新版本可以更新
        checkUpdate();

        // The list must be filled before the picker is built, because the picker setup indexes it
        // with the current language.
        setLanguageListPickerViewContentList();
        initLanguageListPicker();

        //请求麦克风权限。
        requestPermition();
    }

    private boolean isFirstInstall() {
        // 判断用户是否是首次安装
        boolean first = true;
        // If the package lookup fails, first stays true and the privacy gate is applied.
        try {
            first = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime
                    == getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return first;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The result arrives asynchronously in UpdateCallBack.onUpdateInfo, which holds this activity
     * to show the dialog.
     */
    public void checkUpdate() {
        //APK升级
        JosApps.getAppUpdateClient(this).checkAppUpdate(this, new UpdateCallBack(MainActivity.this));
    }

    public void pressStartButton(View view) {
        // The microphone is checked before the tuning curve, so with permission denied the dialog
        // appears even if a curve exists.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setCancelable(true);
            builder.setTitle(getString(R.string.notice));
            builder.setMessage(getString(R.string.please_turnon_mic));
            builder.setPositiveButton(getString(R.string.myok), null);
            builder.show();
        }else if(PianoSettingsHelper.hasTuningCurve()){
            Intent intent = new Intent(this,TuningActivity.class);
            startActivity(intent);
        }else{
            Toast toast = Toast.makeText(this, getString(R.string.please_set_or_select_tuning_curve), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }

    }

    public void pressShowButton(View view) {
        if(mHelper.enableShowDetectResult()){
            Intent intent = new Intent(this,ResultActivity.class);
            // Opens ResultActivity in its mode for displaying detection results rather than
            // editing.
            intent.putExtra(ResultActivity.Entance_Type, ResultActivityHelper.EditStretchMode_showDetectResults);
            startActivity(intent);
        }else{
            Toast toast = Toast.makeText(this, getString(R.string.have_not_detecting_results), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
    }

    public void pressSettingsButton(View view) {
        Intent intent = new Intent(this,PianoSettingsActivity.class);
        startActivity(intent);
    }

    public void pressHelpButton(View view) {
        Intent intent = new Intent(this,HelpActivity.class);
        // Tells the help screen it was opened from the start page.
        intent.putExtra(HelpActivity.Help_Type, HelpActivity.fromStart);
        startActivity(intent);
    }

    private void requestPermition(){
        //判断是否有麦克风权限，如果没有则请求一次！
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED){
            int REQUEST_CODE_CONTACT = 0;
            String[] permissions = {Manifest.permission.RECORD_AUDIO};
            // When the system says a rationale should be shown, no request is made here; the user
            // then only sees the dialog in pressStartButton.
            if(!shouldShowRequestPermissionRationale(permissions[0])){
                requestPermissions(permissions, REQUEST_CODE_CONTACT);
            }
        }
    }

    //语言设置相关
    public void pressLanguageButton(View view)
    {
        // The picker is rebuilt in each onStart, so it exists before any press.
        languageListView.show();
    }
    private void setLanguageListPickerViewContentList(){
        languageList.clear();
        languageList.add(getString(R.string.language_en));
        languageList.add(getString(R.string.language_chs));
    }
    private void initLanguageListPicker()
    {
        languageListView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                String language;
                // Index 0 maps to English; any other index maps to Chinese.
                if(options1 == 0)
                {
                    language = LanguageType.ENGLISH.getLanguage();
                }
                else
                {
                    language = LanguageType.CHINESE.getLanguage();
                }
                // changeLanguage finishes this instance; the button text below is still set on the
                // old one.
                changeLanguage(language);
                languageListButton.setText(languageList.get(options1));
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
                .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setOutSideColor(0x00000000) //设置外部遮罩颜色
                .build();

        // Returns 0 or 1, used both as the preselected option and as the index for the button
        // label.
        int curLanguage = getCurLanguage();
        languageListView.setTitleText(getString(R.string.select_language));
        languageListView.setNPicker(languageList, null, null);
        languageListView.setSelectOptions(curLanguage);
        languageListButton.setText(languageList.get(curLanguage));
    }
    private int getCurLanguage()
    {
        int result = 0;
        String curLanguage = SpUtil.getInstance(this).getString("language");
        Log.i(TAG, "存储的语言：" + curLanguage);
        // An empty stored value means no choice yet, so the system locale decides: "zh" gives 1
        // (Chinese), anything else stays 0. A stored Chinese code gives 1, and any other stored
        // value gives 0.
        if(curLanguage.isEmpty())
        {
            String current_language = Locale.getDefault().getLanguage();
            Log.i(TAG,"当前语言：" + current_language);
            if(current_language.equals("zh"))
            {
                //当前默认语言为中文
                result = 1;
            }
        }
        else if(curLanguage.equals(LanguageType.CHINESE.getLanguage()))
        {
            result = 1;
        }


        return result;
    }

    //保存所选语言并重新启动主页面
    private void changeLanguage(String language)
    {
        // The flags clear the whole task and start a fresh MainActivity, so every screen in the
        // stack is rebuilt after the stored language changes.
        SpUtil.getInstance(this).putString("language", language);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

    }
//以下为华为APK升级
private static class UpdateCallBack implements CheckUpdateCallBack {
    /**
     * Kept so showUpdateDialog has an activity to attach the dialog to.
     */
    private final MainActivity apiActivity;

    private UpdateCallBack(MainActivity apiActivity) {
        this.apiActivity = apiActivity;
    }

    // 获取更新信息。
    @Override
    public void onUpdateInfo(Intent intent) {
        if (intent != null) {
            Log.i("App 升级：", "获得更新信息。");
            // 获取更新状态码。
            int status = intent.getIntExtra("status", -1);
            // 获取错误码。
            int errorcode = intent.getIntExtra("failcause", -1);
            // -1 is the default when no "failcause" extra is present, so only real failures are
            // logged with their reason.
            if(errorcode != -1){
                // 获取错误的详细信息。
                String errorReason = intent.getStringExtra("failreason");
                Log.e("App 升级：", "返回错误码 = " + errorcode + "失败信息 = " + errorReason);
            }

            boolean isExit = intent.getBooleanExtra("compulsoryUpdateCancel", false);
            int buttonFlag = intent.getIntExtra("buttonstatus", -1);
            // 获取升级包信息。
            Serializable info = intent.getSerializableExtra("updatesdk_update_info");//ApkUpgradeInfo

            // The update dialog is shown only when the intent carries an ApkUpgradeInfo; other
            // payloads or a missing one are ignored.
            if (info instanceof ApkUpgradeInfo) {
                ApkUpgradeInfo upgradeInfo = (ApkUpgradeInfo) info;
                // 启动App更新流程。
                JosApps.getAppUpdateClient(apiActivity).showUpdateDialog(apiActivity, upgradeInfo, false);
                String log = "onUpdateInfo status: " + status + ",failcause: " + errorcode +
                        ",isExit: " + isExit + ",updateInfo: " + info.toString();
                Log.e("App 升级：", log);
            }
        } else {
            Log.i("App 升级：", "未获得更新信息。");
        }
    }

    // 无需处理。
    @Override
    public void onMarketInstallInfo(Intent intent){
    }
    @Override
    public void onMarketStoreError(int responseCode){
    }
    @Override
    public void onUpdateStoreError(int responseCode){
    }
}
}
