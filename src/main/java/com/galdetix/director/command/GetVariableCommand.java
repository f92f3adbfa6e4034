/*
 * Both ids are ints that default to 0 and are written into the request as they are. A command sent
 * before setDeviceID and setVariableID therefore asks for variable 0 of id 0. For example, device
 * 100 and variable 1001 produce iddevice 100 and idvariable 1001.
 */
package com.galdetix.director.command;

/**
 * Reads one variable of a device (or room):
 * &lt;c4soap name="GetVariable" async="False" seq="N"&gt;&lt;param name="iddevice" type="number"&gt;D&lt;/param&gt;
 * &lt;param name="idvariable" type="number"&gt;V&lt;/param&gt;&lt;/c4soap&gt;. The reply carries the same params as
 * an OnVariableChanged event and is delivered as a value retrieval.
 */
public class GetVariableCommand extends Command {
	private int _variableID;
	private int _deviceID;

	public GetVariableCommand() {
		_expectsResponse = true;
		_responseType = 4;
	}

	@Override
	public String getCommandString(long seq) {
		return "<c4soap name=\"GetVariable\" async=\"False\" seq=\"" + seq + "\"><param name=\"iddevice\" type=\"number\">"
				+ _deviceID + "</param><param name=\"idvariable\" type=\"number\">" + _variableID + "</param></c4soap>";
	}

	public void setDeviceID(int deviceID) {
		_deviceID = deviceID;
	}

	public void setVariableID(int variableID) {
		_variableID = variableID;
	}
}
