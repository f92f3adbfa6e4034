/*
 * Sent synchronously with no inner params; apart from the sequence number, the room id is the only
 * variable part.
 */
package com.galdetix.director.command;

/**
 * Asks the room which media it has (GET_MEDIA_AVAILABLE); the reply goes to GetMediaAvailableParser.
 */
public class GetMediaAvailableCommand extends RoomCommand {
	public GetMediaAvailableCommand() {
		_expectsResponse = true;
		_responseType = 0x24;
	}

	@Override
	public String getCommandString(long seq) {
		return SendToDeviceCommand.build(false, seq, _locationID, "GET_MEDIA_AVAILABLE", "");
	}
}
