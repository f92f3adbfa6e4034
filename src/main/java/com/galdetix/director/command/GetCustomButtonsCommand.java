/*
 * Requests GET_ALL_SCREENS from a device and always expects a reply; getResponseType reports 12 no
 * matter what the stored field holds.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

public class GetCustomButtonsCommand extends SendToDeviceCommand {
	private ResponseParser _parser;

	public GetCustomButtonsCommand() {
		super();
		
		_command = "GET_ALL_SCREENS";
		_parser = null;
	}

	@Override
	public ResponseParser getParser() {
		// A parser given through setParser is used; before that, or after null is set, the
		// factory's custom buttons parser is used.
		return null == _parser ?
				ParserFactory.CustomButtonsParserProvider.get() : _parser;
	}

	public void setParser(ResponseParser parser) {
		_parser = parser;
	}

	@Override
	public int getResponseType() {
        return 12;
	}

	@Override
	public boolean requiresResponse() {
        return true;
	}
}
