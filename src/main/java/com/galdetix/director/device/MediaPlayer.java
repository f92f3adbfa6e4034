/*
 * A DVD player that reports the media-player device type and a general media icon.
 */
package com.galdetix.director.device;

public class MediaPlayer extends DVDPlayer
{
    @Override
    public DeviceType getDeviceType() {
        return DeviceType.mediaPlayerDeviceType;
    }

    @Override
    public String getDefaultDisplayIconName() {
        return "listen_btnico_generalmedia";
    }

}
