/*
 * Named URL read from the "@href" and "@name" keys and exposed as a Url, so UrlResponse lookups
 * can return it directly.
 */
package com.galdetix.net.data;

import com.galdetix.net.cache.Url;
import com.google.gson.annotations.SerializedName;

public class Link implements Url
{
    @SerializedName("@href")
    public String href;

    @SerializedName("@name")
    public String name;

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getUrl()
    {
        return href;
    }
}
