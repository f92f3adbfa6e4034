/*
 * Opens HTTP connections through an OkHttp client set up with fixed timeouts, strict hostname
 * checking and a TLS socket factory built on C4TrustManager, which accepts server certificates
 * trusted by either the system or the bundled keystore.
 */
package com.galdetix.net.client;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * {@link Client} implementation which sends requests over HTTP.
 */
public class C4Client extends UrlConnectionClient {
    /**
     * Built on first use and then shared by every C4Client in the process.
     */
    private static SSLSocketFactory sSslServerSocketFactory;

    private final OkUrlFactory mFactory;

    public C4Client(Context context) {
        mFactory = generateDefaultOkUrlFactory(generateDefaultOkHttp(context));
    }

    private static OkHttpClient generateDefaultOkHttp(Context context) {
        OkHttpClient client = new OkHttpClient();
        
        client.setConnectTimeout(Defaults.CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        client.setReadTimeout(Defaults.CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        
        client.setSslSocketFactory(getSslServerFactory(context));

        // StrictHostnameVerifier requires the certificate host name to match the request host,
        // with a wildcard covering only one level.
        client.setHostnameVerifier(new StrictHostnameVerifier());

        return client;
    }

    private static OkUrlFactory generateDefaultOkUrlFactory(OkHttpClient client) {
        return new OkUrlFactory(client);
    }

    private static SSLSocketFactory getSslServerFactory(Context context) {
        if (null == sSslServerSocketFactory) {
            C4TrustManager trustManager = new C4TrustManager(context);
            sSslServerSocketFactory = SSLUtils.getSocketFactory(trustManager);
        }
        return sSslServerSocketFactory;
    }

    @Override
    protected HttpURLConnection openConnection(Request request) throws MalformedURLException {
        HttpURLConnection connection = mFactory.open(new URL(request.getUrl()));
        // Turns off the URLConnection response cache for this connection.
        connection.setUseCaches(false);
        return connection;
    }
}
