/*
 * Reports the controller device type and starts its navigator device id at -1.
 */
package com.galdetix.director.device;

public class C4ControllerDevice extends DirectorDevice
{

	@SuppressWarnings( "unused" )
	private static final String TAG = "C4ControllerDevice";

	private int _navigatorDeviceId;

	public C4ControllerDevice()
	{
		_navigatorDeviceId = -1;
	}

	@Override
	public DeviceType getDeviceType()
	{
		return DeviceType.c4controllerDeviceType;
	}
}
