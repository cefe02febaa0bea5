/*
 * Keeps this piano tuner's user settings and purchase state, and runs its in-app purchase flow.
 * Preferences are read and written in one private SharedPreferences file. Tuning work is passed to
 * the native core held in TxCorePipe.txCore. Purchase results are cached in the static mPurchased
 * and mPurchaseDate, which other static methods read. The IAP calls run as chained asynchronous
 * tasks that report back by posting Message codes (the ptype_ and iaptype_ constants) to a
 * Handler, so initHelper must supply that Handler before any instance IAP method runs.
 */
package com.lanririx.pianotuner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanririx.txcorelib.TxCore;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Combines static helpers with a few instance methods that need mActivityHander or a live core
 * instance. Static methods that take no Context read preferences through App.getContext(), so they
 * only work once that application context exists.
 */
public class PianoSettingsHelper {
    /**
     * Name of the one preferences file that every key below is stored in; renaming it would leave
     * existing users with default settings.
     */
    public static final String default_file_name = "detecting helper";
    public static final String key_entertimes = "settings times";
    public static final String key_firstdate = "first date";
    public static final String key_wrongstringnotice1 = "wrong string notice 1";
    public static final String key_wrongstringnotice2 = "wrong string notice 2";
    public static final String key_wrongstringnoticenum1 = "wrong string notice num 1";
    public static final String key_wrongstringnoticenum2 = "wrong string notice num 2";
    public static final String key_tuningaccuracy = "tuning accuracy";
    public static final String key_enabletuningaccuracy = "enable tuning accuracy";
    public static final String key_signalqualitynotice = "signal quality notice";
    public static final String key_showkeyindex = "show key index";
    public static final String key_shownotename = "show note name";
    public static final String key_inAppPurchase = "in-App purchase";
    public static final String key_inAppPurchaseDate = "in-App purchase date";
    public static final String key_everLaunched = "app everLaunched";
    public static final String key_noteFormat = "note format";
    /**
     * Names given to the two built-in curves; isDefaultCurve matches the core's current stretch
     * name against these, so they must stay equal to what useDefaultCurve passes.
     */
    private static final String default_hcurve_name = "default2";
    private static final String default_gcurve_name = "default1";
    private static final int showpurchasemintimes = 10;//第一次打开后运行10次
    private static final long showpurchasedays = 30;//第一次打开后运行30天
    private static final int showpurchasemaxtimes = 30;
    /**
     * 86,400,000 ms fits in an int; showPurchaseNotice multiplies it by the long showpurchasedays,
     * so that product is computed as a long.
     */
    private static final long oneDay = 24 * 60 * 60 * 1000;
    private static final int intervalDays = 90;//购买后90天
    /**
     * The 24L literal forces long arithmetic, so 90 days comes out as 7,776,000,000 ms instead of
     * overflowing int.
     */
    private static final long intervalDaysDate = intervalDays * 24L * 3600 * 1000;//90天时间间隔的毫秒数
    /**
     * Request codes passed to startResolutionForResult, so the Activity's onActivityResult can
     * tell the login flow from the purchase flow.
     */
    public static final int iaptype_autologin = 6666;
    public static final int iaptype_success = 6667;
    /**
     * The ptype_ values go in Message.what on mActivityHander or on the Handler given to
     * obtainPurchasedInfo; the receiving UI switches on them, and arg1/arg2/obj carry details that
     * differ by code.
     */
    public static final int ptype_enable = 1;
    public static final int ptype_show_price = 101;
    public static final int ptype_get_product_error = 102;
    public static final int ptype_purchase_error = 103;
    public static final int ptype_have_purchased = 104;
    public static final int ptype_obtainPurchaseInfo_error = 105;
    public static final int ptype_parse_produces_Info_error = 106;
    public static final int ptype_obtainPurchaseInfo_complete = 107;
    public static final int ptype_othererror = 6668;
    public static final int ptype_area_not_supported = 100;
    private static final String productID = "Full_Function";
    /**
     * Process-wide purchase flag; it is public and mutable, so setPurchased is the path that also
     * persists it.
     */
    public static boolean mPurchased = false;
    /**
     * Starts at epoch 0 and is changed in place by setPurchased; getNextDetectCurveDays measures
     * elapsed time from it.
     */
    private static Date mPurchaseDate = new Date(0);
    /**
     * Set by initHelper; every instance IAP callback posts its result here, so it must be non-null
     * before those methods run.
     */
    private Handler mActivityHander;//用于把内购查询结果发送回界面
    /**
     * Built-in stretch table passed with verticalHar to setPianoTuningCurve under the name
     * default2; values are negative before index 48, zero there, and rise after it.
     */
    private static final float[] verticalStretch = {-6.456f, -5.616f, -4.921f, -4.339f, -5.083f, -4.623f, -4.231f, -3.897f, -3.535f,
            -3.219f, -2.942f, -2.696f, -2.473f, -2.272f, -2.095f, -1.933f, -1.788f, -2.252f, -2.109f, -1.968f, -1.839f, -1.720f, -1.606f, -1.503f, -1.402f,
            -1.265f, -1.177f, -1.075f, -0.981f, -0.886f, -1.303f, -1.240f, -1.179f, -1.125f, -1.070f, -1.027f, -0.984f, -0.940f, -0.895f, -0.843f, -0.783f, -0.715f, -0.651f,
            -0.579f, -0.495f, -0.403f, -0.292f, -0.158f, 0, 0.174f, 0.371f, 0.599f, 0.876f, 1.178f, 1.498f, 1.833f, 2.175f, 2.511f,
            2.859f, 3.205f, 3.561f, 3.929f, 4.297f, 4.667f, 5.048f, 5.445f, 5.866f, 6.319f, 6.810f, 7.348f, 7.938f, 8.589f, 9.308f, 10.102f, 10.977f, 11.942f, 13.004f, 14.169f,
            15.445f, 16.839f, 18.363f, 20.023f, 21.837f, 23.757f, 25.861f, 28.153f, 30.648f, 33.358f};
    /**
     * Companion table for verticalStretch; its entries step down from 4 through 3 and 2 to 1 as
     * the index rises.
     */
    private static final short[] verticalHar = {4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
            3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    /**
     * Built-in stretch table for the curve named default1, selected when useDefaultCurve gets 1;
     * like the vertical table it crosses zero at index 48 and has larger values at both ends.
     */
    private static final float[] grandStretch = {-10, -8.50f, -7.26f, -6.23f, -5.84f, -5.11f, -4.5f, -4f, -3.55f, -3.17f,
            -2.85f, -2.57f, -2.33f, -2.11f, -1.93f, -1.77f, -1.63f, -1.87f, -1.76f, -1.65f, -1.54f, -1.45f, -1.35f, -1.27f, -1.19f,
            -1.03f, -0.97f, -0.88f, -0.8f, -0.72f, -1.18f, -1.13f, -1.09f, -1.05f, -1.01f, -0.98f, -0.94f, -0.90f, -0.86f, -0.8f, -0.73f, -0.65f, -0.57f, -0.50f, -0.41f,
            -0.33f, -0.23f, -0.12f, 0, 0.13f, 0.27f, 0.44f, 0.68f, 0.94f, 1.23f, 1.54f, 1.87f, 2.21f, 2.59f, 2.98f,
            3.42f, 3.91f, 4.45f, 5.04f, 5.8f, 6.63f, 7.46f, 8.31f, 9.2f, 10.21f, 11.4f, 12.46f, 13.51f, 14.67f,
            15.93f, 17.30f, 18.77f, 20.47f, 22.11f, 24.01f, 26.08f, 28.33f, 30.77f, 33.33f,
            36.13f, 39.15f, 42.4f, 45.91f};
    /**
     * Passed together with grandStretch to setPianoTuningCurve; it has the same step pattern as
     * verticalHar.
     */
    private static final short[] grandHar = {4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
            3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };


    /**
     * 初始化，包括进入次数+1，如果是第一次进入，记录时间
     *
     * @param context
     */
    public void initHelper(Context context, Handler activityHander) {
        // Stored first so callbacks from later IAP requests have a target.
        mActivityHander = activityHander;

        // Launch counter: read the stored count (0 if absent) and write it back plus one, so the
        // first call stores 1.
        SharedPreferences settings = context.getSharedPreferences(default_file_name, Context.MODE_PRIVATE);
        int curtimes = settings.getInt(key_entertimes, 0);
        ++curtimes;
        SharedPreferences.Editor editor = context.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
        editor.putInt(key_entertimes, curtimes);
        // Only the first launch records the start date that showPurchaseNotice measures its 30-day
        // window from, and turns unison tuning off in the core.
        if (curtimes == 1) {
            Date firstDate = new Date();
            editor.putLong(key_firstdate, firstDate.getTime());
            TxCorePipe.txCore.TxEnableUnison(false);
        }
        editor.apply();
        // Runs after the counter is queued; verifyPurchase has an empty body.
        verifyPurchase();
    }


    /**
     * 判断是否满足购买条件。
     *
     * @return
     */
    public static boolean showPurchaseNotice(Application context) {
        // Stays false once purchased. Otherwise the notice is hidden when both more than 30 days
        // have passed since the first launch and there have been more than 10 launches; if not, it
        // shows for up to 30 launches. Example: day 40 with 8 launches shows it, day 40 with 12
        // launches hides it, and day 5 with 31 launches hides it.
        boolean show = false;
        if (!mPurchased) {
            int times = context.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).getInt(key_entertimes, 0);
            long firstday = context.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).getLong(key_firstdate, 0);
            Date cur = new Date();
            // firstday defaults to 0 when no first date was ever stored, which makes the elapsed
            // time huge, so the launch count alone decides.
            if ((cur.getTime() - firstday) > showpurchasedays * oneDay && times > showpurchasemintimes) {//当前时间超过设置30天核次数大于10次直接关闭。
            } else {
                if (times <= showpurchasemaxtimes) {//小于30次都打开
                    show = true;
                }
            }
        }
        return show;
    }

    /**
     * 获取标准音频率
     *
     * @return 返回当前的标准音频率
     */
    public float getInsStdFreq() {
        return TxCorePipe.txCore.TxGetInsStdFreq();

    }

    /**
     * 更改标准音频率。
     *
     * @param freq 标准音频率，单位为Hz，有效范围在400～480之间。
     * @return 返回true，表示更新成功。
     * 返回false，有些原因，请在LOG中检查。
     * <p>
     */
    public boolean changeInsStdFreq(float freq) {
        // Bounds are inclusive: 400 and 480 are accepted, while 399.9 is logged and rejected
        // without touching the core.
        if (freq < 400 || freq > 480) {
            Log.e("设置标准音频率错误", "频率超出范围：" + freq);
            return false;
        } else {
            // The false argument is passed to the core unchanged; this method returns true once
            // the call is made and does not read a result from it.
            TxCorePipe.txCore.TxChangeInsStdFreq(freq, false);
        }
        return true;
    }

    /**
     * 获取音名记法
     *
     * @return 0=首调，1=固定调
     */
    public static int getPitchNotation() {
        // Defaults to 1 when setPitchNotation has never been called.
        return App.getContext().getSharedPreferences(default_file_name, Context.MODE_PRIVATE).getInt(key_noteFormat, 1);
    }

    /**
     * 设置音名表示法
     *
     * @param notation 0=首调表示法，1=固定调表示法
     * @param activity
     */
    public static void setPitchNotation(short notation, Context activity) {
        // The core is updated first and then the value is persisted, so the next launch can read
        // it back through getPitchNotation.
        TxCorePipe.txCore.TxSetInsNoteformat(notation);
        SharedPreferences preferences = activity.getSharedPreferences(default_file_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key_noteFormat, notation);
        editor.apply();
    }

    /**
     * 查看曲线是否已经建立。
     * <p>
     * 注意，一般需要检查音频采集是否打开了。如果没打开，先打开（TxCore.getInstance().TxSetPutinNumber())
     *
     * @return 0:曲线已建立。1：无错误。2：需要用户提供数据。3：需要用户确认更新。-1：错误。
     */
    public int getCurveDetectionState() {
        // Passes the core's code straight through; see the return codes above.
        return TxCorePipe.txCore.TxGetIHDetectionState();
    }

    /**
     * 曲线的类型（七度和八度）
     *
     * @return 1 7度；2 8度
     */
    public static int getCurveDetectionType() {
        int res = TxCorePipe.txCore.TxGetTuningCurveDetectionStrings();
        // Only a core result of exactly 7 maps to 1; any other value, including an error value,
        // maps to 2.
        return res == 7 ? 1 : 2;
    }


    /**
     * 获取曲线检测返回的错误信息
     * 当getCurveDetectionState()返回-1时，调用getCurveDetectionErrorCode()获取错误代码，调用本方法得到错误信息。
     *
     * @param errCode
     * @param activity
     * @return
     */
    public static String getCurveDetectionErrorMsg(int errCode, Context activity) {
        // Code 0 gets the generic app error text. Code 1 gets only the base curve-detection
        // message, and every other code gets the base message plus the extra text.
        if (errCode == 0) {
            return activity.getString(R.string.app_error);
        } else {
            String error = activity.getString(R.string.curve_detection_error);
            if (errCode != 1) {
                error += activity.getString(R.string.curve_detection_error_additon);
            }
            return error;
        }
    }

    /**
     * 距离下次可以检测曲线的天数。
     */
    public static int getNextDetectCurveDays() {
        Date date = new Date();
        // Starts from the 90-day interval and returns 0 days when the user has not purchased.
        int days = intervalDays;
        if (mPurchased) {
            // Whole 90-day periods since purchase; integer division makes any time under 90 days
            // give 0, which allows detection at once.
            int diff = (int) ((date.getTime() - mPurchaseDate.getTime()) / intervalDaysDate);
            if (diff == 0) {// 购买后90天内为0天。
                days = 0;
            } else {
                // After the first 90 days the wait counts from the last tuning curve date; a zero
                // time means no curve was recorded, so it returns 0.
                Date cur = ResultActivityHelper.getLastTuningCurveDate();
                if (cur.getTime() == 0) {
                    days = 0;
                } else {
                    // Subtracts whole days since the last curve: a curve 30 days ago leaves 90 -
                    // 30 = 60. After more than 90 days the result goes negative.
                    days -= (int) ((date.getTime() - cur.getTime()) / (24 * 3600 * 1000));
                }

            }
        } else {
            days = 0;//未购买时也认为是0天。
        }
        return days;
    }

    /**
     * 使用默认曲线
     *
     * @param gh 1=钢琴曲线，2=竖琴曲线
     * @return 是否成功
     */
    public boolean useDefaultCurve(int gh) {
        boolean ok;
        // Only 1 picks the grand table; any other value, not just 2, installs the vertical one.
        if (gh == 1) {
            ok = TxCorePipe.txCore.setPianoTuningCurve(default_gcurve_name, grandHar, grandStretch);
        } else {
            ok = TxCorePipe.txCore.setPianoTuningCurve(default_hcurve_name, verticalHar, verticalStretch);
        }
        return ok;
    }

    /**
     * 当前是否使用的是默认的两条曲线中的一条。要做友好的提示。
     */
    public static boolean isDefaultCurve() {
        TxCore.JInsStretch jstrch = TxCorePipe.txCore.TxGetInsStretch(false);
        // Reads the core's current stretch without the option that useDefaultCurve sets, and
        // compares by name only, so a user curve saved under one of these names also counts as
        // default.
        return jstrch.stretchName.equals(default_hcurve_name) || jstrch.stretchName.equals(default_gcurve_name);
    }

    /**
     * 钢琴描述
     *
     * @return
     */
    public static String getPianoDiscription() {
        TxCore.JTxInsInfo jinfo = TxCorePipe.txCore.TxGetInsInfo();
        return jinfo._szComment;
    }

    /**
     * 设置钢琴描述
     *
     * @param desc
     */
    public void setPianoDiscription(String desc) {
        // Read-modify-write: fetch the current info object, replace only the comment, and write
        // the whole object back so the other fields keep their values.
        TxCore.JTxInsInfo jinfo = TxCorePipe.txCore.TxGetInsInfo();
        jinfo._szComment = desc;
        TxCorePipe.txCore.TxSetInsInfo(jinfo);
        Log.i("设置钢琴描述：", desc);
    }

    /**
     * 获取当前的钢琴
     *
     * @return 0=钢琴，1=竖琴，-1=非法
     */
    public static int getPianoIndex() {
        TxCore.JTxInsInfo jinfo = TxCorePipe.txCore.TxGetInsInfo();
        // The core maps the info object to an index; see the return values above.
        return TxCorePipe.txCore.getInstrumentIndex(jinfo);
    }

    /**
     * 选择钢琴
     *
     * @param p 0=钢琴，1=竖琴
     */
    public static void selectPiano(int p) {
        // Accepts only 0 and 1. Out-of-range values and core failures are only logged, and the
        // caller gets no signal because the method returns void.
        if (!(p >= 0 && p <= 1)) {
            Log.e("选择钢琴错误", "序数超出范围");
            return;
        }
        boolean ok = TxCorePipe.txCore.selectPiano(p);
        if (!ok) {
            Log.e("选择钢琴错误", "设置钢琴数据对象失败。");
            return;
        }
    }

    /**
     * 是否对错误音弦进行提示。
     *
     * @param notice
     */
    public static void enableNoticeWrongString(boolean notice, Context activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
        // The flag is kept separately per instrument: index 0 uses key 1, and every other index,
        // including -1, uses key 2. The instrument selected when this runs decides which one
        // changes.
        String key = (getPianoIndex() == 0) ? key_wrongstringnotice1 : key_wrongstringnotice2;
        editor.putBoolean(key, notice);
        editor.apply();
    }

    /**
     * 查看是否已提示了错误音弦的问题。
     * 如果起作用，每次音弦有问题时都会提示。
     *
     * @return
     */
    public static boolean isNoticeWrongString() {
        String key = (getPianoIndex() == 0) ? key_wrongstringnotice1 : key_wrongstringnotice2;
        // Uses the same key choice as enableNoticeWrongString and defaults to true when unset.
        return App.getContext().getSharedPreferences(default_file_name, Context.MODE_PRIVATE).getBoolean(key, true);
    }

    /**
     * 最多提示的错音数
     *
     * @param num
     */
    public static void setNoticeWrongStringNum(int num, Context activity) {
        // Keyed per instrument in the same way as the on/off flag, so each instrument keeps its
        // own limit.
        String key = (getPianoIndex() == 0) ? key_wrongstringnoticenum1 : key_wrongstringnoticenum2;

        SharedPreferences.Editor editor = activity.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
        editor.putInt(key, num);
        editor.apply();
    }

    /**
     * 最大提示的错音数。
     * 默认为4。
     */
    public static int getNoticeWrongStringNum() {
        String key = (getPianoIndex() == 0) ? key_wrongstringnoticenum1 : key_wrongstringnoticenum2;
        // Falls back to 4 when this instrument's limit was never set.
        return App.getContext().getSharedPreferences(default_file_name, Context.MODE_PRIVATE).getInt(key, 4);
    }

    /**
     * 设置调音的准确度。
     * 当两个基音的误差范围小于这个精度时，即提示正音。
     * 取值必须在[0.1, 50]内。
     * 默认为0.5。
     *
     * @param acuuracy
     */
    public static boolean setTuningAccuracy(float acuuracy, Context activity) {
        // Inclusive range [0.1, 50]; out-of-range values are logged and return false without
        // writing anything.
        if (acuuracy < 0.1 || acuuracy > 50) {
            Log.e("设置准确度提示错误：", "数值超出范围-" + acuuracy);
            return false;
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
        editor.putFloat(key_tuningaccuracy, acuuracy);
        editor.apply();

        return true;
    }

    /**
     * 获取调音准确度的当前值。
     *
     * @return
     */
    public static float getTuningAccuracy() {
        // Defaults to 0.5 when nothing is stored.
        return App.getContext().getSharedPreferences(default_file_name, Context.MODE_PRIVATE).getFloat(key_tuningaccuracy, 0.5f);
    }

    /**
     * 获取当前准确度在列表中的序号。
     *
     * @return 序号=0-(num-1)
     */
    public static int getCurSelectTuningAccuracyIndex() {
        float cur = getTuningAccuracy();
        // Maps a value on the 0.25 grid to its list position: 0.5 / 0.25 = 2, minus 1 gives index
        // 1. The small epsilon keeps float error such as 1.9999 from truncating down. Only
        // multiples of 0.25 from 0.25 to 3.0 land on a position of the 12-entry list.
        return (int) (cur / 0.25f + 0.0001f) - 1;
    }

    /**
     * 调音准确度取值的列表。
     *
     * @return
     */
    public static float[] getTuningAccuracyList() {
        // Builds the choices 0.25, 0.5, … 3.0 in steps of 0.25; getCurSelectTuningAccuracyIndex
        // depends on this step and start value.
        float[] rst = new float[12];
        for (int i = 0; i < rst.length; ++i) {
            rst[i] = 0.25f * (i + 1);
        }
        return rst;
    }

    /**
     * 是否对调音的准确度进行提示。
     *
     * @param enable
     */
    public static void enableTuningAccuracyNotice(boolean enable, Context activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key_enabletuningaccuracy, enable);
        editor.apply();
    }

    /**
     * 查看调音准确度的提示是否已开启。
     *
     * @return
     */
    public static boolean isTuningAccuracyNoticeEnable() {
        // Defaults to enabled.
        return App.getContext().getSharedPreferences(default_file_name, Context.MODE_PRIVATE).getBoolean(key_enabletuningaccuracy, true);
    }

    /**
     * 设置在信号质量不好时是否提示用户正确操作。
     *
     * @param isnotice
     */
    public static void setSignalQualityNotice(boolean isnotice, Context activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key_signalqualitynotice, isnotice);
        editor.apply();
    }

    /**
     * 查看信号质量是否已提供过了。
     *
     * @return
     */
    public static boolean isQualityNoticeOn(Context activity) {
        // Unlike the other getters this one reads through the given Context, not App.getContext();
        // it defaults to true.
        return activity.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).getBoolean(key_signalqualitynotice, true);
    }

    /**
     * 在显示曲线时，启动的大调上显示序数
     *
     * @param show
     */
    public static void enableShowKeyIndex(boolean show, Context activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key_showkeyindex, show);
        editor.apply();
    }

    /**
     * 查看序数是否显示。
     *
     * @return
     */
    public static boolean isShowKeyIndex() {
        return App.getContext().getSharedPreferences(default_file_name, Context.MODE_PRIVATE).getBoolean(key_showkeyindex, true);
    }

    /**
     * 在显示曲线或进行调音时是否显示调名
     *
     * @param show
     */
    public static void enableShowNoteName(boolean show, Context activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key_shownotename, show);
        editor.apply();
    }

    /**
     * 查看是否显示音名
     *
     * @return
     */
    public static boolean isShowNoteName() {
        return App.getContext().getSharedPreferences(default_file_name, Context.MODE_PRIVATE).getBoolean(key_shownotename, true);
    }

    /**
     * 是否调整同一基音（unison）
     *
     * @param tune 是否调整基音音弦
     */
    public static void enableTuningUnisons(boolean tune) {
        // Sets the core flag directly and does not persist it; storeUserSettings asks the core to
        // store its user status.
        TxCorePipe.txCore.TxEnableUnison(tune);
    }

    /**
     * 可以在曲线中查看这个选项是否开启。
     *
     * @return
     */
    public static boolean isTuningUnisons() {
        return TxCorePipe.txCore.TxIsUnison();
    }


    /**
     * 将用户设置，包括“是否显示音高”和“是否以拍频方式调音”，存储到系统中。
     */
    public static void storeUserSettings() {
        // Persistence is done entirely by the core.
        TxCorePipe.txCore.storeUserStatus();
    }

    /**
     * 当前钢琴有没有曲线。
     *
     * @return true：钢琴处于曲线调音模式，false：钢琴处于普通调音模式
     */
    public static boolean hasTuningCurve() {
        // Reports whether the core's current instrument uses a stretch curve.
        return TxCorePipe.txCore.TxIsInsUseStretch();
    }

    /**
     * 保存当前钢琴数据。
     * 注：再次点击“存储”时，将直接调用该函数，无需再提供文件名。
     *
     * @return 0=成功
     * 1=失败，不能打开或者创建数据库。
     * 2=你要存的钢琴和数据库中的曲线不匹配，当钢琴采录时（初次存储）没问题。
     */
    public static int storeCurrentPiano() {
        TxCore.JTxInsInfo jinfo = TxCorePipe.txCore.TxGetInsInfo();
        Log.w("storeCurveMode", "保存到数据库");
        // Saves the core's current instrument info and returns the core's status code unchanged
        // (see the codes above); the null and false arguments are fixed here.
        return TxCorePipe.txCore.updateInstrument(jinfo, null, false);
    }

    /**
     * 检查当前登录帐号是否支持IAP。
     *
     * @param activity
     */
    public void isEnableInAppPurchase(final Activity activity) {
        // First step of the IAP chain. A success with status 0 goes on to requestInAppList, which
        // posts the price. Sign-in required starts a login resolution, an unsupported area posts
        // ptype_area_not_supported, and other statuses post ptype_othererror.
        Task<IsEnvReadyResult> task = Iap.getIapClient(activity).isEnvReady();
        task.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                // Obtain the execution result.
                Status status = result.getStatus();
                // Status 0 means the environment is ready; any other code is sent to the UI in
                // arg1.
                if (status.getStatusCode() == 0) {
                    Log.i("isEnableInAppPurchase：", "查询结果-用户当前登录的华为帐号所在的服务地支持IAP。继续查询产品列表");
                    requestInAppList(activity);
                } else {
                    Log.i("isEnableInAppPurchase：", "查询结果-无效代码=" + status.getStatusCode());
                    Message.obtain(mActivityHander, ptype_othererror, status.getStatusCode(), 0).sendToTarget();
                }
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Operation failure.
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    // 60050 is handled as not signed in: a login screen is started only when the
                    // status carries a resolution. Its result reaches the Activity under
                    // iaptype_autologin, and no Message is posted here.
                    if (status.getStatusCode() == 60050) {
                        Log.i("isEnableInAppPurchase: ", "用户未登录。准备弹出登录页面。");
                        if (status.hasResolution()) {
                            try {
                                status.startResolutionForResult(activity, iaptype_autologin);
                            } catch (IntentSender.SendIntentException exp) {
                                Log.e("isEnableInAppPurchase: ", "用户未登录。准备弹出登录页面错误。");
                            }
                        }
                    } else if (status.getStatusCode() == 60054) {
                        // 60054 is handled as an unsupported area and reported with
                        // ptype_area_not_supported and no extra arguments.
                        Log.i("isEnableInAppPurchase: ", "用户未登录。当前地区不支持内购。");
                        Message.obtain(mActivityHander, ptype_area_not_supported).sendToTarget();//界面提示提示
                    } else {
                        Log.i("isEnableInAppPurchase：", "查询结果-错误=" + status.getStatusCode() + status.getStatusMessage());
                        // Any other IAP status goes to the UI as ptype_othererror with the code in
                        // arg1. Exceptions that are not IapApiException post nothing.
                        Message.obtain(mActivityHander, ptype_othererror, status.getStatusCode(), 0).sendToTarget();
                    }
                }
            }
        });
    }

    /**
     * 查询商品列表
     *
     * @param activity
     */
    public void requestInAppList(final Activity activity) {
        List<String> productIdList = new ArrayList<String>();
        // Asks only for the single non-consumable product this app sells.
        productIdList.add(productID);
        final ProductInfoReq req = new ProductInfoReq();
        // priceType: 0: consumable; 1: non-consumable; 2: subscription.
        req.setPriceType(1);
        req.setProductIds(productIdList);
        Task<ProductInfoResult> task = Iap.getIapClient(activity).obtainProductInfo(req);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                // Obtain the commodity information sent by the app server.
                List<ProductInfo> productList = result.getProductInfoList();
                if (productList.size() == 1) {//只处理唯一的商品，没有或多于1个都不显示价格。
                    if (productList.get(0).getProductId().equals(productID)) {
                        // The price string goes in Message.obj, not in arg1 or arg2, and is posted
                        // only when exactly one product comes back and its ID matches.
                        Message.obtain(mActivityHander, ptype_show_price, productList.get(0).getPrice()).sendToTarget();
                    }
                }
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Process exception
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    int returnCode = apiException.getStatusCode();
                    // For an IAP error arg1 is 0 and arg2 holds the status code; for any other
                    // exception arg1 is 1 and arg2 is 0.
                    Message.obtain(mActivityHander, ptype_get_product_error, 0, returnCode).sendToTarget();
                } else {
                    Message.obtain(mActivityHander, ptype_get_product_error, 1, 0).sendToTarget();
                }
            }
        });

    }

    /**
     * 开始购买
     *
     * @param activity
     */
    public void purchaseFunction(final Activity activity) {
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productID);
        req.setPriceType(1);
        // Fixed payload string attached to every purchase request.
        req.setDeveloperPayload("purchase piano tuner(home)");
        Task<PurchaseIntentResult> task = Iap.getIapClient(activity).createPurchaseIntent(req);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                // Obtain the payment result.
                Status status = result.getStatus();
                // The purchase page is shown through the status resolution, and the outcome is
                // delivered to the Activity's onActivityResult under iaptype_success. Without a
                // resolution, or when launching fails, nothing is posted to the UI.
                if (status.hasResolution()) {
                    try {
                        status.startResolutionForResult(activity, iaptype_success);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e("createPurchaseIntent:", "发起购买错误：");
                    }
                }
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Process exception
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    int returnCode = apiException.getStatusCode();
                    // Uses the same arg1/arg2 layout as requestInAppList's failure path: 0 plus
                    // the status code for IAP errors, 1 plus 0 otherwise.
                    Message.obtain(mActivityHander, ptype_purchase_error, 0, returnCode).sendToTarget();
                } else {
                    Message.obtain(mActivityHander, ptype_purchase_error, 1, 0).sendToTarget();
                }
            }
        });
    }

    /**
     * 设置购买情况到缓存。
     *
     * @param p
     */
    public static void setPurchased(boolean p, long datetime, Context activity) {
        // The in-memory flag changes first and then both values are persisted together.
        mPurchased = p;
        // A datetime of 0 keeps the previous purchase date, so revocation calls that pass 0 leave
        // mPurchaseDate as it was while writing purchased=false.
        if (datetime != 0) {
            mPurchaseDate.setTime(datetime);
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key_inAppPurchase, mPurchased);// 购买了保存购买状态。
        editor.putLong(key_inAppPurchaseDate, mPurchaseDate.getTime());// 购买的时间。
        editor.apply();
    }

    /**
     * 获取是否购买
     *
     * @return
     */
    public static boolean isPurchase() {
        // Reads only the cached flag; it does not query the store.
        return mPurchased;
    }

    /**
     * 从缓存中获取购买标志
     */
    public static void initSetPurchaseState(Context activity) {
        // Only promotes the flag to true from the stored value and never clears it. mPurchaseDate
        // is not loaded here.
        if (activity.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).getBoolean(key_inAppPurchase, false)) {
            mPurchased = true;
        }
    }

    /**
     * Restores ownership from the store's owned non-consumable purchases. Each entry found calls
     * setPurchased, so when several entries exist the last one processed decides the cached state.
     * activityHandler may be null, in which case results are only cached and logged.
     */
    public static void obtainPurchasedInfo(final Activity activity, Handler activityHandler) {
        Log.i("钢琴校音器：", "查询已购买信息。");
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(1); // priceType: 0: consumable; 1: non-consumable; 2: subscription.
        Task<OwnedPurchasesResult> task = Iap.getIapClient(activity).obtainOwnedPurchases(req);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result2) {
                // A null result or list is treated as no purchases: the cache is cleared and
                // ptype_parse_produces_Info_error is posted with arg1 = 1.
                if (result2 != null && null != result2.getInAppPurchaseDataList()) {
                    for (int i = 0; i < result2.getInAppPurchaseDataList().size(); i++) {
                        String inAppPurchaseDataStr = result2.getInAppPurchaseDataList().get(i);
                        try {
                            InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseDataStr);
                            int purchaseState = inAppPurchaseDataBean.getPurchaseState();
                            // Despite its name, this holds the purchase type; 0 is treated as the
                            // sandbox case.
                            int consumptionState = inAppPurchaseDataBean.getPurchaseType();
                            int res = -1;
                            // Sandbox entries mark the app purchased without checking the product
                            // ID, and res stays -1.
                            if (consumptionState == 0) {  // 沙盒环境
                                Log.i("obtainPurchasedInfo:", "沙盒环境恢复购买成功");
                                setPurchased(true, inAppPurchaseDataBean.getPurchaseTime(), activity);
                            } else if (purchaseState == 0) {//已购买
                                Log.i("钢琴校音器-购买的产品：", inAppPurchaseDataBean.getProductName());
                                // A purchased entry unlocks the app only when its ID equals
                                // productID; other products set res to 1 and do not change the
                                // cached state.
                                if (inAppPurchaseDataBean.getProductId().equals(productID)) {//如果和默认的ID一样可以启动购买功能
                                    setPurchased(true, inAppPurchaseDataBean.getPurchaseTime(), activity);
                                    Log.i("钢琴校音器-商品已经购买：", inAppPurchaseDataBean.getProductId());
                                    res = 0;
                                } else {
                                    res = 1;
                                }
                            } else if (purchaseState == 2) {//已退款
                                Log.i("钢琴校音器-退款的产品：", inAppPurchaseDataBean.getProductName());
                                // Refunded entries, the -1 state and every other state all clear
                                // the cache with a 0 date, which keeps the stored purchase date.
                                setPurchased(false, 0, activity);
                                res = 1;
                            } else if (purchaseState == -1) {//初始化
                                Log.i("钢琴校音器-初始化：", inAppPurchaseDataBean.getProductName());
                                setPurchased(false, 0, activity);
                                res = 1;
                            } else {
                                Log.i("钢琴校音器-已取消：", inAppPurchaseDataBean.getProductName() + "purchaseState(应该=1)=" + purchaseState);
                                setPurchased(false, 0, activity);
                                res = 1;
                            }
                            if (activityHandler != null) {
                                // One message per entry: arg1 carries the raw purchase state and
                                // arg2 the outcome, where 0 means unlocked, 1 means not unlocked,
                                // and -1 means sandbox.
                                Message.obtain(activityHandler, ptype_have_purchased, purchaseState, res).sendToTarget();
                            }
                        } catch (JSONException exp) {
                            Log.e("钢琴校音器-obtainOwnedPurchases：", "解析商品列表错误。");
                            // An entry that fails JSON parsing posts arg1 = 0 and also clears the
                            // purchase cache, even if an earlier entry had set it.
                            if (activityHandler != null)
                                Message.obtain(activityHandler, ptype_parse_produces_Info_error, 0, 0).sendToTarget();
                            setPurchased(false, 0, activity);

                        }
                    }
                } else {
                    Log.e("钢琴校音器-obtainOwnedPurchases：", "商品列表为空-没有购买记录。");
                    if (activityHandler != null)
                        Message.obtain(activityHandler, ptype_parse_produces_Info_error, 1, 0).sendToTarget();
                    // Runs after the null-list message is posted, so the cache is cleared whether
                    // or not a Handler was given.
                    setPurchased(false, 0, activity);
                }
            }

        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    int returnCode = apiException.getStatusCode();
                    Log.e("钢琴校音器-obtainOwnedPurchases：", "addOnFailureListener：returnCode = " + returnCode);
                    // Here arg1 is 1 for IAP errors, with the status code in arg2, and 0 for other
                    // exceptions; this is the opposite of the arg1 layout used in requestInAppList
                    // and purchaseFunction.
                    if (activityHandler != null)
                        Message.obtain(activityHandler, ptype_obtainPurchaseInfo_error, 1, returnCode).sendToTarget();
                } else {
                    Log.e("钢琴校音器-obtainOwnedPurchases：", "addOnFailureListener：Other external errors");
                    if (activityHandler != null)
                        Message.obtain(activityHandler, ptype_obtainPurchaseInfo_error, 0, 0).sendToTarget();
                }

            }
        }).addOnCompleteListener(new OnCompleteListener<OwnedPurchasesResult>() {
            @Override
            public void onComplete(Task<OwnedPurchasesResult> task) {
                // Method triggered when task execution completes. In this callback body, the task execution result can be determined through isSuccessful, and if the task is successful, the execution result can be obtained through getResult.
                Log.e("钢琴校音器-obtainOwnedPurchases：", "完成查询-OnCompleteListener。");
                // Runs on both success and failure, and posts the completion code only when the
                // cached flag reads not purchased at that moment.
                if (activityHandler != null && !isPurchase())
                    Message.obtain(activityHandler, ptype_obtainPurchaseInfo_complete, 0, 0).sendToTarget();
            }
        });
    }

    /**
     * 预留的购买验证，目前不做任何处理。
     */
    public static void verifyPurchase() {
    }
}
