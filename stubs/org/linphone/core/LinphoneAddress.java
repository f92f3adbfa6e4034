// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.core;

public class LinphoneAddress {
    public enum TransportType { LinphoneTransportUdp, LinphoneTransportTcp }

    private String displayName;
    private final String userName;
    private final String domain;
    private final int port;
    private TransportType transport;

    private LinphoneAddress(String displayName, String userName, String domain, int port, TransportType transport) {
        this.displayName = displayName;
        this.userName = userName;
        this.domain = domain;
        this.port = port;
        this.transport = transport;
    }

    /** Reads [["Name"] <]sip:user@domain[:port][;transport=tcp][>]; the "sip:" may be left out. */
    static LinphoneAddress parse(String text) throws LinphoneCoreException {
        String s = (text == null) ? "" : text.trim();
        String display = null;
        int open = s.indexOf('<');
        if (open >= 0) {
            int close = s.indexOf('>', open);
            if (close < 0) {
                throw new LinphoneCoreException("Cannot parse address '" + text + "'");
            }
            display = s.substring(0, open).trim().replace("\"", "");
            s = s.substring(open + 1, close);
        }
        if (s.startsWith("sip:")) {
            s = s.substring(4);
        }
        TransportType transport = TransportType.LinphoneTransportUdp;
        int semi = s.indexOf(';');
        if (semi >= 0) {
            // Only transport=tcp is read from the parameters, and all of them are then dropped. A
            // real SIP URI keeps others, such as user=phone, which this stub loses.
            if (s.substring(semi).toLowerCase().contains("transport=tcp")) {
                transport = TransportType.LinphoneTransportTcp;
            }
            s = s.substring(0, semi);
        }
        int at = s.indexOf('@');
        // An address without a user part is refused here, although SIP allows a URI of a host
        // alone, such as sip:example.com.
        if (at <= 0 || at == s.length() - 1) {
            throw new LinphoneCoreException("Cannot parse address '" + text + "'");
        }
        String host = s.substring(at + 1);
        int port = 0;
        int colon = host.indexOf(':');
        if (colon >= 0) {
            try {
                port = Integer.parseInt(host.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new LinphoneCoreException("Bad port in address '" + text + "'");
            }
            host = host.substring(0, colon);
        }
        return new LinphoneAddress(display == null || display.isEmpty() ? null : display, s.substring(0, at),
                host.toLowerCase(), port, transport);
    }

    LinphoneAddress copy() {
        return new LinphoneAddress(displayName, userName, domain, port, transport);
    }

    /** The address of record (user@domain) a core registers and is called under. */
    String aor() {
        return userName + "@" + domain;
    }

    public String asStringUriOnly() {
        return "sip:" + aor() + (port > 0 ? ":" + port : "");
    }

    public String asString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getUserName() { return userName; }
    public String getDomain() { return domain; }
    public int getPort() { return port; }
    public TransportType getTransport() { return transport; }
    public void setTransport(TransportType transport) { this.transport = transport; }

    @Override
    public String toString() {
        return asString();
    }
}
