package com.galdetix.net.cache;

import java.util.List;

/**
 * Represents the result of a request to provide URLs.
 *
 * @see Url
 *
 */
public interface UrlResponse {

    /**
     * Returns a URL for the given name or null if it cannot be found.
     *
     * @param name the name of the URL.
     * @return the URL if it can be found, null otherwise.
     */
    Url getUrl(String name);

    /**
     * @return the collection of URLs.
     */
    List<? extends Url> getUrls();
}
