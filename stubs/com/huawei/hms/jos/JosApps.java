/* Stand-in for com.huawei.hms.jos.JosApps, written from the app's calls: hands out the update-check stand-in. */
package com.huawei.hms.jos;

import android.app.Activity;

public class JosApps {
    public static AppUpdateClient getAppUpdateClient(Activity activity) {
        return new AppUpdateClient();
    }
}
