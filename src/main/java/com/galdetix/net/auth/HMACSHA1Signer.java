/*
 * HMAC-SHA1 signer whose text output format is fixed at construction: createSignature returns the
 * MAC as Base64 or lowercase hex, while createBinarySignature returns the raw MAC bytes. Both
 * catch any failure and return null instead of throwing.
 */
package com.galdetix.net.auth;

import com.galdetix.util.Ln;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMACSHA1Signer extends AbstractSigner {
    private static final String TAG = "HMACSHA1Signer";

    public enum SignatureEncoding {
        Base64,
        Hex
    }

    /**
     * Set once in the constructor; any value other than Base64, null included, gives hex output.
     */
    private final SignatureEncoding encoding;

    public HMACSHA1Signer(SignatureEncoding encoding) {
        this.encoding = encoding;
    }

    /**
     * Get a HMAC hash
     * 
     * @param stringKey
     *            The string to use in HMAC
     * @param stringToSign
     *            The string to hash using HMAC
     * @param algorithm
     *            The algorithm to use for hashing
     * @return HMAC hash
     */
    private String getHMAC(String stringKey, String stringToSign, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {

        byte[] bytes = stringKey.getBytes();
        SecretKeySpec spec = new SecretKeySpec(bytes, 0, bytes.length, algorithm);
        Mac mac = Mac.getInstance(algorithm);

        mac.init(spec);
        
        if (encoding == SignatureEncoding.Base64) {
            return byteArrayToBase64(mac.doFinal(stringToSign.getBytes()));
        } else {
            return byteArrayToHexString(mac.doFinal(stringToSign.getBytes()));
        }
    }

    /**
     * Returns the 20-byte HMAC-SHA1 of message keyed by secret, both encoded with the default
     * charset; null means the MAC could not be computed or an argument was null.
     */
    public byte[] createBinarySignature(String message, String secret) {
        try {
            byte[] bytes = secret.getBytes();
            SecretKeySpec key = new SecretKeySpec(bytes, 0, bytes.length, "HmacSHA1");
            Mac hmac = Mac.getInstance("HmacSHA1");
            hmac.init(key);
            return hmac.doFinal(message.getBytes());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public String createSignature(String data, String cryptoKey) {
        try {
            // Argument order matters: data is the message and cryptoKey the key, passed into
            // getHMAC's key-first parameters.
            return getHMAC(cryptoKey, data, "HmacSHA1");
        }
        catch (Exception ex) {
            Ln.w(TAG, ex);
            return null;
        }
    }
}
