/*
 * Describes what a connection is needed for: a type, a target host and port, and a service name
 * used only by IP cameras. getConnectionRequestByType picks a factory for each type. The factories
 * fix host and port for director and control channel requests and turn a port of -1 into 80 for
 * the rest. getTypeString supplies the label that toString and the broker's logs show.
 */
package com.galdetix.connection;

import android.support.v4.util.Preconditions;

import java.security.InvalidParameterException;
import java.util.Locale;

public class ConnectionRequest {

    public static final String CONTROL_CHANNEL_HOST = "0.0.0.0";
    public static final int CONTROL_CHANNEL_PORT = 0;
    public static final int DEFAULT_HTTP_PORT = 80;
    public static final String LOCAL_HOST = "127.0.0.1";

    public enum ConnectionType {

        DIRECTOR, IPCAMERA, IMAGE, LOCALE, CONTROLCHANNEL,
    }

    private final String mHost;
    private final int mPort;
    private final ConnectionType mType;
    private final String mAdditionalServiceName;

    private ConnectionRequest(String host, int port, ConnectionType connectionType, String additionalServiceName) {
        Preconditions.checkNotNull(host);
        Preconditions.checkNotNull(port);
        Preconditions.checkNotNull(connectionType);

        mHost = host;
        mPort = port;
        mType = connectionType;
        mAdditionalServiceName = additionalServiceName;
    }

    public static ConnectionRequest getConnectionRequestByType(ConnectionType connectionType, String host, int port,
            String additionalServiceName) {
        ConnectionRequest result = null;

        // A null connectionType makes the switch throw NullPointerException; the default branch
        // throws for any type without a case.
        switch (connectionType) {
            case DIRECTOR:
                result = ConnectionRequest.getDirectorRequest();
                break;
            case IPCAMERA:
                result = ConnectionRequest.getIpCameraRequest(host, port, additionalServiceName);
                break;
            case IMAGE:
                result = ConnectionRequest.getImageRequest(host, port);
                break;
            case LOCALE:
                result = ConnectionRequest.getLocaleRequest(host, port);
                break;
            case CONTROLCHANNEL:
                result = ConnectionRequest.getControlChannelRequest();
                break;
            default:
                throw new InvalidParameterException("Invalid connection type");
        }

        return result;
    }

    public static ConnectionRequest getControlChannelRequest() {
        return new ConnectionRequest(CONTROL_CHANNEL_HOST, CONTROL_CHANNEL_PORT, ConnectionType.CONTROLCHANNEL, "");
    }

    public static ConnectionRequest getDirectorRequest() {
        // Ignores the caller's host and port: always the loopback host with the fixed port 5020
        // and no service name.
        return new ConnectionRequest(LOCAL_HOST, 5020, ConnectionType.DIRECTOR, "");
    }

    public static ConnectionRequest getImageRequest(String host, int port) {
        // A port of -1 becomes DEFAULT_HTTP_PORT, so -1 gives 80 while 8080 is kept as it is.
        port = port == -1 ? DEFAULT_HTTP_PORT : port;
        return new ConnectionRequest(host, port, ConnectionType.IMAGE, "");
    }

    public static ConnectionRequest getIpCameraRequest(String host, int port, String serviceName) {
        port = port == -1 ? DEFAULT_HTTP_PORT : port;
        return new ConnectionRequest(host, port, ConnectionType.IPCAMERA, serviceName);
    }

    public static ConnectionRequest getLocaleRequest(String host, int port) {
        port = port == -1 ? DEFAULT_HTTP_PORT : port;
        return new ConnectionRequest(host, port, ConnectionType.LOCALE, "");
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public ConnectionType getType() {
        return mType;
    }

    public String getTypeString() {
        switch (mType) {
            case DIRECTOR:
                return "director";
            case IPCAMERA:
                // The service name is appended without a separator, so a service name of cam gives
                // ipcameracam, and an empty name gives just ipcamera.
                return "ipcamera" + mAdditionalServiceName;
            case IMAGE:
                return "image";
            case LOCALE:
                return "locale";
            case CONTROLCHANNEL:
                return "control-channel";
            default:
                return mType.toString().toLowerCase(Locale.ENGLISH);
        }
    }

    @Override
    public String toString() {
        // An image request on port 80, for example, prints as image, a space, then host:80.
        return this.getTypeString() + " " + mHost + ":" + mPort;
    }

}
