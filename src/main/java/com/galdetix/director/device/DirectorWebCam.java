/*
 * Base for cameras. Connection settings are plain fields filled through setters, feature flags are
 * read from the capabilities on each call, and pan/tilt, zoom, focus and home go out as device
 * commands. setCameraNotificationListener is abstract, so each concrete camera decides how it
 * takes a CamerasParser.CameraNotificationListener.
 */
package com.galdetix.director.device;

import com.galdetix.director.parser.CamerasParser;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.IntegerUtil;

/**
 * A camera of the project. Where it is reached (host, ports, login) comes from its properties;
 * what it can do (pan/tilt, zoom, focus, home, presets, the video modes) from its capabilities.
 * How its image and video URLs are made is up to the kind of camera.
 */
public abstract class DirectorWebCam extends DirectorDevice implements WebCam {

    /**
     * How a camera delivers pictures: motion JPEG, H.264 (on the LAN, or H264I also remotely),
     * single snapshots.
     */
    public enum CameraMode {
        MJPEG, H264, H264I, SNAPSHOT
    }

    public enum CameraAuthType {
        NONE, BASIC, DIGEST;

        /**
         * The type named by value, in any case; BASIC when the value names none.
         */
        public static CameraAuthType getAuthType(String value) {
            // equalsIgnoreCase is false for null. So "digest" gives DIGEST, while null or an
            // unknown name gives BASIC.
            for (CameraAuthType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return BASIC;
        }
    }

    private String _hostName;
    /**
     * These defaults are used until setPort and setRtspPort replace them. Which of the two a
     * stream uses depends on useHttpForH264.
     */
    private int _port = 80;
    private int _rtspPort = 554;
    private String _authUsername;
    private String _authPassword;
    private boolean _usesAuthorization;
    /**
     * Starts as NONE, even though getAuthType falls back to BASIC for unknown names.
     */
    private CameraAuthType _authType = CameraAuthType.NONE;
    /**
     * Milliseconds; getRefreshInterval turns the default 15000 into 15.0 seconds.
     */
    private int _snapshotRefreshRate = 15000;
    private boolean _publiclyAccessible;
    /**
     * setAspectRatio stores any string; checkAspectRatio is separate, so callers validate before
     * setting.
     */
    private String _aspectRatio = "4x3";

    /**
     * The ratio when it reads WIDTHxHEIGHT (e.g. 16x9), else the fallback.
     */
    public static String checkAspectRatio(String ratio, String fallback) {
        // The value is trimmed before matching and returned trimmed. The separator may be x, X or
        // a colon. For example, " 16:9 " gives "16:9", while "wide" or null gives the fallback.
        return ratio != null && ratio.trim().matches("\\d+[xX:]\\d+") ? ratio.trim() : fallback;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.webCamDeviceType;
    }

    public abstract void setCameraNotificationListener(CamerasParser.CameraNotificationListener listener);

    private boolean capability(String name) {
        return BooleanUtil.parseBoolean(getCapability(name));
    }

    /**
     * A mode is supported when the capability named after it (e.g. mjpeg_supported) is true.
     */
    public boolean isModeSupported(CameraMode mode) {
        // The capability name is the lowercased constant plus "_supported"; for example, H264I
        // looks up h264i_supported.
        return capability(mode.name().toLowerCase() + "_supported");
    }

    /**
     * H.264 over HTTP (port) instead of RTSP (RTSP port).
     */
    public boolean useHttpForH264() {
        return capability("h264_over_http");
    }

    @Override
    public boolean isPanEnabled() {
        return capability("can_pan_tilt");
    }

    @Override
    public boolean isZoomEnabled() {
        return capability("can_zoom");
    }

    @Override
    public boolean isFocusEnabled() {
        return capability("can_focus");
    }

    @Override
    public boolean isHomeEnabled() {
        return capability("can_home");
    }

    @Override
    public int getNumPresets() {
        return IntegerUtil.parseInt(getCapability("num_presets"), 0);
    }

    @Override
    public boolean panTilt(Direction direction) {
        // The command name is built from the Direction constant's name, so each direction maps to
        // its own PAN_TILT_ command.
        return sendCommand("PAN_TILT_" + direction.name(), true, false);
    }

    @Override
    public boolean zoom(boolean in) {
        return sendCommand(in ? "ZOOM_IN" : "ZOOM_OUT", true, false);
    }

    @Override
    public boolean focus(boolean near) {
        return sendCommand(near ? "FOCUS_NEAR" : "FOCUS_FAR", true, false);
    }

    @Override
    public boolean autoFocus() {
        return sendCommand("AUTO_FOCUS", true, false);
    }

    @Override
    public boolean home() {
        return sendCommand("HOME", true, false);
    }

    public String getHostName() {
        return _hostName;
    }

    public void setHostName(String hostName) {
        _hostName = hostName;
    }

    public int getPort() {
        return _port;
    }

    public void setPort(int port) {
        _port = port;
    }

    public int getRtspPort() {
        return _rtspPort;
    }

    public void setRtspPort(int rtspPort) {
        _rtspPort = rtspPort;
    }

    @Override
    public String getAuthUsername() {
        return _authUsername;
    }

    public void setAuthUsername(String username) {
        _authUsername = username;
    }

    @Override
    public String getAuthPassword() {
        return _authPassword;
    }

    public void setAuthPassword(String password) {
        _authPassword = password;
    }

    @Override
    public boolean getUsesAuthorization() {
        return _usesAuthorization;
    }

    public void setUsesAuthorization(boolean usesAuthorization) {
        _usesAuthorization = usesAuthorization;
    }

    public void setAuthType(CameraAuthType authType) {
        _authType = authType;
    }

    @Override
    public int getSnapshotRefreshRate() {
        return _snapshotRefreshRate;
    }

    public void setSnapshotRefreshRate(int refreshRateMs) {
        _snapshotRefreshRate = refreshRateMs;
    }

    /**
     * Seconds between snapshots.
     */
    @Override
    public float getRefreshInterval() {
        // Float division, so 2500 ms gives 2.5 seconds instead of 2.
        return _snapshotRefreshRate / 1000f;
    }

    @Override
    public boolean isPubliclyAccessible() {
        return _publiclyAccessible;
    }

    public void setPubliclyAccessible(boolean publiclyAccessible) {
        _publiclyAccessible = publiclyAccessible;
    }

    @Override
    public String getAspectRatio() {
        return _aspectRatio;
    }

    public void setAspectRatio(String aspectRatio) {
        _aspectRatio = aspectRatio;
    }
}
