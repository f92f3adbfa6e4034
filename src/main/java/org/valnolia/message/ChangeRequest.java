/*
 * Holds the two CHANGE-REQUEST flags that ask a server to answer from another IP address and/or
 * port.
 */
package org.valnolia.message;

public class ChangeRequest {
	private boolean changeIp = true;
	private boolean changePort = true;

	public ChangeRequest(boolean ip, boolean port) {
		changeIp = ip;
		changePort = port;
	}

	public boolean getChangeIp() {
		return changeIp;
	}

	public boolean getChangePort() {
		return changePort;
	}

}
