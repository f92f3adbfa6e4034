/*
 * Gives the parent class the STOP_VOL_ prefix, and all other behaviour comes from
 * PulseVolumeCommand.
 */
package com.galdetix.director.command;

/**
 * Stops a volume ramp: STOP_VOL_UP or STOP_VOL_DOWN.
 */
public class StopChangingVolumeCommand extends PulseVolumeCommand {
	public StopChangingVolumeCommand() {
		_commandPrefix = "STOP_VOL_";
	}
}
