/*
 * Wraps a Play BillingClient whose purchase updates come back to this object. Callers set the
 * product ids, the auto flags and a listener through the setters, then call connect. Its setup
 * callback queries product details and existing purchases, and every later new purchase arrives in
 * onPurchasesUpdated. Both purchase paths go through verify, which filters the purchases and
 * starts acknowledgement or consumption. Each failure is turned into a PurchaseResponse by error
 * and passed to the listener.
 */
package com.teltalin.forandroid.iap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.teltalin.forandroid.iap.enums.SkuType;
import com.teltalin.forandroid.iap.models.PurchaseInfo;
import com.teltalin.forandroid.iap.models.PurchaseResponse;
import com.teltalin.forandroid.iap.models.PurchaseSkuInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play Billing for the app's products. Only purchases whose signature verifies against the
 * given public key are reported; they are acknowledged or consumed when that was asked for.
 */
public class IapConnector implements PurchasesUpdatedListener {
    private static final String TAG = "IapConnector";
    private final String base64Key;
    private final BillingClient billingClient;
    /**
     * Product details by SKU, filled by fetchProducts and read by subscribe; a SKU can only be
     * bought after its details have arrived.
     */
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    /**
     * The three id lists start empty and the setters turn null into empty, so fetchProducts and
     * the contains check in verify never meet null.
     */
    private List<String> consumableIds = Collections.emptyList();
    private List<String> nonConsumableIds = Collections.emptyList();
    private List<String> subscriptionIds = Collections.emptyList();
    /**
     * Off unless autoAcknowledge or autoConsume is called; verify reads them for each purchase,
     * including those found by connect.
     */
    private boolean autoAcknowledge;
    private boolean autoConsume;
    private boolean logging;
    /**
     * Optional; every report checks it for null, so events before it is set are dropped.
     */
    private SubscriptionServiceListener listener;

    public IapConnector(Context context, String base64Key) {
        this.base64Key = base64Key;
        // Pending purchases are enabled on the client; verify skips them while their state is not
        // PURCHASED.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    public IapConnector setConsumableIds(List<String> ids) {
        consumableIds = ids == null ? Collections.emptyList() : ids;
        return this;
    }

    public IapConnector setNonConsumableIds(List<String> ids) {
        nonConsumableIds = ids == null ? Collections.emptyList() : ids;
        return this;
    }

    public IapConnector setSubscriptionIds(List<String> ids) {
        subscriptionIds = ids == null ? Collections.emptyList() : ids;
        return this;
    }

    public IapConnector autoAcknowledge() {
        autoAcknowledge = true;
        return this;
    }

    public IapConnector autoConsume() {
        autoConsume = true;
        return this;
    }

    public IapConnector enableLogging() {
        logging = true;
        return this;
    }

