/*
 * Builds an asynchronous RegisterEventListener request for an item, identifying the event either
 * by numeric ID or by name. No response is expected.
 */
package com.galdetix.director.command;

import intercom.logging.IntercomLogFormat;

public class RegisterEventListenerCommand extends Command {

    protected int _variableID = 0;
    protected int _deviceID = 0;
	/**
	 * Starts empty, which the length check in getCommandString treats as no event name.
	 */
	protected String _eventName = "";

    @Override
    public String getCommandString(long nTransID) {
        String strCmd = "<c4soap name=\"RegisterEventListener\" async=\"1\" seq=\""
                + nTransID + "\">";
        // A positive variable ID takes precedence over the name. If neither is set, no idevent
        // param is written and only iditem is sent.
        if (_variableID > 0) {
            strCmd = IntercomLogFormat.appendIntAndString(IntercomLogFormat.newBuilderPair(strCmd,
							"<param name=\"idevent\" type=\"ulong\">"), _variableID, "</param>");
        } else if (_eventName.length() > 0) {
			strCmd = IntercomLogFormat.appendTwo(IntercomLogFormat.newBuilderPair(strCmd,
                            "<param name=\"idevent\" type=\"STRING\">"), _eventName, "</param>");
		}
        // iditem is written in every case, defaulting to 0. Example: variable 12 and device 40
        // give idevent ulong 12, then iditem 40.
        strCmd = IntercomLogFormat.appendIntAndString(IntercomLogFormat.newBuilderPair(strCmd,
                "<param name=\"iditem\" type=\"ulong\">"), _deviceID, "</param>");
        strCmd = IntercomLogFormat.concatStrings(strCmd, "</c4soap>");
        return strCmd;
    }

    @Override
    public boolean requiresResponse() {
        return false;
    }

    public void setDeviceID(int deviceID) {
        this._deviceID = deviceID;
    }

	public void setEventName(String eventName) {
		this._eventName = eventName;
	}

    public void setVariableID(int variableID) {
        this._variableID = variableID;
    }
}
