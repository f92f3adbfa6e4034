/*
 * Holds the zone info given to the constructor so the bypass list can keep it as one item and read
 * it back.
 */
package com.galdetix.security.recycler;

import com.galdetix.director.device.SecuritySystem;

public class SecurityBypassFocusObject
{
    public SecuritySystem.ZoneInfo mZoneInfo;

    public SecurityBypassFocusObject(SecuritySystem.ZoneInfo info)
    {
        mZoneInfo = info;
    }

    public SecuritySystem.ZoneInfo getZoneInfo()
    {
        return mZoneInfo;
    }
}
