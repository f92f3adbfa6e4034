package com.galdetix.net.cache;

/**
 * Represents a named URL to be cached.
 * 
 * @see UrlResponse
 *
 */
public interface Url {

    /**
     * @return the name of this URL.
     */
    public String getName();

    /**
     * @return the destination URL.
     */
    public String getUrl();
}
