// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.core;

/** An extra listener added with LinphoneCore.addListener; it hears the INFO messages of the core's calls. */
public class LinphoneCoreListenerBase {
    /**
     * The only callback here; linphone's own LinphoneCoreListenerBase implements
     * LinphoneCoreListener, with an empty body for each of its methods.
     */
    public void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info) {
    }
}
