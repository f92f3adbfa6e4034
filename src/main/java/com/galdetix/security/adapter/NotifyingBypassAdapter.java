/*
 * Abstract base for bypass adapters. It passes its context and security system straight to
 * SecurityBypassAdapter, so construction also registers the zone listener and loads the open zones
 * there. Its listener methods log each call.
 */
package com.galdetix.security.adapter;

import android.content.Context;

import com.galdetix.director.device.Device;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.util.Ln;

public abstract class NotifyingBypassAdapter extends SecurityBypassAdapter
{
	private static final String TAG = "NotifyingBypassAdapter";
	public NotifyingBypassAdapter(Context context, SecuritySystem system)
	{
		super(context, system);
	}
		
	public void addListeners(Device.OnDeviceUpdateListener listener)
	{
		Ln.d(TAG, "addListeners");
		for (int i=0; i<getCount(); i++)
		{
			SecuritySystem.ZoneInfo zoneInfo = getItem(i);
		}
	}
	
	public void removeListeners()
	{
		Ln.d(TAG, "removeListeners");
		for (int i=0; i<getCount(); i++)
		{
			SecuritySystem.ZoneInfo zoneInfo = getItem(i);
		}
	}
}
