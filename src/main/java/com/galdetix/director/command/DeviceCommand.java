/*
 * Adds a device id, which stays 0 until setDeviceID is called.
 */
package com.galdetix.director.command;

public abstract class DeviceCommand extends Command {
	protected int _deviceID;
	public DeviceCommand(){
		super();
		_deviceID = 0;
	}
	
	public void setDeviceID(int id){
		_deviceID = id;
	}
		
}
