/*
 * Base helpers for signers: turn raw bytes into lowercase hex or Base64 text, and compute a keyed
 * MAC of a string returned as hex.
 */
package com.galdetix.net.auth;

import com.galdetix.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class AbstractSigner {
    public static String byteArrayToHexString(final byte[] byteArray) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < byteArray.length; i++) {
            // Values below 0x10 would print as one digit, so a zero is added first; byte 0x0A
            // becomes "0a", and (byte) -1, masked to 255, becomes "ff".
            if ((byteArray[i] & 0xff) < 0x10) {
                sb.append("0");
            }
            sb.append(Long.toString(byteArray[i] & 0xff, 16));
        }

        return sb.toString();
    }

    protected String byteArrayToBase64(final byte[] byteArray) {
        return new String(Base64.encodeBytes(byteArray));
    }

    protected String getSignature(final String stringKey, final String stringToSign, final String algorithm)
        throws InvalidKeyException, NoSuchAlgorithmException
    {

        // Key and message bytes both come from the platform default charset.
        byte[] bytes = stringKey.getBytes();
        SecretKeySpec spec = new SecretKeySpec(bytes, 0, bytes.length, algorithm);
        Mac mac = Mac.getInstance(algorithm);

        mac.init(spec);

        return byteArrayToHexString(mac.doFinal(stringToSign.getBytes()));
    }
}
