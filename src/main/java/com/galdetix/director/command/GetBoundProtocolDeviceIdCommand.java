/*
 * Asks the director for the bindings of the inherited device id with binding type 2. It builds its
 * own GetBindingsByDeviceAndType request rather than a device command, and reads the reply with
 * the bound-protocol-device-id parser.
 */
package com.galdetix.director.command;

import outline.string.concat.helpers.StringConcat;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

public class GetBoundProtocolDeviceIdCommand extends SendToDeviceCommand
{
	public GetBoundProtocolDeviceIdCommand() {
		super();
		this._responseType = 61;		
	}
	
	@Override
	public String getCommandString(long seq) {
		StringBuilder c4string = StringConcat.newBuilderWithLong(
				"<c4soap name=\"GetBindingsByDeviceAndType\" async=\"False\" seq=\"", seq, "\"><param name=\"iddevice\" type=\"number\">");
		// For example, seq 7 and id 42 give seq="7" and an iddevice param of 42, followed by the
		// fixed type param.
		return StringConcat.joinWithInt(c4string, _deviceOrRoomID,
				"</param><param type=\"number\" name=\"type\">2</param></c4soap>");
	}
	
	public int getDeviceId(){
		return _deviceOrRoomID;
	}
	
	@Override
	public ResponseParser getParser(){
        return ParserFactory.GetBoundProtocolDeviceIdProvider.get();
	}
	@Override
	public boolean requiresResponse(){
        return true;
	}
}
