/*
 * Accepts a server chain if either the system trust store or the bundled keystore trusts it, while
 * client checks and the accepted issuers come only from the system store.
 */
package com.galdetix.net.client;

import android.content.Context;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class C4TrustManager implements X509TrustManager {
    private final X509TrustManager c4KeyStoreTrustManager;
    private final X509TrustManager defaultTrustManager;

    public C4TrustManager(Context context) {
        defaultTrustManager = SSLUtils.getDefaultTrustManager();
        c4KeyStoreTrustManager = SSLUtils.getC4KeyStoreTrustManager(context);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
             // The system store is tried first; if the keystore also rejects the chain, its
             // CertificateException reaches the caller.
             defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // Fall back to the certificates of the bundled keystore.
            c4KeyStoreTrustManager.checkServerTrusted(chain, authType);
        }
    }


}
