/*
 * Sends a synchronous GetCommonName request that carries only the sequence number. It is flagged
 * for authentication, always expects a reply and reads that reply with the common-name parser.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

public class GetCommonNameCommand extends Command{
	public GetCommonNameCommand(){
		_responseType = 47;
		this.setIsForAuthentication(true);
	}

	@Override
	public String getCommandString(long seq) {
		return "<c4soap name=\"GetCommonName\" async=\"False\" seq=\"" + seq +"\"/>";
	}

	@Override
	public ResponseParser getParser() {
		return ParserFactory.GetCommonNameProvider.get();
	}
	
	@Override
	public boolean requiresResponse(){
        return true;
	}
}
