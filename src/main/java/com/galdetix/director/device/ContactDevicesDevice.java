/*
 * A grouping device whose filter number chooses its display name, its icon and, for filter 5, its
 * id. getName recomputes the name on every call, so the name follows later filter changes and uses
 * the context once it has been injected.
 */
package com.galdetix.director.device;

import android.app.Application;

import com.galdetix.director.R;
import com.google.inject.Inject;

/**
 * A special device that groups contact devices by a filter category:
 * extras, motorized screens, locks & sensors, blinds, or motors/sensors.
 */
public class ContactDevicesDevice extends DirectorDevice
{
	public static final int	CONTACT_DEVICES_DEVICE_ID		= 177257;
	public static final int	BLIND_DEVICES_DEVICE_ID			= 177259;
	private int _filter;

	@Inject
	private Application _context;
			
	public ContactDevicesDevice()
	{
		// The constructor runs before field injection, so _context is still null here and the
		// English fallback name is stored until getName is called.
		setIsDirty( false );
		_registeredForEvents = true;
		_id = CONTACT_DEVICES_DEVICE_ID;
		// 6 matches no case below, so the Motors/Sensors name and more_motors icon apply by
		// default.
		_filter = 6;
		retreiveNameByFilter();
	}

	@Override
	public DeviceType getDeviceType()
	{
	  return DeviceType.contactDeviceType;
	}

	public int getFilterType()
	{
		return _filter;
	}

	@Override
	public String getName()
	{
		retreiveNameByFilter();
		return _name;
	}

	private void retreiveNameByFilter()
	{
		switch( _filter )
		{
			case 1:
				if( _context != null ) {
					_name = _context.getString(R.string.dir_motors_extras);
				}
				else {
					_name	= "Extras";
				}
				break;
			case 2:
				if( _context != null ) {
					_name = _context.getString(R.string.dir_motors_screens);
				}
				else {
					_name	= "Motorized Screens";
				}
				break;
			case 4:
				if( _context != null ) {
					_name = _context.getString(R.string.dir_sec_lockssensors);
				}
				else {
					_name	= "Locks & Sensors";
				}
				break;				
			case 5:
				// The id change stays: choosing another filter later does not restore
				// CONTACT_DEVICES_DEVICE_ID.
				_id = BLIND_DEVICES_DEVICE_ID;
				if( _context != null ) {
					_name = _context.getString(R.string.dir_blinds);
				}
				else {
					_name	= "Blinds";
				}
				break;				
			// Filter 3, filter 6 and any unlisted value all take this branch.
			default:
				if( _context != null ) {
					_name = _context.getString(R.string.dir_motors_sensors);
				}
				else {
					_name	= "Motors/Sensors";
				}
				break;
		}
	}
	
	public void setFilterType( int filter )
	{
		_filter = filter;
		retreiveNameByFilter();
	}
	
	@Override
	public String getDefaultDisplayIconName()
	{
		String icon_name;
		
		// Uses the same filter numbers as retreiveNameByFilter but needs no context.
		switch( _filter )
		{
			case 1:
				icon_name = "cft_app_extras";
				break;
			case 2:
				icon_name = "watch_btnico_motorizedscreen";
				break;
			case 4:
				icon_name = "sec_app_locksandsensors";
				break;
			case 5:
				icon_name = "cft_app_windowtreatments";
				break;
			default:
				icon_name = "more_motors";
				break;
		}	
		return icon_name;
	}
}
