package com.galdetix.commonui.cam;

import android.app.Activity;

import com.galdetix.connection.ConnectionBroker;
import com.galdetix.connection.ControllerCommonNameVerifier;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * HTTP clients for camera snapshots.
 */
public final class CameraHttpUtil {

    private CameraHttpUtil() {}

    /**
     * A client that leaves redirects to the caller (which asks the connection broker again for the
     * new location). With a controller common name, https is checked against the app's keystore and
     * the certificate must name that controller, as for the other remote connections.
     */
    public static HttpClient getHttpClient(Activity activity, String controllerCommonName) {
        HttpClientBuilder builder = HttpClients.custom().disableRedirectHandling();
        if (controllerCommonName != null) {
            builder.setSSLSocketFactory(new SSLConnectionSocketFactory(
                    ConnectionBroker.getSslSocketFactory(activity),
                    new ControllerCommonNameVerifier(controllerCommonName)));
        }
        return builder.build();
    }
}
