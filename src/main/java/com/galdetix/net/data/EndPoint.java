/*
 * Named service endpoint usable as a Url: serviceName acts as the name and endPointURL as the
 * address. realm is kept but not exposed through Url.
 */
package com.galdetix.net.data;

import com.galdetix.net.cache.Url;

public class EndPoint implements Url
{
    public String realm;
    public String endPointURL;
    public String serviceName;

    /**
     * Leaves all three fields null until they are assigned.
     */
    public EndPoint()
    {
    }

    public EndPoint(String endPointURL, String serviceName)
    {
        this.endPointURL = endPointURL;
        this.serviceName = serviceName;
    }

    @Override
    public String getName()
    {
        return serviceName;
    }

    @Override
    public String getUrl()
    {
        return endPointURL;
    }
}
