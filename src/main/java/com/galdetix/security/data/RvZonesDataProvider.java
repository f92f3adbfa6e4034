/*
 * Wraps each zone of the current shared partition in a focus object. The admin view gets every
 * zone and other views get only the open ones.
 */
package com.galdetix.security.data;

import android.content.Context;

import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.activity.SecurityPanelActivity;
import com.galdetix.security.recycler.RvZonesFocusObject;

import java.util.ArrayList;
import java.util.List;

public class RvZonesDataProvider {

	private Context mContext;

	public RvZonesDataProvider(Context context){
		mContext = context;
	}

	public List<RvZonesFocusObject> getZones(boolean adminView){

		// Reads the static partition on SecurityPanelActivity, so it must be set before this is
		// called.
		List<SecuritySystem.ZoneInfo> zones = (adminView) ? SecurityPanelActivity.mPartition.getZones() : SecurityPanelActivity.mPartition.getOpenZones();
		List<RvZonesFocusObject> zoneObjs = new ArrayList<>();

		for (SecuritySystem.ZoneInfo zi : zones) {

			RvZonesFocusObject object = new RvZonesFocusObject(zi);
			zoneObjs.add(object);
		}

		return zoneObjs;
	}


}
