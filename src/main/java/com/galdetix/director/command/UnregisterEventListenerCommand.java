/*
 * Builds an asynchronous UnregisterEventListener request naming an event ID and an item ID. No
 * response is expected.
 */
package com.galdetix.director.command;

import intercom.logging.IntercomLogFormat;

public class UnregisterEventListenerCommand extends Command {

	/**
	 * Both IDs default to 0 and are always written. Registration, by contrast, can omit idevent or
	 * identify the event by name.
	 */
	protected int _variableID = 0;
    protected int _deviceID = 0;

    /**
     * Protected, so instances come from subclasses or from code in this package.
     */
    protected UnregisterEventListenerCommand() {
    }

    @Override
    public String getCommandString(long nTransID) {
        return IntercomLogFormat.appendIntAndString(IntercomLogFormat.newBuilderWithLong(
                "<c4soap name=\"UnregisterEventListener\" async=\"1\" seq=\"",
                nTransID,
                "\"><param name=\"idevent\" type=\"ulong\">")
                .append(_variableID)
                .append("</param><param name=\"iditem\" type=\"ulong\">"),
                _deviceID,
                "</param></c4soap>");
    }

    @Override
    public boolean requiresResponse() {
        return false;
    }

    public void setDeviceID(int deviceID) {
        this._deviceID = deviceID;
    }

    public void setVariableID(int variableID) {
        this._variableID = variableID;
    }
}
