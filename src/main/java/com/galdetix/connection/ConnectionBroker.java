/*
 * Decides, for each request to a home system, whether to reach the target directly or over a
 * remote route, and builds the matching Connection and HttpURLConnection. getConnection probes the
 * host with isAddressReachable. When the host can't be reached, it either asks the shared control
 * channel for a service connection or sends an invite through the web services to get a remote
 * host, port and link key. getHttpConnection turns a Connection into a request. The socket
 * factories, trust store, cached connections and control channel are static, so every broker
 * instance shares them.
 */
package com.galdetix.connection;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.galdetix.connection.ConnectionRequest.ConnectionType;
import com.galdetix.director.Control4Director;
import com.galdetix.director.Control4System;
import com.galdetix.director.R;
import com.galdetix.net.C4ServiceException;
import com.galdetix.net.C4WebServicesFactory;
import com.galdetix.net.WebServices;
import com.galdetix.net.auth.AuthUtils;
import com.galdetix.net.data.InviteRequest;
import com.galdetix.net.data.InviteResponse;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.Ln;
import com.galdetix.corelib.net.NetUtils;
import android.support.v4.util.Preconditions;
import com.galdetix.util.SystemVersion;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.valnolia.client.StunClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Guice injects the application context, director and preferences into the fields below. The
 * instance methods need an injected broker, while the static factory and reset helpers work
 * without one.
 */
@Singleton
public class ConnectionBroker {

    private static final String TAG = "ConnectionBroker";

    public static final String HOST_HEADER = "Host";
    public static final String KEYSTORE_PASSWORD = "password";
    public static final String TLS = "TLS";
    public static final String HTTPS = "https";

    /**
     * Connect and read timeout in milliseconds, applied only to the rebuilt requests in
     * getHttpConnection.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    /**
     * Timeout in milliseconds for the socket probe in isAddressReachable; a host that does not
     * accept a connection within it counts as unreachable.
     */
    private static final int DEFAULT_TIMEOUT = 2000;

    @Inject
    private Application mContext;
    @Inject
    private Control4Director mDirector;
    @Inject
    private PreferenceService mPreferences;

    /**
     * Built lazily by getSslSocketFactory and then reused; that method is synchronized, so they
     * are only built once.
     */
    private static SSLSocketFactory sSocketFactory;
    private static SSLSocketFactory sBypassSocketFactory;
    private static KeyStore sTrustStore;

    /**
     * Remote connections cached by the image and locale getters so that later unreachable requests
     * skip a new invite; the reset methods clear them.
     */
    private static Connection sConnection;
    private static Connection sLocaleConnection;
    /**
     * A single channel shared by all brokers; it also serves as the lock for checking and opening
     * it.
     */
    private static ControlChannel sControlChannel = new ControlChannel();

