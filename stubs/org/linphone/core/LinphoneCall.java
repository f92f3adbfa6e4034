// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.core;

/**
 * One side of a call between two in-process cores; its peer is the other side. The state changes when
 * the owning core delivers it from iterate(), together with the listener's callState.
 */
public class LinphoneCall {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected,
        StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, PausedByRemote, CallUpdatedByRemote,
        CallIncomingEarlyMedia, CallUpdating, CallReleased, CallEarlyUpdatedByRemote, CallEarlyUpdating
    }

    private static int count;

    final LinphoneCore core;
    private final CallDirection direction;
    private final LinphoneAddress from;
    private final LinphoneAddress to;
    private final String id;
    volatile State state = State.Idle;
    LinphoneCall peer;
    LinphoneCallParams params;
    LinphoneCallParams remoteParams;
    PayloadType audioCodec;
    ErrorInfo errorInfo = new ErrorInfo(Reason.None, null);
    boolean over;
    boolean paused;
    long startedAt = System.currentTimeMillis();
    long connectedAt;
    private boolean camera = true;
    private Object userData;

    LinphoneCall(LinphoneCore core, CallDirection direction, LinphoneAddress from, LinphoneAddress to,
            LinphoneCallParams params) {
        this.core = core;
        this.direction = direction;
        this.from = from;
        this.to = to;
        this.params = params;
        synchronized (LinphoneCall.class) {
            id = "LinphoneCall-" + (++count) + "-" + direction;
        }
    }

    public State getState() { return state; }
    public CallDirection getDirection() { return direction; }
    public LinphoneCallLog getCallLog() { return new LinphoneCallLog(direction, from, to); }
    public LinphoneAddress getRemoteAddress() { return direction == CallDirection.Outgoing ? to : from; }
    public String getRemoteContact() { return getRemoteAddress().asStringUriOnly(); }
    public LinphoneCallParams getRemoteParams() { return remoteParams; }
    public ErrorInfo getErrorInfo() { return errorInfo; }
    public Object getUserData() { return userData; }
    public void enableCamera(boolean enabled) { camera = enabled; }
    public boolean cameraEnabled() { return camera; }

    /** The call's own params; once connected, with the codecs and video sizes the two sides agreed on. */
    public LinphoneCallParams getCurrentParamsCopy() {
        synchronized (LinphoneCore.LOCK) {
            LinphoneCallParams p = params.copy(false);
            if (connectedAt > 0 && peer != null) {
                p.usedAudioCodec = audioCodec;
                if (params.getVideoEnabled() && peer.params.getVideoEnabled()) {
                    p.usedVideoCodec = LinphoneCore.VIDEO_CODEC;
                    p.sentVideoSize = camera ? core.preferredVideoSize : null;
                    p.receivedVideoSize = peer.camera ? peer.core.preferredVideoSize : null;
                }
            }
            return p;
        }
    }

    public void sendInfoMessage(LinphoneInfoMessage info) {
        synchronized (LinphoneCore.LOCK) {
            if (peer != null && !over && !peer.over) {
                peer.core.postInfo(peer, info);
            }
        }
    }

    public LinphoneCallStats getAudioStats() { return isStreaming() ? new LinphoneCallStats() : null; }
    public LinphoneCallStats getVideoStats() {
        return isStreaming() && getCurrentParamsCopy().getUsedVideoCodec() != null ? new LinphoneCallStats() : null;
    }

    /** Quality 0..5 from the audio loss rate. */
    public float getCurrentQuality() {
        LinphoneCallStats stats = getAudioStats();
        return stats == null ? 0f : 5f * (1f - stats.getLocalLossRate() / 100f);
    }

    /**
     * Returns the current figure rather than an average over the whole call as in linphone.
     */
    public float getAverageQuality() { return getCurrentQuality(); }

    /** Seconds since the call connected. */
    public int getDuration() {
        return connectedAt == 0 ? 0 : (int) ((System.currentTimeMillis() - connectedAt) / 1000);
    }

    private boolean isStreaming() {
        return state == State.StreamsRunning && !over;
    }

    @Override
    public String toString() { return id; }
}
