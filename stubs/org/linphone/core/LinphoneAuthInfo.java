// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.core;

public class LinphoneAuthInfo {
    final String username;
    final String password;
    final String ha1;
    final String domain;

    LinphoneAuthInfo(String username, String password, String ha1, String domain) {
        this.username = username;
        this.password = password;
        this.ha1 = ha1;
        this.domain = domain;
    }
}
