/*
 * Immutable invite payload naming target and sender, send/receive mode, content type, the remote
 * service's name, host and port, and the device's IP addresses. A Builder gathers the system,
 * connection request, device id and realm, then optional addresses and mode. build() derives every
 * field from those inputs. The two newRequest overloads differ only in whether the device id comes
 * from Installation.id(context) or is passed in directly.
 */
package com.galdetix.net.data;

import android.content.Context;

import com.galdetix.connection.ConnectionRequest;
import com.galdetix.director.Control4System;
import com.galdetix.util.Installation;
import android.support.v4.util.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteRequest
{
    /**
     * Allowed values for sendRecvMode; the Builder defaults to MODE_SEND_RECEIVE.
     */
    public static final String MODE_SEND_RECEIVE = "sendrecv";
    public static final String MODE_RECEIVE_ONLY = "recvonly";
    public static final String MODE_SEND_ONLY = "sendonly";

    /**
     * Allowed values for contentType; the Builder defaults to CONTENT_TYPE_XML.
     */
    public static final String CONTENT_TYPE_XML = "XML";
    public static final String CONTENT_TYPE_JSON = "JSON";

    private final String to;
    private final String from;
    private final String displayName;
    private final String deviceUUID;
    private final String sendRecvMode;
    private final String contentType;
    private final String remoteServiceName;
    private final String remoteServiceIP;
    private final String remoteServicePort;
    /**
     * Holds a single key, "ipAddress", set in build(). With Gson it serializes as
     * {"ipAddress":[{"value":"..."}]}.
     */
    private final Map<String, List<IpAddress>> deviceIPAddresses;

    public InviteRequest(String to, String from, String displayName, String deviceUUID, String sendRecvMode,
                         String contentType, String remoteServiceName, String remoteServiceIP, String remoteServicePort,
                         Map<String, List<IpAddress>> deviceIPAddresses)
    {
        this.to = to;
        this.from = from;
        this.displayName = displayName;
        this.deviceUUID = deviceUUID;
        this.sendRecvMode = sendRecvMode;
        this.contentType = contentType;
        this.remoteServiceName = remoteServiceName;
        this.remoteServicePort = remoteServicePort;
        this.remoteServiceIP = remoteServiceIP;
        this.deviceIPAddresses = deviceIPAddresses;
    }

    public static Builder newRequest(Control4System system, ConnectionRequest request, Context context, String sipRealm)
    {
        // Resolves the device id from the context, then defers to the overload that takes the id
        // directly.
        return newRequest(system, request, Installation.id(context), sipRealm);
    }

    public String getContentType()
    {
        return contentType;
    }

    public Map<String, List<IpAddress>> getDeviceIPAddresses()
    {
        return deviceIPAddresses;
    }

    public String getDeviceUUID()
    {
        return deviceUUID;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getFrom()
    {
        return from;
    }

    public String getRemoteServiceIP()
    {
        return remoteServiceIP;
    }

    public String getRemoteServiceName()
    {
        return remoteServiceName;
    }

    public String getRemoteServicePort()
    {
        return remoteServicePort;
    }

    public String getSendRecvMode()
    {
        return sendRecvMode;
    }

    public String getTo()
    {
        return to;
    }

    public static Builder newRequest(Control4System system, ConnectionRequest request, String deviceUUID, String sipRealm)
    {
        return new Builder(system, request, deviceUUID, sipRealm);
    }

    public static class Builder
    {
        private final Control4System system;
        private final ConnectionRequest request;
        private final String deviceUUID;
        private final String realm;
        private String sendRecvMode = MODE_SEND_RECEIVE;
        private String contentType = CONTENT_TYPE_XML;
        /**
         * Addresses keep call order, and duplicates are kept. build() puts this same list into the
         * map, so a later address() call on this builder also shows up in requests already built.
         */
        private List<IpAddress> addresses = new ArrayList<IpAddress>();

        public Builder(Control4System systemModel, ConnectionRequest request, String deviceUUID, String realm)
        {
            // Realm is not checked; a null realm gives a "to" value ending in "@null".
            Preconditions.checkNotNull(systemModel);
            Preconditions.checkNotNull(request);
            Preconditions.checkNotNull(deviceUUID);

            this.system = systemModel;
            this.request = request;
            this.deviceUUID = deviceUUID;
            this.realm = realm;
        }

        public Builder address(String ip)
        {
            Preconditions.checkNotNull(ip);
            addresses.add(new IpAddress(ip));
            return this;
        }

        public InviteRequest build()
        {
            // A null passed to sendReceiveMode restores each default separately, so build() never
            // emits a null mode or content type.
            if (sendRecvMode == null)
            {
                sendRecvMode = InviteRequest.MODE_SEND_RECEIVE;
            }

            if (contentType == null)
            {
                contentType = InviteRequest.CONTENT_TYPE_XML;
            }

            // Target is the system's common name joined with the realm; a common name "hub" and
            // realm "r" give "hub@r".
            String to = String.format("%s@%s", system.getCommonName(), realm);
            String from = system.getUserEmail();

            Map<String, List<IpAddress>> addressMap = new HashMap<String, List<IpAddress>>();
            addressMap.put("ipAddress", addresses);

            // Remote service fields come from the connection request: its type string, host, and
            // port as a decimal string, so port 5020 becomes "5020".
            return new InviteRequest(to, from, system.getDisplayName(), deviceUUID, sendRecvMode,
                    contentType, request.getTypeString(), request.getHost(),
                    String.valueOf(request.getPort()), addressMap);
        }

        /**
         * Both values are set together. A null for either falls back to its default when build()
         * runs.
         */
        public Builder sendReceiveMode(String sendRecvMode, String contentType)
        {
            this.sendRecvMode = sendRecvMode;
            this.contentType = contentType;
            return this;
        }
    }
}
