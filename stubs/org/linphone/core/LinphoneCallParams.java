// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class LinphoneCallParams {
    private boolean videoEnabled;
    private boolean audioMulticast;
    private boolean videoMulticast;
    private String sessionName;
    private final Map<String, String> headers = new HashMap<>();
    PayloadType usedAudioCodec;
    PayloadType usedVideoCodec;
    VideoSize receivedVideoSize;
    VideoSize sentVideoSize;

    LinphoneCallParams(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    /** Custom headers travel with one request only, so a copy kept as a call's own params leaves them out. */
    LinphoneCallParams copy(boolean withHeaders) {
        LinphoneCallParams p = new LinphoneCallParams(videoEnabled);
        p.audioMulticast = audioMulticast;
        p.videoMulticast = videoMulticast;
        p.sessionName = sessionName;
        if (withHeaders) {
            p.headers.putAll(headers);
        }
        return p;
    }

    public void setVideoEnabled(boolean enabled) { videoEnabled = enabled; }
    public boolean getVideoEnabled() { return videoEnabled; }
    public void enableAudioMulticast(boolean enabled) { audioMulticast = enabled; }
    public boolean audioMulticastEnabled() { return audioMulticast; }
    public void enableVideoMulticast(boolean enabled) { videoMulticast = enabled; }
    public boolean videoMulticastEnabled() { return videoMulticast; }
    public void setSessionName(String name) { sessionName = name; }
    public String getSessionName() { return sessionName; }
    public void addCustomHeader(String name, String value) { headers.put(name, value); }
    public String getCustomHeader(String name) { return headers.get(name); }
    public PayloadType getUsedAudioCodec() { return usedAudioCodec; }
    public PayloadType getUsedVideoCodec() { return usedVideoCodec; }
    public VideoSize getReceivedVideoSize() { return receivedVideoSize; }
    public VideoSize getSentVideoSize() { return sentVideoSize; }
}