    public void setBillingEventListener(SubscriptionServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Connects, then fetches the products (with their prices) and the purchases already made.
     */
    public IapConnector connect() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                log("setup finished: " + result.getResponseCode());
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    error(result);
                    return;
                }
                // Consumables and non-consumables are both INAPP products in Play, so they are
                // queried in one request.
                List<String> inAppIds = new ArrayList<>(consumableIds);
                inAppIds.addAll(nonConsumableIds);
                // Four independent async queries: each result reaches the listener on its own, and
                // no order among them is enforced here.
                fetchProducts(BillingClient.SkuType.INAPP, inAppIds);
                fetchProducts(BillingClient.SkuType.SUBS, subscriptionIds);
                fetchPurchases(BillingClient.SkuType.INAPP, SkuType.INAPP);
                fetchPurchases(BillingClient.SkuType.SUBS, SkuType.SUBS);
            }

            @Override
            public void onBillingServiceDisconnected() {
                log("service disconnected");
            }
        });
        return this;
    }

    /**
     * Starts Google Play's purchase flow for a subscription fetched by connect.
     */
    public void subscribe(Activity activity, String sku) {
        // A SKU not yet fetched, or not among the configured ids, is reported as ITEM_UNAVAILABLE
        // instead of starting the flow.
        SkuDetails details = skuDetails.get(sku);
        if (details == null) {
            error(new PurchaseResponse(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Product not fetched: " + sku));
            return;
        }
        // The flow's outcome arrives later in onPurchasesUpdated; only a failure to launch is
        // reported here.
        BillingResult result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            error(result);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, List<Purchase> purchases) {
        // Any non-OK code, including a user cancel, goes to onBillingError, as does OK with a null
        // list.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            error(result);
            return;
        }
        List<PurchaseInfo> bought = verify(purchases);
        // Purchases that fail verification are dropped without a report, so the listener hears
        // nothing when none pass.
        if (!bought.isEmpty() && listener != null)
            listener.onProductsPurchased(bought);
    }

    private void fetchProducts(String type, List<String> ids) {
        // A type without ids gets no query and no onProductsFetched call.
        if (ids.isEmpty())
            return;
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(ids).setType(type).build();
        billingClient.querySkuDetailsAsync(params, (result, detailsList) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || detailsList == null) {
                error(result);
                return;
            }
            List<PurchaseSkuInfo> products = new ArrayList<>();
            for (SkuDetails details : detailsList) {
                // A later fetch replaces the stored details for the same SKU.
                skuDetails.put(details.getSku(), details);
                products.add(new PurchaseSkuInfo(details.getSku(), details.getPrice()));
            }
            if (listener != null)
                listener.onProductsFetched(products);
        });
    }

    private void fetchPurchases(String type, SkuType skuType) {
        billingClient.queryPurchasesAsync(type, (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                error(result);
                return;
            }
            // Purchases already owned pass through verify too, so connect also acknowledges or
            // consumes those left unhandled. The listener gets the list even when it is empty.
            List<PurchaseInfo> owned = verify(purchases);
            if (listener != null)
                listener.onPurchasedProductsFetched(skuType, owned);
        });
    }

    /**
     * Keeps the completed purchases whose signature verifies, and acknowledges or consumes them.
     */
    private List<PurchaseInfo> verify(List<Purchase> purchases) {
        List<PurchaseInfo> verified = new ArrayList<>();
        for (Purchase purchase : purchases) {
            // Pending purchases, purchases without a SKU and those whose JSON doesn't match its
            // signature under base64Key are left out.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.getSkus().isEmpty()
                    || !BillingSecurity.verifyPurchase(base64Key, purchase.getOriginalJson(), purchase.getSignature())) {
                log("purchase not verified: " + purchase.getOrderId());
                continue;
            }
            // Only the first SKU of a purchase is kept.
            PurchaseInfo info = new PurchaseInfo(purchase.getSkus().get(0), purchase.getPurchaseToken(), purchase.getOrderId());
            verified.add(info);
            // A consumable is consumed only with autoConsume and is never acknowledged here. Any
            // other verified purchase is acknowledged with autoAcknowledge, and only while Play
            // still marks it unacknowledged.
            if (consumableIds.contains(info.getSku())) {
                if (autoConsume)
                    billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(info.getPurchaseToken()).build(), (result, token) -> {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                            error(result);
                        else if (listener != null)
                            listener.onPurchaseConsumed(info);
                    });
            } else if (autoAcknowledge && !purchase.isAcknowledged()) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(info.getPurchaseToken()).build(), result -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        error(result);
                    else if (listener != null)
                        listener.onPurchaseAcknowledged(info);
                });
            }
        }
        return verified;
    }

    private void error(BillingResult result) {
        error(new PurchaseResponse(result.getResponseCode(), result.getDebugMessage()));
    }

    /**
     * Both error forms end here: the error is logged when logging is on, then passed to the
     * listener together with this connector.
     */
    private void error(PurchaseResponse response) {
        log("billing error " + response.responseCode + ": " + response.message);
        if (listener != null)
            listener.onBillingError(this, response);
    }

    private void log(String message) {
        if (logging)
            Log.d(TAG, message);
    }
}
