/*
 * Holds one link to a director: the local host and port, a remote host and port, a link key and a
 * connected flag, with the udn fixed at construction. Two connections are equal when host and port
 * match, whatever their udn, link key or remote endpoint.
 */
package com.galdetix.director;

public class DirectorConnection
{
    private String _host;
    private final String _udn;
    private String _linkKey;
    private String _remoteHost;
    /**
     * Both ports start at 5020. The constructor overwrites the local port, but the remote port
     * stays 5020 until setRemotePort is called.
     */
    private int _port = 5020;
    private int _remotePort = 5020;
    private boolean _isConnected = false;
    private boolean _useRAS = false;

    public DirectorConnection(String host, int port, String udn)
    {
        _host = host;
        _port = port;
        _udn = udn;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (o == null || DirectorConnection.class != o.getClass())
            return false;

        DirectorConnection connection = (DirectorConnection) o;

        // Host must be non-null, here and in hashCode, because both call methods on it.
        return (_port == connection._port)
            && _host.equals(connection._host);
    }

    public String getHost()
    {
        return _host;
    }

    public String getLinkKey()
    {
        return _linkKey;
    }

    public int getPort()
    {
        return _port;
    }

    public String getRemoteHost()
    {
        return _remoteHost;
    }

    public int getRemotePort()
    {
        return _remotePort;
    }

    public String getUdn()
    {
        return _udn;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields that equals compares, so equal connections hash alike; a host
        // hash of 100 with port 5020 gives 31 * 100 + 5020 = 8120. Keep host and port unchanged
        // while the object is in a hash set or is a map key.
        return 31 * _host.hashCode() + _port;
    }

    public boolean isConnected()
    {
        return _isConnected;
    }

    public void setConnected(boolean isConnected)
    {
        _isConnected = isConnected;
    }

    public void setHost(String host)
    {
        _host = host;
    }

    public void setLinkKey(String linkKey)
    {
        _linkKey = linkKey;
    }

    public void setPort(int port)
    {
        _port = port;
    }

    public void setRemoteHost(String remoteHost)
    {
        _remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort)
    {
        _remotePort = remotePort;
    }

    @Override
    public String toString()
    {
        // Gives only the host, so connections on different ports print the same.
        return getHost();
    }
}
