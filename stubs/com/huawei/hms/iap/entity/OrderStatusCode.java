/* Stand-in for com.huawei.hms.iap.entity.OrderStatusCode, written from the app's calls: the codes it compares. */
package com.huawei.hms.iap.entity;

/**
 * Cancel, failed and owned have other values in HMS: 60000, -1 and 60051.
 */
public class OrderStatusCode {
    public static final int ORDER_STATE_SUCCESS = 0;
    public static final int ORDER_STATE_CANCEL = 1;
    public static final int ORDER_STATE_FAILED = 2;
    public static final int ORDER_PRODUCT_OWNED = 3;
}
