/*
 * Produces a fixed SendToZoneManager request whose only variable part is the sequence number; the
 * params element is empty because ALL_ZONES_OFF takes no arguments.
 */
package com.galdetix.director.command;

/**
 * Turns every media zone off (ALL_ZONES_OFF to the zone manager), asynchronously.
 */
public class AllZonesOffCommand extends Command {
	@Override
	public String getCommandString(long seq) {
		return "<c4soap name=\"SendToZoneManager\" async=\"True\" seq=\"" + seq
				+ "\"><param type=\"string\" name=\"data\"><devicecommand><command>ALL_ZONES_OFF</command><params></params></devicecommand></param></c4soap>";
	}
}
