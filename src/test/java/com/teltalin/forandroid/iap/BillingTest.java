/*
 * Checks purchase signatures with a key pair made for the test. sign produces a Base64 SHA1withRSA
 * signature with the private half, and BillingSecurity and IapConnector verify against the Base64
 * public half. The first test varies one input at a time. The second feeds signed purchases
 * straight into the connector's update callback and records what its listener is told.
 */
package com.teltalin.forandroid.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import androidx.annotation.NonNull;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.teltalin.forandroid.iap.enums.SkuType;
import com.teltalin.forandroid.iap.models.PurchaseInfo;
import com.teltalin.forandroid.iap.models.PurchaseResponse;
import com.teltalin.forandroid.iap.models.PurchaseSkuInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The purchase signature check, alone and as IapConnector applies it to new purchases. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * This is purchase JSON in the form Purchase parses. The second test reads its productId back
     * through getSku and its purchaseToken through getPurchaseToken.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"com.teltalin.forandroid.weekly\",\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}";
    private final KeyPair keys;
    private final String publicKey;

    /**
     * JUnit makes a new instance for each test method, so each test gets its own 1024-bit RSA
     * pair. The public key is its X.509 encoding in Base64 without line breaks.
     */
    public BillingTest() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        // getBytes uses the default charset. PURCHASE is plain ASCII, so the signed bytes match
        // under any usual default.
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    @Test
    public void signatureMustMatchTheKey() throws Exception {
        // Only this call has matching data, key and signature. Each later call spoils one of them:
        // a changed product id, a signature that is not Base64, empty data, an empty key, or
        // another key string. Each must return false rather than throw.
        assertTrue(BillingSecurity.verifyPurchase(publicKey, PURCHASE, sign(PURCHASE)));
        assertFalse(BillingSecurity.verifyPurchase(publicKey, PURCHASE.replace("weekly", "monthly"), sign(PURCHASE)));
        assertFalse(BillingSecurity.verifyPurchase(publicKey, PURCHASE, "not base64!"));
        assertFalse(BillingSecurity.verifyPurchase(publicKey, "", sign(PURCHASE)));
        assertFalse(BillingSecurity.verifyPurchase("", PURCHASE, sign(PURCHASE)));
        assertFalse(BillingSecurity.verifyPurchase("bm90IGEga2V5", PURCHASE, sign(PURCHASE)));
    }

    @Test
    public void onlyVerifiedPurchasesAreReportedBought() throws Exception {
        List<List<PurchaseInfo>> reported = new ArrayList<>();
        IapConnector connector = new IapConnector(RuntimeEnvironment.getApplication(), publicKey);
        connector.setBillingEventListener(new SubscriptionServiceListener() {
            @Override public void onProductsFetched(@NonNull List<PurchaseSkuInfo> list) { }
            @Override public void onPurchasedProductsFetched(@NonNull SkuType skuType, @NonNull List<PurchaseInfo> list) { }
            @Override public void onProductsPurchased(@NonNull List<PurchaseInfo> list) { reported.add(list); }
            @Override public void onPurchaseAcknowledged(@NonNull PurchaseInfo purchaseInfo) { }
            @Override public void onPurchaseConsumed(@NonNull PurchaseInfo purchaseInfo) { }
            @Override public void onBillingError(@NonNull IapConnector iapConnector, @NonNull PurchaseResponse purchaseResponse) { }
        });
        // Response code 0 is the billing library's OK, so the outcome turns on the signature
        // alone.
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        // This signature is made over other data, so verification fails and no onProductsPurchased
        // call is recorded. Because the asserts follow each call directly, the connector must
        // report on the calling thread.
        connector.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(PURCHASE, sign("something else"))));
        assertTrue(reported.isEmpty());
        connector.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(PURCHASE, sign(PURCHASE))));
        // The reported PurchaseInfo carries the signed JSON's productId as its sku, along with its
        // token.
        assertEquals("com.teltalin.forandroid.weekly", reported.get(0).get(0).getSku());
        assertEquals("token", reported.get(0).get(0).getPurchaseToken());
    }
}
