/*
 * Carries the error message of a failed channel, exposed for reading only.
 */
package com.galdetix.net.data.controlchannel;

public class ChannelFailed {
	
	private String errorMessage;
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
}
