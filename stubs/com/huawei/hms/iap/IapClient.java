/*
 * Stand-in for Huawei's in-app purchase client (com.huawei.hms.iap.IapClient), written from the app's
 * calls. The service is not here, so it answers unpaid: no owned purchases, in-app purchase not
 * available in this region (status NOT_AVAILABLE) for the environment and product queries, and a
 * purchase cannot be made. Only a test may give it an owned purchase (setOwnedPurchaseForTest).
 */
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.Collections;

public class IapClient {
    /** The code the app reads as "in-app purchase not supported in the current region". */
    public static final int NOT_AVAILABLE = 60054;

    private static String testOwnedPurchase;

    /** TEST ONLY: the next owned-purchase queries answer with this InAppPurchaseData JSON; null clears it. */
    public static void setOwnedPurchaseForTest(String inAppPurchaseDataJson) {
        testOwnedPurchase = inAppPurchaseDataJson;
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        return new Task<>(null, notAvailable());
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        return new Task<>(null, notAvailable());
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        return new Task<>(null, notAvailable());
    }

    /** Succeeds with no purchase list (none owned) unless a test set one. */
    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        String json = testOwnedPurchase;
        return new Task<>(new OwnedPurchasesResult(json == null ? null : Collections.singletonList(json)), null);
    }

    /** No payment page ever runs here, so any result is a failed order. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_FAILED, null);
    }

    private static IapApiException notAvailable() {
        return new IapApiException(new Status(NOT_AVAILABLE, "in-app purchase is not available"));
    }
}
