/*
 * Read-only holder of a service's IP, port and link key; nothing in this class sets them.
 */
package com.galdetix.net.data.controlchannel;

public class ServiceResponse {
	
	private String serviceIP;
	private int servicePort;
	private String serviceLinkKey;
	
	public String getServiceIP() {
		return serviceIP;
	}
	
	public int getServicePort() {
		return servicePort;
	}
	
	public String getServiceLinkKey() {
		return serviceLinkKey;
	}
	
}
