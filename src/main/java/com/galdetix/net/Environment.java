/*
 * Gives a service base URL together with the application id registered there.
 */
package com.galdetix.net;

/**
 * A set of web service URLs with the application id registered there.
 */
public interface Environment {

    String getApplicationId();

    /**
     * The URL that the web service paths are appended to, e.g. "https://host".
     */
    String getBaseUrl();
}
