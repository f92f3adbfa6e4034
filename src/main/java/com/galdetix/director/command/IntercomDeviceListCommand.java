/*
 * Wraps an inner command string in a SendToDevice or SendToDeviceAsync c4soap envelope addressed
 * to _deviceOrRoomID. It adds an optional ROOM_ID parameter and any preset extra parameter XML,
 * and reads the reply with the intercom parser.
 */
package com.galdetix.director.command;

import intercom.logging.IntercomLogFormat;

import com.galdetix.director.parser.IntercomParser;
import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

public class IntercomDeviceListCommand extends SendToDeviceCommand {


    @Override
    public String getCommandString(long nTransID) {

        String extraParams;

        // -1 means no room, so only _extraParameters, if set, can fill the params block.
        if (_roomIDForInnerCommand != -1){
            extraParams = IntercomLogFormat.appendIntAndString(IntercomLogFormat.newBuilder("<param><name>ROOM_ID</name><value type=\"INT\"><static>"),_roomIDForInnerCommand,"</static></value></param>");
        } else {
            extraParams = "";
        }

        if (_extraParameters != null){
            // The extra parameter text is appended as given, after any ROOM_ID entry.
            extraParams = extraParams.concat(_extraParameters);
        }

        // The async flag picks both the method name and the async attribute, 1 or 0. The params
        // element is emitted only when extraParams is non-empty, so with room -1 and no extras the
        // XML closes straight after the command element.
        return IntercomLogFormat.appendTwo(IntercomLogFormat.newBuilder(
                "<c4soap name=\"")
                .append(_async ? "SendToDeviceAsync" : "SendToDevice" )
                .append("\" async=\"")
                .append(_async ? 1 : 0)
                .append("\" seq=\"")
                .append(nTransID)
                .append("\"><param name=\"iddevice\" type=\"number\">")
                .append(_deviceOrRoomID)
                .append("</param><param name=\"data\" type=\"xml\"><param name=\"root\" type=\"xml\"><command>"),
                _command,
                "</command>" + (extraParams.isEmpty() ? "" : "<params>" + extraParams + "</params>") + "</param></param></c4soap>");
    }

    @Override
    public ResponseParser getParser() {
        return ParserFactory.GetIntercomProvider.get();
    }

    @Override
    public boolean requiresResponse() {
        return true;
    }
}
