/*
 * Keeps a hospitality room's state (check-in flag, guest name, welcome message, formatted room
 * name), the touch-screen screensaver delay and the outside temperature, and fills them from two
 * paths. getUpdatedInfo asks the device for room state, navigator settings and temperature. The
 * replies are pulled event by event in onDeviceCommandResult, while pushed variable updates arrive
 * in onDataToUI as a map from tag to value. Both paths write the same fields and announce changes
 * by posting the nested event classes on the shared bus. Callers read the results through the
 * getters, and getOutdoorTemperature converts to Celsius on request.
 */
package com.galdetix.director.device.hospitality;

import android.app.Application;
import android.text.TextUtils;

import util.text.log.format.LogFormat;

import com.galdetix.bus.BusProvider;
import com.galdetix.director.Control4;
import com.galdetix.director.R;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.Variable;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.factory.BroadcastFactory;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.IntegerUtil;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HospitalityAgent extends DirectorDevice {
    private static final String TAG = "HospitalityAgent";

    /**
     * Sentinel for an outside temperature that has not been received. getOutdoorTemperature
     * returns it unchanged in either unit.
     */
    public static final int TEMPERATURE_UNKNOWN = 999;

    /**
     * Placeholder text the device sends while it is still fetching the weather. Both parsers skip
     * it, so the stored temperature keeps its previous value.
     */
    private static final String RETREIVING_WEATHER = "Requesting outside temperature";
    private static final String NAVIGATOR_SETTINGS_TAG = "navigator_settings";
    private static final String ROOM_STATE_TAG = "room_state";
    private static final String ROOM_STATE_CHANGED_TAG = "room_state_changed";
    private static final String OUTSIDE_TEMPERATURE_TAG = "outside_temperature";

    @Inject private PreferenceService _preferenceService;
    @Inject private Application _context;

    private String m_strRoomName = "";
    /**
     * Starts false and changes only on a non-empty checked_in value, so an update without that
     * field keeps the previous check-in state.
     */
    private Boolean m_bCheckedIn = false;
    private String m_strCustomerName = "";
    private String m_strWelcomeMessage = "";
    /**
     * Holds the delay from Res_800x480_screensaver_delay. A change event is posted only when a new
     * value differs from this one.
     */
    private int m_nScreensaverDelay = 5;
    private int m_nOutdoorTemperature = TEMPERATURE_UNKNOWN;

    /**
     * Builds a synchronous SendToDeviceCommand addressed to this device's id, expecting a
     * SendToDeviceResponseType reply and tagged with this device as metadata, and returns the
     * director's send result. It returns false without sending when no director is attached, and
     * it logs and returns false if building or sending throws.
     */
    private boolean sendDeviceCommand(String strCommand) {
        try {
            if (_director == null) {
                return false;
            }
            SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
            command.setAsync(false);
            command.setDeviceOrRoomID(getId());
            command.setCommand(strCommand);
            command.setExpectsResponse(true);
            command.setResponseType(Control4.SendToDeviceResponseType);
            command.addMetaData("device", this);
            return _director.sendCommand(command);
        } catch (Exception e) {
            Ln.e(e);
            return false;
        }
    }

    public Boolean getCheckedIn() {
        return m_bCheckedIn;
    }

    public String getCustomerName() {
        return m_strCustomerName;
    }

    /***
     * Get the current Outdoor Temperature in either farenheight or celcius.
     *
     * @param isCelcius True for degrees celcius
     * @return the temperature in the requested units, or TEMPERATURE_UNKNOWN
     */
    public int getOutdoorTemperature(boolean isCelcius) {
        // The stored value is Fahrenheit. Integer arithmetic truncates toward zero before the
        // floor call: 50 gives 18*5/9 = 10, 33 gives 5/9 = 0, and 20 gives -60/9 = -6.
        if (isCelcius && m_nOutdoorTemperature != TEMPERATURE_UNKNOWN) {
            int temperatureInCelcius = (m_nOutdoorTemperature - 32) * 5 / 9;
            return (int)Math.floor(temperatureInCelcius);
        }
        return m_nOutdoorTemperature;
    }

    public String getRoomName() {
        return m_strRoomName;
    }

    public int getScreensaverDelay() {
        return m_nScreensaverDelay;
    }

    @Override
    public void getUpdatedInfo() {
        // Ask the agent for the room settings, navigator settings, and weather info
        super.getUpdatedInfo();

        // These requests are answered through onDeviceCommandResult, which recognises each reply
        // by its tags rather than by the command that was sent.
        sendCommandWithResponse("GET_ROOM_STATE");
        sendCommandWithResponse("GET_NAVIGATOR_SETTINGS");
        sendCommandWithResponse("GET_OUTSIDE_TEMPERATURE");

        // Sets the clear-web-cache preference flag. A room-state change pushed through onDataToUI
        // sets the same flag.
        _preferenceService.setShouldClearWebCache(true);
    }

    public String getWelcomeMessage() {
        return m_strWelcomeMessage;
    }

    @Override
    public void onDataToUI(Variable variable, boolean bInitialLoad) {
        if ( null == variable ) { return; }

        // Keys are XML tag names and values are their text. The blocks below each act only when
        // their marker tag is present, so one map can carry more than one kind of update.
        Map<?, ?> mapData = variable.getXmlTagsAndValues();

        if ( mapData.containsKey(OUTSIDE_TEMPERATURE_TAG) ) {
            String strValue = (String) mapData.get(OUTSIDE_TEMPERATURE_TAG);
            // Drop any decimal part of the temperature
            if (strValue != null && !strValue.equals(RETREIVING_WEATHER)) {
                // Only the part before the first dot is parsed, so "72.6" becomes 72, and
                // TEMPERATURE_UNKNOWN is passed as the fallback. The event is posted whenever this
                // line runs, even if the value is unchanged.
                m_nOutdoorTemperature = IntegerUtil.parseInt(strValue.split("\\.")[0], TEMPERATURE_UNKNOWN);
                BusProvider.getBus().post(new HospitalityTempChangedEvent(m_nOutdoorTemperature));
            }
        }

        if ( mapData.containsKey(ROOM_STATE_CHANGED_TAG) ) {
            // Walks every entry of the map, not just the room fields. Keys that match none of the
            // five names leave tag at -1 and are ignored.
            Iterator<? extends Map.Entry<?, ?>> iterator = mapData.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<?, ?> entry = iterator.next();
                String strValue = entry.getValue().toString();
                String strKey = entry.getKey().toString();
                // The string switch maps a key to a small code, and the second switch acts on that
                // code. building is recognised but stored nowhere.
                int tag = -1;

                switch (strKey) {
                    case "checked_in":
                        tag = 0;
                        break;
                    case "building":
                        tag = 1;
                        break;
                    case "room":
                        tag = 2;
                        break;
                    case "customer_name":
                        tag = 3;
                        break;
                    case "welcome_message":
                        tag = 4;
                        break;
                }
                switch (tag) {
                    case 0: {
                        if (!TextUtils.isEmpty(strValue)) {
                            m_bCheckedIn = BooleanUtil.parseBoolean(strValue);
                        }
                        break;
                    }
                    case 1:
                        break;
                    case 2:
                        // The room value is inserted into the localized dir_hosp_room format
                        // string, so the stored name is display text rather than the raw value.
                        m_strRoomName = (strValue == null ? "" :   _context.getString(R.string.dir_hosp_room, strValue));
                        break;
                    case 3:
                        m_strCustomerName = (strValue == null ? "" : strValue);
                        break;
                    case 4:
                        m_strWelcomeMessage = (strValue == null ? "" : strValue);
                        break;
                }
                // Each entry is removed once it has been processed
                iterator.remove();
            }
            // Runs after the loop, so the clearing applies whatever order checked_in,
            // customer_name and welcome_message appeared in.
            if ( !m_bCheckedIn ) {
                m_strCustomerName = "";
                m_strWelcomeMessage = "";
            }
            _preferenceService.setShouldClearWebCache(true);
            // Broadcasts the CLOSE_ACTIVITY action through the application context, then posts the
            // settings event so listeners can reread the getters.
            BroadcastFactory.getInstance().broadcast(_applicationContext, "com.galdetix.module.CLOSE_ACTIVITY");
            BusProvider.getBus().post(new HospitalitySettingsChangedEvent());
        }

        // The room-state loop removes every entry it visits, so this check only sees navigator
        // settings in a map that had no room_state_changed tag.
        if ( mapData.containsKey(NAVIGATOR_SETTINGS_TAG) ) {
            int nScreenSaverDelay = -1;
            if ( mapData.containsKey("Res_800x480_screensaver_delay")) {
                // 0 is passed as the fallback, and 0 passes the check below. The value stays -1
                // only when the key is absent, so a missing delay never overwrites the stored one.
                nScreenSaverDelay = IntegerUtil.parseInt((String)mapData.get("Res_800x480_screensaver_delay"),0);
                Ln.d(LogFormat.concatInt("TouchScreen Screensaver Delay: ", nScreenSaverDelay));
            }
            if (nScreenSaverDelay >= 0 && nScreenSaverDelay != m_nScreensaverDelay) {
                m_nScreensaverDelay = nScreenSaverDelay;
                BusProvider.getBus().post(new HospitalityScreensaverDelayChangedEvent(m_nScreensaverDelay));
            }
        }
    }

    @Override
    public void onDeviceCommandResult(XmlPullParser xmlParser, Command cmdCurrent) {
        // strTag routes TEXT events. The two flags record whether the parser is inside
        // navigator_settings or room_state, so child tags are read in the right context.
        String strTag = null;
        String strText = null;
        boolean bInNavSettings = false; // Parsing "screen saver" for navigator
        boolean bInRoomState = false; // In "room state" entry
        int nScreenSaverDelay = -1;

        try {
            // Read until the end of the document, the c4soap end tag, or the outside temperature
            while (true) {
                boolean done = false;
                // Each pass consumes one parser event. The loop ends at END_DOCUMENT, at the
                // c4soap end tag, or after text inside outside_temperature, through done.
                int eventType = xmlParser.next();

                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // strTag keeps the name of the most recent start tag until an end tag
                        // clears it, and TEXT events are routed by it.
                        strTag = xmlParser.getName();
                        Ln.v(strTag);
                        switch (strTag) {
                            case NAVIGATOR_SETTINGS_TAG:
                                bInNavSettings = true;
                                break;
                            case ROOM_STATE_TAG:
                                bInRoomState = true;
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        strTag = xmlParser.getName();
                        if (strTag.equalsIgnoreCase("c4soap"))
                            done = true;
                        else switch (strTag) {
                            case NAVIGATOR_SETTINGS_TAG:
                                bInNavSettings = false;
                                break;
                            case ROOM_STATE_TAG:
                                // At the close of room_state the check-in rule is applied once,
                                // after all children have been read, and then listeners are
                                // notified.
                                if ( !m_bCheckedIn ) {
                                    m_strCustomerName = "";
                                    m_strWelcomeMessage = "";
                                }
                                BusProvider.getBus().post(new HospitalitySettingsChangedEvent());
                                bInRoomState = false;
                                break;
                        }
                        // Clearing the tag after every end tag keeps whitespace text between
                        // elements from being taken as the previous element's value.
                        strTag = "";
                        break;
                    case XmlPullParser.TEXT:
                        strText = xmlParser.getText();
                        Ln.v(strText);
                        if (bInNavSettings) {
                            switch (strTag) {
                                // Unlike onDataToUI, any parsed value, including the 0 fallback,
                                // is applied when it differs from the stored delay.
                                case "Res_800x480_screensaver_delay":
                                    nScreenSaverDelay = IntegerUtil.parseInt(strText, 0);
                                    if (nScreenSaverDelay != m_nScreensaverDelay) {
                                        m_nScreensaverDelay = nScreenSaverDelay;
                                        Ln.d("TouchScreen Screensaver Delay: " + m_nScreensaverDelay);
                                        BusProvider.getBus().post(new HospitalityScreensaverDelayChangedEvent(m_nScreensaverDelay));
                                    }
                                    break;

                                case "os_screensaver_delay":
                                    // This value goes only into the local variable and is neither
                                    // stored nor posted.
                                    nScreenSaverDelay = IntegerUtil.parseInt(strText, 0);
                                    break;
                            }
                        } else if (bInRoomState) {
                            switch (strTag) {
                                case "checked_in": {
                                    if (!TextUtils.isEmpty(strText)) {
                                        m_bCheckedIn = BooleanUtil.parseBoolean(strText);
                                    }
                                    break;
                                }
                                case "building":
                                    break;
                                case "room":
                                    m_strRoomName = (strText == null ? ""
                                                                   : _context.getString(R.string.dir_hosp_room, strText));
                                    break;
                                case "customer_name":
                                    m_strCustomerName = (strText == null ? ""
                                                                         : strText);
                                    break;
                                case "welcome_message":
                                    m_strWelcomeMessage = (strText == null ? ""
                                                                           : strText);
                                    break;
                            }
                        } else if ( strTag.equals(OUTSIDE_TEMPERATURE_TAG)) {
                            // Uses the same first-dot truncation as onDataToUI. done is set even
                            // when the text is skipped, so reading stops after the first text of
                            // outside_temperature.
                            if (strText != null && !TextUtils.isEmpty(strText) && !strText.equals(RETREIVING_WEATHER)) {
                                m_nOutdoorTemperature = IntegerUtil.parseInt(strText.split("\\.")[0], TEMPERATURE_UNKNOWN);
                                BusProvider.getBus().post(new HospitalityTempChangedEvent(m_nOutdoorTemperature));
                            }
                            done = true;
                        }
                        break;
                }
                if (done)
                    break;
            }
        } catch (XmlPullParserException e) {
            // Errors are logged and swallowed. Fields already set before the failure keep their
            // new values.
            Ln.e(TAG, e, "Problem with pull parser");
        } catch (Exception e) {
            Ln.e(TAG, e);
        }
    }

    /**
     * Event to tell the UI that we've have changed screen saver delay
     */
    public class HospitalityScreensaverDelayChangedEvent {
        /**
         * The delay copied from m_nScreensaverDelay when the event was posted.
         */
        public int duration;

        public HospitalityScreensaverDelayChangedEvent(int duration) {
            this.duration = duration;
        }
    }

    /**
     * Event to tell the UI that we've have outside temperature data.
     */
    public class HospitalityTempChangedEvent {
        /**
         * The Fahrenheit value the agent had stored when the event was posted.
         */
        public int temperature;

        public HospitalityTempChangedEvent(int temperature) {
            this.temperature = temperature;
        }
    }

    /**
     * Event to tell the UI that we've have data about customer Name, Welcome message, Etc.
     */
    public class HospitalitySettingsChangedEvent {
    }

}
