/*
 * Assembles every device request in this package through three static helpers. param formats one
 * inner parameter, build wraps a command and its params in the c4soap envelope, and mediaQuery
 * adds the type and category params used by the room media queries. Instances keep the target,
 * command and params in fields set by the setters. getCommandString combines them only when the
 * request text is requested, so the setters must run first.
 */
package com.galdetix.director.command;

/**
 * Sends a device command to a device (or room) through the controller:
 * &lt;c4soap name="SendToDevice|SendToDeviceAsync" async="0|1" seq="N"&gt;&lt;param name="iddevice"
 * type="number"&gt;ID&lt;/param&gt;&lt;param name="data" type="string"&gt;&lt;devicecommand&gt;&lt;command&gt;CMD&lt;/command&gt;
 * &lt;params&gt;[ROOM_ID][extra params]&lt;/params&gt;&lt;/devicecommand&gt;&lt;/param&gt;&lt;/c4soap&gt;.
 * The device and room IDs are 0 and -1 (none) until set; the command is synchronous by default.
 */
public class SendToDeviceCommand extends Command {
	protected String _command;
	protected int _deviceOrRoomID = 0;
	protected boolean _async = false;
	protected String _extraParameters;
	protected int _roomIDForInnerCommand = -1;

	@Override
	public String getCommandString(long seq) {
		// The ROOM_ID param is emitted first, and only when a room was set (-1 means none); room 5
		// with extra params X gives the ROOM_ID 5 param followed by X.
		String params = _roomIDForInnerCommand != -1 ? param("ROOM_ID", "INT", _roomIDForInnerCommand) : "";
		if (_extraParameters != null) {
			params += _extraParameters;
		}
		return build(_async, seq, _deviceOrRoomID, _command, params);
	}

	/**
	 * The request text shared by the device and room commands of this package.
	 */
	static String build(boolean async, long seq, int deviceOrRoomID, String command, String params) {
		// One flag sets both the operation name and the attribute: true gives SendToDeviceAsync
		// with async="1", and false gives SendToDevice with async="0".
		return "<c4soap name=\"" + (async ? "SendToDeviceAsync" : "SendToDevice") + "\" async=\"" + (async ? 1 : 0)
				+ "\" seq=\"" + seq + "\"><param name=\"iddevice\" type=\"number\">" + deviceOrRoomID
				+ "</param><param name=\"data\" type=\"string\"><devicecommand><command>" + command
				+ "</command><params>" + params + "</params></devicecommand></param></c4soap>";
	}

	/**
	 * A media library query to a room: COMMAND with the media type and the category asked for,
	 * then any further params.
	 */
	static String mediaQuery(long seq, int roomID, String command, String type, String category, String params) {
		// Always synchronous; the type and category params come before any further params, for
		// example type BROADCAST_AUDIO and category broadcast followed by nothing.
		return build(false, seq, roomID, command, param("type", "STRING", type) + param("category", "STRING", category) + params);
	}

	/**
	 * One inner-command parameter, e.g. &lt;param&gt;&lt;name&gt;LEVEL&lt;/name&gt;&lt;value type="INT"&gt;&lt;static&gt;50
	 * &lt;/static&gt;&lt;/value&gt;&lt;/param&gt;.
	 */
	static String param(String name, String type, Object value) {
		// The value is joined by string concatenation, so ints and strings both work, and a null
		// value is written as the text null.
		return "<param><name>" + name + "</name><value type=\"" + type + "\"><static>" + value + "</static></value></param>";
	}

	public void setAsync(boolean async) {
		_async = async;
	}

	public void setCommand(String command) {
		_command = command;
	}

	public void setDeviceOrRoomID(int id) {
		_deviceOrRoomID = id;
	}

	public void setExtraParameters(String extraParameters) {
		_extraParameters = extraParameters;
	}

	public void setExtraParameters(Parameter parameter) {
		// Stores the parameter's XML at the time of the call; a later setExtraParameters call of
		// either form replaces it rather than appending to it.
		_extraParameters = parameter.toXml();
	}

	public void setRoomIDForInnerCommand(int roomID) {
		_roomIDForInnerCommand = roomID;
	}
}
