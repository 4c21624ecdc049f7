package com.teltalin.forandroid.iap.models;

/**
 * A product as the store offers it: its id and its formatted price.
 */
public class PurchaseSkuInfo {
    private final String sku;
    private final String price;

    public PurchaseSkuInfo(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
