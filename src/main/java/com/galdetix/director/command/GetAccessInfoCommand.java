/*
 * Asks a device for access information and sends the reply to an access-agent parser. The listener
 * set on this command is attached to that parser so it receives the results.
 */
package com.galdetix.director.command;

import com.galdetix.director.device.AccessAgent;
import com.galdetix.director.parser.AccessAgentParser;
import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

public class GetAccessInfoCommand extends SendToDeviceCommand {
	private AccessAgent.AccessAgentListener _watcher;
		
	public GetAccessInfoCommand() {
		super();
		_watcher = null;
	}
	
	@Override
	public ResponseParser getParser() {
		// The listener is attached each time a parser is fetched; if the provider gives null, null
		// is returned unchanged.
		AccessAgentParser parser = ParserFactory.GetAccessInfoProvider.get();

		if(null != parser) {
			parser.setListener(_watcher);
		}
		return parser;
	}

	public void setListener(AccessAgent.AccessAgentListener watcher) {
		_watcher = watcher;
	}
	
	@Override
	public boolean requiresResponse() {
        return true;
	}
}
