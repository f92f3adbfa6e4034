/*
 * A send-to-device request that always expects a reply and gives that reply to the advanced
 * lighting scenes parser.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

/**
 * A class for getting advanced lighting scenes
 */
public class GetAdvancedLightingSceneCommand extends SendToDeviceCommand {
	public GetAdvancedLightingSceneCommand() {
		super();
	}

    @Override
    public ResponseParser getParser() {
        return ParserFactory.AdvancedLightingScenesProvider.get();
    }
	
	@Override
	public boolean requiresResponse(){
        return true;
	}
}
