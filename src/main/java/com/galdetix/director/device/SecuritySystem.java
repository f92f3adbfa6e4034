/*
 * Keeps a client-side model of a security panel: its setup, partitions, zones, armed state,
 * display text and delay timers. It fills that model from three sources: XML replies to the GET_*
 * requests, which onDeviceCommandResult routes to the parse methods; per-variable pushes through
 * onVariableChanged; and XML-tagged variables through onDataToUI. The send* methods build XML
 * parameter fragments and pass them to the director through sendAsync; most of them also carry
 * this device's interface id. getUpdatedInfo must run first, because it sets that interface id.
 * Zone lists and partition lists are guarded by their own monitors, because readers copy them
 * while the parsers rebuild them.
 */
package com.galdetix.director.device;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.galdetix.director.Control4;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.HashIndex;
import com.galdetix.director.data.Variable;
import com.galdetix.director.security.SecurityAudio;
import com.galdetix.factory.BroadcastFactory;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.IntegerUtil;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SecuritySystem extends DirectorDevice {
    public static final String TAG = "Security";

    /**
     * Ids of the panel variables that onVariableChanged handles itself; any other id goes to the
     * superclass.
     */
    private static final int securityVar_ARMED_STATE = 1007;
    private static final int securityVar_DISPLAY_TEXT = 1004;
    private static final int securityVar_DELAY_TIME_TOTAL = 1008;
    private static final int securityVar_DELAY_TIME_REMAINING = 1009;
    private static final int securityVar_IS_ACTIVE = 1006;
    private static final int securityVar_TROUBLE_TEXT = 1005;
    private static final int securityVar_OPEN_ZONE_COUNT = 1010;
    private static final int securityVar_ALARM_TYPE = 1011;

    public static final String OFFLINE = "OFFLINE";
    public static final String DISARMED = "DISARMED";
    public static final String DISARMED_READY = "DISARMED_READY";
    public static final String DISARMED_NOT_READY = "DISARMED_NOT_READY";
    public static final String ARMED = "ARMED";
    public static final String EXIT_DELAY = "EXIT_DELAY";
    public static final String ENTRY_DELAY = "ENTRY_DELAY";
    public static final String ALARM = "ALARM";
    public static final String CONFIRMATION_REQUIRED = "CONFIRMATION_REQUIRED";

    // Arm modes
    public static final String HOME = "HOME";
    public static final String AWAY = "AWAY";

    // Four functions on the panel (FIRE, MEDICAL, POLICE, PANIC)
    public static final String FIRE = "Fire";
    public static final String POLICE = "Police";
    public static final String MEDICAL = "Medical";
    public static final String PANIC = "Panic";

    /**
     * Command names for the synchronous request/response queries sent by the sendGet* methods.
     */
    private static final String GET_SETUP = "GET_SETUP";
    private static final String GET_STATE = "GET_STATE";
    private static final String GET_PARTITIONS_LIST = "GET_PARTITIONS";
    private static final String GET_ZONE_LIST = "GET_ZONE_LIST";
    private static final String GET_OPEN_ZONE_LIST = "GET_OPEN_ZONE_LIST";

    public static final String EXTRA_SHOW_STATUS = "SECURITY_SHOW_STATUS";

    /**
     * Tag names looked up in the tag/value maps built by onDataToUI, and in partition_state
     * replies.
     */
    private static final String ALARM_TYPE = "alarm_type";
    private static final String ARMED_STATE = "state";
    private static final String ARMED_TYPE = "armed_type";
    private static final String ARM_FAILED = "arm_failed";
    private static final String DELAY_TIME_REMAINING = "delay_time_remaining";
    private static final String DELAY_TIME_TOTAL = "delay_time_total";
    private static final String DISPLAY_TEXT = "text";
    private static final String FUNCTION_NAME = "function_name";
    private static final String INFO_STRING = "info_string";
    private static final String INTERFACE_ID = "interface_id";
    private static final String PROMPT = "prompt";
    private static final String REQUEST_MORE_INFO = "request_additional_info";
    private static final String TROUBLE_TEXT = "trouble";
    private static final String MASK_DATA = "mask_data";

    public static final String DEVICE_ID = "com.galdetix.ui.DeviceId";

    public static final String UI_ASSOCIATION = "UI_ASSOCIATION";
    public static final String UI_COMMAND_DEVICE_ID = "DEVICE_ID";
    public static final String UI_COMMAND_ENTRY_EXIT_CHIME = "ENTRY_EXIT_CHIME";
    public static final String UI_COMMAND_PANEL_CHIME = "PANEL_CHIME";
    public static final String UI_COMMAND_SHOW_PANEL = "SHOW_PANEL";

    /**
     * Injected application context, used for audio, settings lookups and broadcasts. It must be
     * set before getUpdatedInfo, getAudioPlayer or any broadcast runs.
     */
    @Inject
    private Application _applicationContext;

    private boolean _active;
    private String _alarmType;
    private String _armedType;
    private boolean _hasFire;
    private boolean _hasPolice;
    private boolean _hasMedical;
    private boolean _hasPanic;
    /**
     * Stays null until a setup reply carries arm_types, so hasArmModes checks for null before it
     * checks the size.
     */
    private List<String> _armTypes;
    private List<String> _functions;
    private boolean _needCodeToArm;
    private boolean _needCodeToClear;
    private String _starLabel;
    private String _poundLabel;
    private boolean _supportsKeyPress;
    /**
     * Four slots, indexed 0 to 3 by the button_A to button_D sections of the setup reply.
     */
    private String[] _programLabels;
    private boolean[] _programVisible;
    private String _displayText1;
    /**
     * Absolute wall-clock time in milliseconds at which the current entry or exit delay ends;
     * getTimeLeft counts down against it.
     */
    private long _expiration;
    /**
     * Count reported by the panel variable. It is kept apart from countOpenZones, which counts the
     * local zone list.
     */
    private int _openZoneCount;
    private int _timeTotal;
    private String _troubleText;
    private Collection<ZoneListener> _zoneListeners;
    private int _uiVersion = 0;
    /**
     * Both maps are keyed by "<id> - <text>"; basic and other buttons share _otherButtons.
     */
    private HashIndex<String, SecuritySystemButton> _keypadButtons;
    private HashIndex<String, SecuritySystemButton> _otherButtons;
    /**
     * Next insertion position for basic buttons; CapabilitiesParser.parse resets it to 0 before
     * each pass.
     */
    private int _basicIndex;
    private boolean _needKeypad = false;
    private boolean _needBypass = false;
    /**
     * Cleared once a partition_setup or partitions reply has been parsed; haveInitialSetup reports
     * its inverse.
     */
    private boolean _needInitialState = true;

    private boolean _allow_remote_disarming;
    private String _request_info;
    private String _requestFunctionName;
    private String _request_prompt;
    private boolean _requestMaskData;
    private boolean _requestStatus;
    private boolean _showEntryExit;
    private boolean _chimeEntryExit;
    private boolean _panelChime;
    private String _currentState;
    /**
     * Per-installation identifier from Settings.Secure. It is sent as InterfaceID and compared
     * against incoming arm_failed and request_additional_info messages.
     */
    private String _interfaceId;
    /**
     * Shared zone list. Every read and every rebuild synchronizes on this list, and the ZoneInfo
     * objects are mutated in place when zone_state updates arrive.
     */
    private final ArrayList<ZoneInfo> mInitialZones = new ArrayList<ZoneInfo>();
    private ArrayList<PartitionInfo> mPartitions = new ArrayList<PartitionInfo>();
    /**
     * Cached by getNavigatorId after the first successful project lookup.
     */
    private Control4Navigator _navigator;
    private DirectorExtras.Extras _extras;
    private ArrayList<DirectorExtras.OnExtrasUpdateListener> _onExtrasUpdateListener;
    private SecurityAudio _audioPlayer;

    /**
     * Defaults assume the panel needs a code to arm and to clear, and allows remote disarming,
     * until a setup reply says otherwise.
     */
    public SecuritySystem() {
        super();
        _uiVersion = 0;
        // backing variables
        _keypadButtons = null;
        _otherButtons = null;

        _functions = new ArrayList<String>();

        _needInitialState = true;
        _needKeypad = false;
        _needBypass = false;
        // Variables
        _alarmType = null;
        _armedType = null;
        _currentState = null;
        _displayText1 = null;
        _needCodeToArm = true;
        _needCodeToClear = true;
        _openZoneCount = 0;
        // Fixed length of 4 matches the four button sections that parseSetup maps to locationId 0
        // to 3.
        _programLabels = new String[4];
        _programVisible = new boolean[4];
        _supportsKeyPress = false;
        _timeTotal = 0;
        // listeners
        _zoneListeners = new ArrayList<ZoneListener>();

        _basicIndex = 0;
        _requestMaskData = true;

        _allow_remote_disarming = true;
        _showEntryExit = false;
        _chimeEntryExit = false;
        _panelChime = false;
        _onExtrasUpdateListener = new ArrayList<DirectorExtras.OnExtrasUpdateListener>();
        _requestStatus = false;
    }

    /**
     * Stores the button at an explicit position taken from _basicIndex, so basic buttons keep the
     * order in which they were parsed. A button with the same id and text replaces the earlier
     * entry.
     */
    protected void addBasicButton(SecuritySystemButton button) {
        if (button == null)
            return;

        if (_otherButtons == null) {
            _otherButtons = new HashIndex<String, SecuritySystemButton>();
        }

        String replacementKey = button.getId() + " - " + button.getText();

        // The post-increment means the first basic button of a parse lands at index 0, the next at
        // 1, and so on.
        _otherButtons.putAt(replacementKey, button, _basicIndex++);
    }

    @Override
    public void addCapability(String key, String value) {
        super.addCapability(key, value);
        try {
            if (key.equalsIgnoreCase("Full Capabilities")) {
                final CapabilitiesParser parser = new CapabilitiesParser();

                final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                final XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(value));

                parser.parse(xpp);
            }
        } catch (Exception e) {
            Ln.e(TAG, e);
        }
    }

    @Deprecated
    protected void addKeypadButton(SecuritySystemButton button) {
        if (button == null)
            return;

        if (_keypadButtons == null) {
            _keypadButtons = new HashIndex<String, SecuritySystemButton>();
        }

        String replacementKey = button.getId() + " - " + button.getText();
        _keypadButtons.put(replacementKey, button);
    }

    /**
     * Rejects duplicates, so registering the same listener twice still gives one callback per
     * change.
     */
    public void addOnExtrasUpdateListener(DirectorExtras.OnExtrasUpdateListener listener) {
        if (!_onExtrasUpdateListener.contains(listener)) {
            _onExtrasUpdateListener.add(listener);
        }
    }

    /**
     * Unlike addBasicButton, this method does not fix the position, so placement follows whatever
     * order HashIndex.put gives.
     */
    protected void addOtherButton(SecuritySystemButton button) {
        if (button == null)
            return;

        if (_otherButtons == null) {
            _otherButtons = new HashIndex<String, SecuritySystemButton>();
        }

        String replacementKey = button.getId() + " - " + button.getText();
        _otherButtons.put(replacementKey, button);
    }

    public void addZoneListener(ZoneListener listener) {
        _zoneListeners.add(listener);
    }

    public boolean allowRemoteDisarming() {
        return _allow_remote_disarming;
    }

    /**
     * Resets both arm-failure flags. It is meant to be called after the UI has dealt with a bypass
     * or keypad prompt, and the flags stay set until it runs.
     */
    public void clearArmFailed() {
        _needBypass = false;
        _needKeypad = false;
    }

    /**
     * Clears only the info string and the prompt; the function name and mask flag keep their last
     * values until the next request.
     */
    public void clearRequest() {
        _request_info = null;
        _request_prompt = null;
    }

    /**
     * Counts from the local zone list, which zone_state updates keep current. This can differ from
     * getOpenZoneCount, which reflects the panel variable.
     */
    public int countOpenZones() {
        int count = 0;
        synchronized (mInitialZones) {
            for (ZoneInfo zone : mInitialZones) {
                if (zone.isOpen) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Notifies every registered extras listener in the order it was registered.
     */
    public void extrasStateChanged() {
        for (DirectorExtras.OnExtrasUpdateListener listener : _onExtrasUpdateListener) {
            listener.onExtrasStateChanged();
        }
    }

    public String functionName() {
        return _requestFunctionName;
    }

    public String getAlarmType() {
        return _alarmType;
    }

    public List<String> getArmTypes() {
        return _armTypes;
    }

    public String getArmedType() {
        return _armedType;
    }

    /**
     * Created lazily on first use, so no audio resources are held until a chime or status sound is
     * needed.
     */
    public SecurityAudio getAudioPlayer() {
        if (_audioPlayer == null) {
            _audioPlayer = new SecurityAudio(_applicationContext);
        }
        return _audioPlayer;
    }

    public String getCurrentState() {
        return _currentState;
    }

    @Override
    public String getDefaultDisplayIconName() {
        // Panels that report ui_version 1 get the system icon; every other version, including the
        // default 0, gets the panel icon.
        if (_uiVersion == 1) {
            return "sec_app_securitysystem";
        }
        return "sec_app_securitypanel";
    }

    @Override
    public Device.DeviceType getDeviceType() {
        return Device.DeviceType.securitySystemDeviceType;
    }

    public String getDisplayText1() {
        // Null-safe: both display getters return "" instead of null.
        return toString(_displayText1);
    }

    public String getDisplayText2() {
        return toString(_troubleText);
    }

    /**
     * The combined text is returned as a single line when there is no trouble text (null or
     * empty); otherwise the two parts are joined by a newline. For example, "Ready" and "Low
     * battery" give "Ready\nLow battery".
     */
    public String getDisplayTextCombined() {
        if (TextUtils.isEmpty(_troubleText))
            return getDisplayText1();

        return getDisplayText1() + "\n" + getDisplayText2();
    }

    public DirectorExtras.Extras getExtras() {
        if (_extras == null) {
            _extras = new DirectorExtras.Extras();
        }
        return _extras;
    }

    public List<String> getFunctions() {
        return _functions;
    }

    /**
     * which must be in the range 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
     */
    public String getLabelFor(int which) {
        return _programLabels[which];
    }

    public int getOpenZoneCount() {
        return _openZoneCount;
    }

    /**
     * Returns a new list, but the elements are the live ZoneInfo objects, so later zone_state
     * updates show through them.
     */
    public List<ZoneInfo> getOpenZones() {
        List<ZoneInfo> output = new ArrayList<ZoneInfo>();
        synchronized (mInitialZones) {
            for (ZoneInfo zone : mInitialZones) {
                if (zone.isOpen)
                    output.add(zone);
            }
        }
        return output;
    }

    public int getPanelId() {
        // The panel id is defined as the protocol id plus one; for example, protocol device id 5
        // gives panel id 6.
        return getProtocolId() + 1;
    }

    public List<PartitionInfo> getPartitions() {
        // Returns a shallow clone taken under the lock, so callers can iterate while
        // parsePartitions rebuilds the list.
        synchronized (mPartitions) {
            return (List<PartitionInfo>) mPartitions.clone();
        }
    }

    public String getPoundLabel() {
        return _poundLabel;
    }

    public int getProtocolId() {
        return getProtocolDeviceId();
    }

    public String getRequestInfo() {
        return _request_info;
    }

    public String getRequestPrompt() {
        return _request_prompt;
    }

    public String getStarLabel() {
        return _starLabel;
    }

    public float getTimeLeft() {
        // Converts the remaining milliseconds to seconds. For example, an expiration 30000 ms
        // ahead gives 30.0; a time already past is clamped to 0.
        float output = (_expiration - System.currentTimeMillis()) * .001f;
        if (output > 0) {
            return output;
        }
        return 0;
    }

    public int getTimeTotal() {
        return _timeTotal;
    }

    public String getTroubleText() {
        return _troubleText;
    }

    public int getUIVersion() {
        return _uiVersion;
    }

    @Override
    public void getUpdatedInfo() {
        super.getUpdatedInfo();
        retrieveInterfaceId();
        retrieveProtocolId();
        registerForEvents();
        sendGetSetup();
        sendGetZoneList();
        sendGetPartitions();
    }

    public boolean getVisibleFor(int which) {
        return _programVisible[which];
    }

    /**
     * which is a position in the zone list, not a zone id. An index outside the list throws.
     */
    public int getZoneTypeId(int which) {
        synchronized (mInitialZones) {
            ZoneInfo zone = mInitialZones.get(which);
            return zone.ZoneTypeId;
        }
    }

    public List<ZoneInfo> getZones() {
        synchronized (mInitialZones) {
            // The copy is shallow: the ZoneInfo elements are shared with the live list.
            return new ArrayList<ZoneInfo>(mInitialZones);
        }
    }

    public boolean hasArmModes() {
        return _armTypes != null && _armTypes.size() > 0;
    }

    public boolean hasChimeEntryExit() {
        return _chimeEntryExit;
    }

    public boolean hasFire() {
        return _hasFire;
    }

    public boolean hasMedical() {
        return _hasMedical;
    }

    public boolean hasPanelChime() {
        return _panelChime;
    }

    public boolean hasPanic() {
        return _hasPanic;
    }

    public boolean hasPolice() {
        return _hasPolice;
    }

    public boolean hasShowEntryExit() {
        return _showEntryExit;
    }

    public boolean haveInitialSetup() {
        return !_needInitialState;
    }

    public boolean isActive() {
        return _active;
    }

    public boolean isAlarm() {
        return ALARM.equals(_currentState);
    }

    public boolean isArmed() {
        // Treats exit delay, armed, entry delay, alarm and confirmation-required all as armed; the
        // comparison ignores case. _currentState must already be set, because it is dereferenced
        // without a null check.
        return _currentState.equalsIgnoreCase(EXIT_DELAY) || _currentState.equalsIgnoreCase(ARMED) || _currentState.equalsIgnoreCase(ENTRY_DELAY) || _currentState.equalsIgnoreCase(ALARM) || _currentState.equalsIgnoreCase(CONFIRMATION_REQUIRED);
    }

    public boolean isNeedBypass() {
        return _needBypass;
    }

    public boolean isNeedCodeToArm() {
        return _needCodeToArm;
    }

    public boolean isNeedCodeToClear() {
        return _needCodeToClear;
    }

    public boolean isNeedKeypad() {
        return _needKeypad;
    }

    /**
     * Reads the field into a local once so the null check and the comparison see the same value.
     */
    public boolean isOffline() {
        String currState = _currentState;
        return currState != null && currState.equalsIgnoreCase(OFFLINE);
    }

    public boolean isRequestStatus() {
        return _requestStatus;
    }

    public boolean isSupportsKeyPress() {
        return _supportsKeyPress;
    }

    @Deprecated
    public SecuritySystemButton keypadButtonAt(int index) {
        // Returns null when no keypad button has been parsed; otherwise it delegates the range
        // check to HashIndex.elementAt.
        if (_keypadButtons != null) {
            return _keypadButtons.elementAt(index);
        }
        return null;
    }

    @Deprecated
    public SecuritySystemButton keypadButtonWith(int location, String text) {
        if (_keypadButtons != null) {
            // Builds the same "<number> - <text>" key form that addKeypadButton stores.
            String key = location + " - " + text;
            return _keypadButtons.get(key);
        }
        return null;
    }

    public boolean maskData() {
        return _requestMaskData;
    }

    @Deprecated
    public int numKeypadButtons() {
        if (_keypadButtons != null) {
            return _keypadButtons.size();
        }
        return 0;
    }

    public int numOtherButtons() {
        if (_otherButtons != null) {
            return _otherButtons.size();
        }
        return 0;
    }

    @Override
    public void onDataToUI(Variable variable, boolean showNotification) {
        if (variable == null)
            return;
        try {
            Ln.v(TAG, "onDataToUI: " + variable);
            HashMap<String, String> map = variable.getXmlTagsAndValues();
            // Updates the matching zone in place and notifies zone listeners while still holding
            // the zone-list lock. A zone id that is not in the list is ignored.
            if (map.containsKey("zone_state")) {
                int zoneID = Integer.parseInt(map.get("id"));
                boolean isOpen = Boolean.parseBoolean(map.get("is_open"));
                boolean isBypassed = Boolean.parseBoolean(map.get("is_bypassed"));
                synchronized (mInitialZones) {
                    for (ZoneInfo zone : mInitialZones) {
                        if (zone.getZoneID() == zoneID) {
                            zone.isOpen = isOpen;
                            zone.bypassed = isBypassed;
                            fireZoneChanged(zone);
                            break;
                        }
                    }
                }
            }
            else if (map.containsKey("partition_state")) {
                // The state is assigned before setDisplayText runs, because setDisplayText blanks
                // the text when the new state is OFFLINE.
                _currentState = map.get(ARMED_STATE);
                _armedType = map.get(ARMED_TYPE);
                _alarmType = map.get(ALARM_TYPE);
                if (map.containsKey(DISPLAY_TEXT)) {
                    setDisplayText(map.get(DISPLAY_TEXT));
                }
                // The separate trouble field is used only for UI versions below 2; for newer
                // versions, trouble text comes only from a newline in the display text.
                if (map.containsKey(TROUBLE_TEXT) && getUIVersion() < 2) {
                    _troubleText = map.get(TROUBLE_TEXT);
                }
                _timeTotal = IntegerUtil.parseInt(map.get(DELAY_TIME_TOTAL));
                // Turns a relative delay in seconds into an absolute deadline. For example, "45"
                // received at time T gives T + 45000 ms.
                _expiration = System.currentTimeMillis() + (1000 * IntegerUtil.parseInt(map.get(DELAY_TIME_REMAINING)));
                // Entering a delay or an alarm may raise the entry/exit status screen;
                // sendNoticeToLaunchSecurity decides based on the show-panel setting.
                if (_currentState.equalsIgnoreCase(ENTRY_DELAY) || _currentState.equalsIgnoreCase(EXIT_DELAY) || _currentState.equalsIgnoreCase(ALARM)) {
                    Ln.v(TAG, "Partition state update...");
                    sendNoticeToLaunchSecurity();
                }
            }
            else if (map.containsKey(ARM_FAILED)) {
                // Only failures tagged with this device's interface id are applied. An action
                // other than BYPASS or KEYPAD clears both flags.
                if (map.get(INTERFACE_ID).equals(_interfaceId)) {
                    String action = map.get("action");
                    _needBypass = "BYPASS".equalsIgnoreCase(action);
                    _needKeypad = "KEYPAD".equalsIgnoreCase(action);
                }
            }
            else if (map.containsKey(REQUEST_MORE_INFO)) {
                // The request is kept until clearRequest runs. When mask_data is absent, the
                // previous mask setting is kept.
                if (map.get(INTERFACE_ID).equals(_interfaceId)) {
                    _request_prompt = map.get(PROMPT);
                    _requestFunctionName = map.get(FUNCTION_NAME);
                    _request_info = map.get(INFO_STRING);

                    if (map.containsKey(MASK_DATA))
                        _requestMaskData = BooleanUtil.parseBoolean(map.get(MASK_DATA));
                }

            }
            else if (map.containsKey(DISPLAY_TEXT)) {
                setDisplayText(map.get(DISPLAY_TEXT));
            }
            if (_onUpdateListener != null)
                _onUpdateListener.onDeviceUpdated(this);
        } catch (Exception e) {
            Ln.e(TAG, e);
        }
    }

    @Override
    public void onDeviceCommandResult(XmlPullParser parser, Command results) {
        try {
            String tagName;
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("setup") || tagName.equalsIgnoreCase("partition_setup")) {
                        // A plain "setup" reply leaves _needInitialState set; only
                        // partition_setup, or a partitions list, marks the initial setup as
                        // received.
                        parseSetup(parser);
                        if (tagName.equalsIgnoreCase("partition_setup"))
                            _needInitialState = false;
                    }
                    else if (tagName.equalsIgnoreCase("partitions")) {
                        parsePartitions(parser);
                        _needInitialState = false;
                    }
                    else if (tagName.equalsIgnoreCase("zones")) {
                        parseZones(parser);
                    }
                    else if (tagName.equalsIgnoreCase("partition_state")) {
                        parsePartitionState(parser);

                    }
                    else {
                        Ln.w(TAG, "Unprocessed xml result <%s>", tagName);
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("c4soap"))
                        break;
                }
                // The parse methods stop on the closing c4soap tag; reading on would take the next message.
                eventType = parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("c4soap") ? XmlPullParser.END_TAG : parser.next();
            }
            if (_onUpdateListener != null)
                _onUpdateListener.onDeviceUpdated(this);
        } catch (XmlPullParserException e) {
            Ln.e(TAG, e, "Problem with pull parser");
        } catch (Exception e) {
            Ln.e(TAG, e);
        }
    }

    @Override
    public void onVariableChanged(Variable variable, boolean showNotification) {
        if (variable == null)
            return;

        try {
            Ln.v(TAG, "onVariableChanged: " + variable + ". value: " + variable.getValue());
            String value = variable.getValue();
            switch (variable.getId()) {
                case securityVar_ARMED_STATE: {
                    Ln.v(TAG, "armed state received in onVariableChanged: " + value);
                    // Stored as sent. A null value would throw on the comparison below, and the
                    // catch block would log it.
                    _currentState = value;
                    Ln.v(TAG, "Variable state changed");
                    if (_currentState.equalsIgnoreCase(ENTRY_DELAY) || _currentState.equalsIgnoreCase(EXIT_DELAY) || _currentState.equalsIgnoreCase(ALARM)) {
                        sendNoticeToLaunchSecurity();
                    }
                    break;
                }
                case securityVar_DISPLAY_TEXT: {
                    Ln.v(TAG, "display text received in onVariableChanged: " + value);
                    setDisplayText(value);
                    break;
                }
                case securityVar_TROUBLE_TEXT: {
                    Ln.v(TAG, "trouble text received in onVariableChanged: " + value);
                    // Same rule as onDataToUI: the raw trouble variable is ignored from UI version
                    // 2 on.
                    if (getUIVersion() < 2) {
                        _troubleText = value;
                    }
                    break;
                }
                case securityVar_IS_ACTIVE: {
                    _active = BooleanUtil.parseBoolean(value);
                    break;
                }
                case securityVar_DELAY_TIME_TOTAL:
                    Ln.v(TAG, "delay time total received in onVariableChanged: " + value);
                    _timeTotal = IntegerUtil.parseInt(value);
                    break;
                case securityVar_DELAY_TIME_REMAINING:
                    Ln.v(TAG, "delay time remaining received in onVariableChanged: " + value);
                    // The remaining delay in seconds becomes an absolute deadline. For example, 30
                    // seconds yields now + 30000 ms.
                    _expiration = System.currentTimeMillis() + (1000 * IntegerUtil.parseInt(value));
                    break;
                case securityVar_OPEN_ZONE_COUNT:
                    Ln.v(TAG, "open zone count received in onVariableChanged: " + value);
                    _openZoneCount = IntegerUtil.parseInt(value);
                    break;
                case securityVar_ALARM_TYPE:
                    Ln.v(TAG, "alarm type received in onVariableChanged: " + value);
                    _alarmType = value;
                    break;
                default:
                    // Unknown ids are left to the superclass, and this method returns so that it
                    // does not fire the update listener itself.
                    super.onVariableChanged(variable, showNotification);
                    return;
            }
            if (_onUpdateListener != null)
                _onUpdateListener.onDeviceUpdated(this);
        } catch (Exception e) {
            Ln.e(TAG, e);
        }
    }

    public SecuritySystemButton otherButtonAt(int index) {
        // Indexes the shared basic/other map; basic buttons come first, at the positions
        // addBasicButton assigned.
        if (_otherButtons != null) {
            return _otherButtons.elementAt(index);
        }
        return null;
    }

    public SecuritySystemButton otherButtonWith(int location, String text) {
        if (_otherButtons != null) {
            // Looks up the "<number> - <text>" key form that addOtherButton and addBasicButton
            // build from a button's id and text.
            String key = location + " - " + text;
            return _otherButtons.get(key);
        }
        return null;
    }

    public void removeOnExtrasUpdateListener(DirectorExtras.OnExtrasUpdateListener listener) {
        _onExtrasUpdateListener.remove(listener);
    }

    public void removeZoneListener(ZoneListener listener) {
        _zoneListeners.remove(listener);
    }

    /**
     * A null info is sent as an empty NewInfo value. The other arguments are appended through
     * their string conversion, so a null infoString or functionName becomes the text "null".
     */
    public boolean sendAdditionalInfo(CharSequence infoString, CharSequence functionName, CharSequence info) {
        CharSequence outInfo = info != null ? info : "";
        StringBuilder data = new StringBuilder();
        data.append("<param><name>InfoString</name><value type=\"STRING\"><static>").append(infoString).append("</static></value></param>");
        data.append("<param><name>FunctionName</name><value type=\"STRING\"><static>").append(functionName).append("</static></value></param>");
        data.append("<param><name>NewInfo</name><value type=\"STRING\"><static>").append(outInfo).append("</static></value></param>");
        data.append("<param><name>InterfaceID</name><value type=\"STRING\"><static>").append(_interfaceId).append("</static></value></param>");

        return sendAsync("ADDITIONAL_INFO", data.toString());
    }

    /**
     * Arms without a user code or bypass flag; the data carries only the arm type and the
     * interface id.
     */
    public boolean sendArm(CharSequence armType) {
        String data = "<param><name>ArmType</name><value type=\"STRING\"><static>" + armType + "</static></value></param><param><name>InterfaceID</name><value type=\"STRING\"><static>" + _interfaceId + "</static></value></param>";
        return sendAsync("PARTITION_ARM", data);
    }

    public boolean sendArm(CharSequence armType, CharSequence code, boolean bypass) {
        // A null code is sent as empty. The bypass flag is written as the literal "True" or
        // "False" with a BOOL type.
        String data = "<param><name>ArmType</name><value type=\"STRING\"><static>" + armType + "</static></value></param>" + "<param><name>UserCode</name><value type=\"STRING\"><static>" + ((code != null) ? code : "") + "</static></value></param>" + "<param><name>Bypass</name><value type=\"BOOL\"><static>" + ((bypass) ? "True" : "False") + "</static></value></param><param><name>InterfaceID</name><value type=\"STRING\"><static>" + _interfaceId + "</static></value></param>";
        return sendAsync("PARTITION_ARM", data);
    }

    public boolean sendArmCancel() {
        String data = "<param><name>InterfaceID</name><value type=\"STRING\"><static>" + _interfaceId + "</static></value></param>";
        return sendAsync("ARM_CANCEL", data);
    }

    public boolean sendBypassZone(String zoneId) {
        // The only send method that carries no InterfaceID; DoBypass is always sent as True.
        String data = "<param><name>ZoneID</name><value type=\"STRING\"><static>" + zoneId + "</static></value></param>" + "<param><name>DoBypass</name><value type=\"BOOL\"><static>True</static></value></param>";

        return sendAsync("BYPASS_ZONE", data);
    }

    public boolean sendConfirmation() {
        String data = "<param><name>InterfaceID</name><value type=\"STRING\"><static>" + _interfaceId + "</static></value></param>";
        return sendAsync("SEND_CONFIRMATION", data);
    }

    public boolean sendDisarm(CharSequence userCode) {
        String data = "<param><name>UserCode</name><value type=\"STRING\"><static>" + ((userCode != null) ? userCode : "") + "</static></value></param><param><name>InterfaceID</name><value type=\"STRING\"><static>" + _interfaceId + "</static></value></param>";
        return sendAsync("PARTITION_DISARM", data);
    }

    public boolean sendExecuteEmergency(String emergencyType) {
        // Uses the STRING-typed single-parameter helper; the emergency type is sent as given.
        return sendCommand("EXECUTE_EMERGENCY", "EmergencyType", emergencyType);
    }

    public boolean sendExecuteFunction(String functionName) {
        return sendCommand("EXECUTE_FUNCTION", "Function", functionName);
    }

    /**
     * Each sendGet* method issues a synchronous SendToDevice query that expects a response. It
     * attaches this device as "device" metadata and returns false when there is no director or
     * when building or sending throws.
     */
    public boolean sendGetOpenZoneList() {
        try {
            if (_director == null) {
                return false;
            }
            SendToDeviceCommand cmd = CommandFactory.SendToDeviceProvider.get();
            cmd.setAsync(false);
            cmd.setDeviceOrRoomID(getId());
            cmd.setCommand(GET_OPEN_ZONE_LIST);
            cmd.setExpectsResponse(true);
            cmd.setResponseType(Control4.SendToDeviceResponseType);
            cmd.addMetaData("device", this);
            return _director.sendCommand(cmd);
        } catch (Exception e) {
            Ln.e(TAG, e);
            return false;
        }
    }

    public boolean sendGetPartitions() {
        try {
            if (_director == null) {
                return false;
            }
            SendToDeviceCommand cmd = CommandFactory.SendToDeviceProvider.get();
            cmd.setAsync(false);
            cmd.setDeviceOrRoomID(getId());
            cmd.setCommand(GET_PARTITIONS_LIST);
            cmd.setExpectsResponse(true);
            cmd.setResponseType(Control4.SendToDeviceResponseType);
            cmd.addMetaData("device", this);
            return _director.sendCommand(cmd);
        } catch (Exception e) {
            Ln.e(TAG, e);
            return false;
        }
    }

    public boolean sendGetSetup() {
        try {
            if (_director == null) {
                return false;
            }
            SendToDeviceCommand cmd = CommandFactory.SendToDeviceProvider.get();
            cmd.setAsync(false);
            cmd.setDeviceOrRoomID(getId());
            cmd.setCommand(GET_SETUP);
            cmd.setExpectsResponse(true);
            cmd.setResponseType(Control4.SendToDeviceResponseType);
            cmd.addMetaData("device", this);
            return _director.sendCommand(cmd);
        } catch (Exception e) {
            Ln.e(TAG, e);
            return false;
        }
    }

    public boolean sendGetState() {
        try {
            if (_director == null) {
                return false;
            }
            SendToDeviceCommand cmd = CommandFactory.SendToDeviceProvider.get();
            cmd.setAsync(false);
            cmd.setDeviceOrRoomID(getId());
            cmd.setCommand(GET_STATE);
            cmd.setExpectsResponse(true);
            cmd.setResponseType(Control4.SendToDeviceResponseType);
            cmd.addMetaData("device", this);
            return _director.sendCommand(cmd);
        } catch (Exception e) {
            Ln.e(TAG, e);
            return false;
        }
    }

    public boolean sendGetZoneList() {
        try {
            if (_director == null) {
                return false;
            }
            SendToDeviceCommand cmd = CommandFactory.SendToDeviceProvider.get();
            cmd.setAsync(false);
            cmd.setDeviceOrRoomID(getId());
            cmd.setCommand(GET_ZONE_LIST);
            cmd.setExpectsResponse(true);
            cmd.setResponseType(Control4.SendToDeviceResponseType);
            cmd.addMetaData("device", this);
            return _director.sendCommand(cmd);
        } catch (Exception e) {
            Ln.e(TAG, e);
            return false;
        }
    }

    public boolean sendKeyPress(CharSequence key) {
        return sendCommand("KEY_PRESS", "KeyName", key);
    }

    /**
     * The request-status flag is set to the show-panel setting every time this runs. The broadcast
     * goes out only when the show-panel setting is on, and it carries this device's id.
     */
    public void sendNoticeToLaunchSecurity() {
        Ln.v(TAG, "sendNoticeToLaunchSecurity");
        setRequestStatus(hasShowEntryExit());
        if (hasShowEntryExit()) {
            Bundle extras = new Bundle();
            extras.putInt(DEVICE_ID, getId());
            extras.putBoolean(EXTRA_SHOW_STATUS, true);
            BroadcastFactory.getInstance().broadcast(_applicationContext, "com.galdetix.event.SECURITY_SHOW_ENTRY_EXIT", -1, extras, null);
        }
    }

    public boolean sendToggle(int zoneId) {
        return sendCommandInt("TOGGLE_ZONE_CONTROL", "ZoneID", zoneId);
    }

    public boolean sendUIAssociationCommand() {
        // The navigator id and the three display and chime settings go out as STRING values
        // "true"/"false". If the navigator cannot be found, getNavigatorId sends -1.
        String cmd = "<param>" + "<name>DEVICE_ID</name>" + "<value type=\"STRING\"><static>" + getNavigatorId() + "</static></value></param>" + "<param>" + "<name>SHOW_PANEL</name>" + "<value type=\"STRING\"><static>" + _showEntryExit + "</static></value></param>" + "<param>" + "<name>ENTRY_EXIT_CHIME</name>" + "<value type=\"STRING\"><static>" + _chimeEntryExit + "</static></value></param>" + "<param>" + "<name>PANEL_CHIME</name>" + "<value type=\"STRING\"><static>" + _panelChime + "</static></value></param>";
        boolean result = sendCommand(UI_ASSOCIATION, true, false, cmd);

        // Extras listeners hear about the change only when the director accepted the command.
        if (result)
            extrasStateChanged();

        return result;
    }

    public void setChimeEntryExit(boolean chimeEntryExit) {
        _chimeEntryExit = chimeEntryExit;
    }

    public void setPanelChime(boolean panelChime) {
        _panelChime = panelChime;
    }

    public void setRequestStatus(boolean requestStatus) {
        _requestStatus = requestStatus;
    }

    public void setShowEntryExit(boolean showEntryExit) {
        _showEntryExit = showEntryExit;
    }

    public void startStatusAudio() {
        // Sound plays only on devices where isInWall returns true. In this class it returns false,
        // so a subclass has to override it.
        if (!isInWall())
            return;
        if (hasChimeEntryExit() && hasShowEntryExit()) {
            SecurityAudio player = getAudioPlayer();
            if (player != null) {
                // A playing zone chime gives way to the status sound; any other playing sound is
                // left alone and the method returns.
                if (player.isPlaying() && player.isZoneChime()) {
                    player.stopAudio();
                }
                else if (player.isPlaying()) {
                    return;
                }
                AudioManager manager = (AudioManager) _applicationContext.getSystemService(Context.AUDIO_SERVICE);
                // The status sound is played at the current alarm-stream volume.
                int currentVolume = manager.getStreamVolume(AudioManager.STREAM_ALARM);
                player.startAudio(currentVolume, 1);
            }
        }
    }

    public void stopStatusAudio() {
        if (!isInWall())
            return;
        SecurityAudio player = getAudioPlayer();
        if (player != null) {
            if (!player.isZoneChime()) {
                player.stopAudio();
            }
        }
    }

    /**
     * Chimes only when the panel-chime setting is on, the device is in-wall, the zone is now open,
     * the zone is chimeable and nothing is already playing. Listeners are notified in every case.
     * Because onDataToUI calls this under the zone-list lock, listeners should not block.
     */
    private void fireZoneChanged(ZoneInfo zone) {
        // zone status has changed!, play chimes if needed
        if (zone != null && hasPanelChime() && this.isInWall() && zone.isOpen && zone.isChimeable) {
            // play chimes!, and pass volume
            SecurityAudio player = getAudioPlayer();
            if (player != null) {
                if (!player.isPlaying()) {
                    AudioManager manager = (AudioManager) _applicationContext.getSystemService(Context.AUDIO_SERVICE);
                    int currentVolume = manager.getStreamVolume(AudioManager.STREAM_ALARM);
                    player.startAudio(currentVolume, 3);
                }
            }
        }
        // inform any listeners
        for (ZoneListener listener : _zoneListeners) {
            listener.onZoneUpdate(zone);
        }
    }

    /**
     * The project is looked up only until a navigator is found; a null result is not cached, so
     * the next call tries again. The method returns -1 when none is available.
     */
    private int getNavigatorId() {
        if (_navigator == null) {
            Control4Navigator iPad = null;
            DirectorProject project = null;
            if (_director != null) {
                project = _director.getProject();
            }
            if (project != null) {
                iPad = project.getNavigatorDevice();
            }
            _navigator = iPad;
        }
        if (_navigator != null) {
            return _navigator.getId();
        }
        Ln.e(TAG, "getNavigatorId = null");
        return -1;
    }

    /**
     * Applies association settings only inside the entry whose device_id equals this navigator's
     * id; the flag is recomputed at each device_id. For example, with navigator 42, entries for 17
     * and then 42 mean only the second entry's show_panel and chime values take effect. The method
     * returns at </device_associations> or </c4soap>.
     */
    private void parseAssociations(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean didEndTag;
        String tagName;

        Ln.v("parseAssociations: " + parser);
        int navigatorId = getNavigatorId();

        didEndTag = false;
        tagName = "";
        int eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String text;
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    if (tagName.equalsIgnoreCase("device_id")) {
                        // A device_id that is not a number throws NumberFormatException, which
                        // ends the whole reply parse in onDeviceCommandResult.
                        didEndTag = (Integer.parseInt(text) == navigatorId);
                    }
                    else if (didEndTag && tagName.equalsIgnoreCase("show_panel")) {
                        _showEntryExit = Boolean.parseBoolean(text);
                    }
                    else if (didEndTag && tagName.equalsIgnoreCase("entry_exit_chime")) {
                        _chimeEntryExit = Boolean.parseBoolean(text);
                    }
                    else if (didEndTag && tagName.equalsIgnoreCase("panel_chime")) {
                        _panelChime = Boolean.parseBoolean(text);
                    }
                    else {
                        Ln.w(TAG, "Unprocessed tag in associations <%s>", tagName);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    Ln.v(TAG, "Device Associations: " + tagName);
                    if (tagName.equalsIgnoreCase("device_associations") || tagName.equalsIgnoreCase("c4soap")) {
                        return;
                    }
                    // Resetting the tag name means text after an end tag, such as whitespace
                    // between elements, is not written into the previous field.
                    tagName = "";
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Splits on commas and trims each piece, keeping empty pieces. For example, "HOME, AWAY" gives
     * ["HOME", "AWAY"], "" gives [""], and "A,," gives ["A", "", ""].
     */
    private List<String> parseCSV(String text) {
        List<String> output = new ArrayList<String>();
        int index = 0;
        int nextIndex = 0;
        while ((nextIndex = text.indexOf(',', index)) >= 0) {
            output.add(text.substring(index, nextIndex).trim());
            index = nextIndex + 1;
        }
        output.add(text.substring(index).trim());
        return output;
    }

    /**
     * Reads one partition_state section field by field, up to the closing c4soap tag. Unlike
     * onDataToUI, it also refreshes the code-required flags, and it does not raise the security
     * screen.
     */
    private void parsePartitionState(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text, tagName;
        tagName = "";
        int eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    if (ARMED_STATE.equalsIgnoreCase(tagName)) {
                        _currentState = text;
                    }
                    else if (ARMED_TYPE.equalsIgnoreCase(tagName)) {
                        _armedType = text;
                    }
                    else if (DISPLAY_TEXT.equalsIgnoreCase(tagName)) {
                        setDisplayText(text);
                    }
                    else if (DELAY_TIME_TOTAL.equalsIgnoreCase(tagName)) {
                        _timeTotal = IntegerUtil.parseInt(text);
                    }
                    else if (DELAY_TIME_REMAINING.equalsIgnoreCase(tagName)) {
                        // Same seconds-to-deadline conversion as elsewhere, but with
                        // Integer.parseInt, so text that is not a number throws out of this
                        // parser.
                        this._expiration = System.currentTimeMillis() + (Integer.parseInt(text) * 1000);
                    }
                    else if (TROUBLE_TEXT.equalsIgnoreCase(tagName)) {
                        if (getUIVersion() < 2) {
                            _troubleText = text;
                        }
                    }
                    else if ("code_required_to_arm".equalsIgnoreCase(tagName)) {
                        _needCodeToArm = Boolean.parseBoolean(text);
                    }
                    else if ("code_required_to_clear".equalsIgnoreCase(tagName)) {
                        _needCodeToClear = Boolean.parseBoolean(text);
                    }
                    else {
                        Ln.w(TAG, "Unprocessed tag in partition_state <%s>", tagName);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("c4soap"))
                        return;
                    tagName = "";
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Rebuilds the partition list under its lock. A new PartitionInfo is appended at each
     * partition tag, and fields are set as their text arrives. A partition whose enabled text
     * parses as false is removed as soon as that tag is read.
     */
    private void parsePartitions(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text, tagName;
        tagName = "";
        int eventType = parser.next();

        synchronized (mPartitions) {
            mPartitions.clear();

            PartitionInfo current = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("partition")) {
                            current = new PartitionInfo();
                            mPartitions.add(current);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        if (tagName.equalsIgnoreCase("id")) {
                            current.PartitionID = Integer.parseInt(text);
                        }
                        else if (tagName.equalsIgnoreCase("name")) {
                            current.PartitionName = text;
                        }
                        else if (tagName.equalsIgnoreCase("full_name")) {
                            // ignored
                        }
                        else if (tagName.equalsIgnoreCase("proxy_device_id")) {
                            current.ProxyID = Integer.parseInt(text);
                        }
                        else if (tagName.equalsIgnoreCase("selected")) {
                            current.Selected = Boolean.parseBoolean(text);
                        }
                        else if (tagName.equalsIgnoreCase("state")) {
                            // ignored
                        }
                        else if (tagName.equalsIgnoreCase("enabled")) {
                            current.Enabled = Boolean.parseBoolean(text);
                            if (!current.Enabled)
                                mPartitions.remove(current);
                        }
                        else {
                            Ln.w(TAG, "Unprocessed tag in partitions <%s>", tagName);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("c4soap"))
                            return;
                        tagName = "";
                        break;
                }
                eventType = parser.next();
            }
        }
    }

    /**
     * Reads the panel setup up to the closing c4soap tag. The button_A to button_D tags pick which
     * of the four label/visible slots the following label and visible text fills. A
     * device_associations block is handed to parseAssociations, which consumes it to its end tag.
     */
    private void parseSetup(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text, tagName;
        int locationId = 0;
        tagName = "";
        int eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    if ("button_A".equalsIgnoreCase(tagName)) {
                        locationId = 0;
                    }
                    else if ("button_B".equalsIgnoreCase(tagName)) {
                        locationId = 1;
                    }
                    else if ("button_C".equalsIgnoreCase(tagName)) {
                        locationId = 2;
                    }
                    else if ("button_D".equalsIgnoreCase(tagName)) {
                        locationId = 3;
                    }
                    else if ("device_associations".equalsIgnoreCase(tagName)) {
                        parseAssociations(parser);
                    }
                    break;
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    if ("ui_version".equalsIgnoreCase(tagName)) {
                        _uiVersion = Integer.parseInt(text);
                    }
                    else if ("panel_name".equalsIgnoreCase(tagName)) {
                        // An empty panel_name leaves the existing device name in place.
                        if (!TextUtils.isEmpty(text))
                            setName(text);
                    }
                    else if ("has_fire".equalsIgnoreCase(tagName)) {
                        _hasFire = Boolean.parseBoolean(text);
                    }
                    else if ("has_medical".equalsIgnoreCase(tagName)) {
                        _hasMedical = Boolean.parseBoolean(text);
                    }
                    else if ("has_police".equalsIgnoreCase(tagName)) {
                        _hasPolice = Boolean.parseBoolean(text);
                    }
                    else if ("has_panic".equalsIgnoreCase(tagName)) {
                        _hasPanic = Boolean.parseBoolean(text);
                    }
                    else if ("code_required_to_arm".equalsIgnoreCase(tagName)) {
                        _needCodeToArm = Boolean.parseBoolean(text);
                    }
                    else if ("code_required_to_clear".equalsIgnoreCase(tagName)) {
                        _needCodeToClear = Boolean.parseBoolean(text);
                    }
                    else if ("arm_types".equalsIgnoreCase(tagName)) {
                        // For example, "HOME, AWAY" becomes ["HOME", "AWAY"].
                        _armTypes = parseCSV(text);
                    }
                    else if ("functions".equalsIgnoreCase(tagName)) {
                        _functions = parseCSV(text);
                    }
                    else if ("star_label".equalsIgnoreCase(tagName)) {
                        _starLabel = text;
                    }
                    else if ("pound_label".equalsIgnoreCase(tagName)) {
                        _poundLabel = text;
                    }
                    else if ("supports_virtual_keypad".equalsIgnoreCase(tagName)) {
                        _supportsKeyPress = Boolean.parseBoolean(text);
                    }
                    else if ("label".equalsIgnoreCase(tagName)) {
                        _programLabels[locationId] = text;
                    }
                    else if ("visible".equalsIgnoreCase(tagName)) {
                        _programVisible[locationId] = Boolean.parseBoolean(text);
                    }
                    else if ("allow_remote_disarming".equalsIgnoreCase(tagName)) {
                        _allow_remote_disarming = Boolean.parseBoolean(text);
                    }
                    else {
                        Ln.w(TAG, "Unprocessed tag in setup <%s>", tagName);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("c4soap"))
                        return;
                    tagName = "";
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Rebuilds the zone list under its lock, so readers never see a half-filled list. Each zone
     * tag starts a new ZoneInfo, and later field tags fill in the most recent one.
     */
    private void parseZones(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text, tagName;
        tagName = "";
        int eventType = parser.next();

        synchronized (mInitialZones) {
            mInitialZones.clear();

            ZoneInfo current = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("zone")) {
                            current = new ZoneInfo();
                            mInitialZones.add(current);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        if (tagName.equalsIgnoreCase("id")) {
                            current.ZoneID = Integer.parseInt(text);
                        }
                        else if (tagName.equalsIgnoreCase("type_id")) {
                            current.ZoneTypeId = Integer.parseInt(text);
                        }
                        else if (tagName.equalsIgnoreCase("name")) {
                            current.ZoneName = text;
                        }
                        else if (tagName.equalsIgnoreCase("room_name")) {
                            current.RoomName = text;
                        }
                        else if (tagName.equalsIgnoreCase("room_id")) {
                            current.RoomID = Integer.parseInt(text);
                        }
                        else if (tagName.equalsIgnoreCase("can_control")) {
                            current.canToggle = Boolean.parseBoolean(text);
                        }
                        else if (tagName.equalsIgnoreCase("is_open")) {
                            current.isOpen = Boolean.parseBoolean(text);
                        }
                        else if (tagName.equalsIgnoreCase("is_bypassed")) {
                            current.bypassed = Boolean.parseBoolean(text);
                        }
                        else if (tagName.equalsIgnoreCase("can_bypass")) {
                            current.canBypass = Boolean.parseBoolean(text);
                        }
                        else if (tagName.equalsIgnoreCase("is_chimeable")) {
                            current.isChimeable = Boolean.parseBoolean(text);
                        }
                        else {
                            Ln.w(TAG, "Unprocessed tag in zones <%s>", tagName);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("c4soap"))
                            return;
                        tagName = "";
                        break;
                }
                eventType = parser.next();
            }
        }
    }

    private void retrieveInterfaceId() {
        // ANDROID_ID gives an identifier for this app installation; it stays the same across
        // calls, so reading it again gives the same value.
        this._interfaceId = Settings.Secure.getString(_applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns false without sending when there is no director; any exception is logged and also
     * yields false.
     */
    private boolean sendAsync(String command, String data) {
        try {
            if (_director != null) {
                return sendCommand(command, true, false, data);
            }
        } catch (Exception e) {
            Ln.e(TAG, e);
        }
        return false;
    }

    /**
     * Builds one STRING parameter plus InterfaceID. The argument is appended through its string
     * conversion, so a null becomes "null".
     */
    private boolean sendCommand(String command, String paramName, CharSequence arg) {
        String data = "<param><name>" + paramName + "</name><value type=\"STRING\"><static>" + arg + "</static></value></param><param><name>InterfaceID</name><value type=\"STRING\"><static>" + _interfaceId + "</static></value></param>";
        return sendAsync(command, data);
    }

    /**
     * Same as sendCommand, but the value is typed INT.
     */
    private boolean sendCommandInt(String command, String paramName, int arg) {
        String data = "<param><name>" + paramName + "</name><value type=\"INT\"><static>" + arg + "</static></value></param><param><name>InterfaceID</name><value type=\"STRING\"><static>" + _interfaceId + "</static></value></param>";
        return sendAsync(command, data);
    }

    /**
     * The state is read into a local once, so the offline check uses a single snapshot. text must
     * be non-null when the panel is not offline.
     */
    private void setDisplayText(String text) {
        String state = _currentState;
        if (state != null && state.equalsIgnoreCase(OFFLINE)) {
            // an offline panel shows no text
            _displayText1 = "";
            _troubleText = "";
            return;
        }

        // the text after the first newline is the trouble text
        int nldex = text.indexOf('\n');
        // Only the first newline splits. For example, "Ready\nLow battery" gives "Ready" and "Low
        // battery", while "a\nb\nc" gives "a" and "b\nc".
        if (nldex >= 0) {
            _troubleText = text.substring(nldex + 1);
            _displayText1 = text.substring(0, nldex);
        }
        else {
            _displayText1 = text;
            _troubleText = "";
        }
    }

    /**
     * Maps null to "" and returns any other string unchanged.
     */
    public static String toString(String string) {
        return string != null ? string : "";
    }
    
    /**
     * Gates every audio path; this class returns false, so chimes and status sounds stay off
     * unless a subclass overrides it.
     */
    public boolean isInWall() {
        return false;
    }

    /**
     * Plain holder filled by parseZones. isOpen and bypassed are later changed in place by
     * zone_state updates.
     */
    public static class ZoneInfo {
        public int ZoneID, ZoneTypeId, RoomID;
        public String ZoneName, RoomName;
        public boolean bypassed, canBypass, isOpen, canToggle, isChimeable;

        public ZoneInfo() {
            isChimeable = false;
        }

        public int getZoneID() {
            return ZoneID;
        }
    }

    public interface ZoneInfoChanged {
        void ZoneInfoChanged(ZoneInfo zoneInfo);
    }

    public interface ZoneListener {
        public void onZoneUpdate(ZoneInfo zoneInfo);
    }

    /**
     * Plain holder filled by parsePartitions; partitions reported as disabled are dropped from the
     * list.
     */
    public static class PartitionInfo {
        public int PartitionID, ProxyID;
        public String PartitionName;
        public boolean Selected, Enabled;
    }

    /**
     * Event-style parser for the capabilities XML. parse drives the pull loop and calls the did*
     * hooks. Text is gathered in one builder, which every tag boundary resets, and the open
     * keypad/basic/other section decides where a finished button is stored.
     */
    protected class CapabilitiesParser {
        // xml parser backing vars
        protected StringBuilder _currentTextBuilder;
        protected boolean _parseCurrentTagText;

        SecuritySystemButton _currentButton;

        boolean _parsingKeypadButtons = false;
        boolean _parsingBasicButtons = false;
        boolean _parsingOtherButtons = false;
        boolean _parsingDisplayType;

        public void didEndParsing(XmlPullParser parser) {
        }

        /**
         * At the end of a button, the finished button goes to the collection of the open section;
         * with no section open, it is dropped. Field tags copy the gathered text into the current
         * button, and the builder is cleared at the end.
         */
        public void didEndTag(String tagName, XmlPullParser parser) {
            try {
                if (tagName.equalsIgnoreCase("button")) {
                    if (_currentButton != null) {
                        if (_parsingKeypadButtons) {
                            addKeypadButton(_currentButton);
                        }
                        else if (_parsingBasicButtons) {
                            addBasicButton(_currentButton);
                        }
                        else if (_parsingOtherButtons) {
                            addOtherButton(_currentButton);
                        }
                        _currentButton = null;
                    }
                }
                else if (tagName.equalsIgnoreCase("keypad")) {
                    _parsingKeypadButtons = false;
                }
                else if (tagName.equalsIgnoreCase("other")) {
                    _parsingOtherButtons = false;
                }
                else if (tagName.equalsIgnoreCase("id")) {
                    if (_currentButton != null && _currentTextBuilder != null) {
                        _currentButton.setId(Integer.parseInt(_currentTextBuilder.toString()));
                    }
                }
                else if (tagName.equalsIgnoreCase("button_text")) {
                    if (_currentButton != null && _currentTextBuilder != null) {
                        _currentButton.setText(_currentTextBuilder.toString());
                    }
                }
                else if (tagName.equalsIgnoreCase("location")) {
                    // Location and width inside a display_type block are skipped so that they do
                    // not overwrite the button's own values.
                    if (!_parsingDisplayType && _currentButton != null && _currentTextBuilder != null) {
                        _currentButton.setLocation(_currentTextBuilder.toString());
                    }
                }
                else if (tagName.equalsIgnoreCase("width")) {
                    if (!_parsingDisplayType && _currentButton != null && _currentTextBuilder != null) {
                        String buffer = _currentTextBuilder.toString();
                        if (buffer != null && buffer.length() > 0) {
                            _currentButton.setWidth(Integer.parseInt(buffer));
                        }
                        else {
                            // An empty width element means a width of 1.
                            _currentButton.setWidth(1);
                        }
                    }
                }
                else if (tagName.equalsIgnoreCase("display_type")) {
                    _parsingDisplayType = false;
                }

                _currentTextBuilder.setLength(0);
            } catch (Exception e) {
                Ln.e(TAG, e);
            }
        }

        /**
         * Appends rather than replaces, because one element's text can arrive as several TEXT
         * events.
         */
        public void didFindText(XmlPullParser parser) {
            try {
                if (_parseCurrentTagText) {
                    String text = parser.getText();
                    _currentTextBuilder.append(text);
                }
            } catch (Exception e) {
                Ln.e(TAG, e);
            }
        }

        public void didStartParsing(XmlPullParser parser) {
            try {
                if (_currentTextBuilder == null) {
                    _currentTextBuilder = new StringBuilder("");
                }
                else {
                    _currentTextBuilder.setLength(0);
                }

                _parseCurrentTagText = false;
            } catch (Exception e) {
                Ln.e(TAG, e);
            }
        }

        /**
         * Each section tag turns on its own mode and turns off the other two, so only one
         * collection receives buttons at a time. Every start tag also enables text collection and
         * clears the builder.
         */
        public void didStartTag(String tagName, XmlPullParser parser) {
            try {
                if (tagName.equalsIgnoreCase("button")) {
                    _currentButton = new SecuritySystemButton();
                }
                else if (tagName.equalsIgnoreCase("keypad")) {
                    _parsingKeypadButtons = true;
                    _parsingBasicButtons = false;
                    _parsingOtherButtons = false;
                }
                else if (tagName.equalsIgnoreCase("basic")) {
                    _parsingKeypadButtons = false;
                    _parsingBasicButtons = true;
                    _parsingOtherButtons = false;
                }
                else if (tagName.equalsIgnoreCase("other")) {
                    _parsingKeypadButtons = false;
                    _parsingBasicButtons = false;
                    _parsingOtherButtons = true;
                }
                else if (tagName.equalsIgnoreCase("display_type")) {
                    this._parsingDisplayType = true;
                }
                setParseCurrentTag(true);
            } catch (Exception e) {
                Ln.e(TAG, e);
            }
        }

        /**
         * Starts from the parser's current event, so a freshly set input begins at START_DOCUMENT.
         * The method stops at the end of the document or at </c4soap>. Pull-parser errors are
         * logged; an IOException is passed to the caller.
         */
        public void parse(XmlPullParser parser) throws IOException {
            // basic buttons are indexed from the start of each parse
            _basicIndex = 0;
            try {
                if (_currentTextBuilder == null) {
                    _currentTextBuilder = new StringBuilder("");
                }
                _parseCurrentTagText = false;
                didStartParsing(parser);

                String tagName;
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        didStartTag(parser.getName(), parser);
                    }
                    else if (eventType == XmlPullParser.END_TAG) {
                        tagName = parser.getName();
                        didEndTag(tagName, parser);
                        if (tagName.equalsIgnoreCase("c4soap")) {
                            break;
                        }
                    }
                    else if (eventType == XmlPullParser.TEXT) {
                        didFindText(parser);
                    }
                    eventType = parser.next();
                }
                didEndParsing(parser);
            } catch (XmlPullParserException e) {
                Ln.e(TAG, e);
            }
        }

        /**
         * Clearing here means that, after any start tag, the builder holds only text read since
         * that tag.
         */
        protected void setParseCurrentTag(boolean parseThis) {
            _parseCurrentTagText = parseThis;
            _currentTextBuilder.setLength(0);
        }
    }

    /**
     * Inner, not static, so pressButton sends through the owning panel and includes that panel's
     * interface id.
     */
    @Deprecated
    public class SecuritySystemButton {
        protected int _id;
        protected String _location;
        protected String _text;
        protected int _width;

        public int getId() {
            return _id;
        }

        public String getLocation() {
            return _location;
        }

        public String getText() {
            return _text;
        }

        public int getWidth() {
            return _width;
        }

        /**
         * Sends this button's id as an INT ButtonID; it returns false when there is no director or
         * the send fails.
         */
        public boolean pressButton() {
            return sendCommandInt("BUTTON_PRESS", "ButtonID", _id);
        }

        public void setId(int id) {
            _id = id;
        }

        public void setLocation(String location) {
            _location = location;
        }

        public void setText(String text) {
            _text = text;
        }

        public void setWidth(int width) {
            this._width = width;
        }

        @Override
        public String toString() {
            return new StringBuilder().append("SecurityButton [_id=").append(_id).append(", _text=").append(_text).append(", _location=").append(_location).append(", _width=").append(_width).append("]").toString();
        }
    }
}
