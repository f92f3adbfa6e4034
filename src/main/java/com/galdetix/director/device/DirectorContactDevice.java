/*
 * Tracks one contact's closed or open state from its state variable, and passes switch commands
 * through only when the device is a relay. getUpdatedInfo requests the state variable. The reply
 * arrives in onVariableChanged, which sets the closed flag, stamps the event time for pushed
 * changes only, and notifies the update listener. Until a first value arrives, _closed stays null,
 * so isVerified and hasStateInfo report false and isClosed reports open.
 */
package com.galdetix.director.device;

import com.galdetix.director.data.DeviceBinding;
import com.galdetix.director.data.Variable;

import java.util.Date;

/**
 * A contact proxy of the project (a door or window contact, a motion sensor, a relay): its state
 * is its STATE variable (1 closed, 0 open); sensors only report, relays can be switched.
 */
public class DirectorContactDevice extends DirectorDevice implements ContactDevice
{
	private static final int STATE_VARIABLE = 1000;

	/**
	 * Three states: null means no value has been received yet, which isVerified, hasStateInfo and
	 * isClosed all depend on.
	 */
	private Boolean _closed;
	private Date _lastEventTime;
	private DeviceBinding _deviceBinding;

	@Override
	public void getUpdatedInfo()
	{
		setIsDirty(false);
		getVariable(STATE_VARIABLE);
	}

	@Override
	public void onVariableChanged(Variable variable, boolean isValRetrieval)
	{
		if (variable.getId() == STATE_VARIABLE)
		{
			// Only the exact string "1" counts as closed; "0", any other text or a null value
			// counts as open.
			_closed = "1".equals(variable.getValue());
			// A value fetched on request is not an event, so only changes the controller pushes
			// move the last-event time.
			if (!isValRetrieval)
			{
				_lastEventTime = new Date();
			}
			if (_onUpdateListener != null)
			{
				_onUpdateListener.onDeviceUpdated(this);
			}
		}
	}

	/**
	 * The kind of contact, by the words of its driver's control name (door_contact, window_contact...).
	 */
	@Override
	public ContactDeviceType getContactType()
	{
		// The order of the checks matters. A control such as "garage_door_contact" also contains
		// "door", so garage is tested first. A null control becomes the empty string, matches
		// nothing and falls through to the read-only check.
		String control = getControl() != null ? getControl().toLowerCase() : "";
		if (control.contains("fireplace"))
			return ContactDeviceType.fireplaceContactType;
		if (control.contains("garage"))
			return ContactDeviceType.garageDoorContactType;
		if (control.contains("door"))
			return ContactDeviceType.doorContactType;
		if (control.contains("window"))
			return ContactDeviceType.windowContactType;
		if (control.contains("motion"))
			return ContactDeviceType.motionSensorContactType;
		// For example, with no matching word and type "Relay_SPDT", isReadOnly is false and the
		// result is relayContactType.
		return isReadOnly() ? ContactDeviceType.contactSwitchContactType : ContactDeviceType.relayContactType;
	}

	@Override
	public boolean isReadOnly()
	{
		// Only a type starting with "relay", in any case, is writable; a null type is read-only.
		return getType() == null || !getType().toLowerCase().startsWith("relay");
	}

	@Override
	public boolean isVerified()
	{
		return _closed != null;
	}

	@Override
	public Date getLastEventTime()
	{
		return _lastEventTime;
	}

	@Override
	public DeviceBinding getDeviceBinding()
	{
		return _deviceBinding;
	}

	@Override
	public void setDeviceBinding(DeviceBinding deviceBinding)
	{
		_deviceBinding = deviceBinding;
	}

	@Override
	public boolean toggle()
	{
		// On a read-only device the command is never sent and false comes back; open and close
		// follow the same rule.
		return !isReadOnly() && sendCommand("TOGGLE");
	}

	@Override
	public boolean open()
	{
		return !isReadOnly() && sendCommand("OPEN");
	}

	@Override
	public boolean close()
	{
		return !isReadOnly() && sendCommand("CLOSE");
	}

	@Override
	public boolean stop()
	{
		return false;
	}

	@Override
	public boolean isClosed()
	{
		return _closed != null && _closed;
	}

	@Override
	public boolean hasStateInfo()
	{
		return _closed != null;
	}
}
