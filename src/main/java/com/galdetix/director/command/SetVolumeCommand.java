/*
 * Builds the room's SET_VOLUME_LEVEL string from the last level stored. Call setVolumeLevel before
 * getCommandString; if it is never called, the level sent is 0.
 */
package com.galdetix.director.command;

/**
 * Sets the room volume (0-100): SET_VOLUME_LEVEL with a LEVEL param.
 */
public class SetVolumeCommand extends RoomCommand {
	private int _volumeLevel;

	@Override
	public String getCommandString(long seq) {
		return SendToDeviceCommand.build(true, seq, _locationID, "SET_VOLUME_LEVEL",
				SendToDeviceCommand.param("LEVEL", "INT", _volumeLevel));
	}

	public void setVolumeLevel(int level) {
		_volumeLevel = level;
	}
}
