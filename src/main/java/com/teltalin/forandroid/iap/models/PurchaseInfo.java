/*
 * Immutable holder that IapConnector builds in verify and passes to the listener.
 */
package com.teltalin.forandroid.iap.models;

/**
 * A verified purchase: its product, token and order.
 */
public class PurchaseInfo {
    /**
     * The first SKU of the Play purchase.
     */
    private final String sku;
    private final String purchaseToken;
    private final String orderId;

    public PurchaseInfo(String sku, String purchaseToken, String orderId) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }
}
