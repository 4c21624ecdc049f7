/*
 * Receives IapConnector's results from inside its billing callbacks: product lists per query,
 * verified purchases, and one call per acknowledgement, consumption or error.
 */
package com.teltalin.forandroid.iap;

import androidx.annotation.NonNull;

import com.teltalin.forandroid.iap.enums.SkuType;
import com.teltalin.forandroid.iap.models.PurchaseInfo;
import com.teltalin.forandroid.iap.models.PurchaseResponse;
import com.teltalin.forandroid.iap.models.PurchaseSkuInfo;

import java.util.List;

/**
 * What IapConnector reports: fetched products and purchases, new verified purchases, their
 * acknowledgement or consumption, and errors.
 */
public interface SubscriptionServiceListener {
    void onProductsFetched(@NonNull List<PurchaseSkuInfo> list);

    /**
     * Called once per SkuType query made by connect, with the verified purchases, possibly none.
     */
    void onPurchasedProductsFetched(@NonNull SkuType skuType, @NonNull List<PurchaseInfo> list);

    /**
     * Only called with a non-empty list of newly verified purchases.
     */
    void onProductsPurchased(@NonNull List<PurchaseInfo> list);

    void onPurchaseAcknowledged(@NonNull PurchaseInfo purchaseInfo);

    void onPurchaseConsumed(@NonNull PurchaseInfo purchaseInfo);

    void onBillingError(@NonNull IapConnector iapConnector, @NonNull PurchaseResponse purchaseResponse);
}
