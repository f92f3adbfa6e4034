/*
 * Immutable snapshot of the device: OS, OS version, model, manufacturer, a caller-supplied name
 * and an installation id. getDevice is the usual way to fill it, pulling the platform values from
 * DeviceInfoUtil and the id from Installation.id(context). toString gives a one-line summary for
 * logs.
 */
package com.galdetix.net.data;

import android.content.Context;

import com.galdetix.util.DeviceInfoUtil;
import com.galdetix.util.Installation;

public class DeviceInfo
{
    private final String os;
    private final String model;
    private final String osVersion;
    private final String deviceName;
    private final String make;
    private final String deviceUUID;

    public DeviceInfo(String os, String model, String osVersion, String deviceName, String make, String deviceUUID)
    {
        this.os = os;
        this.model = model;
        this.osVersion = osVersion;
        this.deviceName = deviceName;
        this.make = make;
        this.deviceUUID = deviceUUID;
    }

    public static DeviceInfo getDevice(Context context, String friendlyName)
    {
        // All six arguments are Strings, so they must follow the constructor order (os, model,
        // osVersion, deviceName, make, deviceUUID). A swap would compile silently.
        return new DeviceInfo(DeviceInfoUtil.getDeviceOS(),
                DeviceInfoUtil.getDeviceModel(),
                DeviceInfoUtil.getOSVersion(),
                friendlyName,
                DeviceInfoUtil.getDeviceManufacturer(),
                Installation.id(context));
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public String getDeviceUUID()
    {
        return deviceUUID;
    }

    public String getMake()
    {
        return make;
    }

    public String getModel()
    {
        return model;
    }

    public String getOs()
    {
        return os;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    @Override
    public String toString()
    {
        // @formatter:off
        return new StringBuilder("DeviceInfo (")
            .append(os).append(" - ")
            .append(osVersion).append(", ")
            .append(model).append(" - ")
            .append(make).append(", ")
            .append(deviceName).append(" - ")
            .append(deviceUUID).append(")")
            .toString();

        // @formatter:on
    }
}
