/*
 * Asks for the devices of one category in a room. The same category goes into the GetDevicesParser
 * that getParser creates, so the parser is told which category was requested.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.GetDevicesParser;
import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

/**
 * Lists the devices of one category (see Control4) in a room:
 * &lt;c4soap name="GetDevicesForRoom" async="False" seq="N"&gt;&lt;param name="idroom" type="number"&gt;R
 * &lt;/param&gt;&lt;param name="category" type="number"&gt;C&lt;/param&gt;&lt;/c4soap&gt;.
 */
public class GetDevicesForRoomCommand extends RoomCommand {
	/**
	 * Defaults to 0 until setDeviceCategory is called. The value is both sent in the request and
	 * handed to the parser, so it must be set before either the request text or the parser is
	 * produced.
	 */
	private int _deviceCategory;

	public GetDevicesForRoomCommand() {
		_expectsResponse = true;
	}

	@Override
	public String getCommandString(long seq) {
		return "<c4soap name=\"GetDevicesForRoom\" async=\"False\" seq=\"" + seq + "\"><param name=\"idroom\" type=\"number\">"
				+ _locationID + "</param><param name=\"category\" type=\"number\">" + _deviceCategory + "</param></c4soap>";
	}

	@Override
	public ResponseParser getParser() {
		GetDevicesParser parser = ParserFactory.GetDevicesProvider.get();
		parser.setDeviceCategory(_deviceCategory);
		return parser;
	}

	public void setDeviceCategory(int category) {
		_deviceCategory = category;
	}
}
