/* Stand-in for com.huawei.hms.iap.Iap, written from the app's calls: hands out the billing stand-in. */
package com.huawei.hms.iap;

import android.app.Activity;

public class Iap {
    public static IapClient getIapClient(Activity activity) {
        return new IapClient();
    }
}
