/*
 * Describes a request to reach a remote service as an immutable value, built either directly or
 * through a Builder that wraps a ConnectionRequest. The Builder checks the request and device id
 * for null, then build() copies the request's type string, host and port into the service name, IP
 * and port fields, alongside the request id and device id. The Context overload of newRequest gets
 * the device id from Installation.id before delegating.
 */
package com.galdetix.net.data.controlchannel;

import android.content.Context;

import com.galdetix.connection.ConnectionRequest;
import com.galdetix.util.Installation;
import android.support.v4.util.Preconditions;

public class ServiceRequest {
	
	public static Builder newRequest(final ConnectionRequest request, final int requestId, final Context context) {
		return newRequest(request, requestId, Installation.id(context));
	}
	
	
    public static Builder newRequest(final ConnectionRequest request, final int requestId, final String deviceUUID) {
    	return new Builder(request, requestId, deviceUUID);
	}
	
    public static class Builder {
		
		private final ConnectionRequest request;
		private final int requestId;
		private final String deviceUUID;
		
		public Builder(final ConnectionRequest request, final int requestId, final String deviceUUID) {
			// Failing here, before any field is set, lets build() read request later without its
			// own null check.
			Preconditions.checkNotNull(request);
			Preconditions.checkNotNull(deviceUUID);
			this.requestId = requestId;
			this.request = request;
			this.deviceUUID = deviceUUID;
		}
		
		public ServiceRequest build() {
			return new ServiceRequest(requestId, deviceUUID, request.getTypeString(), request.getHost(), request.getPort());
		}
		
	}
	
    private final int requestId;
	private final String deviceUUID;
	private final String remoteServiceName;
	private final String remoteServiceIP;
	private final int remoteServicePort;
	
    /**
     * Takes every value as given; only the Builder path checks for null.
     */
    public ServiceRequest(final int requestId, final String deviceUUID, final String remoteServiceName, final String remoteServiceIP, final int remoteServicePort) {
		this.requestId = requestId;
		this.deviceUUID = deviceUUID;
		this.remoteServiceName = remoteServiceName;
		this.remoteServicePort = remoteServicePort;
		this.remoteServiceIP = remoteServiceIP;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}
	
	public String getRemoteServiceIP() {
		return remoteServiceIP;
	}

	public String getRemoteServiceName() {
		return remoteServiceName;
	}

	public int getRemoteServicePort() {
		return remoteServicePort;
	}

	public int getRequestId() {
		return requestId;
	}
	
}
