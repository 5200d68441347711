/*
 * Checks a SHA1withRSA signature over a string, using a Base64, X.509-encoded RSA public key.
 * verify rejects empty inputs, parses the key with parsePublicKey and hands it to verifySignature.
 * verifySignature returns false for an undecodable signature, an unusable key or a signature
 * error. A missing algorithm is rethrown unchecked, and a malformed key spec becomes an
 * IOException.
 */
package com.tallavia.Flashlight;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

class SignatureVerifier {
    public static PublicKey parsePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Flag 0 is Base64.DEFAULT. Bad Base64 here throws IllegalArgumentException, which
            // this method does not catch.
            byte[] decodedKey = Base64.decode(encodedPublicKey, 0);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            throw new IOException(msg);
        }
    }

    public static boolean verifySignature(PublicKey key, String signedData, String signature) {
        Signature signatureAlgorithm;
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, 0);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            signatureAlgorithm = Signature.getInstance("SHA1withRSA");
            signatureAlgorithm.initVerify(key);
            // getBytes uses the platform default charset, UTF-8 on Android, so the data must have
            // been signed with the same encoding.
            signatureAlgorithm.update(signedData.getBytes());
            return signatureAlgorithm.verify(signatureBytes);
        } catch (NoSuchAlgorithmException e2) {
            throw new RuntimeException(e2);
        } catch (InvalidKeyException ignored) {
        } catch (SignatureException ignored) {
        }
        return false;
    }

    public static boolean verify(String base64PublicKey, String signedData, String signature) throws IOException {
        // A null or empty argument returns false before any parsing. A non-empty but malformed key
        // still throws.
        if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(base64PublicKey) && !TextUtils.isEmpty(signature))
            return SignatureVerifier.verifySignature(parsePublicKey(base64PublicKey), signedData, signature);
        return false;
    }
}
