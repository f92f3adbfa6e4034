/*
 * Contract for contact devices that are open, closed or in between. It covers state queries, a
 * device binding, commands that return a boolean, and a category enum. Implementers provide open,
 * close, stop and toggle, plus read-only and verified flags and the time of the last event.
 */
package com.galdetix.director.device;

import com.galdetix.director.data.DeviceBinding;

import java.util.Date;

/**
 * A contact device is closed (switch on), open (switch off), or in a
 * transitional state (opening or closing).
 */
public interface ContactDevice extends Device
{
	/**
	 * Category returned by getContactType; unknownContactType covers devices that fit none of the
	 * others.
	 */
	enum ContactDeviceType
	{
		unknownContactType,
		contactSwitchContactType,
		relayContactType,
		doorContactType,
		doorLockContactType,
		garageDoorContactType,
		garageDoorRelayType,
		drapesContactType,
		drivewayHeaterContactType,
		gateContactType,
		fanContactType,
		fountainContactType,
		fireplaceContactType,
		liftContactType,
		screenContactType,
		pumpContactType,
		radiantFloorContactType,
		sprinklerContactType,
		carbonMonoxideContactType,
		doorbellContactType,
		drivewaySensorContactType,
		glassBreakContactType,
		heatDetectorContactType,
		humiditySensorContactType,
		irBeamContactType,
		motionSensorContactType,
		pressureSensorContactType,
		smokeDetectorContactType,
		waterSensorContactType,
		windowContactType,
		blindsContactType
	}

	boolean isReadOnly();
	boolean isVerified();
	Date getLastEventTime();
	DeviceBinding getDeviceBinding();
	void setDeviceBinding( DeviceBinding deviceBinding );
	ContactDeviceType getContactType();
	
	boolean toggle();
	boolean open();
	boolean close();
	boolean stop();
	boolean isClosed();
	
	/**
	 * Lets callers check whether state is known before relying on isClosed.
	 */
	boolean hasStateInfo();
}
