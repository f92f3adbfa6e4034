/*
 * List of capabilities searched by name through UrlResponse. Each Capability is a Link, so a match
 * can be returned as a Url.
 */
package com.galdetix.net.data;

import com.galdetix.net.cache.Url;
import com.galdetix.net.cache.UrlResponse;

import java.util.List;

public class Capabilities implements UrlResponse
{
    private List<Capability> capabilities;

    @Override
    public Url getUrl(String name)
    {
        // Case-insensitive; the first match wins, and null means none.
        for (Link link : capabilities)
        {
            if (link.getName().equalsIgnoreCase(name))
            {
                return link;
            }
        }
        return null;
    }

    @Override
    public List<Capability> getUrls()
    {
        return capabilities;
    }
}
