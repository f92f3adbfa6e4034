/*
 * Builds Apache HttpClient instances for fetching camera snapshots. getHttpClient registers a
 * plain socket factory for http and, when a controller name is given, a private TLS factory for
 * https. The connection manager then asks that factory to connect, wrap the socket in TLS and
 * check the peer before any request is sent. Redirects come back as responses for the caller to
 * follow.
 */
package com.galdetix.commonui.cam;

import android.app.Activity;

import com.galdetix.connection.ConnectionBroker;
import com.galdetix.connection.ControllerCommonNameVerifier;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP clients for camera snapshots.
 */
public final class CameraHttpUtil {

    private CameraHttpUtil() {}

    /**
     * A client that leaves redirects to the caller (which asks the connection broker again for the
     * new location). With a controller common name, https is checked against the app's keystore and
     * the certificate must name that controller, as for the other remote connections. The client's
     * sockets are made here: the platform keeps its own older org.apache.http.conn.ssl classes,
     * which the library's default socket factories cannot load against.
     */
    public static HttpClient getHttpClient(Activity activity, String controllerCommonName) {
        RegistryBuilder<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory());
        // Without a controller common name, only the http scheme is registered.
        if (controllerCommonName != null) {
            schemes.register("https", new ControllerSocketFactory(ConnectionBroker.getSslSocketFactory(activity),
                    new ControllerCommonNameVerifier(controllerCommonName)));
        }
        // BasicHttpClientConnectionManager keeps a single connection, so each client carries one
        // request at a time.
        return HttpClients.custom().disableRedirectHandling()
                .setConnectionManager(new BasicHttpClientConnectionManager(schemes.build())).build();
    }

    /** TLS over the connected socket, refused unless the verifier accepts the session. */
    private static final class ControllerSocketFactory implements LayeredConnectionSocketFactory {
        private final SSLSocketFactory mFactory;
        private final HostnameVerifier mVerifier;

        ControllerSocketFactory(SSLSocketFactory factory, HostnameVerifier verifier) {
            mFactory = factory;
            mVerifier = verifier;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            // The manager normally passes the socket from createSocket; a fresh one is made only
            // when it passes null.
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, is handed to the TLS layer and to the
            // verifier.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose is true, so closing the TLS socket also closes the connected socket under
            // it.
            SSLSocket ssl = (SSLSocket) mFactory.createSocket(socket, target, port, true);
            // The handshake runs here so that the session holds the peer's certificates before
            // they are checked; a failed handshake throws and no socket is returned.
            ssl.startHandshake();
            if (!mVerifier.verify(target, ssl.getSession())) {
                // A rejected session is closed before throwing, so no connection is left open.
                ssl.close();
                throw new SSLPeerUnverifiedException("The certificate does not name the controller");
            }
            return ssl;
        }
    }
}
