/*
 * Read-only holder of a failure's error message, request id and service name; no code here assigns
 * them.
 */
package com.galdetix.net.data.controlchannel;

public class ServiceFailed {
	
	private String errorMessage;
	private int requestId;
	private String serviceName;
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public int getRequestId() {
		return requestId;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	
}
