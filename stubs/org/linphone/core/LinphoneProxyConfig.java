// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.core;

/** Changes made between edit() and done() take effect at done(), which (un)registers the identity. */
public class LinphoneProxyConfig {
    private final LinphoneCore core;
    String identity;
    String proxy;
    int expires;
    boolean register;
    boolean avpf;
    String registeredAor;

    LinphoneProxyConfig(LinphoneCore core, String identity, String proxy, boolean register) {
        this.core = core;
        this.identity = identity;
        this.proxy = proxy;
        this.register = register;
    }

    public void edit() { }
    public void done() { core.refreshRegistration(this); }
    public void setIdentity(String identity) { this.identity = identity; }
    public void setProxy(String proxy) { this.proxy = proxy; }
    public void setExpires(int seconds) { expires = seconds; }
    public void enableRegister(boolean enabled) { register = enabled; }
    public boolean registerEnabled() { return register; }
    public void enableAvpf(boolean enabled) { avpf = enabled; }
    public boolean avpfEnabled() { return avpf; }
}
