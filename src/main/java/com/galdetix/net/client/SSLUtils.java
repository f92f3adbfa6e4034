package com.galdetix.net.client;

import android.content.Context;

import com.galdetix.director.R;
import com.galdetix.util.Ln;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Utility class for SSL.
 */
public final class SSLUtils {
    
    private SSLUtils() {
        // not instantiable
    }

    /**
     * Get the trust manager of the bundled keystore. The keystore is loaded from the raw
     * resources and used to validate server certificates.
     */
    public static X509TrustManager getC4KeyStoreTrustManager(Context context) {
        try {
            // BKS is the Bouncy Castle keystore format that Android reads natively.
            KeyStore keyStore = KeyStore.getInstance("BKS");
            InputStream in = context.getResources().openRawResource(R.raw.c4_keystore);
            Ln.d("ContentValues", "Loading C4 keystore");
            keyStore.load(in, "password".toCharArray());

            String defaultAlg = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(defaultAlg);
            tmf.init(keyStore);

            // The first X509 manager found is returned.
            TrustManager trustManagers[] = tmf.getTrustManagers();
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }

            throw new IllegalStateException("Unable to find default trust manager.");

        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ex) {
            Ln.e("ContentValues", "Problem creating ssl socket factory", ex);
            throw new IllegalStateException(ex);
        }
    }
    
    /**
     * Get the Default Trust Manager. This uses the system trusted certificates to validate
     * server certificates
     */
    public static X509TrustManager getDefaultTrustManager() {
        try {
            String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory factory = TrustManagerFactory.getInstance(defaultAlgorithm);
            // A null keystore makes the factory use the platform's installed trusted certificates.
            factory.init((KeyStore) null);

            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }

            throw new IllegalStateException("Unable to find default trust manager.");
        } catch (NoSuchAlgorithmException | KeyStoreException e) {

            throw new IllegalStateException("Unable to find default trust manager.", e);
        }
    }

    /**
     * Create a SSLSocketFactory based off of the provided X509TrustManager.
     * this uses the {@link TrustManager} to validate the certificates that the server
     * presents. Returns null if the context cannot be created.
     */
    public static SSLSocketFactory getSocketFactory(X509TrustManager trustManager) {
        SSLSocketFactory ssf = null;

        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. A null SecureRandom uses
            // the default source.
            context.init(null, new TrustManager[] { trustManager }, null);
            ssf = context.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // Callers get null rather than an exception and must handle it.
            return null;
        }
        return ssf;
    }
}
