/*
 * Wraps a zone and fixes its row type at construction: TYPE_DISPLAY_WITH_TOGGLE when the zone can
 * toggle, otherwise TYPE_DISPLAY. A later change to canToggle does not update the type, and a null
 * zone throws NullPointerException here.
 */
package com.galdetix.security.recycler;

import com.galdetix.director.device.SecuritySystem;

public class RvZonesFocusObject
{
	public SecuritySystem.ZoneInfo mZoneInfo;
	private RvZonesFocusType mType;

	public RvZonesFocusObject(SecuritySystem.ZoneInfo zoneInfo)
	{
		this.mZoneInfo = zoneInfo;
		this.mType = mZoneInfo.canToggle ? RvZonesFocusType.TYPE_DISPLAY_WITH_TOGGLE : RvZonesFocusType.TYPE_DISPLAY;
	}

	public RvZonesFocusType getType()
	{
		return this.mType;
	}

	public SecuritySystem.ZoneInfo getZone()
	{
		return mZoneInfo;
	}
}
