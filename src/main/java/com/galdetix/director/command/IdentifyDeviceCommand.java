/*
 * Concatenates the installation id into the request as it is, so a command built before
 * setInstallationID sends the text "null". The reply is matched through the response type set in
 * the constructor.
 */
package com.galdetix.director.command;

/**
 * Identifies this installation to the controller:
 * &lt;c4soap name="IdentifyDevice" async="False" seq="N"&gt;&lt;param name="idinstallation" type="string"&gt;
 * ID&lt;/param&gt;&lt;/c4soap&gt;; the reply goes to IdentifyDeviceParser.
 */
public class IdentifyDeviceCommand extends Command {
	private String _installationID;

	public IdentifyDeviceCommand() {
		_expectsResponse = true;
		_responseType = 0x2E;
	}

	@Override
	public String getCommandString(long seq) {
		return "<c4soap name=\"IdentifyDevice\" async=\"False\" seq=\"" + seq + "\"><param name=\"idinstallation\" type=\"string\">"
				+ _installationID + "</param></c4soap>";
	}

	public void setInstallationID(String installationID) {
		_installationID = installationID;
	}
}
