// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
// Chat, presence and event types appear only in listener signatures; the stand-in has none of them.
package org.linphone.core;

public interface LinphoneEvent {
}
