/*
 * Builds the request directly from _locationID, sent as iddevice; whatever _locationID holds when
 * getCommandString runs is what the request carries, and no response is flagged.
 */
package com.galdetix.director.command;

/**
 * &lt;c4soap name="GetBindingsByDevice" async="False" seq="N"&gt;&lt;param name="iddevice" type="number"&gt;
 * ID&lt;/param&gt;&lt;/c4soap&gt;; the ID is the location ID. No parser reads the reply.
 */
public class GetBindingsByDeviceCommand extends RoomCommand {
	@Override
	public String getCommandString(long seq) {
		return "<c4soap name=\"GetBindingsByDevice\" async=\"False\" seq=\"" + seq + "\"><param name=\"iddevice\" type=\"number\">"
				+ _locationID + "</param></c4soap>";
	}
}
