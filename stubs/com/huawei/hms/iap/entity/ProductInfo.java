/* Stand-in for com.huawei.hms.iap.entity.ProductInfo, written from the app's calls. */
package com.huawei.hms.iap.entity;

/**
 * Lacks the real class's name and currency.
 */
public class ProductInfo {
    private final String productId;
    private final String price;

    public ProductInfo(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }
}
