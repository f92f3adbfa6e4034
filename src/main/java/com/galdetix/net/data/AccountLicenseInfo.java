/*
 * Read-only license counts; either count stays 0 when its JSON key is missing.
 */
package com.galdetix.net.data;

public class AccountLicenseInfo
{
    private int allocated;

    private int available;

    public int getAllocated()
    {
        return allocated;
    }

    public int getAvailable()
    {
        return available;
    }
}
