/*
 * A DVDPlayer that reports the CD player device type and the audio CD icon.
 */
package com.galdetix.director.device;

public class CDPlayer extends DVDPlayer
{
	public CDPlayer()
	{
	}

	@Override
	public DeviceType getDeviceType()
	{
		return DeviceType.cdPlayerDeviceType;
	}

	@Override
	public String getDefaultDisplayIconName()
	{
		return "listen_btnico_audiocd";
	}
}
