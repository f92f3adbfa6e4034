/*
 * Lists the zone row types with integer codes 2 and 3. fromType maps a code back to its constant.
 * Any other code, such as 1, is logged as an error and returns null, so callers must handle null.
 */
package com.galdetix.security.recycler;

import com.galdetix.util.Ln;

public enum RvZonesFocusType
{
	TYPE_DISPLAY(2), TYPE_DISPLAY_WITH_TOGGLE(3);

	private int type;

	private RvZonesFocusType(int type)
	{
		this.type = type;
	}

	private static final String TAG = RvZonesFocusType.class.getSimpleName();

	public static RvZonesFocusType fromType(int id)
	{
		for(RvZonesFocusType filter : values())
		{
			if(filter.getType() == id)
				return filter;
		}

		Ln.e(TAG, String.format("Could not find FocusType for value %d", id));
		return null;
	}

	public int getType()
	{
		return type;
	}
}
