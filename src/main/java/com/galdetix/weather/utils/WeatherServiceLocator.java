/*
 * Returns the weather service's address, letting the PROPERTY_URL system property replace the
 * built-in SERVICE_URL.
 */
package com.galdetix.weather.utils;

import android.content.Context;

/**
 * Gives the address of the weather service. The system property "galdetix.weather.url" (e.g.
 * "http://127.0.0.1:8381/") points the app at another service, such as the stand-in of a run or test.
 */
public class WeatherServiceLocator
{
    public static final String PROPERTY_URL = "galdetix.weather.url";
    private static final String SERVICE_URL = "https://weather.vendor.example/service.php";

    public static String locateService(Context context)
    {
        // The property is read on every call, so setting or clearing it takes effect on the next
        // lookup.
        return System.getProperty(PROPERTY_URL, SERVICE_URL);
    }
}
