package com.galdetix.net.cache;

import java.util.Collection;

/**
 * Entries are separated by key prefix. get() may call the provider synchronously when an entry is
 * missing.
 */
public interface UrlCache {
    /**
     * Adds a URL to the cache.
     *
     * @param url the URL to add.
     */
    void add(Url url);

    /**
     * Adds the URLs to the cache.
     *
     * @param urls the URLs to add.
     */
    void addAll(Collection<? extends Url> urls);

    /**
     * Clears the entire URL cache.
     */
    void clear();

    /**
     * Retrieves a URL from the cache. If the URL is not in the cache a
     * {@link UrlRequest} is invoked to return the URL.
     *
     * @param urlName the name of the URL to retrieve.
     * @param provider a callback used to provide the named URL.
     * @return the URL if it exists.
     */
    String get(String urlName, UrlRequest provider);

    /**
     * Sets the key prefix used by the cache implementation to store URLs.
     *
     * @param prefix the key prefix to use.
     */
    void setKeyPrefix(String prefix);
}
