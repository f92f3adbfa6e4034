/*
 * A device with a fixed id whose display name is read from an injected Application's string
 * resources, so getName depends on injection having happened.
 */
package com.galdetix.director.device;

import android.app.Application;

import com.galdetix.director.R;
import com.google.inject.Inject;

public class BrowseCDsDevice extends DirectorDevice
{
	public static final int BROWSE_CDS_DEVICE_ID = 122127;

	@Inject
	private Application _context;

	public BrowseCDsDevice()
	{
		_id = BROWSE_CDS_DEVICE_ID;
	}

	@Override
	public DeviceType getDeviceType()
	{
		return DeviceType.browseCDsDeviceType;
	}

	@Override
	public String getName()
	{
		return _context.getString( R.string.dir_browse_cds );
	}

	@Override
	public String getDefaultDisplayIconName()
	{
		return "listen_btnico_audiocd";
	}
}
