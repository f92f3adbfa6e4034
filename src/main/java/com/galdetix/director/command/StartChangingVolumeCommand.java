/*
 * Gives the parent class the START_VOL_ prefix, and all other behaviour comes from
 * PulseVolumeCommand.
 */
package com.galdetix.director.command;

/**
 * Starts ramping the room volume: START_VOL_UP or START_VOL_DOWN.
 */
public class StartChangingVolumeCommand extends PulseVolumeCommand {
	public StartChangingVolumeCommand() {
		_commandPrefix = "START_VOL_";
	}
}
