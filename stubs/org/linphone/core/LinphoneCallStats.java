// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
// Counts of an in-process stream: parties in one process exchange no RTP packets, so nothing is lost,
// late or sent over a network and every counter stays at zero.
package org.linphone.core;

public class LinphoneCallStats {
    private float roundTripDelay;
    private float localLossRate;
    private float localLateRate;
    private float senderLossRate;
    private float receiverLossRate;
    private long latePackets;
    private float uploadBandwidth;
    private float downloadBandwidth;

    public float getRoundTripDelay() { return roundTripDelay; }
    public float getLocalLossRate() { return localLossRate; }
    public float getLocalLateRate() { return localLateRate; }
    public float getSenderLossRate() { return senderLossRate; }
    public float getReceiverLossRate() { return receiverLossRate; }
    public long getLatePacketsCumulativeNumber() { return latePackets; }
    public float getUploadBandwidth() { return uploadBandwidth; }
    public float getDownloadBandwidth() { return downloadBandwidth; }
}
