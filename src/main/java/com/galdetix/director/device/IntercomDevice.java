/*
 * Models one intercom device of a director project. It keeps the device's settings mirrored in
 * local fields and sends setting and call commands as XML parameter strings through the director.
 * It also turns incoming device variables into call-session changes. Inbound data enters through
 * onDataToUI, which does one of three things: rebuilds a session with buildSession and hands it to
 * startSession, applies a call event to an existing session, or falls through to
 * checkIntercomChangedSettings to mirror settings. Sessions live in the static
 * IntercomSessionProvider, so all instances read and write the same active and inactive sessions.
 * A one-shot dead-session timer and the session-list parser re-arm each other while sessions
 * exist, and each pass ends local sessions the reply no longer lists.
 */
package com.galdetix.director.device;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.galdetix.bus.BusProvider;
import com.galdetix.bus.event.intercom.CallPauseEvent;
import com.galdetix.bus.event.intercom.VideoChangedEvent;
import com.galdetix.corelib.log.C4Logger;
import com.galdetix.corelib.log.Log;
import com.galdetix.director.Control4Director;
import com.galdetix.director.R;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.HashIndex;
import com.galdetix.director.data.Variable;
import com.galdetix.director.parser.ResponseParser;
import com.galdetix.intercom.IntercomBroadcast;
import com.galdetix.intercom.IntercomRinger;
import com.galdetix.intercom.IntercomSession;
import com.galdetix.intercom.IntercomSessionProvider;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IntercomDevice extends DirectorDevice {

    /**
     * Hangup reasons. onDataToUI stores the integer from the hangupType tag on the session, and
     * HANGUP_TYPE_UNKNOWN is used when an end or reject event carries no reason.
     */
    public static final int HANGUP_TYPE_NONE = -1;
    public static final int HANGUP_TYPE_LOCAL = 0;
    public static final int HANGUP_TYPE_REMOTE = 1;
    public static final int HANGUP_TYPE_BROADCAST_EMPTY = 2;
    public static final int HANGUP_TYPE_DEVICE_NOT_FOUND = 3;
    public static final int HANGUP_TYPE_DEVICE_BUSY = 4;
    public static final int HANGUP_TYPE_NO_ANSWER = 5;
    public static final int HANGUP_TYPE_UNKNOWN = 6;
    public static final int HANGUP_TYPE_ANGRY_GIRLFRIEND = 7;

    /**
     * Call-type codes compared with the parsed callType tag. buildSession falls back to
     * CALL_TYPE_REGULAR when the tag is missing, and startSession gives BROADCAST, MONITOR and
     * FORKING their own handling.
     */
    public static final int CALL_TYPE_REGULAR = 0;
    @Deprecated
    public static final int CALL_TYPE_BROADCAST = 1;
    public static final int CALL_TYPE_MONITOR = 2;
    public static final int CALL_TYPE_FORKING = 3;
    @Deprecated
    public static final int CALL_TYPE_LOBBY = 4;
    public static final int CALL_TYPE_EXTERNAL = 5;
    @Deprecated
    public static final int CALL_TYPE_GROUP_FORKING = 6;

    private boolean online = true;
    private boolean hasHighDefVideo = false;
    private boolean canSetAEC = false;
    private boolean hasDialPadUI = false;
    /**
     * Capability flags set from outside. Of these, only isDoorStation and hasButtons are read by
     * logic in this class: startSession picks the chime path for door stations, and setHasButtons
     * and getCustomButtons fetch buttons.
     */
    private boolean hasCamera;
    private boolean hasDisplay;
    private boolean hasButtons;
    private boolean isDoorStation;
    private boolean useRinger;
    private boolean useMicrophone;
    private boolean useSpeaker;

    /**
     * Static, so the nested enums can log with it. IntercomDeviceStateParser declares its own TAG,
     * which hides this one inside that class.
     */
    private static String TAG = "IntercomDevice";

    @Inject
    private Application _applicationContext;

    /**
     * Created lazily by getRinger, so a device that never rings never allocates one. setRingerVol
     * pushes a new volume to it only once it exists.
     */
    private IntercomRinger _mRinger = null;

    private int _microphoneGain;
    private int _ringerVol;

    private int _speakerVol;

    /**
     * Alternate-camera id, proxy and name are filled by the state parser and only read back
     * through getters. Of the alternate-camera fields, only _useAlternateCamera affects call
     * setup, in buildSession.
     */
    private int _alternateCameraDeviceId;

    private int _alternateCameraProxyId;

    private String _alternateCameraName;

    private boolean _cameraEnabled;

    private boolean _aecEnabled;

    private boolean _hiDefVideoEnabled;

    private boolean _dialPadUIEnabled;

    private boolean _useAlternateCamera;

    /**
     * Numeric audio and video modes parsed from the audio and video tags. They share the values
     * 0..3 of IntercomAudioVideoType, so buildSession can pass the parsed integer to getValueById.
     * When a tag is absent, the NO_AUDIO or NO_VIDEO value 3 is used.
     */
    public static final int AUDIO_MODE_TRANSMIT_RECEIVE = 0;
    public static final int AUDIO_MODE_TRANSMIT_ONLY = 1;
    public static final int AUDIO_MODE_RECEIVE_ONLY = 2;
    public static final int AUDIO_MODE_NO_AUDIO = 3;

    public static final int VIDEO_MODE_TRANSMIT_RECEIVE = 0;
    public static final int VIDEO_MODE_TRANSMIT_ONLY = 1;
    public static final int VIDEO_MODE_RECEIVE_ONLY = 2;
    public static final int VIDEO_MODE_NO_VIDEO = 3;

    //	PopupTimeoutChanged STATE
    public static final String POPUP_TIMEOUT_CHANGED_TAG = "PopupTimeoutChanged";

    /**
     * If any of these keys is present in a variable, onDataToUI asks the agent for a fresh group
     * list and ignores the rest of the message.
     */
    public static final String GROUP_ADDED = "GroupAdded";
    public static final String GROUP_REMOVED = "GroupRemoved";
    public static final String GROUP_CHANGED = "GroupChanged";

    //	SESSION STATE
    public static final String SESSION_ID_TAG = "sessionId";
    /**
     * Keys of the tag/value map returned by Variable.getXmlTagsAndValues; several are also param
     * names in outgoing command XML. For the upper-case entries, the key's presence, not its
     * value, selects a branch in onDataToUI or buildSession.
     */
    public static final String CALL_TYPE_TAG = "callType";
    public static final String AUTO_ANSWER_TAG = "autoAnswer";
    public static final String DND_SETTING_TAG = "dndSetting";
    public static final String PLAY_DOOR_CHIME_TAG = "playDoorChime";
    public static final String MONITOR_MODE_TAG = "monitorMode";
    public static final String SPEAKER_VOL_TAG = "speakerVol";
    public static final String RINGER_VOL_TAG = "ringerVol";
    public static final String MICROPHONE_GAIN_TAG = "microphoneGain";
    public static final String CURRENT_STATE_TAG = "currentState";
    public static final String ECHO_CALIBRATION_TAG = "echoCalibration";
    public static final String USE_CAMERA_TAG = "useCamera";
    public static final String HIDE_VIDEO_TAG = "hideVideo";
    public static final String MUTED_TAG = "muteAudio";
    public static final String HANGUP_TYPE_TAG = "hangupType";
    public static final String MUTE_AUDIO_CHANGED_TAG = "MUTE_AUDIO_CHANGED";
    public static final String USE_CAMERA_CHANGED_TAG = "USE_CAMERA_CHANGED";
    public static final String HIDE_VIDEO_CHANGED_TAG = "HIDE_VIDEO_CHANGED";
    public static final String DEVICE_ID_TAG = "deviceId";
    public static final String REMOTE_DEVICE_ID_TAG = "remoteDeviceId";
    public static final String AUDIO_TAG = "audio";
    public static final String VIDEO_TAG = "video";
    public static final String CALL_REJECTED_TAG = "CALL_REJECTED";
    public static final String INCOMING_CALL_TAG = "INCOMING_CALL";
    public static final String OUTGOING_CALL_TAG = "OUTGOING_CALL";
    public static final String CALL_ACCEPTED_TAG = "CALL_ACCEPTED";
    public static final String CALL_PAUSED_TAG = "CALL_PAUSED";
    public static final String CALL_RESUMED_TAG = "CALL_RESUMED";
    public static final String CALL_ENDED_TAG = "CALL_ENDED";
    public static final String EXCLUDE_FROM_NAV_TAG = "excludeFromNav";
    public static final String SHOW_MAIN_VIDEO_TAG = "showMainVideo";
    public static final String SHOW_MIRROR_VIDEO_TAG = "showMirrorVideo";
    public static final String CAMERA_ENABLED_TAG = "cameraEnabled";
    public static final String SEND_VIDEO_TAG = "sendVideo";

    /**
     * Mirrored device settings. Each is written through its setter, so listeners hear only of real
     * changes.
     */
    private boolean _dndSetting;
    private boolean _playDoorChime;
    private boolean _autoAnswer;
    private boolean _monitorMode;
    private boolean _echoCalibration;
    private boolean _showMainVideo;
    private boolean _showMirrorVideo;
    private boolean _excludeFromNav;
    /**
     * Filled by indexing IntercomState.values() with the reported currentState, so "2" maps to
     * BUSY. It is null until the first state arrives, and isOnline treats null as online.
     */
    private IntercomState _intercomState;
    /**
     * _sendVideo is the device's default camera setting; _sendVideoForSession is the setting for
     * the current call. useCamera sets the per-call flag when its command succeeds, startSession
     * copies it onto each session, and a call-end event sends useCamera with the default to
     * restore it.
     */
    private boolean _sendVideo;
    private boolean _sendVideoForSession;
    private boolean _isExternal;

    /**
     * One-shot java.util.Timer. startDeadSessionTimer replaces it each time and
     * killDeadSessionTimer cancels and nulls it.
     */
    private Timer _mDeadSessionTimer = null;

    /**
     * Keyed by button id. It is created lazily by addCustomButton or getCustomButtons and stays
     * null until one of them runs.
     */
    private HashIndex<Integer, IntercomCustomButton> _customButtons;

    /**
     * Three minutes in milliseconds (1000 * 60 * 3 = 180000), the delay handed to Timer.schedule
     * before the session-list check.
     */
    private static final int DEAD_SESSION_TIMEOUT = (1000 * 60 * 3);

    private boolean isMobileUser;
    private boolean hasMcastEmedia = false;

    protected static final C4Logger RESPONSE_PARSER_LOGGER = Log.getLogger("responseparser_nl");

    /**
     * Called on each real setting change and after custom buttons are parsed. addOnUpdateListener
     * keeps duplicates out of this list.
     */
    private ArrayList<OnDeviceUpdateListener> _onUpdateListeners = new ArrayList<OnDeviceUpdateListener>();

    private String deviceTitle;
    private String displayName;

    private String sipUserName;
    private String sipAOR;
    /**
     * 5 equals DRIVER_ARCH_TYPE_C4UNK, the value kept until setDriverArchType runs.
     */
    private int driverArchType = 5; // init to unknown

    public IntercomDevice(int id) {
        super();
        setId(id);
    }

    public IntercomDevice() {
        super();
    }

    /**
     * Returns the part after the backtick of a two-part displayName, with underscores turned into
     * spaces: "Main_Hall`Front_Door" gives "Front Door". Any other shape returns displayName
     * unchanged, for example a name with two backticks, or "Hall`", because split drops the
     * trailing empty part and leaves one element. A null name gives the localized Unknown string.
     */
    public String getDeviceName() {
        String deviceName;
        if(displayName == null) {
            deviceName = _applicationContext.getString(R.string.Unknown);
        } else {
            String[] s = displayName.split("`");
            if((s != null) && (s.length == 2)) {
                s[1] = s[1].replace("_", " ");
                deviceName = s[1];
            } else {
                deviceName = displayName;
            }
        }

        return deviceName;
    }

    /**
     * Counterpart of getDeviceName that takes the part before the backtick, so
     * "Main_Hall`Front_Door" gives "Main Hall"; the same fallbacks apply.
     */
    public String getRoomName() {
        String roomName;
        if(displayName == null) {
            roomName = _applicationContext.getString(R.string.Unknown);
        } else {
            String[] s = displayName.split("`");
            if((s != null) && (s.length == 2)) {
                s[0] = s[0].replace("_", " ");
                roomName = s[0];
            } else {
                roomName = displayName;
            }
        }

        return roomName;
    }

    public IntercomState getIntercomState() {
        return _intercomState;
    }

    /**
     * Enum constants compare by reference, so repeated reports of the same state don't wake
     * listeners.
     */
    public void setIntercomState(IntercomState state) {
        if(_intercomState != state) {
            _intercomState = state;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    public int getMicrophoneGain() {
        return _microphoneGain;
    }
    public void setMicrophoneGain(int gain) {
        if(_microphoneGain != gain) {
            _microphoneGain = gain;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    public boolean getPlayDoorChime() {
        return _playDoorChime;
    }

    private void setPlayDoorChime(boolean playChime) {
        if(_playDoorChime != playChime) {
            _playDoorChime = playChime;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    public boolean getMonitorMode() {
        return _monitorMode;
    }

    public void setMonitorMode(boolean monitor) {
        if(_monitorMode != monitor) {
            _monitorMode = monitor;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    public boolean getEchoCalibration() {
        return _echoCalibration;
    }

    public void setEchoCalibration(boolean echoCalibration) {
        if(_echoCalibration != echoCalibration) {
            _echoCalibration = echoCalibration;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    public boolean getAecEnabled() {
        return _aecEnabled;
    }

    public void setAecEnabled(boolean aecEnabled) {
        if(_aecEnabled != aecEnabled) {
            _aecEnabled = aecEnabled;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    public boolean getHiDefEnabled() {
        return _hiDefVideoEnabled;
    }

    public void setHiDefEnabled(boolean hiDefVideoEnabled) {
        if(_hiDefVideoEnabled != hiDefVideoEnabled) {
            _hiDefVideoEnabled = hiDefVideoEnabled;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    public boolean getDialPadEnabled() {
        return _dialPadUIEnabled;
    }

    public void setDialPadEnabled(boolean dialPadUIEnabled) {
        if(_dialPadUIEnabled != dialPadUIEnabled) {
            _dialPadUIEnabled = dialPadUIEnabled;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    public boolean getUseAlternateCamera() {
        return _useAlternateCamera;
    }

    /**
     * Unlike most setters here, does not notify listeners. The state parser sets it and
     * buildSession reads it when deciding video flags.
     */
    public void setUseAlternateCamera(boolean useAlternateCamera) {
        _useAlternateCamera = useAlternateCamera;
    }

    public boolean getExcludeFromNav() {
        return _excludeFromNav;
    }

    public void setExcludeFromNav(boolean excludeFromNav) {
        if(_excludeFromNav != excludeFromNav) {
            _excludeFromNav = excludeFromNav;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    public boolean getShowMainVideo() {
        return _showMainVideo;
    }

    private void setShowMainVideo(boolean showMainVideo) {
        if(_showMainVideo != showMainVideo) {
            _showMainVideo = showMainVideo;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    public boolean getShowMirrorVideo() {
        return _showMirrorVideo;
    }

    private void setShowMirrorVideo(boolean showMirrorVideo) {
        if(_showMirrorVideo != showMirrorVideo) {
            _showMirrorVideo = showMirrorVideo;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    public boolean getCameraEnabled() {
        return _cameraEnabled;
    }

    public void setCameraEnabled(boolean cameraEnabled) {
        if(_cameraEnabled != cameraEnabled) {
            _cameraEnabled = cameraEnabled;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    public boolean getSendVideo() {
        return _sendVideo;
    }

    public void setSendVideo(boolean sendVideo) {
        if(_sendVideo != sendVideo) {
            _sendVideo = sendVideo;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }
    public boolean getSendVideoForSession() {
        return _sendVideoForSession;
    }

    /**
     * Stored without notifying listeners. It decides what send-video flag startSession and
     * buildSession give a session.
     */
    public void setSendVideoForSession(boolean sendVideo) {
        _sendVideoForSession = sendVideo;
    }

    public int getAlternateCameraDeviceId() {
        return _alternateCameraDeviceId;
    }

    public void setAlternateCameraDeviceId(int deviceId) {
        _alternateCameraDeviceId = deviceId;
    }

    public String getAlternateCameraName() {
        return _alternateCameraName;
    }

    public void setAlternateCameraName(String cameraName) {
        _alternateCameraName = cameraName;
    }

    public int getAlternateCameraProxyId() {
        return _alternateCameraProxyId;
    }

    public void setAlternateCameraProxyId(int proxyId) {
        _alternateCameraProxyId = proxyId;
    }


    /**
     * Applies each recognized setting key present in a device report through the notifying
     * setters; absent keys leave their settings untouched. Boolean values go through
     * Boolean.parseBoolean, so anything but a case-insensitive "true" becomes false. Integer keys
     * throw NumberFormatException on non-numeric text, and nothing here catches it.
     */
    private void checkIntercomChangedSettings(HashMap<String, String> xmlTagsValuesFromDevice) {
        if(xmlTagsValuesFromDevice.containsKey(AUTO_ANSWER_TAG)) {
            boolean tempAutoAnswer = Boolean.parseBoolean(xmlTagsValuesFromDevice.get(AUTO_ANSWER_TAG));
            setAutoAnswer(tempAutoAnswer);
        }

        // Update the popup timeout when it changed
        if(xmlTagsValuesFromDevice.containsKey(POPUP_TIMEOUT_CHANGED_TAG)){
            // The timeout value travels under the generic "state" key, not under the marker key.
            // It becomes the agent's manual wait timeout, which startSessionTimer reads for later
            // calls.
            String timeoutInSeconds = xmlTagsValuesFromDevice.get("state");
            getIntercomAgent().setManualWaitTimeout(Integer.parseInt(timeoutInSeconds));
        }

        if(xmlTagsValuesFromDevice.containsKey(PLAY_DOOR_CHIME_TAG)) {
            setPlayDoorChime(Boolean.parseBoolean(xmlTagsValuesFromDevice.get(PLAY_DOOR_CHIME_TAG)));
        }

        if(xmlTagsValuesFromDevice.containsKey(MONITOR_MODE_TAG)) {
            setMonitorMode(Boolean.parseBoolean(xmlTagsValuesFromDevice.get(MONITOR_MODE_TAG)));
        }

        if(xmlTagsValuesFromDevice.containsKey(ECHO_CALIBRATION_TAG)) {
            setEchoCalibration(Boolean.parseBoolean(xmlTagsValuesFromDevice.get(ECHO_CALIBRATION_TAG)));
        }

        if(xmlTagsValuesFromDevice.containsKey(DND_SETTING_TAG)) {
            setInDnd(Boolean.parseBoolean(xmlTagsValuesFromDevice.get(DND_SETTING_TAG)));
        }

        if(xmlTagsValuesFromDevice.containsKey(EXCLUDE_FROM_NAV_TAG)) {
            setExcludeFromNav(Boolean.parseBoolean(xmlTagsValuesFromDevice.get(EXCLUDE_FROM_NAV_TAG)));
        }

        if(xmlTagsValuesFromDevice.containsKey(SHOW_MAIN_VIDEO_TAG)) {
            setShowMainVideo(Boolean.parseBoolean(xmlTagsValuesFromDevice.get(SHOW_MAIN_VIDEO_TAG)));
        }

        if(xmlTagsValuesFromDevice.containsKey(SHOW_MIRROR_VIDEO_TAG)) {
            setShowMirrorVideo(Boolean.parseBoolean(xmlTagsValuesFromDevice.get(SHOW_MIRROR_VIDEO_TAG)));
        }

        if(xmlTagsValuesFromDevice.containsKey(SPEAKER_VOL_TAG)) {
            setSpeakerVol(Integer.parseInt(xmlTagsValuesFromDevice.get(SPEAKER_VOL_TAG)));
        }

        if(xmlTagsValuesFromDevice.containsKey(RINGER_VOL_TAG)) {
            setRingerVol(Integer.parseInt(xmlTagsValuesFromDevice.get(RINGER_VOL_TAG)));
        }

        if(xmlTagsValuesFromDevice.containsKey(MICROPHONE_GAIN_TAG)) {
            setMicrophoneGain(Integer.parseInt(xmlTagsValuesFromDevice.get(MICROPHONE_GAIN_TAG)));
        }

        if(xmlTagsValuesFromDevice.containsKey(CURRENT_STATE_TAG)) {
            // The reported number indexes IntercomState.values(), so it must be 0..3; anything
            // else throws ArrayIndexOutOfBoundsException.
            setIntercomState(IntercomState.values()[Integer.parseInt(xmlTagsValuesFromDevice.get(CURRENT_STATE_TAG))]);
        }

        if(xmlTagsValuesFromDevice.containsKey(SEND_VIDEO_TAG)) {
            setSendVideo(Boolean.parseBoolean(xmlTagsValuesFromDevice.get(SEND_VIDEO_TAG)));
        }

        if(xmlTagsValuesFromDevice.containsKey(CAMERA_ENABLED_TAG)) {
            setCameraEnabled(Boolean.parseBoolean(xmlTagsValuesFromDevice.get(CAMERA_ENABLED_TAG)));
        }
    }

    //******************** Device Commands *********************//
    public void getDeviceProperties(){
        // Requests the full property set; IntercomDeviceStateParser reads the reply and pushes
        // each value through the setters. Nothing is sent when no director is attached.
        Ln.v(TAG, "getDeviceProperties: Requesting Device Properties");
        IntercomDevicePropertiesCommand command = new IntercomDevicePropertiesCommand();
        command.setCommand("GET_DEVICE");
        command.setAsync(false);
        command.setDeviceOrRoomID(_id);
        command.setExpectsResponse(true);

        if(_director != null){
            _director.sendCommand(command);
        }
    }

    /**
     * Same round trip as getDeviceProperties, but this command carries no deviceId parameter; both
     * replies use the same parser.
     */
    public void getDeviceState() {
        Ln.v(TAG, "getDeviceState: Requesting Device State");
        IntercomDeviceStateCommand command = new IntercomDeviceStateCommand();
        command.setCommand("GET_STATE");
        command.setAsync(false);
        command.setDeviceOrRoomID(_id);
        command.setExpectsResponse(true);

        if(_director != null){
            _director.sendCommand(command);
        }
    }

    /**
     * Asks the hardware intercom for this device's custom buttons; IntercomCustomButtonsParser
     * stores them and notifies listeners. Returns what sendCommand reports, or false without a
     * director or on any exception.
     */
    public boolean callGetCustomButtons() {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** No Director - unable to get custom buttons for device(" + getId() + ") ***");
            } else {
                IntercomCustomButtonsCommand cmd = new IntercomCustomButtonsCommand();
                bRet = _director.sendCommand(cmd);
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    /**
     * Called by the dead-session timer. IntercomGetSessionListParser reads the reply and ends
     * local sessions that are not in it.
     */
    public boolean callGetSessionList() {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** callGetSessionList: No Director - unable to get session sync. ***");
            } else {
                IntercomGetSessionListCommand cmd = new IntercomGetSessionListCommand();
                bRet = _director.sendCommand(cmd);
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** callGetSessionList Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    /**
     * Pattern shared by the change* methods: send the value as one param, and only if sendCommand
     * reports success store it locally and mark the device changed. A failed send therefore leaves
     * the local value as it was. A volume of 7 goes out as the INTEGER static value 7 under the
     * name speakerVol.
     */
    public boolean changeSpeakerVolume(int volume) {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** changeSpeakerVolume: No Director - unable to change the Speaker Volume Setting. ***");
            } else {
                String params = "<param><name>speakerVol</name><value type=\"INTEGER\"><static>"+volume+"</static></value></param>";
                bRet = sendCommand("SET_SPEAKER_VOLUME",true,false, params);

                if(bRet){
                    setSpeakerVol(volume);
                    setChanged(true);
                }
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** changeSpeakerVolume Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    public boolean changeRingerVolume(int vol) {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** changeRingerVolume: No Director - unable to change the Ringer Volume Setting. ***");
            } else {
                String params = "<param><name>ringerVol</name><value type=\"INTEGER\"><static>"+vol+"</static></value></param>";
                bRet = sendCommand("SET_RINGER_VOLUME",true,false,params);

                if(bRet){
                    setRingerVol(vol);
                    setChanged(true);
                }
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** changeRingerVolume Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    public boolean changeMicrophoneGain(int gain) {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** changeMicrophoneGain: No Director - unable to change the Microphone Gain Setting. ***");
            } else {
                String params = "<param><name>microphoneGain</name><value type=\"INTEGER\"><static>"+gain+"</static></value></param>";
                bRet = sendCommand("SET_MICROPHONE_GAIN",true,false, params);

                if(bRet){
                    setMicrophoneGain(gain);
                    setChanged(true);
                }
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** changeMicrophoneGain: Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    /**
     * Boolean settings travel as the STRING "True" or "False". Reports coming back are read with
     * Boolean.parseBoolean, which accepts either case.
     */
    public boolean changePlayDoorChime(boolean value) {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** changePlayDoorChime: No Director - unable to change the Play Door Chime Setting. ***");
            } else {
                String params = "<param><name>playDoorChime</name><value type=\"STRING\"><static>" + (value ? "True" : "False") + "</static></value></param>";
                bRet = sendCommand("SET_PLAY_DOORCHIME",true,false, params);

                if(bRet) {
                    setPlayDoorChime(value);
                    setChanged(true);
                }
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** changePlayDoorChime Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    public boolean changeMonitorMode(boolean value) {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** changeMonitorMode: No Director - unable to change the Monitor Mode Setting. ***");
            } else {
                String params = "<param><name>monitorMode</name><value type=\"STRING\"><static>" + (value ? "True" : "False") + "</static></value></param>";
                bRet = sendCommand("SET_MONITOR_MODE",true,false, params);

                if(bRet) {
                    setMonitorMode(value);
                    setChanged(true);
                }
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** changeMonitorMode Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    public boolean changeEchoCalibration(boolean value) {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** changeEchoCalibration: No Director - unable to change the Echo Calibration Setting. ***");
            } else {
                String params = "<param><name>echoCalibration</name><value type=\"STRING\"><static>" + (value ? "True" : "False") + "</static></value></param>";
                bRet = sendCommand("SET_ECHO_CALIBRATION",true,false, params);

                if(bRet) {
                    setEchoCalibration(value);
                    setChanged(true);
                }
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** changeEchoCalibration Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    public boolean changeAutoAnswer(boolean value) {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** changeAutoAnswer: No Director - unable to change the Auto Answer Setting. ***");
            } else {
                String params = "<param><name>autoAnswer</name><value type=\"STRING\"><static>" + (value ? "True":"False") + "</static></value></param>";
                bRet = sendCommand("SET_AUTO_ANSWER",true,false, params);

                if(bRet) {
                    setAutoAnswer(value);
                    setChanged(true);
                }
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** changeAutoAnswer Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    public boolean changeDNDSetting(boolean value) {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG,"*** changeDNDSetting: No Director - unable to change the DND Setting. ***");
            } else {
                String params = "<param><name>dndSetting</name><value type=\"STRING\"><static>" + (value ? "True":"False") + "</static></value></param>";
                bRet = sendCommand("SET_DND",true,false, params);

                if(bRet) {
                    setInDnd(value);
                    setChanged(true);
                }
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** changeDNDSetting Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    /**
     * Per-call camera switch: sends the flag as "1" or "0" together with this device's id. On
     * success only _sendVideoForSession changes, the device default stays as it was, and listeners
     * are not told.
     */
    public boolean useCamera(boolean value) {
        boolean success = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** useCamera: No Director - unable to change use_camera setting. ***");
            } else {
                String deviceParam = "<param><name>" + DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + getId() + "</static></value></param>";
                String params = deviceParam + "<param><name>" + USE_CAMERA_TAG + "</name><value type=\"STRING\"><static>" + (value ? "1" : "0") + "</static></value></param>";
                success = sendCommand("USE_CAMERA", true, false, params);

                if (success) {
                    setSendVideoForSession(value);
                }
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** useCamera Exception: " + e.getMessage() + " ***");
        }

        return success;
    }

    /**
     * Sends the mute flag as BOOL "1" or "0". The session's muted state is not changed here but
     * when a MUTE_AUDIO_CHANGED event reaches onDataToUI. A null value throws on unboxing inside
     * the try, and the method returns false.
     */
    public boolean muteCall(Boolean value) {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** muteCall: No Director - unable to mute call. ***");
            } else {
                String deviceParam = "<param><name>" + DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + getId() + "</static></value></param>";
                String params = deviceParam + "<param><name>" + MUTED_TAG + "</name><value type=\"BOOL\"><static>" + (value ? "1" : "0") + "</static></value></param>";
                bRet = sendCommand("MUTE_CALL", true, false, params);
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** muteCall Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    public boolean changeSendVideo(boolean value) {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG,"*** changeSendVideo: No Director - unable to change the Send Video Setting. ***");
            } else {
                String params = "<param><name>sendVideo</name><value type=\"STRING\"><static>" + (value ? "True":"False") + "</static></value></param>";
                bRet = sendCommand("SET_SEND_VIDEO",true,false, params);

                if(bRet) {
                    setSendVideo(value);
                    setChanged(true);
                }
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** changeSendVideo Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    public boolean changeShowMainVideo(boolean value) {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG,"*** changeShowMainVideo: No Director - unable to change the Show Main Video Setting. ***");
            } else {
                String params = "<param><name>showMainVideo</name><value type=\"STRING\"><static>" + (value ? "True":"False") + "</static></value></param>";
                bRet = sendCommand("SET_SHOW_MAIN_VIDEO",true,false, params);

                if(bRet) {
                    setShowMainVideo(value);
                    setChanged(true);
                }
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** changeShowMainVideo Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    public boolean changeShowMirrorVideo(boolean value) {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG,"*** changeShowMirrorVideo: No Director - unable to change the Show Mirror Video Setting. ***");
            } else {
                String params = "<param><name>showMirrorVideo</name><value type=\"STRING\"><static>" + (value ? "True":"False") + "</static></value></param>";
                bRet = sendCommand("SET_SHOW_MIRROR_VIDEO",true,false, params);

                if(bRet) {
                    setShowMirrorVideo(value);
                    setChanged(true);
                }
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** changeShowMirrorVideo Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    public boolean changeSipProxyIP(String value) {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** changeSipProxyIP: No Director - unable to change the SIP Proxy IP Setting. ***");
            } else {
                String params = "<param><name>sipproxyip</name><value type=\"STRING\"><static>" + value + "</static></value></param>";
                bRet = sendCommand("SET_SIP_PROXY_IP",true,false, params);

                if(bRet) {
                    setSipAOR(value);
                    setChanged(true);
                }
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** changeSipProxyIP Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    /**
     * Sends audio mode, video mode and ring flag as INTEGER enum values, then the remote id and
     * this device's id. The result only says the command was sent; the session is built from the
     * OUTGOING_CALL event that onDataToUI handles, not here.
     */
    public boolean startCall(int remoteDeviceId, IntercomAudioVideoType audioType, IntercomAudioVideoType videoType, IntercomRingType ringType) {
        boolean success = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** startCall: No Director - unable to start call. ***");
            } else {
                String _params = "<param><name>" + AUDIO_TAG + "</name><value type=\"INTEGER\"><static>" + audioType.getValue() + "</static></value></param>";
                _params += "<param><name>" + VIDEO_TAG + "</name><value type=\"INTEGER\"><static>" + videoType.getValue() + "</static></value></param>";
                _params += "<param><name>ring</name><value type=\"INTEGER\"><static>" + ringType.getValue() + "</static></value></param>";
                _params += "<param><name>" + REMOTE_DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + remoteDeviceId + "</static></value></param>";
                _params += "<param><name>" + DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + _id + "</static></value></param>";
                success = sendCommand("START_CALL", true, false, _params);
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** startCall Exception: " + e.getMessage() + " ***");
        }

        return success;
    }

    /**
     * Same parameters as startCall, under the START_MONITOR_CALL command name.
     */
    public boolean startMonitorCall(int remoteDeviceId, IntercomAudioVideoType audioType, IntercomAudioVideoType videoType, IntercomRingType ringType) {
        boolean success = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** startMonitorCall: No Director - unable to start monitor call. ***");
            } else {
                String _params = "<param><name>" + AUDIO_TAG + "</name><value type=\"INTEGER\"><static>" + audioType.getValue() + "</static></value></param>";
                _params += "<param><name>" + VIDEO_TAG + "</name><value type=\"INTEGER\"><static>" + videoType.getValue() + "</static></value></param>";
                _params += "<param><name>ring</name><value type=\"INTEGER\"><static>" + ringType.getValue() + "</static></value></param>";
                _params += "<param><name>" + REMOTE_DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + remoteDeviceId + "</static></value></param>";
                _params += "<param><name>" + DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + _id + "</static></value></param>";
                success = sendCommand("START_MONITOR_CALL", true, false, _params);
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** startMonitorCall Exception: " + e.getMessage() + " ***");
        }

        return success;
    }

    /**
     * Targets a group by its string id instead of a remote device id, with this device's id sent
     * first.
     */
    public boolean startGroupCall(String remoteGroupId, IntercomAudioVideoType audioType, IntercomAudioVideoType videoType, IntercomRingType ringType) {
        boolean success = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** startGroupCall: No Director - unable to start group call. ***");
            } else {
                String _params = "<param><name>" + DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + _id + "</static></value></param>";
                _params += "<param><name>remoteGroupId</name><value type=\"STRING\"><static>" + remoteGroupId + "</static></value></param>";
                _params += "<param><name>" + AUDIO_TAG + "</name><value type=\"INTEGER\"><static>" + audioType.getValue() + "</static></value></param>";
                _params += "<param><name>" + VIDEO_TAG + "</name><value type=\"INTEGER\"><static>" + videoType.getValue() + "</static></value></param>";
                _params += "<param><name>ring</name><value type=\"INTEGER\"><static>" + ringType.getValue() + "</static></value></param>";
                success = sendCommand("GROUP_CALL", true, false, _params);
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** startGroupCall Exception: " + e.getMessage() + " ***");
        }

        return success;
    }

    /**
     * Registers the device list with IntercomBroadcast before the director check, then sends each
     * id as a device entry inside the devices_xml XML param. Ids 12 and 15 give two entries in
     * list order. endCall ends the broadcast again.
     */
    public boolean startCustomCall(IntercomAudioVideoType audioType, IntercomAudioVideoType videoType, ArrayList<Integer> customDevices){
        IntercomBroadcast.startBroadcast(customDevices);

        boolean success = false;
        try {
            if(_director == null){
                Ln.e(TAG, "*** startCustomCall: No Director - unable to start custom call. ***");
            } else {
                String _params = "<param><name>" + AUDIO_TAG + "</name><value type=\"INTEGER\"><static>" + audioType.getValue() + "</static></value></param>";
                _params += "<param><name>" + VIDEO_TAG + "</name><value type=\"INTEGER\"><static>" + videoType.getValue() + "</static></value></param>";

                _params += "<param><name>" + DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + _id + "</static></value></param>";

                _params += "<param><name>devices_xml</name><value type= \"XML\"><static><devices>";
                for (Integer deviceId : customDevices){
                    _params += "<device><deviceId>" + deviceId + "</deviceId></device>";
                }
                _params += "</devices></static></value></param>";

                success = sendCommand("START_CUSTOM_CALL", true, false, _params);
            }
        } catch(Exception ex) {
            Ln.e(TAG, "*** startCustomCall Exception: " + ex.getMessage() + " ***");
        }

        return success;
    }

    public boolean startExternalCall(String externalAor, IntercomAudioVideoType audioType, IntercomAudioVideoType videoType, IntercomRingType ringType){
        boolean success = false;

        try {
            if(_director == null)
                Ln.e(TAG, "*** startExternalCall: No Director - unable to start call. ***");
            else {
                String _params = "<param><name>" + AUDIO_TAG + "</name><value type=\"INTEGER\"><static>" + audioType.getValue() + "</static></value></param>";
                _params += "<param><name>" + VIDEO_TAG + "</name><value type=\"INTEGER\"><static>" + videoType.getValue() + "</static></value></param>";
                _params += "<param><name>ring</name><value type=\"INTEGER\"><static>" + ringType.getValue() + "</static></value></param>";

                _params += "<param><name>externalAor</name><value type=\"STRING\"><static>" + externalAor + "</static></value></param>";
                _params += "<param><name>" + DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + _id + "</static></value></param>";
                success = sendCommand("START_EXTERNAL_CALL", true, false, _params);
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** startExternalCall Exception: " + e.getMessage() + " ***");
        }

        return success;
    }

    /**
     * Resume and pause both identify the call by session id and the session's remote device id.
     * The session's paused flag changes only when CALL_PAUSED or CALL_RESUMED is handled in
     * onDataToUI.
     */
    public boolean resumeCall(IntercomSession session) {
        boolean success = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** resumeCall: No Director - unable to resume call. ***");
            } else {
                String _params = "<param><name>" + SESSION_ID_TAG + "</name><value type=\"INTEGER\"><static>" + session.getSessionId() + "</static></value></param>";
                _params += "<param><name>" + REMOTE_DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + session.getRemoteDeviceId() + "</static></value></param>";
                success = sendCommand("RESUME_CALL", true, false, _params);
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** resumeCall Exception: " + e.getMessage() + " ***");
        }

        return success;
    }

    public boolean pauseCall(IntercomSession session) {
        boolean success = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** pauseCall: No Director - unable to pause call. ***");
            } else {
                String _params = "<param><name>" + SESSION_ID_TAG + "</name><value type=\"INTEGER\"><static>" + session.getSessionId() + "</static></value></param>";
                _params += "<param><name>" + REMOTE_DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + session.getRemoteDeviceId() + "</static></value></param>";
                success = sendCommand("PAUSE_CALL", true, false, _params);
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** pauseCall Exception: " + e.getMessage() + " ***");
        }

        return success;
    }

    /**
     * Ends any running broadcast first, then sends END_CALL. remoteDeviceId is the far end when
     * this side placed the call or initiates the hang-up and the far end is known; otherwise it is
     * this device's own id. With this id 17 and remote 42, an outgoing session sends 42, an
     * incoming one ended with isInitiator false sends 17, and a remote id of -1 falls back to 17.
     */
    private boolean endCall(IntercomSession session, boolean isInitiator) {
        boolean success = false;

        Ln.v(TAG, "*** endCall: Attempting to end call. ***");

        if(IntercomBroadcast.isBroadcasting()){
            IntercomBroadcast.endBroadcast();
        }

        int devIdToUse = (session.isSource() || isInitiator) && session.getRemoteDeviceId() != -1 ? session.getRemoteDeviceId() : getId();

        try
        {
            if(_director == null)
                Ln.e(TAG, "*** endCall: No Director - unable to end call. ***");
            else
            {
                String _params = "<param><name>sessionId</name><value type=\"INTEGER\"><static>" + session.getSessionId() + "</static></value></param>";
                _params += "<param><name>remoteDeviceId</name><value type=\"INTEGER\"><static>" + devIdToUse +
                        "</static></value></param>";
                _params += "<param><name>deviceId</name><value type=\"INTEGER\"><static>" + getId() +
                        "</static></value></param>";

                success = sendCommand("END_CALL",true,false,_params);
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** endCall Exception: " + e.getMessage() + " ***");
        }

        return success;
    }

    /**
     * Sends the command through the hardware intercom device looked up by id, not through this
     * instance, while the deviceId param still names this device. A null lookup throws inside the
     * try, and the method returns false.
     */
    public boolean customButtonPressed(int buttonId) {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** customButtonPressed: No Director - unable to send custom button pressed command. ***");
            } else {
                String _params = "<param><name>" + DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + _id + "</static></value></param>";
                _params += "<param><name>" + "buttonId" + "</name><value type=\"INTEGER\"><static>" + buttonId + "</static></value></param>";

                IntercomDevice dev = getIntercomWithDeviceId(getHardwareIntercomDeviceId());
                bRet = dev.sendCommand("CUSTOM_BUTTON_PRESSED",true,false, _params);
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** customButtonPressed Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    public boolean customButtonReleased(int buttonId) {
        boolean bRet = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** customButtonReleased: No Director - unable to send custom button released command. ***");
            } else {
                String _params = "<param><name>" + DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + _id + "</static></value></param>";
                _params += "<param><name>" + "buttonId" + "</name><value type=\"INTEGER\"><static>" + buttonId + "</static></value></param>";

                IntercomDevice dev = getIntercomWithDeviceId(getHardwareIntercomDeviceId());
                bRet = dev.sendCommand("CUSTOM_BUTTON_RELEASED",true,false, _params);
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** customButtonReleased Exception: " + e.getMessage() + " ***");
        }

        return bRet;
    }

    /**
     * Echoes the session's own device, remote, audio and video values back in ACCEPT_CALL. A
     * session whose audio or video type is null throws on getValue, and the method returns false.
     */
    private boolean acceptCall(IntercomSession session) {
        boolean success = false;

        try {
            if(_director != null) {
                String _params = "<param><name>" + DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + session.getDeviceId() + "</static></value></param>";
                _params += "<param><name>" + SESSION_ID_TAG + "</name><value type=\"INTEGER\"><static>" + session.getSessionId() + "</static></value></param>";
                _params += "<param><name>" + REMOTE_DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + session.getRemoteDeviceId() + "</static></value></param>";
                _params += "<param><name>" + AUDIO_TAG + "</name><value type=\"INTEGER\"><static>" + session.getAudioType().getValue() + "</static></value></param>";
                _params += "<param><name>" + VIDEO_TAG + "</name><value type=\"INTEGER\"><static>" + session.getVideoType().getValue() + "</static></value></param>";

                success = sendCommand("ACCEPT_CALL", true, false, _params);

                Ln.d(TAG,"*** acceptCall: " + _params + " ***");
            } else { Ln.e(TAG, "*** acceptCall: No Director - unable to accept call. ***"); }
        } catch(Exception e) {
            Ln.e(TAG, "*** acceptCall Exception: " + e.getMessage() + " ***");
        }

        return success;
    }

    private boolean rejectCall(IntercomSession session){
        return rejectCall(session.getDeviceId(), session.getSessionId(), session.getRemoteDeviceId());
    }

    /**
     * The third argument is sent as remoteDeviceId; the overload above passes the session's remote
     * device id in it.
     */
    private boolean rejectCall(int deviceId, int sessionId, int session) {
        boolean success = false;

        try {
            if(_director == null) {
                Ln.e(TAG, "*** rejectCall: No Director - unable to reject call. ***");
            } else {
                String _params = "<param><name>" + DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + String.valueOf(deviceId) + "</static></value></param>";
                _params += "<param><name>" + SESSION_ID_TAG + "</name><value type=\"INTEGER\"><static>" + String.valueOf(sessionId) + "</static></value></param>";
                _params += "<param><name>" + REMOTE_DEVICE_ID_TAG + "</name><value type=\"INTEGER\"><static>" + String.valueOf(session) + "</static></value></param>";

                success = sendCommand("REJECT_CALL", true, false, _params);
            }
        } catch(Exception e) {
            Ln.e(TAG, "*** rejectCall Exception: " + e.getMessage() + " ***");
        }

        return success;
    }

    //******************* OnGetVariable/OnDataToUI *******************//
    @Override
    public void onGetVariable(Variable variable, boolean gettingFromDevice)
    {
        // Only logs. Intercom values reach this device through onDataToUI and the state parser
        // instead.
        Ln.v(TAG, "*** onGetVariable: Ignoring intercom onGetVariable call since the device is already locally changed. ***");
    }


    /**
     * Broadcasts the session id under the given extra key to one explicitly named receiver
     * component. Callers use one key for session updates and another for ended sessions.
     */
    public void sendSessionUpdateToUI(IntercomSession session, String key){
        Bundle extras = new Bundle();
        extras.putInt(key, session.getSessionId());

        Intent intent = new Intent("com.galdetix.intercom.call.broadcast");
        intent.setComponent(new ComponentName("com.galdetix.app", "com.galdetix.intercom.activity.session.IntercomSessionActivity$CallChangedReceiver"));
        intent.putExtras(extras);

        _applicationContext.sendBroadcast(intent);
    }

    /**
     * Makes the first inactive session active and tells the UI; it is the lowest key, since
     * SparseArray keeps keys sorted. The current active session is marked inactive even when there
     * is no replacement and the method returns false.
     */
    public boolean switchSession(){
        boolean result;

        IntercomSession session;
        IntercomSession activeSession = getActiveSession();

        try{
            SparseArray<IntercomSession> sessions = getInactiveSessions();
            session = sessions.size() == 0 ? null : sessions.get(sessions.keyAt(0));
        }
        catch(NoSuchElementException ex){
            session = null;
        }

        if (activeSession != null){
            activeSession.isActive(false);
        }

        result = session != null;

        if(result){
            session.isActive(true);
            sendSessionUpdateToUI(session, "com.galdetix.intercom.session.id");
        }

        return result;
    }

    @Override
    public boolean registerForEvents(){
        return super.registerForEvents();
    }

    /**
     * Session state machine, run whenever a session changes. It registers the session, restarts
     * the dead-session timer, then uses the call state to choose rejecting, auto-accepting,
     * ringing, timing out, pausing or activating, and finally informs the UI. Ringing, DND and
     * answer-timer choices apply only when the session's device is this device and this device is
     * the agent's hardware intercom.
     */
    public void startSession(IntercomSession session){
        if(session == null){
            return;
        }

        Ln.d(TAG,"*** startSession: Starting session(" + session.getSessionId() + ") for device(" + session.getDeviceId() + ")  ***");

        IntercomSessionProvider.startSession(session);

        startDeadSessionTimer();

        IntercomSession activeSession = IntercomSessionProvider.getActiveSession();
        int hardwareIntercomId = getHardwareIntercomDeviceId();

        boolean isLocalSession = session.getDeviceId() == getId() && session.getDeviceId() == hardwareIntercomId;
        IntercomDevice remote = getIntercomWithDeviceId(session.getRemoteDeviceId());
        boolean forDoorStation = remote == null ? false : remote.getIsDoorStation();

        // Door-station calls never count as multicast. Otherwise a call counts as multicast only
        // if it is a group call and this device reports multicast e-media.
        boolean isMcastCall = forDoorStation ? false : session.isGroupCall() && this.getHasMcastEmedia();

        // Apply the per-session camera setting.
        session.setSendVideo(getSendVideoForSession());

        if(session.getCallState() == IntercomSession.CallState.INCOMING){
            if(isLocalSession){
                session.isSource(false);
                // In DND the call is rejected, and when the session isn't the source it leaves the
                // provider at once. The dead-session timer stops if that was the last session.
                if (getInDnd()) {
                    rejectCall(session);
                    session.setCallState(IntercomSession.CallState.ENDED);
                    
                    if(!session.isSource()){
                        IntercomSessionProvider.endSession(session);
                        if(!IntercomSessionProvider.hasSessions())
                            killDeadSessionTimer();
                        return;
                    }
                } else {
                    // In monitor mode, a new call while another is active replaces it: the new
                    // call is accepted, the active flag moves to the first inactive session, and
                    // the old call is ended. The method returns before the final UI update and
                    // relies on switchSession's own update.
                    if(getMonitorMode() && activeSession != null){
                        acceptCall(session);
                        switchSession();
                        endSession(activeSession);
                        activeSession.setCallState(IntercomSession.CallState.ENDED);
                        return;
                    }

                    // The answer timer runs for door-station calls, and for other calls unless
                    // they are multicast or auto-answered. When it fires, AnswerWaitTimerTask ends
                    // the session.
                    if(forDoorStation || (!isMcastCall && !getAutoAnswer())){
                        startSessionTimer(session);
                    }

                    if (!getAutoAnswer()) {
                        // Broadcast calls are accepted at once unless they come from a door
                        // station. Monitor calls are rejected and dropped when this device is not
                        // in monitor mode.
                        if (session.getCallType() == CALL_TYPE_BROADCAST && !getInDnd()) {
                            IntercomSessionProvider.startSession(session);

                            if(!forDoorStation){
                                acceptCall(session);
                                return;
                            }
                        } else if (session.getCallType() == CALL_TYPE_MONITOR && !getMonitorMode()) {
                            rejectCall(session);
                            session.setCallState(IntercomSession.CallState.ENDED);

                            if(!session.isSource()){
                                IntercomSessionProvider.endSession(session);
                                if(!IntercomSessionProvider.hasSessions())
                                    killDeadSessionTimer();
                                return;
                            }
                        }
                    }
                }

                //Sound the Ringer
                if(remote == null) {
                    // Ringer choice: an unknown remote rings plainly. A door station rings with
                    // the chime flag only if door chime is on and nothing is playing. An external
                    // caller rings unless in monitor mode. Any other caller rings unless
                    // auto-answer is on for a non-forking call, or the call is a multicast group
                    // call; with auto-answer on, a FORKING call still rings.
                    getRinger().play(_applicationContext, getRingerVol(), false);
                } else if(remote.getIsDoorStation()) {
                    if(this.getPlayDoorChime() && !getRinger().isPlaying()) {
                        getRinger().play(_applicationContext, getRingerVol(), true);
                    }
                } else if(remote.getIsExternal() && !getMonitorMode()){
                    getRinger().play(_applicationContext, getRingerVol(), remote.getIsDoorStation() && this.getPlayDoorChime() );

                } else if(!(getAutoAnswer() && session.getCallType() != CALL_TYPE_FORKING) && !(session.isGroupCall() && this.getHasMcastEmedia())){// no ringer on multicast group calls
                    getRinger().play(_applicationContext, getRingerVol(), false);
                }
            }
        } else {
            // Once a call is accepted, the local answer timer stops. For a door-station call this
            // happens only on the side that placed the call.
            if((session.getCallState() == IntercomSession.CallState.ACCEPTED) && (session.isSource() || !forDoorStation)){
                if(isLocalSession){
                    killSessionTimer(session);
                }
            } else if(session.getCallState() == IntercomSession.CallState.OUTGOING){
                // Outgoing local calls are marked as source and get a no-answer timer unless they
                // are multicast group calls. They are muted when the callee is in monitor mode. If
                // another call is active and this one never has been, that call is paused and this
                // one is treated as active for the step below.
                if(isLocalSession) {
                    session.isSource(true);
                    if(!session.isGroupCall() || !this.getHasMcastEmedia()) {// no answer timer on multicast group calls
                        startSessionTimer(session);
                    }

                    if(remote != null && remote.getMonitorMode()){
                        muteCall(true);
                    }

                    if(activeSession != null && activeSession != session && !session.hasBeenActive()){
                        pauseCall(activeSession);
                        activeSession.isActive(false);
                        activeSession = session;
                    }
                }
            }

            // If a different session is still active, an ended session is removed and any other
            // session is paused. Otherwise this session is marked active, even when ended, and the
            // provider is updated.
            if(activeSession != null && activeSession != session){
                if(session.getCallState() == IntercomSession.CallState.ENDED){
                    IntercomSessionProvider.endSession(session);
                    if(!IntercomSessionProvider.hasSessions())
                        killDeadSessionTimer();
                } else {
                    pauseCall(session);
                }
            } else {
                session.isActive(true);
                IntercomSessionProvider.updateSession(session);
            }
        }

        sendSessionUpdateToUI(session, "com.galdetix.intercom.session.id");
    }

    /**
     * Ends the call with isInitiator false; see endCall for how that picks the remoteDeviceId.
     */
    public void endSession(IntercomSession session){
        endSession(session, false);
    }

    public void endSession(IntercomSession session, boolean isInitiator){
        Ln.d(TAG,"*** endSession: Ending session(" + session.getSessionId() + ") for device(" + session.getDeviceId() + ")  ***");
        endCall(session, isInitiator);
    }

    /**
     * Registers the session with the provider before ACCEPT_CALL is sent, so later accept events
     * for it find it.
     */
    public void acceptSession(IntercomSession session){
        Ln.d(TAG,"*** acceptSession: Accepting session(" + session.getSessionId() + ") for device(" + session.getDeviceId() + ")  ***");

        IntercomSessionProvider.startSession(session);
        acceptCall(session);
    }

    public void rejectSession(IntercomSession session){
        Ln.d(TAG,"*** rejectSession: Rejecting session(" + session.getSessionId() + ") for device(" + session.getDeviceId() + ")  ***");
        rejectCall(session);
    }

    public IntercomSession getActiveSession(){
        return IntercomSessionProvider.getActiveSession();
    }

    public SparseArray<IntercomSession> getInactiveSessions(){
        return IntercomSessionProvider.getInactiveSessions();
    }


    /**
     * Builds or refreshes a session from a call event's map and runs it through startSession. An
     * existing session with the same id is reused, so repeated events update one object. Missing
     * tags default to a regular call, remote -1, and no audio or video.
     */
    private IntercomSession buildSession(int sessionId, int deviceId, HashMap<String, String> xmlTagsValuesFromDevice, boolean isAutoAnswer){
        Ln.d(TAG,"*** buildSession: Building session(" + sessionId + ") for device(" + deviceId + ")  ***");

        IntercomSession session = IntercomSessionProvider.getSession(sessionId);

        if(session == null){
            session = new IntercomSession(sessionId);
        }

        if (isAutoAnswer) {
            session.isActive(true);
        }

        int callType = xmlTagsValuesFromDevice.containsKey(CALL_TYPE_TAG) ? Integer.parseInt(xmlTagsValuesFromDevice.get( CALL_TYPE_TAG )) : CALL_TYPE_REGULAR;
        int remoteDevId = xmlTagsValuesFromDevice.containsKey(REMOTE_DEVICE_ID_TAG) ? Integer.parseInt(xmlTagsValuesFromDevice.get(REMOTE_DEVICE_ID_TAG)) : -1;
        int audio = xmlTagsValuesFromDevice.containsKey(AUDIO_TAG) ? Integer.parseInt(xmlTagsValuesFromDevice.get(AUDIO_TAG)) : AUDIO_MODE_NO_AUDIO;
        int video = xmlTagsValuesFromDevice.containsKey(VIDEO_TAG) ? Integer.parseInt(xmlTagsValuesFromDevice.get(VIDEO_TAG)) : VIDEO_MODE_NO_VIDEO;

        // Video modes 0..2 mean some video. The session's video flags are set only if the remote
        // is unknown, sends video, or uses an alternate camera; otherwise they keep their earlier
        // values. Mode 1, transmit only, gives receiving false and sending requested true.
        if (video >= VIDEO_MODE_TRANSMIT_RECEIVE && video < VIDEO_MODE_NO_VIDEO){
            IntercomDevice remote = getIntercomWithDeviceId(remoteDevId);
            if(remote == null || remote.getSendVideo() || remote.getUseAlternateCamera()) {
                boolean receivingVideo = video == VIDEO_MODE_RECEIVE_ONLY || video == VIDEO_MODE_TRANSMIT_RECEIVE;
                session.receiveVideo(receivingVideo);

                if (remote != null) {
                    boolean receivingExternal;
                    // External-video reception: for an auto-answering remote it follows the
                    // remote's alternate-camera flag alone. For other known remotes it needs both
                    // incoming video and the alternate camera. With an unknown remote it equals
                    // incoming video.
                    if(remote.getAutoAnswer()) {
                        boolean ua = remote.getUseAlternateCamera();
                        receivingExternal = ua || (receivingVideo && ua);
                    } else {
                        receivingExternal = receivingVideo && remote.getUseAlternateCamera();
                    }
                    session.receiveVideoExternal(receivingExternal);
                } else {
                    session.receiveVideoExternal(receivingVideo);
                }

                boolean sendingVideoRequested = video == VIDEO_MODE_TRANSMIT_ONLY || video == VIDEO_MODE_TRANSMIT_RECEIVE;
                // The ternary binds last, so the test is "remote known and mobile". In that case
                // sending also needs this device not to use its alternate camera; in any other
                // case sending follows the requested mode.
                boolean sendingRequestedAllowed = remote != null && remote.isMobileUser? !getUseAlternateCamera() && sendingVideoRequested : sendingVideoRequested;
                session.setSendVideo(sendingRequestedAllowed);
            }
        } else {
            // Without a video mode in 0..2, the session takes this device's per-call camera flag.
            session.setSendVideo(getSendVideoForSession());
        }

        // An accept event keeps the device, call type and remote stored from the original offer.
        if(!xmlTagsValuesFromDevice.containsKey(CALL_ACCEPTED_TAG)) {
            session.setDeviceId(deviceId);
            session.setCallType(callType);
            session.setRemoteDeviceId(remoteDevId);
        }

        // getValueById returns null for an unknown code and logs it, so a bad audio or video code
        // leaves a null type on the session.
        session.setVideoType(IntercomAudioVideoType.getValueById(video));
        session.setAudioType(IntercomAudioVideoType.getValueById(audio));

        // The state comes from which marker key is present, INCOMING checked first; a map with
        // none of them leaves the state as it was. Incoming calls are group calls when forking to
        // a multicast remote; outgoing ones are group calls when forking with no remote device.
        if(xmlTagsValuesFromDevice.containsKey(INCOMING_CALL_TAG)){
            session.setIsGroupCall(isEmediaCall(session));
            session.setCallState(IntercomSession.CallState.INCOMING);
        }
        else if(xmlTagsValuesFromDevice.containsKey(CALL_ACCEPTED_TAG)){
            session.setCallState(IntercomSession.CallState.ACCEPTED);
        }
        else if(xmlTagsValuesFromDevice.containsKey(OUTGOING_CALL_TAG)){
            session.setIsGroupCall(isForkingCall(session));
            session.setCallState(IntercomSession.CallState.OUTGOING);
        }

        startSession(session);
        return session;
    }

    /**
     * A listener already registered is ignored, so each is notified once per change.
     */
    public void addOnUpdateListener(OnDeviceUpdateListener listener) {
        if(!_onUpdateListeners.contains(listener))
            _onUpdateListeners.add(listener);
    }

    public void removeOnUpdateListener(OnDeviceUpdateListener listener) {
        _onUpdateListeners.remove(listener);
    }

    /**
     * Refuses the base class's single-listener registration; callers must use addOnUpdateListener.
     */
    @Override
    public void setOnUpdateListener(OnDeviceUpdateListener listener) {
        Ln.e(TAG, "*** setOnUpdateListener: Unable to set a single update listener. Add your listener with addOnUpdateListener() ***");
    }

    /**
     * Read by startSession, which rejects incoming local calls while this is set.
     */
    public boolean getInDnd(){
        return _dndSetting;
    }
    public void setInDnd(boolean inDnd){
        if(_dndSetting != inDnd) {
            _dndSetting = inDnd;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    public boolean getAutoAnswer() {
        return _autoAnswer;
    }
    public void setAutoAnswer(boolean autoAnswer) {
        if(_autoAnswer != autoAnswer) {
            _autoAnswer = autoAnswer;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    /**
     * Entry point for variable data. Group changes trigger a group-list refresh and stop there.
     * Events for the agent's hardware intercom build or update sessions, and camera changes on
     * other devices update video reception. Whatever doesn't return early is logged and, unless it
     * started a call, mirrored into settings.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onDataToUI(Variable variable, boolean onIds) {
        if(variable == null){
            return;
        }

        IntercomAgent agent = getIntercomAgent();
        HashMap<String, String> xmlTagsValuesFromDevice = variable.getXmlTagsAndValues();

        // A missing sessionId or deviceId becomes -1; a non-numeric value throws
        // NumberFormatException out of this method.
        int sessionId = xmlTagsValuesFromDevice.containsKey(SESSION_ID_TAG) ?
                Integer.parseInt(xmlTagsValuesFromDevice.get(SESSION_ID_TAG)) : -1;
        int deviceId = xmlTagsValuesFromDevice.containsKey(DEVICE_ID_TAG) ?
                Integer.parseInt(xmlTagsValuesFromDevice.get(DEVICE_ID_TAG)) : -1;

        if(xmlTagsValuesFromDevice.containsKey(GROUP_ADDED) || xmlTagsValuesFromDevice.containsKey(GROUP_CHANGED) || xmlTagsValuesFromDevice.containsKey(GROUP_REMOVED)) {
            if(agent != null) {
                agent.callGetGroupList();
            }

            return;
        }

        boolean forThisDevice = true;

        if(agent != null && agent.getIntercomDeviceId() == deviceId) {
            if(xmlTagsValuesFromDevice.containsKey(CALL_ACCEPTED_TAG) || xmlTagsValuesFromDevice.containsKey(OUTGOING_CALL_TAG) || xmlTagsValuesFromDevice.containsKey(INCOMING_CALL_TAG)) {
                forThisDevice = false;
                buildSession(sessionId, deviceId, xmlTagsValuesFromDevice, false);

                // A callback from a device being broadcast to is accepted at once, and nothing
                // else in this method runs for it.
                if(checkIfCallbackCall(xmlTagsValuesFromDevice, sessionId)){
                    return;
                }

            } else {
                int hangupType = HANGUP_TYPE_UNKNOWN;
                IntercomSession session = IntercomSessionProvider.getSession(sessionId);

                // When the event names no session at all, the active session is used. If the tag
                // is present but its id is unknown, nothing is found and the event falls through
                // to the settings update.
                if(session == null && !xmlTagsValuesFromDevice.containsKey(SESSION_ID_TAG)){
                    session = IntercomSessionProvider.getActiveSession();
                }

                if(session != null) {
                    // A session counts as active when it holds the active flag or hasn't been
                    // accepted yet, so a still-ringing call also stops the ringer.
                    boolean isActiveSession = session.isActive() || session.getCallState() != IntercomSession.CallState.ACCEPTED;

                    // Without a hangupType key, HANGUP_TYPE_UNKNOWN is stored. The session stays
                    // in the provider marked ENDED; the UI gets the end-session key.
                    if(xmlTagsValuesFromDevice.containsKey(CALL_ENDED_TAG))
                    {
                        // Use the hangup reason if one is given.
                        if(xmlTagsValuesFromDevice.containsKey(HANGUP_TYPE_TAG))
                        {
                            String reason = xmlTagsValuesFromDevice.get(HANGUP_TYPE_TAG);
                            hangupType = Integer.parseInt(reason);
                        }
                        int hardwareIntercomId = getHardwareIntercomDeviceId();
                        boolean localEnd = deviceId == getId() && deviceId == hardwareIntercomId;

                        // Only the local hardware intercom runs the answer timer and ringer for a
                        // call, so only it stops them here.
                        if(localEnd){
                            session.killAcceptWaitTimer();

                            if(isActiveSession){
                                getRinger().stop();
                            }
                        }

                        session.setHangupType(hangupType);
                        session.setCallState(IntercomSession.CallState.ENDED);
                        IntercomSessionProvider.updateSession(session);
                        sendSessionUpdateToUI(session, "com.galdetix.intercom.end.session");
                        
                        // Restores the per-call camera flag to the device default by sending
                        // USE_CAMERA again now that the call is over.
                        useCamera(getSendVideo());

                        return;
                    }
                    else if(xmlTagsValuesFromDevice.containsKey(CALL_PAUSED_TAG))
                    {
                        // Paused and resumed calls stay ACCEPTED; only the paused flag flips, and
                        // a CallPauseEvent with the session id carries it to bus subscribers.
                        session.setCallState(IntercomSession.CallState.ACCEPTED);
                        session.isPaused(true);
                        BusProvider.getBus().post(new CallPauseEvent(sessionId, true));
                        return;
                    }
                    else if(xmlTagsValuesFromDevice.containsKey(CALL_RESUMED_TAG))
                    {
                        session.setCallState(IntercomSession.CallState.ACCEPTED);
                        session.isPaused(false);
                        BusProvider.getBus().post(new CallPauseEvent(sessionId, false));
                        return;
                    }
                    else if(xmlTagsValuesFromDevice.containsKey(CALL_REJECTED_TAG))
                    {
                        // Rejections go through startSession with state ENDED. That removes the
                        // session if another is active, and otherwise updates it and informs the
                        // UI.
                        if(xmlTagsValuesFromDevice.containsKey(HANGUP_TYPE_TAG)){
                            hangupType = Integer.parseInt(xmlTagsValuesFromDevice.get(HANGUP_TYPE_TAG));
                        }

                        session.setCallState(IntercomSession.CallState.ENDED);
                        session.setHangupType(hangupType);
                        int hardwareIntercomId = getHardwareIntercomDeviceId();

                        boolean isLocalSession = deviceId == getId() && deviceId == hardwareIntercomId;

                        if(isActiveSession && isLocalSession){
                            getRinger().stop();
                        }

                        startSession(session);
                        return;
                    }
                    else if(xmlTagsValuesFromDevice.containsKey(MUTE_AUDIO_CHANGED_TAG))
                    {
                        // A missing muteAudio key means unmuted. The same map is then also applied
                        // as a settings report.
                        session.isMuted(xmlTagsValuesFromDevice.containsKey(MUTED_TAG) ? Boolean.parseBoolean(xmlTagsValuesFromDevice.get(MUTED_TAG)) : false);
                        IntercomSessionProvider.updateSession(session);
                        checkIntercomChangedSettings(xmlTagsValuesFromDevice);
                        this.sendSessionUpdateToUI(session, "com.galdetix.intercom.session.id");
                        return;
                    }

                    else if(xmlTagsValuesFromDevice.containsKey(USE_CAMERA_CHANGED_TAG))
                    {
                        // A missing useCamera key means not sending; startSession then
                        // re-evaluates the session and reports it.
                        session.setSendVideo(xmlTagsValuesFromDevice.containsKey(USE_CAMERA_TAG) ? Boolean.parseBoolean(xmlTagsValuesFromDevice.get(USE_CAMERA_TAG)) : false);
                        startSession(session);
                        return;
                    }
                    else if(xmlTagsValuesFromDevice.containsKey(HIDE_VIDEO_CHANGED_TAG))
                    {
                        // A missing hideVideo key hides the video.
                        session.hideVideo(xmlTagsValuesFromDevice.containsKey(HIDE_VIDEO_TAG) ? Boolean.parseBoolean(xmlTagsValuesFromDevice.get(HIDE_VIDEO_TAG)) : true);
                        startSession(session);
                        return;
                    }
                }
            }
        }
        else {
            // Events for other devices are matched to a session by device id. Only camera changes
            // are acted on: they flip whether video is received and post a VideoChangedEvent.
            IntercomSession session = IntercomSessionProvider.getSessionByDeviceId(deviceId);

            if (session != null) {
                if (xmlTagsValuesFromDevice.containsKey(USE_CAMERA_CHANGED_TAG)) {
                    session.receiveVideo(xmlTagsValuesFromDevice.containsKey(USE_CAMERA_TAG) ?
                            Boolean.parseBoolean(xmlTagsValuesFromDevice.get(USE_CAMERA_TAG)) : false);
                    BusProvider.getBus().post(new VideoChangedEvent(xmlTagsValuesFromDevice.containsKey(USE_CAMERA_TAG) ?
                            Boolean.parseBoolean(xmlTagsValuesFromDevice.get(USE_CAMERA_TAG)) : false, session.getSessionId()));
                    return;
                }
            }
        }

        // Builds two bracketed, comma-separated lists in the map's key order and masks any value
        // under the key "password". With keys a and b, the first list is [a, b] and the second
        // holds their values in the same order.
        String keysText = "[";
        String valany = "[";
        String delimeter = "";
        for(String key : xmlTagsValuesFromDevice.keySet()){
            keysText += delimeter + key;

            if (key.equals("password")) {
                valany += delimeter + "??????????";
            }
            else {
                valany += delimeter + xmlTagsValuesFromDevice.get(key);
            }

            delimeter = ", ";
        }

        Ln.d(TAG,"*** onDataToUI: " + keysText + "] ***");
        Ln.d(TAG,"*** onDataToUI: " + valany + "] ***");

        // Update the local state from the reported values, except for call-start events
        if(forThisDevice)
            checkIntercomChangedSettings(xmlTagsValuesFromDevice);
    }

    /**
     * Returns true only when the call is taken over as a callback: auto-answer is off, the remote
     * id is known, and IntercomBroadcast reports that remote as calling back. All sessions are
     * cleared and the timer stopped before acceptSession registers the accepted session again.
     */
    private boolean checkIfCallbackCall(HashMap<String, String> xmlTagsValuesFromDevice, int sessionId){
        if(getAutoAnswer()){
            return false;
        }

        int devId = xmlTagsValuesFromDevice.containsKey(REMOTE_DEVICE_ID_TAG) ?
                Integer.parseInt(xmlTagsValuesFromDevice.get(REMOTE_DEVICE_ID_TAG)) : -1;

        if (devId != -1 && IntercomBroadcast.isIntercomCallingBack(devId)) {
            IntercomSession session = IntercomSessionProvider.getSession(sessionId);
            session.setCallState(IntercomSession.CallState.ACCEPTED);

            IntercomSessionProvider.clearAllSessions();
            killDeadSessionTimer();

            acceptSession(session);

            return true;
        }

        return false;
    }

    @Deprecated
    private void handleIncomingCall(int devId, HashMap<String, String> xmlTagsValuesFromDevice, int sessionId) {
        int sessionDevId = xmlTagsValuesFromDevice.containsKey(REMOTE_DEVICE_ID_TAG) ?
                Integer.parseInt(xmlTagsValuesFromDevice.get(REMOTE_DEVICE_ID_TAG)) : -1;

        if(IntercomSessionProvider.hasSessions()) {
            if(IntercomBroadcast.isIntercomCallingBack(sessionDevId)) {
                IntercomSession session = IntercomSessionProvider.getSession(IntercomBroadcast.getSessionId());
                endCall(session, false);
                acceptSession(buildSession(sessionId, devId, xmlTagsValuesFromDevice, true));
            }
            else {
                rejectCall(devId, sessionId, sessionDevId);
            }
        } else {
            startSession(buildSession(sessionId, devId, xmlTagsValuesFromDevice, true));
        }
    }

    /**
     * -1 when no agent is reachable.
     */
    private int getHardwareIntercomDeviceId() {
        int deviceId = -1;

        IntercomAgent agent = getIntercomAgent();

        if(agent != null) {
            deviceId = agent.getIntercomDeviceId();
        }

        return deviceId;
    }

    /**
     * Walks director, then project, then agent; a missing link gives null.
     */
    private IntercomAgent getIntercomAgent() {
        IntercomAgent agent = null;

        if(_director != null)
        {
            DirectorProject proj = _director.getProject();

            if(proj != null)
                agent = proj.getIntercomAgent();
        }

        return agent;
    }

    /**
     * True only for a forking call whose remote device is in the agent's intercom list with
     * multicast e-media. A missing director, project, agent or list is logged and gives false.
     */
    private boolean isEmediaCall(IntercomSession session){
        boolean multicast = false;
        boolean forking = session.getCallType() == CALL_TYPE_FORKING;

        Control4Director director = _director;
        if(director != null){
            DirectorProject project = director.getProject();
            if(project != null){
                IntercomAgent intercomAgent = project.getIntercomAgent();
                if(intercomAgent != null){
                    List<IntercomDevice> devices = intercomAgent.getIntercomList();

                    if(devices != null && !devices.isEmpty()){
                        for(IntercomDevice device : devices){
                            if(device.getId() == session.getRemoteDeviceId()){
                                multicast = device.getHasMcastEmedia();
                                break;
                            }
                        }
                    }
                    else {
                        Ln.w(TAG, "*** isEmediaCall: Device list is empty ***");
                    }
                }
                else {
                    Ln.w(TAG, "*** isEmediaCall: Intercom agent is null ***");
                }
            }
            else {
                Ln.w(TAG, "*** isEmediaCall: Director project is null ***");
            }
        }
        else {
            Ln.w(TAG, "*** isEmediaCall: Director instance is null ***");
        }

        return forking && multicast;
    }

    /**
     * Forking with no remote device id (-1) marks an outgoing group call.
     */
    private boolean isForkingCall(IntercomSession session){
        return session.getCallType() == CALL_TYPE_FORKING && session.getRemoteDeviceId() == -1;
    }

    /**
     * Looks in the project database first and falls back to the agent's intercom list when that
     * gives nothing.
     */
    private IntercomDevice getIntercomWithDeviceId(int devId) {
        IntercomDevice remoteIntercom = null;

        if(_director != null){
            DirectorProject proj = _director.getProject();
            if(proj != null){
                remoteIntercom = (IntercomDevice)proj.deviceWithID(devId, true, _director.getProjectDatabase());
            }
        }

        if(remoteIntercom == null){
            remoteIntercom = getIntercomAgent().getIntercomById(devId);
        }

        return remoteIntercom;
    }

    /**
     * The wait defaults to 10 when no agent exists. Otherwise it is the agent's manual wait
     * timeout, which a PopupTimeoutChanged report updates.
     */
    public void startSessionTimer(IntercomSession session){
        IntercomAgent agent  = getIntercomAgent();
        int manualAnswerWaitTimeout = 10;
        if (agent != null){
            manualAnswerWaitTimeout = agent.getManualWaitTimeout();
        }
        session.startAcceptWaitTimer(manualAnswerWaitTimeout, new AnswerWaitTimerTask(session));
    }

    /**
     * Keeps only the session id and re-reads the session when it fires, so a session already
     * removed from the provider is left alone. The end is sent through the intercom that owns the
     * session's device.
     */
    public class AnswerWaitTimerTask extends TimerTask {

        private int sessionId;

        AnswerWaitTimerTask(IntercomSession session){
            sessionId = session.getSessionId();
        }

        @Override
        public void run() {
            IntercomSession session = IntercomSessionProvider.getSession(sessionId);

            if(session == null){
                return;
            }

            IntercomDevice intercom = getIntercomWithDeviceId(session.getDeviceId());

            if(intercom == null){
                return;
            }

            intercom.endSession(session);
        }
    };

    /**
     * Runs once per scheduling. While sessions exist it requests the session list, and that
     * reply's parser schedules the next run, so checks repeat every three minutes until the
     * provider is empty.
     */
    public class DeadSessionsTimerTask extends TimerTask
    {
        @Override
        public void run() {
            if(IntercomSessionProvider.hasSessions())
                callGetSessionList();
            else
                killDeadSessionTimer();
        }
    };

    /**
     * Cancels any pending timer first, so at most one check is scheduled. Each call creates a new
     * Timer and with it a new background thread.
     */
    public void startDeadSessionTimer()
    {
        if(_mDeadSessionTimer != null)
            _mDeadSessionTimer.cancel();

        DeadSessionsTimerTask task = new DeadSessionsTimerTask();
        _mDeadSessionTimer = new Timer();
        _mDeadSessionTimer.schedule(task, DEAD_SESSION_TIMEOUT);
    }

    public void killDeadSessionTimer()
    {
        if(_mDeadSessionTimer != null)
        {
            _mDeadSessionTimer.cancel();
            _mDeadSessionTimer = null;
        }
    }

    public void killSessionTimer(IntercomSession session){
        session.killAcceptWaitTimer();
    }

    /**
     * Wraps GET_DEVICE in the SendToDevice envelope; async commands use the SendToDeviceAsync name
     * and async="1". The target and the inner deviceId param are both _deviceOrRoomID, which
     * getDeviceProperties sets to this device's id.
     */
    public class IntercomDevicePropertiesCommand extends SendToDeviceCommand{
        @Override
        public String getCommandString(long seqNumber) {
            String result = "<c4soap name=\"" + (_async ? "SendToDeviceAsync" : "SendToDevice") + "\" async=\"" + (_async ? 1 : 0) + "\" seq=\"" + seqNumber + "\">";

            result += "<param name=\"iddevice\" type=\"number\">" + _deviceOrRoomID + "</param>";
            result += "<param name=\"data\" type=\"xml\">";
            result += "<param name=\"root\" type=\"xml\">";
            result += "<command>" + _command + "</command>";
            result += "<params><param><name>deviceId</name><value type=\"STRING\"><static>" + _deviceOrRoomID + "</static></value></param></params>";
            result += "</param></param></c4soap>";

            return result;
        }

        @Override
        public ResponseParser getParser() {
            return new IntercomDeviceStateParser();
        }

        @Override
        public boolean requiresResponse() {
            return true;
        }
    }

    /**
     * Same envelope, without the inner params block, for GET_STATE.
     */
    public class IntercomDeviceStateCommand extends SendToDeviceCommand {
        @Override
        public String getCommandString(long seqNumber) {
            String result = "<c4soap name=\"" + (_async ? "SendToDeviceAsync" : "SendToDevice") + "\" async=\"" + (_async ? 1 : 0) + "\" seq=\"" + seqNumber + "\">";

            result += "<param name=\"iddevice\" type=\"number\">" + _deviceOrRoomID + "</param>";
            result += "<param name=\"data\" type=\"xml\">";
            result += "<param name=\"root\" type=\"xml\">";

            result += "<command>" + _command + "</command>";

            result += "</param></param></c4soap>";

            return result;
        }

        @Override
        public ResponseParser getParser() {
            return new IntercomDeviceStateParser();
        }

        @Override
        public boolean requiresResponse() {
            return true;
        }
    }

    /**
     * Mirrors a state reply into this device. Each closing element whose name matches a known tag,
     * compared case-insensitively, sets the matching field through its setter.
     */
    public class IntercomDeviceStateParser extends ResponseParser {
        protected static final String tagCurrentState = "currentState";
        protected static final String tagAutoAnswer = "autoAnswer";
        protected static final String tagDNDSetting = "dndSetting";
        protected static final String tagPlayDoorChime = "playDoorChime";
        protected static final String tagMicrophoneGain = "microphoneGain";
        protected static final String tagRingerVol = "ringerVol";
        protected static final String tagSpeakerVol = "speakerVol";
        protected static final String tagMonitorMode = "monitorMode";
        protected static final String tagEchoCalibration = "echoCalibration";
        protected static final String tagExcludeFromNav = "excludeFromNav";
        protected static final String tagShowMainVideo = "showMainVideo";
        protected static final String tagShowMirrorVideo = "showMirrorVideo";
        protected static final String tagSendVideo = "sendVideo";
        protected static final String tagCameraEnabled = "cameraEnabled";
        protected static final String tagAECEnabled = "aecEnabled";
        protected static final String tagHiDefVideoEnabled = "highDefinition";
        protected static final String tagDialPadUIEnabled = "dialPadUI";
        protected static final String TAG = "IntercomParser";
        protected static final String tagUseAtlCamera = "useAltCamera";
        protected static final String tagAltCameraName = "altCameraName";
        protected static final String tagAltCameraDevId = "altCameraDevId";
        protected static final String tagAltCameraProxyId = "altCameraProxyId";

        private IntercomAgent _agent = null;

        @Override
        public void didStartParsing(XmlPullParser parser) {
            Ln.d(TAG,"didStartParsing");

            super.didStartParsing(parser);
            
            // The agent is looked up once per parse; if it is null, didEndTag applies no values
            // for the whole reply.
            _agent = getIntercomAgent();

            RESPONSE_PARSER_LOGGER.traceS("RECEIVED DEVICE_STATE: " + _completeXMLParsed.toString() + " for Intercom: " + IntercomDevice.this.getId());
        }

        @Override
        public void didStartTag(String tagName, XmlPullParser parser) {
            super.didStartTag(tagName, parser);

            // Turns text capture on for every element, so leaf values are collected whatever their
            // name.
            setParseCurrentTag(true);
        }

        @Override
        public void didEndParsing(XmlPullParser parser) {
            super.didEndParsing(parser);

            if(_completeXMLParsed != null && _completeXMLParsed.length() > 0) {
                RESPONSE_PARSER_LOGGER.traceS("RECEIVED DEVICE_STATE: " + _completeXMLParsed.toString() + " for Intercom: " + IntercomDevice.this.getId());

                Ln.d(TAG,"didEndParsing");
            }
        }

        @Override
        public void didEndTag(String tagName, XmlPullParser parser) {
            if(_agent != null) {
                // Empty text stays "", which parses to false for boolean tags but throws for
                // integer tags.
                String text = "";
                if(_currentTextBuilder.length() > 0)
                    text = _currentTextBuilder.toString();

                if(tagName.equalsIgnoreCase(tagExcludeFromNav)){
                    setExcludeFromNav(Boolean.parseBoolean(text));
                } else if(tagName.equalsIgnoreCase(tagPlayDoorChime)){
                    setPlayDoorChime(Boolean.parseBoolean(text));
                } else if(tagName.equalsIgnoreCase(tagDNDSetting)){
                    setInDnd(Boolean.parseBoolean(text));
                } else if(tagName.equalsIgnoreCase(tagAutoAnswer)){
                    setAutoAnswer(Boolean.parseBoolean(text));
                } else if(tagName.equalsIgnoreCase(tagCurrentState)){
                    setIntercomState(IntercomState.values()[Integer.parseInt(text)]);
                } else if(tagName.equalsIgnoreCase(tagSendVideo)){
                    // A reported sendVideo sets both the device default and the per-call flag.
                    setSendVideo(Boolean.parseBoolean(text));
                    setSendVideoForSession(Boolean.parseBoolean(text));
                } else if(tagName.equalsIgnoreCase(tagMonitorMode)){
                    setMonitorMode(Boolean.parseBoolean(text));
                } else if(tagName.equalsIgnoreCase(tagEchoCalibration)){
                    setEchoCalibration(Boolean.parseBoolean(text));
                } else if(tagName.equalsIgnoreCase(tagRingerVol)) {
                    setRingerVol(Integer.parseInt(text));
                } else if(tagName.equalsIgnoreCase(tagSpeakerVol)) {
                    setSpeakerVol(Integer.parseInt(text));
                } else if(tagName.equalsIgnoreCase(tagMicrophoneGain)) {
                    setMicrophoneGain(Integer.parseInt(text));
                } else if(tagName.equalsIgnoreCase(tagShowMainVideo)) {
                    setShowMainVideo(Boolean.parseBoolean(text));
                } else if(tagName.equalsIgnoreCase(tagShowMirrorVideo)) {
                    setShowMirrorVideo(Boolean.parseBoolean(text));
                } else if(tagName.equalsIgnoreCase(tagCameraEnabled)) {
                    setCameraEnabled(Boolean.parseBoolean(text));
                } else if(tagName.equalsIgnoreCase(tagAECEnabled)) {
                    setAecEnabled(Boolean.parseBoolean(text));
                } else if(tagName.equalsIgnoreCase(tagHiDefVideoEnabled)) {
                    setHiDefEnabled(Boolean.parseBoolean(text));
                } else if(tagName.equalsIgnoreCase(tagDialPadUIEnabled)) {
                    setDialPadEnabled(Boolean.parseBoolean(text));
                } else if (tagName.equalsIgnoreCase(tagUseAtlCamera)) {
                    setUseAlternateCamera(Boolean.parseBoolean(text));
                } else if (tagName.equalsIgnoreCase(tagAltCameraName)) {
                    setAlternateCameraName(text);
                } else if (tagName.equalsIgnoreCase(tagAltCameraDevId)) {
                    setAlternateCameraDeviceId(Integer.parseInt(text));
                } else if (tagName.equalsIgnoreCase(tagAltCameraProxyId)) {
                    setAlternateCameraProxyId(Integer.parseInt(text));
                }
            }

            super.didEndTag(tagName, parser);
        }
    }

    public class IntercomGetSessionListCommand extends SendToDeviceCommand {
        /**
         * Addressed to the hardware intercom, with this device's id as an INT extra param.
         */
        public IntercomGetSessionListCommand() {
            int intercomId = IntercomDevice.this.getId();
            int intercomDevId = IntercomDevice.this.getHardwareIntercomDeviceId();

            this.setAsync(false);
            this.setDeviceOrRoomID(intercomDevId);
            this.setCommand("GET_SESSION_LIST");
            this.setExpectsResponse(true);
            this.setExtraParameters("<param><name>" + IntercomDevice.DEVICE_ID_TAG + "</name><value type=\"INT\"><static>" + intercomId + "</static></value></param>");
        }

        @Override
        public ResponseParser getParser() {
            return new IntercomGetSessionListParser();
        }
    }

    public class IntercomCustomButtonsCommand extends SendToDeviceCommand {
        public IntercomCustomButtonsCommand() {
            int intercomId = IntercomDevice.this.getId();
            int intercomDevId = IntercomDevice.this.getHardwareIntercomDeviceId();

            this.setAsync(false);
            this.setDeviceOrRoomID(intercomDevId);
            this.setCommand("GET_CUSTOM_BUTTONS");
            this.setExpectsResponse(true);
            this.setExtraParameters("<param><name>" + IntercomDevice.DEVICE_ID_TAG + "</name><value type=\"INT\"><static>" + intercomId + "</static></value></param>");
        }

        @Override
        public ResponseParser getParser() {
            return new IntercomCustomButtonsParser();
        }
    }

    /**
     * Collects custom_button elements into _customButtons through addCustomButton and notifies
     * listeners when parsing ends. It keeps its own text buffer and overrides parse with its own
     * event loop.
     */
    protected class IntercomCustomButtonsParser extends ResponseParser {
        protected final static String tagCustomButtons = "custom_buttons";
        protected final static String tagCustomButton = "custom_button";
        protected final static String tagCustomButtonId = "buttonId";
        protected final static String tagUseCustomButton = "useCustomButton";
        protected final static String tagCustomButtonLabel = "customButtonLabel";

        boolean _parsingButtonList = false;
        boolean _parsingButton = false;

        IntercomCustomButton _currentButton;

        protected StringBuilder _currentTextBuilder;
        protected boolean _parseCurrentTagText;

        /**
         * Walks pull events until END_DOCUMENT or the closing c4soap element. Lombok's
         * SneakyThrows lets checked exceptions other than the caught XmlPullParserException, such
         * as IOException from next(), leave the method without being declared.
         */
        @Override
        @SneakyThrows
        public void parse(XmlPullParser parser) {
            try {
                if (_currentTextBuilder == null) {
                    _currentTextBuilder = new StringBuilder("");
                }

                _parseCurrentTagText = false;
                didStartParsing(parser);

                // Walk the events until END_DOCUMENT or the closing c4soap tag
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        didStartTag(parser.getName(), parser);
                    } else if (eventType == XmlPullParser.END_TAG) {
                        String tagName = parser.getName();
                        didEndTag(tagName, parser);

                        // Stopping at the closing c4soap element leaves any later content in the
                        // stream unread.
                        if (tagName.equalsIgnoreCase("c4soap")) {
                            break;
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        didFindText(parser);
                    }
                }

                didEndParsing(parser);
            } catch (XmlPullParserException e) {
                Ln.e(IntercomDevice.TAG, "*** Exception: " + e.toString() + " ***");
            }
        }

        @Override
        public void didStartParsing(XmlPullParser parser) {
            try {
                if (_currentTextBuilder == null) {
                    _currentTextBuilder = new StringBuilder("");
                } else {
                    _currentTextBuilder.setLength(0);
                }

                _parseCurrentTagText = false;
            } catch (Exception e) {
                Ln.e(IntercomDevice.TAG, "*** Exception: " + e.getMessage() + " ***");
            }
        }

        /**
         * A custom_button start tag begins a fresh button. The text buffer is cleared at each
         * start tag and after each end tag, so a value element's text is exactly what lies between
         * its own tags.
         */
        @Override
        public void didStartTag(String tagName, XmlPullParser parser) {
            try {
                if (tagName.equalsIgnoreCase(tagCustomButtons)) {
                    _parsingButtonList = true;
                } else if (tagName.equalsIgnoreCase(tagCustomButton)) {
                    _currentButton = new IntercomCustomButton();
                    _parsingButton = true;
                }

                setParseCurrentTag(true);
            } catch (Exception e) {
                Ln.e(IntercomDevice.TAG, "*** Exception: " + e.getMessage() + " ***");
            }
        }

        @Override
        public void didFindText(XmlPullParser parser) {
            try {
                if (_parseCurrentTagText) {
                    String tagText = parser.getText();
                    _currentTextBuilder.append(tagText);
                }
            } catch (Exception e) {
                Ln.e(IntercomDevice.TAG, "*** Exception: " + e.getMessage() + " ***");
            }
        }

        /**
         * A button is stored when its closing element arrives. buttonId, customButtonLabel and
         * useCustomButton fill the button being built and are ignored outside one. A non-numeric
         * id is logged and that value skipped.
         */
        @Override
        public void didEndTag(String tagName, XmlPullParser parser) {
            try {
                if (tagName.equalsIgnoreCase(tagCustomButton)) {
                    if (_currentButton != null) {
                        if(_parsingButton) {
                            addCustomButton(_currentButton);
                        }

                        _currentButton = null;
                        _parsingButton = false;
                    }
                } else if (tagName.equalsIgnoreCase(tagCustomButtonId)) {
                    if (_currentButton != null && _currentTextBuilder != null) {
                        _currentButton.setId(Integer.parseInt(_currentTextBuilder.toString()));
                    }
                } else if (tagName.equalsIgnoreCase(tagCustomButtonLabel)) {
                    if (_currentButton != null && _currentTextBuilder != null) {
                        _currentButton.setLabel(_currentTextBuilder.toString());
                    }
                } else if (tagName.equalsIgnoreCase(tagUseCustomButton)) {
                    if (_currentButton != null && _currentTextBuilder != null) {
                        _currentButton.setUseButton(Boolean.parseBoolean(_currentTextBuilder.toString()));
                    }
                }

                // Cleared after every end tag so text from one element never leaks into the next.
                _currentTextBuilder.setLength(0);
            } catch (Exception e) {
                Ln.e(IntercomDevice.TAG, "*** Exception: " + e.getMessage() + " ***");
            }
        }

        @Override
        public void didEndParsing(XmlPullParser parser) {
            try {
                for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                    listener.onDeviceUpdated(IntercomDevice.this);
                }
            } catch (Exception e) {
                Ln.e(IntercomDevice.TAG, "*** Exception: " + e.getMessage() + " ***");
            }
        }

        @Override
        protected void setParseCurrentTag(boolean _parseText) {
            _parseCurrentTagText = _parseText;
            _currentTextBuilder.setLength(0);
        }
    }

    /**
     * Builds the reply's list of this device's sessions from device_session elements, then ends
     * each local session that is not in that list.
     */
    protected class IntercomGetSessionListParser extends ResponseParser {
        private SparseArray<IntercomSession> _activeSessions = new SparseArray<IntercomSession>();

        private int _sessionId;
        private int _deviceId;
        private int _remoteId;
        private IntercomSession.CallState _state = IntercomSession.CallState.ENDED;

        private boolean _parsingSession = false;

        @Override
        public void didEndTag(String tagName, XmlPullParser parser) {
            try {
                if(tagName.equalsIgnoreCase("device_session")) {
                    _parsingSession = false;

                    // Entries without a sessionId keep -1 and are dropped.
                    if(_sessionId != -1) {
                        IntercomSession session = new IntercomSession(_sessionId);
                        session.setDeviceId(_deviceId);
                        session.setRemoteDeviceId(_remoteId);
                        session.setCallState(_state);

                        _activeSessions.put(_sessionId,session);
                    }
                }
                else if(_parsingSession) {
                    if(tagName.equalsIgnoreCase("sessionId")) {
                        if(_currentTextBuilder != null) {
                            _sessionId = Integer.parseInt(_currentTextBuilder.toString());
                        }
                    }
                    else if(tagName.equalsIgnoreCase("callerDevId")) {
                        // The caller id decides direction. With this id 17, caller 17 and callee
                        // 42 give OUTGOING with device 17 and remote 42; caller 42 and callee 17
                        // give INCOMING with remote 42 and device 17.
                        int devId = Integer.parseInt(_currentTextBuilder.toString());

                        _state = devId == IntercomDevice.this.getId() ? IntercomSession.CallState.OUTGOING : IntercomSession.CallState.INCOMING;

                        if(_state == IntercomSession.CallState.OUTGOING) {
                            _deviceId = devId;
                        } else {
                            _remoteId = devId;
                        }
                    }
                    else if(tagName.equalsIgnoreCase("calleeDevId")) {
                        int devId = Integer.parseInt(_currentTextBuilder.toString());

                        if(devId != IntercomDevice.this.getId())
                            _remoteId = devId;
                        else
                            _deviceId = devId;
                    }
                }
            } catch (Exception e) {
                Ln.e(IntercomDevice.TAG, "*** didEndTag Exception: " + e.getMessage() + " ***");
            }
        }

        @Override
        public void didEndParsing(XmlPullParser parser) {
            try {
                SparseArray<IntercomSession> localSessions = IntercomSessionProvider.getSessions();

                for(int i = 0; i < localSessions.size(); i++) {
                    IntercomSession entry = localSessions.valueAt(i);

                    IntercomSession _activeSession = _activeSessions.get(entry.getSessionId());

                    // Orphans are shut down like an ended call: answer timer off, ringer off if
                    // the session was active, marked ENDED and reported to the UI before removal.
                    if(_activeSession == null) {
                        Ln.w(IntercomDevice.TAG,"*** didEndParsing: Found orphaned session -- removing: " + entry.getSessionId() + " ***");
                        entry.killAcceptWaitTimer();

                        if(entry.isActive())
                            getRinger().stop();

                        entry.setCallState(IntercomSession.CallState.ENDED);
                        IntercomSessionProvider.updateSession(entry);

                        sendSessionUpdateToUI(entry, "com.galdetix.intercom.end.session");

                        IntercomSessionProvider.endSession(entry);

                        // Steps back one index, which keeps the scan aligned if endSession removed
                        // that entry from localSessions.
                        i--;
                    }
                }

                // Re-arms the three-minute check while sessions remain, closing the loop with
                // DeadSessionsTimerTask.
                if(IntercomSessionProvider.hasSessions()) {
                    startDeadSessionTimer();
                }
            } catch (Exception e) {
                Ln.e(IntercomDevice.TAG, "*** didEndParsing Exception: " + e.getMessage() + " ***");
            }
        }

        @Override
        public void didStartTag(String tagName, XmlPullParser parser) {
            try {
                if(tagName.equalsIgnoreCase("device_session")) {
                    _deviceId = -1;
                    _remoteId = -1;
                    _sessionId = -1;
                    _state = IntercomSession.CallState.ENDED;

                    _parsingSession = true;
                }

                setParseCurrentTag(true);
            } catch (Exception e) {
                Ln.e(IntercomDevice.TAG, "*** didStartTag Exception: " + e.getMessage() + " ***");
            }
        }
    }

    /**
     * A button as parsed. An id of -1 means none was given, and press and release then send
     * nothing and return false.
     */
    public class IntercomCustomButton {
        private int _id = -1;
        private String _label = "";
        private Boolean _bUseButton = false;

        public int getId() {
            return _id;
        }

        protected void setId(int id) {
            _id = id;
        }

        public String getLabel() {
            return _label;
        }

        protected void setLabel(String label) {
            _label = label;
        }

        public Boolean getUseButton() {
            return _bUseButton;
        }

        protected void setUseButton(Boolean useButton) {
            _bUseButton = useButton;
        }

        public boolean press() {
            boolean bRet = false;

            if(_id != -1) {
                bRet = IntercomDevice.this.customButtonPressed(_id);
            }

            return bRet;
        }

        public boolean release() {
            boolean bRet = false;

            if(_id != -1) {
                bRet = IntercomDevice.this.customButtonReleased(_id);
            }

            return bRet;
        }
    }

    /**
     * Null is ignored. A button with an existing id replaces the old one, and buttons without an
     * id share key -1.
     */
    protected void addCustomButton(IntercomCustomButton customButton) {
        if(customButton == null)
            return;

        try {
            if(_customButtons == null)
                _customButtons = new HashIndex<Integer, IntercomCustomButton>();

            int id = customButton.getId();
            IntercomCustomButton button = _customButtons.get(id);

            if(button != null) {
                _customButtons.remove(id);
            }

            _customButtons.put(id, customButton);
        } catch(Exception e) {
            Ln.e(TAG, "*** Exception: " + e.getMessage() + " ***");
        }
    }

    /**
     * Declared in id order, so the values()[n] lookups used by the parsers give the constant whose
     * id is n.
     */
    public enum IntercomState {
        OFFLINE(0),
        IDLE(1),
        BUSY(2),
        MAX_CALLS(3);

        private final int id;

        IntercomState(int id) { this.id = id; }
        public int getValue() { return id; }
    }

    public enum IntercomRingType {
        NO_LOCAL_RING(0),
        USE_LOCAL_RING(1);

        private final int id;

        IntercomRingType(int id) { this.id = id; }
        public int getValue() { return id; }
    }

    public enum IntercomAudioVideoType {
        TRANSMIT_RECEIVE(0),
        TRANSMIT_ONLY(1),
        RECEIVE_ONLY(2),
        NONE(3);

        private final int id;

        IntercomAudioVideoType(int id) { this.id = id; }
        public int getValue() { return id; }

        /**
         * Linear search over the four constants; an unknown id logs an error with a stack trace
         * and returns null.
         */
        public static IntercomAudioVideoType getValueById(int value){
            for(IntercomAudioVideoType avt : values()){
                if(value == avt.getValue()){
                    return avt;
                }
            }

            Ln.e(TAG, "*** IntercomAudioVideoType Exception: ", new Throwable(new NullPointerException("Cannot find IntercomAudioVideoType: " + value + " ***")));
            return null;
        }
    }

    /**
     * Derived from the intercom state, so a device with no state yet counts as online.
     */
    public boolean isOnline(){
        return _intercomState != IntercomState.OFFLINE;
    }

    public void setOnline(boolean isOnline) {
        online = isOnline;
    }

    /**
     * Keeps the first director given; later calls are ignored while one is set.
     */
    public void setExDirector(Control4Director director) {
        if(_director == null) {
            _director = director;
        }
    }

    public boolean getHasHighDefVideo() {
        return hasHighDefVideo;
    }
    public boolean getCanSetAEC() {
        return canSetAEC;
    }
    public boolean getHasDialPadUI() {
        return hasDialPadUI;
    }

    public void setHasHighDefVideo(boolean hasHighDefVideo) { this.hasHighDefVideo = hasHighDefVideo; }
    public void setCanSetAEC(boolean canSetAEC) { this.canSetAEC = canSetAEC; }
    public void setHasDialPadUI(boolean hasDialPadUI) { this.hasDialPadUI = hasDialPadUI; }

    public boolean getHasMcastEmedia() {
        return hasMcastEmedia;
    }
    public void setHasMcastEmedia(boolean hasMcastEmedia) {
        this.hasMcastEmedia = hasMcastEmedia;
    }

    public boolean getUseRinger() {
        return this.useRinger;
    }
    public boolean getUseMicrophone() {
        return this.useMicrophone;
    }
    public boolean getUseSpeaker() {
        return this.useSpeaker;
    }
    public boolean getIsDoorStation() {
        return this.isDoorStation;
    }

    public void setUseRinger(boolean useRinger) {
        this.useRinger = useRinger;
    }
    public void setUseMicrophone(boolean useMicrophone) {
        this.useMicrophone = useMicrophone;
    }
    public void setUseSpeaker(boolean useSpeaker) {
        this.useSpeaker = useSpeaker;
    }
    public void setIsDoorStation(boolean isDoorStation) {
        this.isDoorStation = isDoorStation;
    }

    public boolean getIsExternal(){
        return _isExternal;
    }

    public void setIsExternal(boolean isExternal){
        _isExternal = isExternal;
    }

    /**
     * With getNewButtons set and hasButtons true, a fetch is requested. Either way the current
     * index is returned, created empty if needed, and the fetched buttons are added to it when the
     * reply is parsed.
     */
    public HashIndex<Integer, IntercomCustomButton> getCustomButtons(boolean getNewButtons) {
        if(hasButtons && getNewButtons) {
            callGetCustomButtons();
        }

        if(_customButtons == null)
            _customButtons = new HashIndex<Integer, IntercomCustomButton>();

        return _customButtons;
    }

    public boolean getHasButtons() {
        return this.hasButtons;
    }
    /**
     * Each call with true requests the buttons again.
     */
    public void setHasButtons(boolean hasButtons) {
        this.hasButtons = hasButtons;

        if(hasButtons) {
            callGetCustomButtons();
        }
    }
    public boolean getHasCamera() {
        return this.hasCamera;
    }
    public void setHasCamera(boolean hasCamera) {
        this.hasCamera = hasCamera;
    }
    public boolean getHasDisplay() {
        return this.hasDisplay;
    }
    public void setHasDisplay(boolean hasDisplay) {
        this.hasDisplay = hasDisplay;
    }

    public int getRingerVol() {
        return _ringerVol;
    }

    /**
     * Pushes the new volume to an existing ringer. A ringer created later by getRinger receives
     * the volume through play() instead.
     */
    public void setRingerVol(int ringerVol) {
        if(_ringerVol != ringerVol) {
            _ringerVol = ringerVol;

            if(_mRinger != null) {
                _mRinger.setAudioVolume(_applicationContext, _ringerVol);
            }

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    public int getSpeakerVol() {
        return _speakerVol;
    }

    public void setSpeakerVol(int speakerVol) {
        if(_speakerVol != speakerVol) {
            _speakerVol = speakerVol;

            for (OnDeviceUpdateListener listener : _onUpdateListeners) {
                listener.onDeviceUpdated(this);
            }
        }
    }

    /**
     * Returns the literal text "null" when unset, unlike getDeviceName, which falls back to the
     * localized Unknown string.
     */
    public String getDisplayName() {
        if(displayName == null) {
            return "null";
        }

        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDeviceTitle() {
        return deviceTitle;
    }
    public void setDeviceTitle(String deviceTitle) {
        this.deviceTitle = deviceTitle;
    }

    public void setIsMobileUser(boolean isMobileUser) {
        this.isMobileUser = isMobileUser;
    }
    public boolean getIsMobileUser() {
        return this.isMobileUser;
    }

    /**
     * Lazily creates this device's single ringer. startSession, onDataToUI and the session-list
     * parser all reach the ringer through this method.
     */
    public IntercomRinger getRinger()
    {
        if (_mRinger == null)
        {
            _mRinger = new IntercomRinger();
        }
        return _mRinger;
    }

    public String getSipUserName() {
        return sipUserName;
    }
    public void setSipUserName(String sipUserName) {
        this.sipUserName = sipUserName;
    }
    public String getSipAOR() {
        return sipAOR;
    }
    public void setSipAOR(String sipAOR) {
        this.sipAOR = sipAOR;
    }

    public int getDriverArchType() {
        return driverArchType;
    }
    public void setDriverArchType(int driverArchType){
        this.driverArchType = driverArchType;
    }
    public final static int DRIVER_ARCH_TYPE_C4IE = 0;
    public final static int DRIVER_ARCH_TYPE_C4BCM = 1;
    public final static int DRIVER_ARCH_TYPE_C4T3 = 2;
    public final static int DRIVER_ARCH_TYPE_C4UNI = 3;
    public final static int DRIVER_ARCH_TYPE_C42N = 4;
    public final static int DRIVER_ARCH_TYPE_C4UNK = 5;

    @Override
    public String getType() {
        return super.getType();
    }
    @Override
    public void setType(String type) {
        super.setType(type);
    }
    @Override
    public DeviceType getDeviceType() {

        return DeviceType.intercomDeviceType;
    }
}
