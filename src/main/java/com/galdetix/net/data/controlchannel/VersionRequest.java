/*
 * Immutable value pairing a request id with a version, created directly or through
 * newRequest(...).build(); the Builder only stores both ints and hands them to the constructor
 * unchanged.
 */
package com.galdetix.net.data.controlchannel;

public class VersionRequest {
	
	public static Builder newRequest(final int requestId, final int version) {
		return new Builder(requestId, version);
	}
	
	public static class Builder {
		
		private final int requestId;
		private final int version;
		
		public Builder(final int requestId, final int version) {
			this.requestId = requestId;
			this.version = version;
		}
		
		/**
		 * Each call returns a new instance with the same two values.
		 */
		public VersionRequest build() {
			return new VersionRequest(requestId, version);
		}
		
	}
	
	private final int requestId;
	private final int version;
    
	public VersionRequest(final int requestId, final int version) {
		this.requestId = requestId;
		this.version = version;
	}

	public int getRequestId() {
		return requestId;
	}
	
	public int getVersion() {
		return version;
	}
	
}
