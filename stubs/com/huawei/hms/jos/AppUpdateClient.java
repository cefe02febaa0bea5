/*
 * Stand-in for Huawei's app update client, written from the app's calls. The app market is not here,
 * so the check always reports no update: the callback gets no update info.
 */
package com.huawei.hms.jos;

import android.content.Context;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class AppUpdateClient {
    public void checkAppUpdate(Context context, CheckUpdateCallBack callback) {
        // Calls back at once on the calling thread; the HMS client answers later.
        callback.onUpdateInfo(null);
    }

    /** Never reached here (no update is offered); nothing to show. */
    public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean forceUpdate) {
    }
}
