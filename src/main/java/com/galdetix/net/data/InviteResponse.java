/*
 * Gson model of an invite reply with a host, a port (0 if missing) and a link key.
 */
package com.galdetix.net.data;

public class InviteResponse
{
    private String host;
    private String linkKey;
    private int port;

    public String getHost()
    {
        return host;
    }

    public String getLinkKey()
    {
        return linkKey;
    }

    public int getPort()
    {
        return port;
    }
}
