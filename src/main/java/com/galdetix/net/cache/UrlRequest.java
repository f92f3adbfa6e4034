package com.galdetix.net.cache;

/**
 * Callback interface used when a URL is requested but not present in the cache.
 *
 * @see UrlCache#get(String, UrlRequest)
 *
 */
public interface UrlRequest {

    /**
     * Called when the URL is not in the cache.
     * 
     * @return the named URL if it can be found.
     */
    UrlResponse getUrl();
}
