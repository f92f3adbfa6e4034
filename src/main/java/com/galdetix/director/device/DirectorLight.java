/*
 * Keeps a light's level in step with its level variable and sends level and on/off commands to it.
 * getUpdatedInfo adds the level request to the base refresh. onVariableChanged parses the reply
 * into mIntensity, then notifies the device listener and the project's current room, so views of
 * the whole room can refresh.
 */
package com.galdetix.director.device;

import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.Variable;
import com.galdetix.util.IntegerUtil;
import com.galdetix.util.Ln;

/**
 * A light of the project (a dimmer or a switch). Its level (0-100) comes from its LIGHT_LEVEL
 * variable; changes are sent as device commands. A light is dimmable when its capabilities say
 * so (dimmer = True).
 */
public class DirectorLight extends LightBase
{
	private static final String TAG = "DirectorLight";

	public static final int LIGHT_LEVEL_VARIABLE = 1001;

	@Override
	public boolean changeIntensity(int level)
	{
		// The level is inserted into an INTEGER param exactly as passed; nothing here clamps it to
		// 0-100.
		boolean sent = sendCommand("SET_LEVEL", true, false,
				"<param><name>LEVEL</name><value type=\"INTEGER\"><static>" + level + "</static></value></param>");
		if (sent)
		{
			// The light is marked changed only when the command actually went out.
			setChanged(true);
		}
		return sent;
	}

	/**
	 * Not used for lights; scenes are created from their members on the controller.
	 */
	@Override
	public String getDefaultCreateXML()
	{
		return null;
	}

	@Override
	public void getUpdatedInfo()
	{
		super.getUpdatedInfo();
		getVariable(LIGHT_LEVEL_VARIABLE);
	}

	@Override
	public boolean isDimmable()
	{
		// Boolean.parseBoolean is true only for "true" in any case, so a missing capability means
		// not dimmable.
		return Boolean.parseBoolean(getCapability("dimmer"));
	}

	@Override
	public boolean switchLight()
	{
		// Picks OFF or ON from the cached state that isOn reports, whereas toggleLight leaves the
		// choice to the device.
		return sendCommand(isOn() ? "OFF" : "ON", true, false);
	}

	@Override
	public boolean toggleLight()
	{
		return sendCommand("TOGGLE", true, false);
	}

	/**
	 * A new level updates the light, tells its listener and the current room's listeners.
	 */
	@Override
	public void onVariableChanged(Variable variable, boolean isValRetrieval)
	{
		if (variable.getId() != LIGHT_LEVEL_VARIABLE)
		{
			return;
		}
		// An unparsable value keeps the previous intensity, because the current value is the
		// fallback.
		mIntensity = IntegerUtil.parseInt(variable.getValue(), mIntensity);
		// A failure in a listener or in the room lookup is logged here instead of reaching the
		// caller that delivered the variable.
		try
		{
			if (_onUpdateListener != null)
			{
				_onUpdateListener.onDeviceUpdated(this);
			}
			DirectorRoom room = _director != null && _director.getProject() != null ? (DirectorRoom) _director.getProject().getCurrentRoom() : null;
			if (room != null)
			{
				room.onRoomLightsChanged();
			}
		}
		catch (Exception e)
		{
			Ln.e(TAG, e);
		}
	}
}
