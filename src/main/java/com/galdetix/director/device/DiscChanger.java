/*
 * Disc changer device: a DVDPlayer that reports its own device type and default display icon.
 */
package com.galdetix.director.device;

public class DiscChanger extends DVDPlayer 
{
	public DiscChanger()
	{
		
	}

	@Override
	public String getDefaultDisplayIconName()
	{
		return "watch_btnico_discchanger";
	}
	
	@Override	
	public DeviceType getDeviceType()
	{
		return DeviceType.discChangerDeviceType;
	}
}
