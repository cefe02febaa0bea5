/* Stand-in for com.huawei.hms.iap.util.IapClientHelper, written from the app's calls. */
package com.huawei.hms.iap.util;

import android.content.Intent;

import com.huawei.hms.iap.entity.OrderStatusCode;

public class IapClientHelper {
    /** No sign-in page ever runs here, so any result is a failure. */
    public static int parseRespCodeFromIntent(Intent data) {
        return OrderStatusCode.ORDER_STATE_FAILED;
    }
}
