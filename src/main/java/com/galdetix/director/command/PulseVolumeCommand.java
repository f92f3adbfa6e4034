/*
 * Sent as SendToDeviceAsync to the room with no inner params; the command name is the prefix plus
 * UP or DOWN, so PULSE_VOL_ and UP give PULSE_VOL_UP.
 */
package com.galdetix.director.command;

/**
 * Steps the room volume once, sending PULSE_VOL_UP or PULSE_VOL_DOWN to the room; subclasses use
 * their own command prefix. Down until setUp(true).
 */
public class PulseVolumeCommand extends RoomCommand {
	protected String _commandPrefix = "PULSE_VOL_";
	protected boolean _up;

	@Override
	public String getCommandString(long seq) {
		return SendToDeviceCommand.build(true, seq, _locationID, _commandPrefix + (_up ? "UP" : "DOWN"), "");
	}

	public void setUp(boolean up) {
		_up = up;
	}
}
