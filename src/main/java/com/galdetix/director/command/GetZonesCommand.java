package com.galdetix.director.command;

/**
 * Asks the zone manager for its zones (GET_ZONES). No parser reads the reply.
 */
public class GetZonesCommand extends Command {
	@Override
	public String getCommandString(long seq) {
		return "<c4soap name=\"SendToZoneManager\" async=\"False\" seq=\"" + seq
				+ "\"><param type=\"string\" name=\"data\"><devicecommand><command>GET_ZONES</command><params></params></devicecommand></param></c4soap>";
	}
}
