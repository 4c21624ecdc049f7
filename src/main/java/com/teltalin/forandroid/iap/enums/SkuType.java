package com.teltalin.forandroid.iap.enums;

/**
 * The two kinds of Google Play products: one-time in-app products and subscriptions.
 */
public enum SkuType {
    INAPP,
    SUBS
}
