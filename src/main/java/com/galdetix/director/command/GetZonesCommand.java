/*
 * Uses the same zone-manager envelope as AllZonesOffCommand but is synchronous and expects a
 * response, whose type comes from the shared Control4 constant rather than a literal.
 */
package com.galdetix.director.command;

import com.galdetix.director.Control4;

/**
 * Asks the zone manager for its zones (GET_ZONES); the reply goes to GetZonesParser.
 */
public class GetZonesCommand extends Command {
	public GetZonesCommand() {
		_expectsResponse = true;
		_responseType = Control4.GetZonesResponseType;
	}

	@Override
	public String getCommandString(long seq) {
		return "<c4soap name=\"SendToZoneManager\" async=\"False\" seq=\"" + seq
				+ "\"><param type=\"string\" name=\"data\"><devicecommand><command>GET_ZONES</command><params></params></devicecommand></param></c4soap>";
	}
}
