/*
 * Read-only pair of a version and request id; no code here sets either field.
 */
package com.galdetix.net.data.controlchannel;

public class VersionResponse {
    private int version;
    private int requestId;

    public int getRequestId() {
        return requestId;
    }

    public int getVersion() {
        return version;
    }
}