    /*
     * Create a generic TrustManager that trusts all certificates.
     */
    static {
        // Runs once at class load. If TLS is unavailable or init fails, the error is only logged
        // and sBypassSocketFactory stays null.
        TrustManager[] trustManager = new TrustManager[] {new TrustAllx509TrustManager()};
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance(TLS);
            sslContext.init(null, trustManager, null);
        } catch (final NoSuchAlgorithmException e) {
            Ln.e(e, "Unable to create bypass TLS socket factory.", e);
        } catch (final KeyManagementException e) {
            Ln.e(e, "Unable to create bypass TLS socket factory.", e);
        }
        if (sslContext != null) {
            sBypassSocketFactory = sslContext.getSocketFactory();
        }
    }

    /**
     * Returns a socket factory that bypasses certificate verification.
     */
    public static SSLSocketFactory getBypassSslSocketFactory() {
        // Returns null when the static initializer could not build the factory.
        return sBypassSocketFactory;
    }

    /**
     * On the first call this loads the BKS trust store from the app's raw keystore resource, then
     * builds an X509 trust manager and a TLS socket factory from it. Later calls return the cached
     * factory and ignore context. A null context on the first call, or any load or init failure,
     * ends in an AssertionError, so this method never returns null.
     */
    public static synchronized SSLSocketFactory getSslSocketFactory(Context context) {
        try {
            if (sTrustStore == null) {
                if (context == null) {
                    throw new Exception("getSslSocketFactory: context == null");
                }

                sTrustStore = KeyStore.getInstance("BKS");

                InputStream instream = context.getResources().openRawResource(R.raw.c4_keystore);
                try {
                    Ln.d(TAG, "Loading C4 keystore");
                    sTrustStore.load(instream, KEYSTORE_PASSWORD.toCharArray());
                } finally {
                    // Closing in finally releases the resource stream whether or not load
                    // succeeds.
                    instream.close();
                }
            }

            if (sSocketFactory == null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");

                // Trust anchors come from the loaded keystore alone, so a server must present a
                // certificate chained to an entry in it.
                tmf.init(sTrustStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance(TLS);
                sslContext.init(null, tmf.getTrustManagers(), null);

                sSocketFactory = sslContext.getSocketFactory();
            }
        } catch (Exception e) {
            Ln.e(TAG, "Problem creating ssl socket factory", e);
            throw new AssertionError(e);
        }

        return sSocketFactory;
    }

    /**
     * Checks if host address is reachable.
     *
     * @param url The url to check.
     * @return True if address is reachable; otherwise false.
     */
    private boolean isAddressReachable(URL url, ConnectionType type, boolean assumeReachable) {
        // Takes the user-entered flag from the open system and the port from NetUtils, then defers
        // to the full check with the same type and assumeReachable.
        boolean isUserEnteredAddress = isUserEnteredAddress();
        String host = url.getHost();
        int port = NetUtils.getPort(url);
        return isAddressReachable(host, port, type, isUserEnteredAddress, assumeReachable);
    }

    private boolean isDirectorConnectionLocal() {
        // True only when a director exists, is connected and reports a local link; a missing or
        // disconnected director counts as remote.
        return mDirector != null && mDirector.isConnected() && mDirector.isDirectorConnectionLocal();
    }

    /**
     * Returns true if the open system is associated with an address entered by the user.
     *
     * @return True if address entered by user; otherwise false.
     */
    private boolean isUserEnteredAddress() {
        return mDirector != null && mDirector.getOpenSystem() != null
               && mDirector.getOpenSystem().isUserEnteredAddress();
    }

    /**
     * The next unreachable image request then obtains a fresh remote Connection instead of the
     * cached one.
     */
    public static void resetSharedImageConnection() {
        sConnection = null;
    }

    public static void resetSharedLocaleConnection() {
        sLocaleConnection = null;
    }

    public void closeControlChannel() {
        // Once disconnected, the next remote request for a supported director reopens the channel
        // inside getConnection.
        sControlChannel.disconnect();
    }

    /**
     * Gets a Connection with a host and port.
     *
     * @param connectionType The type of connection you want to get
     * @param hostUrl The URL to create a Connection from
     * @return A Connection
     * @throws ConnectionException
     */
    public Connection getConnection(ConnectionType connectionType, URL hostUrl) throws ConnectionException {
        // Uses no service name and a real reachability probe, because the overload it calls passes
        // an empty name and assumeReachable false.
        return getConnection(connectionType, hostUrl.getHost(), NetUtils.getPort(hostUrl));
    }

    /**
     * Gets an HttpURLConnection that uses the Connection information provided to create the request.
     *
     * @param connection The Connection for the request
     * @param url The URL for the request
     * @return An HttpURLConnection to send the request on
     * @throws IOException
     */
    public HttpURLConnection getHttpConnection(Connection connection, URL url) throws IOException {
        // A local Connection opens the URL unchanged. Otherwise the request is rebuilt as HTTPS to
        // the Connection's remote host and port, and only the path and query of the original URL
        // are kept.
        String host = url.getHost();
        int port = NetUtils.getPort(url);
        boolean isLocal = connection.isLocal();

        // If the connection is local, connect to the resource directly.
        if (isLocal) {
            // This direct path sets no timeouts, so the URLConnection defaults apply.
            return (HttpURLConnection) url.openConnection();
        }

        host = !isLocal ? connection.getHost() : host;
        port = !isLocal ? connection.getPort() : port;
        String linkKey = connection.getLinkKey();
        String protocol = !isLocal ? HTTPS : url.getProtocol();

        // getFile returns both the path and the query string, so request parameters survive the
        // host swap.
        URL newUrl = new URL(protocol, host, port, url.getFile());
        HttpURLConnection result = (HttpURLConnection) newUrl.openConnection();
        result.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
        result.setReadTimeout(DEFAULT_CONNECTION_TIMEOUT);

        // If we got a remote address, configure the HttpsURLConnection and set the host header
        if (!isLocal) {
            // The cast holds because the rebuilt URL always uses the https protocol on this path.
            HttpsURLConnection secureResult = (HttpsURLConnection) result;
            // TLS trusts only the bundled keystore. Host names are checked by a verifier built
            // from the controller common name stored in the Connection, not from the remote host
            // name.
            SSLSocketFactory sslFactory = ConnectionBroker.getSslSocketFactory(mContext);
            secureResult.setSSLSocketFactory(sslFactory);
            secureResult.setHostnameVerifier(new ControllerCommonNameVerifier(connection.getControllerCommonName()));

            // With a remote address, the host header carries the director's local address
            AuthUtils.writeLinkKeyToUrlConnection(result, linkKey);
            result.addRequestProperty(HOST_HEADER, getLocalAddress());
        }

        return result;
    }

    /**
     * Gets an HttpURLConnection for an image, using a shared remote Connection if the address is not reachable.
     *
     * @param url The URL for the request
     * @return An HttpURLConnection to send the request on
     * @throws IOException
     */
    public synchronized HttpURLConnection getImageHttpConnection(URL url) throws IOException {
        // A reachable URL opens directly. Otherwise the cached sConnection is used, or it is
        // created with getConnection on first need and stored. The cache is not keyed by URL, so
        // every unreachable image URL reuses the first remote route until
        // resetSharedImageConnection clears it.
        return isAddressReachable(url, ConnectionType.IMAGE, false)
                ? (HttpURLConnection) url.openConnection() : getHttpConnection(sConnection == null
                ? (sConnection = getConnection(ConnectionType.IMAGE, url)) : sConnection, url);
    }

    /**
     * Gets the local address for the currently connected director.
     *
     * @return The local address of the director, null if the director is not connected
     */
    public String getLocalAddress() {
        // Null when there is no director, it is disconnected, or no system is open.
        return mDirector == null || !mDirector.isConnected() || mDirector.getOpenSystem() == null ? null
                : mDirector.getOpenSystem().getLocalAddress();
    }

    public synchronized HttpURLConnection getLocaleHttpConnection(URL url) throws IOException {
        // Same scheme as getImageHttpConnection, but with LOCALE requests and a separate cache,
        // sLocaleConnection.
        return isAddressReachable(url, ConnectionType.LOCALE, false)
                ? (HttpURLConnection) url.openConnection() : getHttpConnection(
                        sLocaleConnection == null ? (sLocaleConnection = getConnection(ConnectionType.LOCALE, url))
                                : sLocaleConnection, url);
    }

    /**
     * Attempts to open the control channel
     *
     * @param system The system to open the channel for
     */
    public void openControlChannel(Control4System system) {
        try {
            Connection controlChannelConnection = null;
            // Holding the channel's lock keeps a second thread from building and connecting at the
            // same time. Passing isLocal false with type CONTROLCHANNEL always sends getConnection
            // down the invite path, because its control channel branch excludes that type.
            synchronized (sControlChannel) {
                controlChannelConnection = getConnection(system, ConnectionType.CONTROLCHANNEL, "0.0.0.0", 0, false,
                                                         "");
                sControlChannel.connect(system, mContext, controlChannelConnection);
            }
        } catch (ConnectionException e) {
            // Failures are only logged; callers find out through sControlChannel.isConnected().
            Ln.e(TAG, "Control channel failed: " + e.getLocalizedMessage());
        }
    }

    /**
     * Checks if host address is reachable.
     *
     * @param host The host address to check.
     * @param port The port to send request to.
     * @param assumeReachable If true the address is treated as reachable once the host and network checks pass.
     * @return True if address is reachable; otherwise false.
     */
    private boolean isAddressReachable(String host, int port, ConnectionType type, boolean isUserEnteredAddress,
            boolean assumeReachable) {
        Ln.i(TAG, "Checking if address is reachable for: " + host + ":" + port);

        // The checks run in order and the first decisive one wins: empty host, the mobile director
        // rule, assumeReachable, the camera rule, a match with the director's local address, and
        // finally a socket probe.
        if (TextUtils.isEmpty(host)) {
            Ln.i(TAG, "Host is empty. Attempting to setup a system remotely.");
            return false;
        }

        // Skip the test for director connections on a mobile network unless
        // the address was entered by the user
        if (type == ConnectionType.DIRECTOR && NetUtils.isNetworkMobile(mContext) && !isUserEnteredAddress) {
            Ln.i(TAG, "Skipping the socket timeout test to check if address is reachable");
            return false;
        }

        // assumeReachable only skips the checks that follow; an empty host or the mobile director
        // rule above still returns false.
        if (assumeReachable) {
            return true;
        }

        boolean isDirectorConnectionLocal = isDirectorConnectionLocal();
        // IP camera reachability follows the director link alone, with no probe: a local director
        // link means a local camera, and a remote one means a remote camera.
        if (!isDirectorConnectionLocal && type == ConnectionType.IPCAMERA) {
            return false;
        } else if (isDirectorConnectionLocal && type == ConnectionType.IPCAMERA) {
            return true;
        }

        // We now want to determine whether we can reach the host URL. For this,
        // we create a socket on the given port with the default timeout.
        Ln.i(TAG, "Director connection is local: " + isDirectorConnectionLocal);

        // Avoid unnecessary requests by checking to make sure that
        // the url host does not equal the local address of the controller the
        // android device is connected to
        if (!isDirectorConnectionLocal && host.equals(getLocalAddress())) {
            Ln.i(TAG, "Hostname matches director's local address");
            return false;
        }

        Socket socket = new Socket();
        boolean result = false;
        try {
            // A plain TCP connect limited to DEFAULT_TIMEOUT. Any exception, such as an unresolved
            // host, a refusal or a timeout, leaves result false.
            socket.connect(new InetSocketAddress(host, port), DEFAULT_TIMEOUT);

            // Connection successful; we can connect directly to the server.
            result = true;
        } catch (final Exception e) {
            // Exceptions are ignored. We've not found any way to reach the
            // host.

        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // Ignored.
            }
        }

        return result;
    }

    /**
     * Gets a Connection for a specific request
     *
     * @param connectionType The type of connection
     * @param hostUrl The host URL to create a connection for
     * @param additionalServiceName The name of the service being used for the request
     * @return The created Connection with the properties specified by parameters
     * @throws ConnectionException
     */
    public Connection getConnection(ConnectionType connectionType, URL hostUrl, String additionalServiceName,
            boolean assumeReachable) throws ConnectionException {
        // Splits the URL into host and port through NetUtils and keeps the service name and
        // assumeReachable.
        return getConnection(connectionType, hostUrl.getHost(), NetUtils.getPort(hostUrl), additionalServiceName,
                assumeReachable);
    }

    /**
     * Gets a Connection for a specific request
     *
     * @param connectionType The type of connection
     * @param host The host to create a remote connection to
     * @param port The port to create a remote connection to
     * @param additionalServiceName The name of the service being used for the request
     * @param assumeReachable Whether the host is assumed to be reachable
     * @return The created Connection with the properties specified by parameters
     * @throws ConnectionException
     */
    public Connection getConnection(ConnectionType connectionType, String host, int port,
            String additionalServiceName, boolean assumeReachable) throws ConnectionException {
        // Preconditions.checkNotNull throws when no system is open, so this overload can only be
        // called with an open system.
        Control4System system = mDirector.getOpenSystem();
        Preconditions.checkNotNull(system, "Unable to retrieve a connection. There is no open system.");

        return getConnection(system, connectionType, host, port, additionalServiceName, assumeReachable);
    }

    /**
     * Gets a Connection for a specific request
     *
     * @param connectionType The type of connection
     * @param host The host to create a remote connection to
     * @param port The port to create a remote connection to
     * @return The created Connection with the properties specified by parameters
     * @throws ConnectionException
     */
    public Connection getConnection(ConnectionType connectionType, String host, int port) throws ConnectionException {
        return getConnection(connectionType, host, port, "", false);
    }

    public Connection getConnection(Control4System system, ConnectionType connectionType, String host, int port)
            throws ConnectionException {
        // Same as the six-argument overload with an empty service name and assumeReachable false.
        boolean isUserEnteredAddress = system.isUserEnteredAddress();
        boolean isLocal = isAddressReachable(host, port, connectionType, isUserEnteredAddress, false);
        return getConnection(system, connectionType, host, port, isLocal, "");
    }

    /**
     * Gets a Connection for a specific request
     *
     * @param system The system to get a connection to
     * @param connectionType The type of connection
     * @param host The host url to create a remote connection to
     * @param port The port to create a remote connection to
     * @param additionalServiceName The name of the service being used for the request
     * @param assumeReachable Whether the host is assumed to be reachable
     * @return The created Connection with the properties specified by parameters
     * @throws ConnectionException
     */
    public Connection getConnection(Control4System system, ConnectionType connectionType, String host, int port,
            String additionalServiceName, boolean assumeReachable) throws ConnectionException {
        boolean isUserEnteredAddress = system.isUserEnteredAddress();
        boolean isLocal = isAddressReachable(host, port, connectionType, isUserEnteredAddress, assumeReachable);
        return getConnection(system, connectionType, host, port, isLocal, additionalServiceName);
    }

    /**
     * Gets a Connection for a specific request
     *
     * @param system The system to get a connection to
     * @param connectionType The type of connection
     * @param host The host to create a remote connection to
     * @param port The port to create a remote connection to
     * @param isLocal Whether the host and port are local
     * @param additionalServiceName The name of the service being used for the request
     * @return The created Connection with the properties specified by parameters
     * @throws ConnectionException
     */
    public Connection getConnection(Control4System system, ConnectionType connectionType, String host, int port,
            boolean isLocal, String additionalServiceName) throws ConnectionException {
        Connection result = null;
        // Builds the request from type, host and port; DIRECTOR and CONTROLCHANNEL requests
        // replace the given host and port with fixed values.
        ConnectionRequest request = ConnectionRequest.getConnectionRequestByType(connectionType, host, port,
                                                                                 additionalServiceName);
        Ln.i(TAG, "Connection request(" + request + ") for system " + system);
        Ln.i(TAG, "Connection request(" + request + ") is reachable: " + isLocal);

        // The remote path tries the control channel first and falls back to an invite through the
        // web services.
        if (!isLocal) {
            Ln.i(TAG, "Attempting to get a remote address");
            String systemVersion = system.getDirectorVersion();
            SystemVersion parsedVersion = SystemVersion.getParsedVersion(systemVersion);

            // Only directors at or above ControlChannel.MINIMUM_CONTROLLER_VERSION use the
            // channel. CONTROLCHANNEL is excluded because openControlChannel calls back into this
            // method with that type, which would otherwise recurse. DIRECTOR requests always go
            // through the invite.
            if (parsedVersion.compareTo(ControlChannel.MINIMUM_CONTROLLER_VERSION) >= 0
                    && request.getType() != ConnectionType.CONTROLCHANNEL
                    && request.getType() != ConnectionType.DIRECTOR) {
                // Checking and opening under one lock stops concurrent callers from opening the
                // channel twice.
                synchronized (sControlChannel) {
                    if (!sControlChannel.isConnected()) {
                        openControlChannel(system);
                    }
                }

                // If opening failed, control falls through to the invite below.
                if (sControlChannel.isConnected()) {
                    return sControlChannel.getServiceConnection(system, mContext, request);
                }
            }

            /*
             * Without a connected control channel, retrieve the remote address through an invite.
             */
            InviteResponse response = null;
            try {
                WebServices webServices = C4WebServicesFactory.getService(mContext);
                // Remote access must be enabled only for director requests; other types skip this
                // check.
                if (request.getType() == ConnectionType.DIRECTOR && !system.isRemoteAccessEnabled(mContext)) {
                    Ln.e(TAG, "Unable to connect to " + system + " because remote access is not enabled.");
                    throw new ConnectionException(ConnectionErrorCause.REMOTE_ACCESS_NOT_ENABLED);
                }

                // Fail if the system is not authorized
                if (!system.isAuthorized() && !system.isAuthorized(webServices)) {
                    Ln.e(TAG, "Unable to connect to " + system + " because the system is not authorized!");
                    throw new ConnectionException(ConnectionErrorCause.NOT_AUTHORIZED);
                }

                // The authToken is passed to the web service calls below.
                String authToken = system.getAuthToken();

                String realm = system.getRealm();
                if (TextUtils.isEmpty(realm)) {
                    realm = webServices.getLocationUrl("REALM", authToken);
                }

                // If the realm is empty both on the system and from the REALM lookup, a fixed SIP
                // server is used instead.
                String sipServer = TextUtils.isEmpty(realm) ? "sip.service.example:5080" : realm;
                InviteRequest.Builder inviteRequestBuilder = InviteRequest.newRequest(system, request, mContext,
                                                                                      sipServer);

                if (mPreferences.isInTurnPermissionMode()) {
                    inviteRequestBuilder.address("0.0.0.0");
                } else {
                    try {
                        String stunUrl = webServices.getLocationUrl("STUN", authToken);
                        StunClient stunClient = new StunClient(stunUrl);
                        InetSocketAddress stunSocketAdd = stunClient.discover().getPublicAddress();
                        String stunAddress = stunSocketAdd.getAddress().getHostAddress();
                        inviteRequestBuilder.address(stunAddress);
                        inviteRequestBuilder.address(NetUtils.getLocalIpAddress());
                    } catch (StunClient.StunException e) {
                        inviteRequestBuilder.address("0.0.0.0");
                    }
                }

                InviteRequest inviteRequest = inviteRequestBuilder.build();
                // The invite is addressed by the system's common name and authenticated with
                // authToken.
                response = webServices.sendInvite(authToken, system.getCommonName(), inviteRequest);
            } catch (C4ServiceException e) {
                Ln.e(TAG, "C4ServiceException: " + e.getMessage());
                Ln.e(TAG, e);
                // Network errors become the NETWORK cause. Other service errors carry the parsed
                // error body with the WEB_SERVICE_EXCEPTION cause.
                if (e.isNetworkError()) {
                    Ln.e(TAG, "Unable to connect to " + system + " because of network error!");
                    throw new ConnectionException(ConnectionErrorCause.NETWORK);
                } else {
                    try {
                        Ln.e(TAG, "Unable to connect to " + system + " because of web service error!");
                        throw new ConnectionException(e.getBodyAsError());
                    } catch (Exception e1) {
                        // The ConnectionException thrown just above is caught here too, so it is
                        // rethrown unchanged. Only a failure while reading the body becomes a
                        // generic exception with the UNKNOWN cause.
                        if (e1 instanceof ConnectionException) {
                            throw e1;
                        } else {
                            Ln.e(TAG, "Unable to convert response body to C4Error!");
                            throw new ConnectionException();
                        }
                    }
                }
            }

            // Make sure that the director returned a valid host.
            if (response == null || response.getHost().equalsIgnoreCase("failed")
                    || response.getHost().equalsIgnoreCase("failure")) {
                Ln.e(TAG,
                     "InviteResponse has failure for host. Director probably can't allocate port on TURN server");
                throw new ConnectionException();
            }

            // The host, port and link key come from the invite. The system's common name is kept
            // for the hostname verifier used later in getHttpConnection.
            result = new Connection(response.getHost(), response.getPort(), response.getLinkKey(), false,
                    system.getCommonName());

            Ln.i(TAG, "Retrieved remote address(" + result.toString() + ") for " + system);
        } else {
            // A local Connection keeps the caller's host and port and carries no link key.
            result = new Connection(host, port, null, true, system.getCommonName());
        }

        return result;
    }

    /*
     * Listener that can be attached to an SSLSocket; isComplete() returns true after the socket has completed the
     * handshake.
     */
    public final static class ConnectionHandshakeCompletedListener implements HandshakeCompletedListener {

        /**
         * Set by the handshake callback and never cleared, so one listener tracks a single
         * handshake.
         */
        private boolean _isCompleted = false;

        @Override
        public void handshakeCompleted(HandshakeCompletedEvent handshakecompletedevent) {
            synchronized (this) {
                _isCompleted = true;
                // notifyAll wakes any thread waiting on this listener's monitor for the handshake
                // to finish.
                notifyAll();
            }
        }

        public synchronized boolean isComplete() {
            return _isCompleted;
        }

    }

}
