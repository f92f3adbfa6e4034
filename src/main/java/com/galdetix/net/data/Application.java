/*
 * Gson model of an application and its named links, exposed through UrlResponse so a caller can
 * fetch one link by name.
 */
package com.galdetix.net.data;

import com.galdetix.net.cache.Url;
import com.galdetix.net.cache.UrlResponse;
import com.galdetix.net.log.Loggable;

import java.util.List;

@Loggable(true)
public class Application implements UrlResponse
{
    public static final String CAPABILITIES = "capabilities";

    public String appKey;
    public String appName;
    public List<Link> links;

    @Override
    public Url getUrl(String name)
    {
        // Case-sensitive scan where the first matching link wins and null means no match, unlike
        // Capabilities, which ignores case.
        for (Link link : links)
        {
            if (link.name.equals(name))
            {
                return link;
            }
        }
        return null;
    }

    @Override
    public List<Link> getUrls()
    {
        return links;
    }
}
