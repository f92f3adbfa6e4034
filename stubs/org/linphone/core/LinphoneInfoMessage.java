// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.core;

public class LinphoneInfoMessage {
    private LinphoneContent content;

    public void setContent(LinphoneContent content) { this.content = content; }
    public LinphoneContent getContent() { return content; }
}
