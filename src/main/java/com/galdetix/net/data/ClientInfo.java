/*
 * Bundles a DeviceInfo and a UserInfo into one object. getClientInfo builds both from the Android
 * context, the control system and the given application key and friendly name.
 */
package com.galdetix.net.data;

import android.content.Context;

import com.galdetix.director.Control4System;
import com.galdetix.net.log.Loggable;

@Loggable(true)
public class ClientInfo
{
    private final DeviceInfo device;
    private final UserInfo userInfo;

    public ClientInfo(DeviceInfo deviceInfo, UserInfo userInfo)
    {
        this.device = deviceInfo;
        this.userInfo = userInfo;
    }

    public static ClientInfo getClientInfo(Control4System controlSystem, Context context, String applicationKey, String friendlyname) {
        // The friendly name becomes the device name, and the device id comes from
        // Installation.id(context).
        DeviceInfo deviceInfo = DeviceInfo.getDevice(context, friendlyname);
        // The system's user email fills the userName slot; the argument order matches
        // UserInfo(applicationKey, password, userName).
        UserInfo userInfo = new UserInfo(applicationKey, controlSystem.getPassword(), controlSystem.getUserEmail());
        return new ClientInfo(deviceInfo, userInfo);
    }

    public DeviceInfo getDevice()
    {
        return device;
    }

    public UserInfo getUserInfo()
    {
        return userInfo;
    }
}
