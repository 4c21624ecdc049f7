/*
 * Checks in-app purchase data against its RSA signature: verifyPurchase rejects empty inputs,
 * builds a public key from a Base64 X.509 string through generatePublicKey, then passes it to
 * verify, which checks a SHA1withRSA signature over the signed data. Decoding or verification
 * failures are logged and give false, while a missing algorithm is rethrown as a RuntimeException.
 */
package com.teltalin.forandroid.iap;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

class BillingSecurity {
    private static final String TAG = "IABUtil/BillingSecurity";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Decodes the Base64 text and parses it as an X.509 SubjectPublicKeyInfo structure; a
     * malformed key structure is logged and rethrown as IOException.
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // RSA is a KeyFactory algorithm that every Java platform must provide, so this is
            // treated as unrecoverable.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Log.w(TAG, msg);
            throw new IOException(msg);
        }
    }
    /**
     * Returns TRUE only when the decoded signature matches; bad Base64, an invalid key or a
     * signature error all give FALSE.
     */
    private static Boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        String sigExceptionMsg = "Signature exception.";
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Base64 decoding failed.");
            return Boolean.FALSE;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // String.getBytes uses the platform default charset, which on Android is UTF-8.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed...");
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            // Replaces the default text so the log below names a key problem instead.
            sigExceptionMsg = "Invalid key specification.";
        } catch (SignatureException e) {
            // logged below with the default message
        }
        Log.e(TAG, sigExceptionMsg);
        return Boolean.FALSE;
    }
    /**
     * Returns false at once when any of the three inputs is null or empty, and also when the key
     * cannot be parsed.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData,
                                         String signature) {
        if (TextUtils.isEmpty(signedData) ||
                TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        PublicKey key;
        try {
            key = generatePublicKey(base64PublicKey);
        } catch (IOException e) {
            Log.e(TAG, "Error generating PublicKey from encoded key: " + e.getMessage());
            return false;
        }
        return verify(key, signedData, signature);
    }
}
