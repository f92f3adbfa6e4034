// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
// Appears only in listener signatures; the stand-in publishes and subscribes nothing.
package org.linphone.core;

public enum PublishState {
}
