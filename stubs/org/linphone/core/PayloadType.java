// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.core;

public class PayloadType {
    private final String mime;
    private final int rate;

    PayloadType(String mime, int rate) {
        this.mime = mime;
        this.rate = rate;
    }

    public String getMime() { return mime; }
    public int getRate() { return rate; }
    /**
     * Fixed null here and below; linphone returns the codec's fmtp parameters.
     */
    public String getRecvFmtp() { return null; }
    public String getSendFmtp() { return null; }

    boolean sameAs(PayloadType other) {
        return other.mime.equalsIgnoreCase(mime) && other.rate == rate;
    }
}
