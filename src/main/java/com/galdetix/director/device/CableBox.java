/*
 * Cable box device with a fixed set of dashboard transports and an NVR flag derived from its
 * capabilities.
 */
package com.galdetix.director.device;

import java.util.ArrayList;

public class CableBox extends DirectorAVDevice implements TransportDevice
{
	private boolean _isNvr;

	@Override
	public void addCapability( String capKey, String capValue )
	{
		super.addCapability( capKey, capValue );
		// Key and value are both compared case-insensitively; once set, the flag is not cleared by
		// any later capability.
		if( "security_type".equalsIgnoreCase( capKey ) && "nvr".equalsIgnoreCase( capValue ) )
		{
			_isNvr = true;
		}
	}

	@Override
	public ArrayList< String > getDefaultDashboardTransports()
	{
		// Returned in the order shown: channel down, label and up, then pause, play and record.
		ArrayList< String > arrayToReturn = new ArrayList< String >();

		arrayToReturn.add( "DOWN" );
		arrayToReturn.add( "LABEL_CHANNEL" );
		arrayToReturn.add( "UP" );

		arrayToReturn.add( "PAUSE" );
		arrayToReturn.add( "PLAY" );
		arrayToReturn.add( "RECORD" );

		return arrayToReturn;
	}

	@Override
	public DeviceType getDeviceType()
	{
		return DeviceType.cableBoxDeviceType;
	}

	public boolean isNvr()
	{
		return _isNvr;
	}

	@Override
	public String getDefaultDisplayIconName()
	{
		return "watch_btnico_cable";
	}
}
