/*
 * Wraps one address string; Gson writes it as an object with a single "value" key.
 */
package com.galdetix.net.data;

public class IpAddress
{
    public final String value;

    public IpAddress(String value)
    {
        this.value = value;
    }
}
