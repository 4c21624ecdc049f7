package com.teltalin.forandroid.iap.models;

/**
 * Why a billing call failed: the billing response code and its message.
 */
public class PurchaseResponse {
    public final int responseCode;
    public final String message;

    public PurchaseResponse(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }
}
