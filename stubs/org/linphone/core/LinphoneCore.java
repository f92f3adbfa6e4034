// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.core;

import org.linphone.mediastream.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A SIP user agent whose parties all live in this process. A core registers the identity of a proxy
 * config in a registrar shared by all cores; inviting an address rings the core registered under it,
 * or fails with NotFound. Call and registration changes are queued and reach the listener, in order,
 * from iterate(), which the owner calls from its own timer.
 */
public class LinphoneCore {
    public enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed }
    public enum GlobalState { GlobalOn }
    public enum RemoteProvisioningState { }
    /** There is no sound card in process to measure an echo on, so a calibration can only fail. */
    public enum EcCalibratorStatus { Failed }
    public enum LogCollectionUploadState { }
    public enum AdaptiveRateAlgorithm { Simple }

    public static class Transports {
        public int udp;
        public int tcp;
        public int tls;
    }

    static final PayloadType VIDEO_CODEC = new PayloadType("VP8", 90000);
    private static final Map<String, LinphoneCore> REGISTRAR = new HashMap<>();
    static final Object LOCK = REGISTRAR;

    private final LinphoneCoreListener listener;
    private final Map<String, String> config;
    private final List<LinphoneCoreListenerBase> listeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> events = new ArrayList<>();
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    /** Values for the media engine and the sounds, which the stand-in keeps but has no use for. */
    private final Map<Object, Object> settings = new HashMap<>();
    private LinphoneProxyConfig defaultProxyConfig;
    private PayloadType[] audioCodecs = {new PayloadType("opus", 48000), new PayloadType("G722", 8000),
            new PayloadType("PCMU", 8000), new PayloadType("PCMA", 8000)};
    private boolean captureVideo;
    private boolean displayVideo;
    private boolean audioMulticast;
    private boolean videoMulticast;
    private String audioMulticastAddr;
    private String videoMulticastAddr;
    private int audioMulticastTtl = 1;
    private int videoMulticastTtl = 1;
    private final Transports transports = new Transports();
    VideoSize preferredVideoSize = VideoSize.VIDEO_SIZE_VGA;
    private float preferredFramerate;
    /**
     * Starts at 0, which iterate() treats as no limit, and no config key sets it, so without
     * setIncomingTimeout an unanswered call rings forever. Linphone reads sip/inc_timeout, which
     * defaults to 30 seconds.
     */
    private int incomingTimeout;
    private int inCallTimeout;
    private boolean networkReachable = true;
    private boolean destroyed;

    LinphoneCore(LinphoneCoreListener listener, Map<String, String> config) {
        this.listener = listener;
        this.config = config;
        transports.udp = configInt("sip/sip_port", 5060);
        transports.tcp = configInt("sip/sip_tcp_port", 5060);
        transports.tls = configInt("sip/sip_tls_port", -1);
        events.add(() -> listener.globalState(this, GlobalState.GlobalOn, "Ready"));
    }

    private int configInt(String key, int fallback) {
        try {
            return config.containsKey(key) ? Integer.parseInt(config.get(key)) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Delivers the queued changes and ends calls that outlived the incoming or in-call timeout. */
    public void iterate() {
        List<Runnable> due;
        synchronized (LOCK) {
            if (destroyed) {
                return;
            }
            long now = System.currentTimeMillis();
            for (LinphoneCall call : new ArrayList<>(calls)) {
                if (call.connectedAt == 0 && call.getDirection() == CallDirection.Incoming && incomingTimeout > 0
                        && now - call.startedAt > incomingTimeout * 1000L) {
                    declineCall(call, Reason.NotAnswered);
                } else if (call.connectedAt > 0 && inCallTimeout > 0 && now - call.connectedAt > inCallTimeout * 1000L) {
                    terminateCall(call);
                }
            }
            due = new ArrayList<>(events);
            events.clear();
        }
        for (Runnable event : due) {
            event.run();
        }
    }

    private void postState(LinphoneCall call, LinphoneCall.State state, String message) {
        events.add(() -> {
            call.state = state;
            if (state == LinphoneCall.State.CallReleased) {
                synchronized (LOCK) {
                    calls.remove(call);
                }
            }
            LinphoneCoreFactory.instance().log(call + " " + state + ": " + message);
            listener.callState(this, call, state, message);
        });
    }

    void postInfo(LinphoneCall call, LinphoneInfoMessage info) {
        events.add(() -> {
            listener.infoReceived(this, call, info);
            for (LinphoneCoreListenerBase extra : listeners) {
                extra.infoReceived(this, call, info);
            }
        });
    }

    private void postRegistration(LinphoneProxyConfig cfg, RegistrationState state, String message) {
        events.add(() -> listener.registrationState(this, cfg, state, message));
    }

    /** Brings the registrar in line with the config: registered while it is added, enabled and reachable. */
    void refreshRegistration(LinphoneProxyConfig cfg) {
        synchronized (LOCK) {
            boolean wanted = cfg.register && networkReachable && !destroyed && proxyConfigs.contains(cfg);
            String aor;
            try {
                aor = LinphoneAddress.parse(cfg.identity).aor();
            } catch (LinphoneCoreException e) {
                aor = null;
            }
            if (cfg.registeredAor != null && (!wanted || !cfg.registeredAor.equals(aor))) {
                REGISTRAR.remove(cfg.registeredAor, this);
                cfg.registeredAor = null;
                postRegistration(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
            }
            if (wanted && cfg.registeredAor == null) {
                postRegistration(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
                if (aor == null) {
                    postRegistration(cfg, RegistrationState.RegistrationFailed, "Bad identity '" + cfg.identity + "'");
                } else {
                    REGISTRAR.put(aor, this);
                    cfg.registeredAor = aor;
                    postRegistration(cfg, RegistrationState.RegistrationOk, "Registration successful");
                }
            }
        }
    }

    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) {
        // The route argument is dropped here. Linphone sets it as the config's outbound route.
        return new LinphoneProxyConfig(this, identity, proxy, enableRegister);
    }

    public void addProxyConfig(LinphoneProxyConfig cfg) {
        synchronized (LOCK) {
            if (!proxyConfigs.contains(cfg)) {
                proxyConfigs.add(cfg);
            }
            refreshRegistration(cfg);
        }
    }

    public void clearProxyConfigs() {
        synchronized (LOCK) {
            List<LinphoneProxyConfig> old = new ArrayList<>(proxyConfigs);
            proxyConfigs.clear();
            defaultProxyConfig = null;
            for (LinphoneProxyConfig cfg : old) {
                refreshRegistration(cfg);
            }
        }
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        synchronized (LOCK) {
            return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
        }
    }

    public void setDefaultProxyConfig(LinphoneProxyConfig cfg) { defaultProxyConfig = cfg; }
    public LinphoneProxyConfig getDefaultProxyConfig() { return defaultProxyConfig; }

    public void addAuthInfo(LinphoneAuthInfo info) {
        synchronized (LOCK) {
            authInfos.add(info);
        }
    }

    public void clearAuthInfos() {
        synchronized (LOCK) {
            authInfos.clear();
        }
    }

    public LinphoneAuthInfo[] getAuthInfosList() {
        synchronized (LOCK) {
            return authInfos.toArray(new LinphoneAuthInfo[0]);
        }
    }

    public void setNetworkReachable(boolean reachable) {
        synchronized (LOCK) {
            networkReachable = reachable;
            for (LinphoneProxyConfig cfg : proxyConfigs) {
                refreshRegistration(cfg);
            }
        }
    }

    /** A bare user name is completed with the domain of the default proxy config. */
    public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
        String text = (url == null) ? "" : url.trim();
        if (text.indexOf('@') < 0 && defaultProxyConfig != null) {
            text = text.replaceFirst("^sip:", "") + "@" + LinphoneAddress.parse(defaultProxyConfig.identity).getDomain();
        }
        return LinphoneAddress.parse(text);
    }

    public LinphoneCallParams createDefaultCallParameters() {
        return new LinphoneCallParams(isVideoEnabled());
    }

    public LinphoneInfoMessage createInfoMessage() {
        return new LinphoneInfoMessage();
    }

    public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
        synchronized (LOCK) {
            if (defaultProxyConfig == null) {
                throw new LinphoneCoreException("No default proxy config to call from");
            }
            LinphoneAddress from = LinphoneAddress.parse(defaultProxyConfig.identity);
            LinphoneCall call = new LinphoneCall(this, CallDirection.Outgoing, from, to.copy(), params.copy(false));
            calls.add(call);
            postState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
            postState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
            LinphoneCore callee = networkReachable ? REGISTRAR.get(to.aor()) : null;
            if (callee == null) {
                fail(call, Reason.NotFound, "Nobody is registered as " + to.aor());
                return call;
            }
            LinphoneCall incoming = new LinphoneCall(callee, CallDirection.Incoming, from.copy(), to.copy(), params.copy(false));
            incoming.remoteParams = params.copy(true);
            call.peer = incoming;
            incoming.peer = call;
            callee.calls.add(incoming);
            callee.postState(incoming, LinphoneCall.State.IncomingReceived, "Incoming call from " + from.asString());
            postState(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
            return call;
        }
    }

    private static boolean answerable(LinphoneCall call) {
        return call.getDirection() == CallDirection.Incoming && !call.over && call.peer != null && call.connectedAt == 0;
    }

    public void acceptEarlyMediaWithParams(LinphoneCall call, LinphoneCallParams params) {
        synchronized (LOCK) {
            if (answerable(call)) {
                if (params != null) {
                    call.params = params.copy(false);
                }
                postState(call, LinphoneCall.State.CallIncomingEarlyMedia, "Incoming call early media");
                call.peer.core.postState(call.peer, LinphoneCall.State.OutgoingEarlyMedia, "Early media");
            }
        }
    }

    /** Answers with the first audio codec of the caller's list that this core also has, or fails with Media. */
    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
        synchronized (LOCK) {
            if (!answerable(call)) {
                return;
            }
            LinphoneCall caller = call.peer;
            PayloadType codec = null;
            for (PayloadType offered : caller.core.audioCodecs) {
                for (PayloadType own : audioCodecs) {
                    if (codec == null && own.sameAs(offered)) {
                        codec = offered;
                    }
                }
            }
            if (codec == null) {
                declineCall(call, Reason.Media);
                return;
            }
            if (params != null) {
                call.params = params.copy(false);
            }
            caller.remoteParams = (params != null ? params : call.params).copy(true);
            call.audioCodec = codec;
            caller.audioCodec = codec;
            call.connectedAt = System.currentTimeMillis();
            caller.connectedAt = call.connectedAt;
            for (LinphoneCall side : new LinphoneCall[] {call, caller}) {
                side.core.postState(side, LinphoneCall.State.Connected, "Connected");
                side.core.postState(side, LinphoneCall.State.StreamsRunning, "Streams running");
            }
        }
    }

    /** A re-invite: the peer takes the new video setting and both sides run their streams again. */
    public void updateCall(LinphoneCall call, LinphoneCallParams params) {
        synchronized (LOCK) {
            if (call.over || call.paused || call.connectedAt == 0) {
                return;
            }
            if (params != null) {
                call.params = params.copy(false);
                call.peer.remoteParams = params.copy(true);
                call.peer.params.setVideoEnabled(params.getVideoEnabled());
            }
            postState(call, LinphoneCall.State.CallUpdating, "Updating call");
            postState(call, LinphoneCall.State.StreamsRunning, "Streams running");
            call.peer.core.postState(call.peer, LinphoneCall.State.CallUpdatedByRemote, "Call updated by remote");
            call.peer.core.postState(call.peer, LinphoneCall.State.StreamsRunning, "Streams running");
        }
    }

    public void pauseCall(LinphoneCall call) {
        synchronized (LOCK) {
            if (!call.over && !call.paused && call.connectedAt > 0) {
                call.paused = true;
                postState(call, LinphoneCall.State.Pausing, "Pausing call");
                postState(call, LinphoneCall.State.Paused, "Call paused");
                call.peer.core.postState(call.peer, LinphoneCall.State.PausedByRemote, "Call paused by remote");
            }
        }
    }

    public void resumeCall(LinphoneCall call) {
        synchronized (LOCK) {
            if (!call.over && call.paused) {
                call.paused = false;
                postState(call, LinphoneCall.State.Resuming, "Resuming call");
                postState(call, LinphoneCall.State.StreamsRunning, "Streams running");
                call.peer.core.postState(call.peer, LinphoneCall.State.StreamsRunning, "Call resumed by remote");
            }
        }
    }

    /** Ends the call on both sides; an incoming call not yet answered is declined instead. */
    public void terminateCall(LinphoneCall call) {
        synchronized (LOCK) {
            if (call.over) {
                return;
            }
            if (call.getDirection() == CallDirection.Incoming && call.connectedAt == 0) {
                declineCall(call, Reason.Declined);
                return;
            }
            end(call, "Call terminated");
            if (call.peer != null && !call.peer.over) {
                call.peer.core.end(call.peer, "Call terminated by remote");
            }
        }
    }

    /** Ends the call here; the other side fails with the reason. */
    public void declineCall(LinphoneCall call, Reason reason) {
        synchronized (LOCK) {
            if (call.over) {
                return;
            }
            end(call, "Call declined");
            if (call.peer != null && !call.peer.over) {
                call.peer.core.fail(call.peer, reason, "Call declined by remote");
            }
        }
    }

    private void end(LinphoneCall call, String message) {
        call.over = true;
        postState(call, LinphoneCall.State.CallEnd, message);
        postState(call, LinphoneCall.State.CallReleased, "Call released");
    }

    private void fail(LinphoneCall call, Reason reason, String details) {
        call.over = true;
        call.errorInfo = new ErrorInfo(reason, details);
        postState(call, LinphoneCall.State.Error, details);
        postState(call, LinphoneCall.State.CallReleased, "Call released");
    }

    /** The call that holds the media: a connected or outgoing one before one that only rings here. */
    public LinphoneCall getCurrentCall() {
        synchronized (LOCK) {
            LinphoneCall ringing = null;
            for (LinphoneCall call : calls) {
                if (call.over || call.paused) {
                    continue;
                }
                if (call.connectedAt > 0 || call.getDirection() == CallDirection.Outgoing) {
                    return call;
                }
                if (ringing == null && call.state != LinphoneCall.State.Idle) {
                    ringing = call;
                }
            }
            return ringing;
        }
    }

    public LinphoneCall[] getCalls() {
        synchronized (LOCK) {
            return calls.toArray(new LinphoneCall[0]);
        }
    }

    public void destroy() {
        synchronized (LOCK) {
            for (LinphoneCall call : new ArrayList<>(calls)) {
                terminateCall(call);
            }
            destroyed = true;
            for (LinphoneProxyConfig cfg : proxyConfigs) {
                refreshRegistration(cfg);
            }
            events.clear();
            listeners.clear();
        }
    }

    public void addListener(LinphoneCoreListenerBase extra) { listeners.add(extra); }
    public void removeListener(LinphoneCoreListenerBase extra) { listeners.remove(extra); }

    public void enableVideo(boolean capture, boolean display) {
        captureVideo = capture;
        displayVideo = display;
    }

    public boolean isVideoEnabled() { return captureVideo || displayVideo; }
    public boolean isVideoSupported() { return Version.isVideoCapable(); }

    public String[] getSupportedVideoSizes() {
        String[] names = new String[VideoSize.SUPPORTED.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = VideoSize.SUPPORTED[i].name;
        }
        return names;
    }

    public void setPreferredVideoSizeByName(String name) {
        for (VideoSize size : VideoSize.SUPPORTED) {
            if (size.name.equals(name)) {
                preferredVideoSize = size;
            }
        }
    }

    public VideoSize getPreferredVideoSize() { return preferredVideoSize; }
    public void setPreferredFramerate(float fps) { preferredFramerate = fps; }
    public float getPreferredFramerate() { return preferredFramerate; }
    public boolean isAdaptiveRateControlEnabled() { return configInt("net/adaptive_rate_control", 1) != 0; }
    /**
     * This always answers Simple. Linphone returns the algorithm named in its config.
     */
    public AdaptiveRateAlgorithm getAdaptiveRateAlgorithm() { return AdaptiveRateAlgorithm.Simple; }

    public PayloadType[] getAudioCodecs() { return audioCodecs.clone(); }
    public void setAudioCodecs(PayloadType[] codecs) { audioCodecs = codecs.clone(); }

    public boolean isEchoCancellationEnabled() { return configInt("sound/echocancellation", 0) != 0; }

    public void startEchoCalibration(Object data) {
        synchronized (LOCK) {
            events.add(() -> listener.ecCalibrationStatus(this, EcCalibratorStatus.Failed, -1, data));
        }
    }

    public boolean audioMulticastEnabled() { return audioMulticast; }
    public boolean videoMulticastEnabled() { return videoMulticast; }
    public void enableAudioMulticast(boolean enabled) { audioMulticast = enabled; }
    public void enableVideoMulticast(boolean enabled) { videoMulticast = enabled; }
    public String getAudioMulticastAddr() { return audioMulticastAddr; }
    public String getVideoMulticastAddr() { return videoMulticastAddr; }
    public int getAudioMulticastTtl() { return audioMulticastTtl; }
    public int getVideoMulticastTtl() { return videoMulticastTtl; }
    public void setAudioMulticastAddr(String addr) throws LinphoneCoreException { audioMulticastAddr = multicast(addr); }
    public void setVideoMulticastAddr(String addr) throws LinphoneCoreException { videoMulticastAddr = multicast(addr); }
    public void setAudioMulticastTtl(int ttl) throws LinphoneCoreException { audioMulticastTtl = ttl(ttl); }
    public void setVideoMulticastTtl(int ttl) throws LinphoneCoreException { videoMulticastTtl = ttl(ttl); }

    private static String multicast(String addr) throws LinphoneCoreException {
        String[] parts = (addr == null) ? new String[0] : addr.split("\\.", -1);
        try {
            boolean valid = parts.length == 4 && Integer.parseInt(parts[0]) >= 224 && Integer.parseInt(parts[0]) <= 239;
            for (String part : parts) {
                valid &= Integer.parseInt(part) >= 0 && Integer.parseInt(part) <= 255;
            }
            if (valid) {
                return addr;
            }
        } catch (NumberFormatException e) {
            // not a dotted address
        }
        throw new LinphoneCoreException("'" + addr + "' is not an IPv4 multicast address");
    }

    private static int ttl(int ttl) throws LinphoneCoreException {
        if (ttl < 0 || ttl > 255) {
            throw new LinphoneCoreException("Multicast TTL " + ttl + " is out of 0..255");
        }
        return ttl;
    }

    public Transports getSignalingTransportPorts() {
        Transports copy = new Transports();
        copy.udp = transports.udp;
        copy.tcp = transports.tcp;
        copy.tls = transports.tls;
        return copy;
    }

    public void setSignalingTransportPorts(Transports ports) {
        transports.udp = ports.udp;
        transports.tcp = ports.tcp;
        transports.tls = ports.tls;
    }

    public void setIncomingTimeout(int seconds) { incomingTimeout = seconds; }
    public void setInCallTimeout(int seconds) { inCallTimeout = seconds; }

    public void setContext(Object context) { settings.put("context", context); }
    public void setCpuCount(int count) { settings.put("cpus", count); }
    public void setUserAgent(String name, String version) { settings.put("userAgent", name + "/" + version); }
    public void setAudioPort(int port) { settings.put("audioPort", port); }
    public void setUploadBandwidth(int kbits) { settings.put("upload", kbits); }
    public void setDownloadBandwidth(int kbits) { settings.put("download", kbits); }
    public void setMicrophoneGain(float db) { settings.put("micGain", db); }
    public void setPlaybackGain(float db) { settings.put("playbackGain", db); }
    public void muteMic(boolean muted) { settings.put("micMuted", muted); }
    public void setVideoDevice(int id) { settings.put("videoDevice", id); }
    public void setVideoWindow(Object window) { settings.put("videoWindow", window); }
    public void setPreviewWindow(Object window) { settings.put("previewWindow", window); }
    public void setRing(String path) { settings.put("ring", path); }
    public void setRingback(String path) { settings.put("ringback", path); }
    public void setRemoteRingbackTone(String path) { settings.put("remoteRingback", path); }
    public void setTone(ToneID tone, String path) { settings.put(tone, path); }
    public void setCallErrorTone(Reason reason, String path) { settings.put(reason, path); }
}
