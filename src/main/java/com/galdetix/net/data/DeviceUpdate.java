/*
 * Immutable wrapper that serializes its one DeviceInfo under a "device" key.
 */
package com.galdetix.net.data;

public class DeviceUpdate
{
    private final DeviceInfo device;

    public DeviceUpdate(DeviceInfo device)
    {
        this.device = device;
    }

    public DeviceInfo getDevice()
    {
        return device;
    }
}
