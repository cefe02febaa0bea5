/*
 * Stand-in for com.huawei.hms.iap.entity.InAppPurchaseData, written from the app's calls: reads one
 * purchase from its JSON. A missing purchaseState or purchaseType reads as -1 (neither purchased nor sandbox).
 */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    private final String productId;
    private final String productName;
    private final int purchaseState;
    private final int purchaseType;
    private final long purchaseTime;

    public InAppPurchaseData(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        productName = o.optString("productName");
        purchaseState = o.optInt("purchaseState", -1);
        purchaseType = o.optInt("purchaseType", -1);
        purchaseTime = o.optLong("purchaseTime", 0);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public int getPurchaseType() {
        return purchaseType;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
