/*
 * Server endpoints read from the "c4ServerEndpoint" key and looked up by service name. The
 * upper-case string constants are such names. Lookups ignore case, so "sip" and SIP both match an
 * endpoint named "Sip".
 */
package com.galdetix.net.data;

import com.galdetix.net.cache.Url;
import com.galdetix.net.cache.UrlResponse;
import com.galdetix.net.log.Loggable;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@Loggable(true)
public class Locations implements UrlResponse
{
    public static final String REALM = "REALM";
    public static final String SIP = "SIP";
    public static final String STUN = "STUN";
    public static final String EVENT = "EVENT";
    public static final String TURN = "TURN";

    public static final String CONNECTION_MANAGER = "CONNECTIONMANAGER";
    public static final String HTTP_PROXY = "HTTPPROXY";
    public static final String MYDOT = "MYDOT";
    public static final String AUTHENTICATION = "AUTHENTICATION";
    public static final String ACCOUNT = "ACCOUNT";

    @SerializedName("c4ServerEndpoint")
    private List<EndPoint> endPoints = new ArrayList<>();

    public void add(EndPoint endPoint)
    {
        // Null endpoints are dropped. Duplicates are kept, and getEndPoint returns the earlier
        // one.
        if (endPoint != null)
        {
            endPoints.add(endPoint);
        }
    }

    public EndPoint getEndPoint(String serviceName)
    {
        for (EndPoint point : endPoints)
        {
            // The first case-insensitive match wins.
            if (point.serviceName.equalsIgnoreCase(serviceName))
            {
                return point;
            }
        }
        return null;
    }

    @Override
    public Url getUrl(String name)
    {
        return getEndPoint(name);
    }

    @Override
    public List<EndPoint> getUrls()
    {
        return endPoints;
    }
}
