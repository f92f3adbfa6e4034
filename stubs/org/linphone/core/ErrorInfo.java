// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.core;

public class ErrorInfo {
    private final Reason reason;
    private final String details;

    ErrorInfo(Reason reason, String details) {
        this.reason = reason;
        this.details = details;
    }

    public Reason getReason() { return reason; }
    public int getProtocolCode() { return reason.code; }
    public String getPhrase() { return reason.phrase; }
    public String getDetails() { return details; }
}
