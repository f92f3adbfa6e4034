/*
 * Immutable value saying where a request goes: a host and port, the link key used on remote
 * routes, whether the target is reached directly, and the controller common name that the broker
 * hands to the hostname verifier for TLS. toString gives host:port.
 */
package com.galdetix.connection;

public class Connection {

    private final String mHost;
    private final int mPort;
    private final String mLinkKey;
    private final boolean mIsLocal;
    private final String mControllerCommonName;

    public Connection(String host, int port, String linkKey, boolean isLocal, String controllerCommonName) {
        mHost = host;
        mPort = port;
        mLinkKey = linkKey;
        mIsLocal = isLocal;
        mControllerCommonName = controllerCommonName;
    }

    public String getControllerCommonName() {
        return mControllerCommonName;
    }

    public String getHost() {
        return mHost;
    }

    public String getLinkKey() {
        return mLinkKey;
    }

    public int getPort() {
        return mPort;
    }

    public boolean isLocal() {
        return mIsLocal;
    }

    @Override
    public String toString() {
        return mHost + ":" + mPort;
    }
}
