// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.core;

/**
 * Holds no status, duration or start date, unlike linphone's call log.
 */
public class LinphoneCallLog {
    private final CallDirection direction;
    private final LinphoneAddress from;
    private final LinphoneAddress to;

    LinphoneCallLog(CallDirection direction, LinphoneAddress from, LinphoneAddress to) {
        this.direction = direction;
        this.from = from;
        this.to = to;
    }

    public CallDirection getDirection() { return direction; }
    public LinphoneAddress getFrom() { return from; }
    public LinphoneAddress getTo() { return to; }
}
