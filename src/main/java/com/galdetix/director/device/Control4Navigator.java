/*
 * Models a navigator device on the Director and turns its variable updates into app actions.
 * onDataToUI looks at which key a variable carries and sends it down a single path: popup, status,
 * URI and announcement variables are parsed and become broadcasts or listener calls, while the
 * layout, passthrough and cache keys change local state. Local state includes the last status
 * message, the passthrough flag, the home layout mode and the visibility flag, and UI code reads
 * it through getters. registerForEvents asks for the state with GET_STATE, and
 * onDeviceCommandResult reads home_layout_mode from command replies. showNavigator, hideNavigator
 * and scaleNavigator send display commands.
 */
package com.galdetix.director.device;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;

import com.galdetix.bus.BusProvider;
import com.galdetix.director.command.Command;
import com.galdetix.director.data.Room;
import com.galdetix.director.data.Variable;
import com.galdetix.director.parser.HashParser;
import com.galdetix.director.parser.ParserFactory;
import com.galdetix.factory.BroadcastFactory;
import com.galdetix.intercom.IntercomSession;
import com.galdetix.intercom.IntercomSessionProvider;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.C4Uri;
import com.galdetix.util.IntegerUtil;
import com.galdetix.util.Ln;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import javax.inject.Inject;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Control4Navigator extends DirectorDevice {

    private static final String CLEAR_STATUS = "clear_status";

    private static final String HIDE_POPUP = "hide_popup";

    private static final String IMAGE_URL = "image_url";

    private static final String MESSAGE = "message";

    private static final String PASSTHROUGH_ENABLED = "passthrough_enabled";

    private static final String SET_STATUS = "set_status";

    private static final String SHOW_OK = "show_ok";

    private static final String SHOW_POPUP = "show_popup";

    private static final String SIZE = "size";
    private static final String TAG = "NavigatorDevice";

    /**
     * HOME_LAYOUT_COP is also the fallback whenever a home_layout_mode value cannot be parsed as
     * an integer.
     */
    public static final int HOME_LAYOUT_COP = 1;
    public static final int HOME_LAYOUT_GRID = 2;
    
    /**
     * Posted on the bus only when a home_layout_mode variable arrives in onDataToUI, not when the
     * mode comes from a command reply. The class is a non-static inner class, so each instance
     * holds a reference to its navigator.
     */
    public class NavigatorLayoutChangedEvent {
        public int mode;

        public NavigatorLayoutChangedEvent(int propMode) {
            mode = propMode;
        }
    }

    /**
     * Called only to hide a popup. Showing a popup goes out as a broadcast instead.
     */
    public interface NotificationListener {
        public void hidePopup();
    }

    /**
     * Receives set_status messages and clear_status requests that come from onDataToUI.
     */
    public interface StatusNotificationListener {
        public void hideMessage();

        public void showMessage(String status);
    }

    @Inject
    protected PreferenceService _preferenceService;

    /**
     * Starts empty, is replaced by each set_status message and is reset to empty by clear_status.
     * A listener attached later can read the current status from here.
     */
    private String _lastStatusMessage = "";

    private String _licenseGuid;

    private NotificationListener _notificationListener;

    private boolean _passthroughEnabled = false;

    private boolean _navigatorVisible = true;

    /**
     * -1 means no room has been recorded. Only setLastControlledRoomId changes it.
     */
    private int _lastControlledRoomId = -1;
    private int _homeLayoutMode = HOME_LAYOUT_COP;
    /**
     * Only getSecurityChimeLevel reads this; nothing in this class changes the initial 80.
     */
    private int _securityChimeLevel = 80;

    private StatusNotificationListener _statusListener;

    public Control4Navigator() {
        _homeLayoutMode = HOME_LAYOUT_COP;
    }

    /**
     * Needs a url tag, and logs and returns without broadcasting if it is missing. Each optional
     * tag is added to the extras only when it passes its check, so the broadcast carries only
     * values that validated.
     */
    private void dispatchAnnouncementAudio(Variable var) {
        String audioURL = var.getXMLTagValue("url");
        String audioVol = var.getXMLTagValue("volume");
        String audioTimestamp = var.getXMLTagValue("timestamp");
        String audioMaxTime = var.getXMLTagValue("maxtime");
        String audioId = var.getXMLTagValue("id");

        if (audioURL == null) {
            Ln.e(TAG, "Cannot play announcement, no url given.");
            return;
        }

        Bundle extras = new Bundle();
        // The url tag is a path that gets appended to the Director base URL.
        extras.putString("url", _director.getBaseDirectorURL() + audioURL);

        if (audioTimestamp != null && !audioTimestamp.isEmpty()) {
            extras.putString("timestamp", audioTimestamp);
        }

        // A volume outside 0 to 100 is left out of the extras, and so is the -1 default used for a
        // missing or unparsable value. For example, "150" is dropped and "40" is sent as 40.
        int vol = IntegerUtil.parseInt(audioVol, -1);
        if (vol >= 0 && vol <= 100) {
            extras.putInt("volume", vol);
        }

        if (audioMaxTime != null && !audioMaxTime.isEmpty()) {
            // A maxtime of zero or less, or one that cannot be parsed, is dropped.
            int maxtime = IntegerUtil.parseInt(audioMaxTime, -1);
            if (maxtime > 0) {
                extras.putInt("maxtime", maxtime);
            }
        }
        
        if (audioId != null && !audioId.isEmpty()) {
        	extras.putString("id", audioId);
        }

        BroadcastFactory.getInstance().broadcast(_applicationContext, "com.galdetix.event.ANNOUNCEMENT_PLAY_AUDIO", -1, extras, null);
    }

    /**
     * Expects a value shaped like an open tag plus a closing tag, for example <p
     * message="a<b"></p>. It escapes the raw characters inside the open tag, hands the rebuilt
     * string to a pull parser and reads the attributes of the first start tag into the popup
     * broadcast.
     */
    private void dispatchPopupNotification(Variable popup) {
        try {
            XmlPullParser parser = Xml.newPullParser();

            String xmlString = popup.getValue();
            // The last '<' marks the closing tag. Everything between the first character and the
            // '>' just before it is the open tag's content, so for <p message="a<b"></p> the
            // content is p message="a<b". If the value has no '<' after position 1, substring
            // throws, the general catch logs it and no popup is shown.
            int ind = xmlString.lastIndexOf("<");
            String popupView = xmlString.substring(1, ind - 1);

            // Escape & then <> characters
            popupView = popupView.replaceAll("(?!(&quot;))&", "&amp;");
            // Line breaks become "&amp;#10". The parser turns this back into the literal text
            // "&#10", which the message branch below converts to "\n".
            popupView = popupView.replaceAll("(\\r\\n|\\n\\r|\\r|\\n)", "&amp;#10");
            // This escapes the angle brackets inside attribute values so the open tag still parses
            // as a single element. In the example the content becomes p message="a&lt;b".
            popupView = popupView.replace("<", "&lt;");
            popupView = popupView.replace(">", "&gt;");

            // The closing tag is taken from the original string, so only the open tag's content
            // was escaped.
            xmlString = "<" + popupView + ">" + xmlString.substring(ind);

            StringReader reader = new StringReader(xmlString);
            parser.setInput(reader);

            int eventType = parser.next();
            Bundle extras = new Bundle();

            boolean foundMessage = false;

            // Only the first start tag carries the popup attributes
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    int numAttribs = parser.getAttributeCount();
                    for (int i = 0; i < numAttribs; i++) {
                        String attribName = parser.getAttributeName(i);
                        if (attribName.equals(IMAGE_URL)) {
                            String imageURL = parser.getAttributeValue(i);
                            extras.putString("com.galdetix.ui.PopupImageURL", imageURL);
                        } else if (attribName.equals(SIZE)) {
                            // A size that is not an integer throws NumberFormatException. The
                            // general catch logs it and the popup is not broadcast.
                            int size = Integer.parseInt(parser.getAttributeValue(i));
                            extras.putInt("com.galdetix.ui.PopupSize", size);
                        } else if (attribName.equals(SHOW_OK)) {
                            Boolean showOKButton = Boolean.parseBoolean(parser.getAttributeValue(i));
                            extras.putBoolean("com.galdetix.ui.PopupShowOK", showOKButton);
                        } else if (attribName.equals(MESSAGE)) {
                            String message = parser.getAttributeValue(i);
                            message = message.replace("&#10", "\n");
                            extras.putString("com.galdetix.ui.PopupMessageStr", message);
                            foundMessage = true;
                        }
                    }
                    // Stops the event loop after the first start tag, so attributes on any later
                    // element are ignored.
                    break;
                }
                eventType = parser.next();
            }

            // A popup is broadcast only when a message attribute was present. Image, size and OK
            // settings on their own are not enough.
            if (foundMessage && extras.getString("com.galdetix.ui.PopupMessageStr") != null) {
                BroadcastFactory.getInstance().broadcast(_applicationContext, "com.galdetix.event.ANNOUNCEMENT_SHOW_POPUP", -1, extras, null);
            }

        } catch (XmlPullParserException xppe) {
            Ln.e(TAG, xppe, "Problem popup parser");
        } catch (Exception e) {
            Ln.e(TAG, e);
        }
    }

    /**
     * Uses the same open-tag rewriting as the popup path, but escapes only '<' and '>', not '&' or
     * line breaks. The message attribute of the first start tag is stored as _lastStatusMessage
     * and passed to the status listener when one is set.
     */
    private void dispatchStatusNotification(Variable status) {
        try {
            XmlPullParser parser = Xml.newPullParser();

            String xmlString = status.getValue();
            int ind = xmlString.lastIndexOf("<");
            String statusView = xmlString.substring(1, ind - 1);

            statusView = statusView.replace("<", "&lt;");
            statusView = statusView.replace(">", "&gt;");
            xmlString = "<" + statusView + ">" + xmlString.substring(ind);

            StringReader reader = new StringReader(xmlString);
            parser.setInput(reader);

            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    int numAttribs = parser.getAttributeCount();
                    for (int i = 0; i < numAttribs; i++) {
                        String attribName = parser.getAttributeName(i);
                        if (attribName.equals(MESSAGE)) {
                            String message = parser.getAttributeValue(i);

                            if (message != null) {
                                // The message is stored even when no listener is attached, so
                                // getLastStatusMessage can return it later.
                                _lastStatusMessage = message;
                                if (_statusListener != null) {
                                    _statusListener.showMessage(message);
                                }
                            }
                            return;
                        }
                    }
                    // Only the first start tag is examined
                    return;
                default:
                    eventType = parser.next();
                    break;
                }
            }

        } catch (XmlPullParserException xppe) {
            Ln.e(TAG, xppe, "Problem status message parser");
        } catch (Exception e) {
            Ln.e(TAG, e);
        }
    }

    /**
     * Reads the path tag as a C4Uri. Only the Cameras category is handled; any other category is
     * logged and ignored.
     */
    private void dispatchUriNotification(Variable uri) {
        Ln.v(TAG, "URI: " + uri.getXMLTagValue("path"));
        C4Uri navigatorUri = new C4Uri(uri.getXMLTagValue("path"));
        Ln.v(TAG, "path: " + navigatorUri.getLocation());
        Ln.v(TAG, "category: " + navigatorUri.getCategory());
        if (navigatorUri.getCategory() == C4Uri.CategoryType.Cameras) {

            if (!canShowCamera()) {
                return;
            }

            int device = navigatorUri.getCategoryId();
            int timeOut = 0;
            String timeout = navigatorUri.getQueryParameter("timeout");
            if (timeout != null) {
                // A missing or unparsable timeout query parameter leaves timeOut at 0.
                timeOut = IntegerUtil.parseInt(timeout, 0);
            }

            // A category id of -1 or lower means there is no camera device to show, so nothing is
            // broadcast.
            if (device > -1) {
                Bundle extras = new Bundle();
                extras.putInt("com.galdetix.ui.DeviceId", device);
                extras.putInt("com.galdetix.ui.TIME_OUT", timeOut);// seconds to display
                extras.putBoolean("com.galdetix.ui.HIDE_CONTROLS", false);
                extras.putBoolean("com.galdetix.ui.VIEW_FULLSCREEN", true);
                extras.putBoolean("com.galdetix.ui.PAGE_FLIP", true);
                BroadcastFactory.getInstance().broadcast(_applicationContext, "com.galdetix.event.CAMERA_SHOW_FULL_SCREEN", -1, extras, null);
            }
        }

    }

    private boolean canShowCamera() {
    	return false;
    }

    private boolean isIntercomSessionRunning() {
        return IntercomSessionProvider.hasSessions()
                && IntercomSessionProvider.getSession().getCallState() != IntercomSession.CallState.ENDED;
    }

    private boolean isSecurityInEntryOrExitDelay() {
        Room room = _director.getProject().getCurrentRoom();
        int numSecDeviceInCurrentRoom = room.numSecurityDevices();
        for (int curDevice = 0; curDevice < numSecDeviceInCurrentRoom; ++curDevice) {
            Device dev = room.securityDeviceAt(curDevice);
            if (dev != null && dev.getDeviceType() == Device.DeviceType.securitySystemDeviceType) {
                for (SecuritySystem.PartitionInfo partition : ((SecuritySystem) dev).getPartitions()) {
                    SecuritySystem parition = (SecuritySystem) _director.getProject().deviceWithID(partition.ProxyID, true,
                            _director.getProjectDatabase());
                    if (parition != null) {
                        String state = parition.getCurrentState();
                        if (!TextUtils.isEmpty(state)) {
                            if (state.equalsIgnoreCase("ENTRY_DELAY") || state.equalsIgnoreCase("EXIT_DELAY")
                                    || state.equalsIgnoreCase("ALARM")) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs the base handling first. A "Device State" capability, matched without regard to case,
     * is parsed as XML, and its LicensedDeviceGuid is stored here and registered with the project.
     */
    @Override
    public void addCapability(String key, String value) {
        super.addCapability(key, value);

        try {
            if (key.equalsIgnoreCase("Device State")) {
                HashParser parser = ParserFactory.HashProvider.get();
                XmlPullParser xmlpull = XmlPullParserFactory.newInstance().newPullParser();
                xmlpull.setInput(new StringReader(value));

                parser.parse(xmlpull);

                HashMap<String, String> xmlTagValues = parser.getXmlTagsAndValues();

                if (xmlTagValues != null) {
                    String licensedDeviceGuid = xmlTagValues.get("LicensedDeviceGuid");
                    // If the tag is absent the GUID may be null, and it is still stored and
                    // registered as it is.
                    setLicenseGuid(licensedDeviceGuid);
                    _director.getProject().addNavigatorLicenseGuid(this, licensedDeviceGuid);
                }
            }

            // This check runs for every capability until a protocol id is known. It shares the try
            // block, so a parse failure above also skips it for that call.
            if (_protocolDeviceId == -1) {
                retrieveProtocolId();
            }
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    @Override
    public Device.DeviceType getDeviceType() {
        return Device.DeviceType.navigatorDeviceType;
    }

    public int getHomeLayoutMode() {
        return _homeLayoutMode;
    }
    
    public int getLastControlledRoomId() {
        return _lastControlledRoomId;
    }

    public String getLastStatusMessage() {
        return _lastStatusMessage;
    }

    public String getLicenseGuid() {
        return _licenseGuid;
    }

    public NotificationListener getNotificationCallListener() {
        return _notificationListener;
    }
    
    public int getSecurityChimeLevel() {
        return _securityChimeLevel;
    }

    public StatusNotificationListener getStatusNotificationCallListener() {
        return _statusListener;
    }
    
    /**
     * Follows the base refresh with a GET_STATE request. Command replies, including any
     * home_layout_mode they hold, are read in onDeviceCommandResult.
     */
    @Override
    public void getUpdatedInfo() {
        super.getUpdatedInfo();
        
        sendCommandWithResponse("GET_STATE");
    }

    /**
     * Returns false when there is no Director or when sending throws. The visibility flag is
     * cleared after any send that returns normally, even if sendCommand returned false.
     */
    public boolean hideNavigator() {
        boolean result = false;
        try {
            if (_director == null) {
                Ln.e(TAG, "No Director - unable to hide Navigator.");
            } else {
                Ln.d(TAG, "Hiding Navigator");

                result = sendCommand("SET_NAVIGATOR_HIDDEN", true, false);
                _navigatorVisible = false;
            }
        } catch (Exception e) {
            Ln.e(TAG, "Exception: ", e);
        }

        return result;
    }

    public boolean isNavigatorVisible() {
        return _navigatorVisible;
    }

    /**
     * Only the first matching key is handled, checked in this fixed order. A variable carrying
     * both show_popup and set_status shows only the popup. The update listener is notified for
     * every non-null variable, even one that matched no key.
     */
    @Override
    public void onDataToUI(Variable var, boolean enableEvents) {
        if (var == null) {
            return;
        }

        HashMap<String, String> varMap = var.getXmlTagsAndValues();

        if (varMap.containsKey(SHOW_POPUP)) {
            dispatchPopupNotification(var);
        } else if (varMap.containsKey(HIDE_POPUP)) {
            if (_notificationListener != null) {
                _notificationListener.hidePopup();
            }
        } else if (varMap.containsKey(SET_STATUS)) {
            dispatchStatusNotification(var);
        } else if (varMap.containsKey(CLEAR_STATUS)) {
            _lastStatusMessage = "";
            if (_statusListener != null) {
                _statusListener.hideMessage();
            }
        } else if (varMap.containsKey(PASSTHROUGH_ENABLED)) {
            String enabled = var.getXMLTagValue(PASSTHROUGH_ENABLED);
            _passthroughEnabled = BooleanUtil.parseBoolean(enabled);
        } else if (varMap.containsKey("home_layout_mode")) {
            // The parsed value is not checked against the two layout constants, so 3 would be
            // stored and posted as it is.
            _homeLayoutMode = IntegerUtil.parseInt(var.getXMLTagValue("home_layout_mode"), HOME_LAYOUT_COP);
            Ln.d(TAG, "Home layout mode set to:" + _homeLayoutMode);
            BusProvider.getBus().post(new NavigatorLayoutChangedEvent(_homeLayoutMode));
        } else if (varMap.containsKey("uri")) {
            Ln.d(TAG, "send_uri");
            dispatchUriNotification(var);
        } else if (varMap.containsKey("play_announcement")) {
            dispatchAnnouncementAudio(var);
        } else if (varMap.containsKey("clear_web_cache")) {
            // The flag is set before CLOSE_ACTIVITY is broadcast.
            _preferenceService.setShouldClearWebCache(true);
            BroadcastFactory.getInstance().broadcast(_applicationContext, "com.galdetix.module.CLOSE_ACTIVITY");
        }

        if (_onUpdateListener != null) {
            _onUpdateListener.onDeviceUpdated(this);
        }
    }

    /**
     * Reads events until the document ends or the c4soap end tag arrives. Unlike onDataToUI, a
     * layout change read here posts no NavigatorLayoutChangedEvent. Parse and IO errors are
     * logged, and the update listener is still notified.
     */
    @Override
    public void onDeviceCommandResult(XmlPullParser parser, Command command) {
        try {
            readLoop:
            while (true) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                switch (eventType) {
                case (XmlPullParser.START_TAG):
                    String tag = parser.getName();
                    switch (tag) {
                    case "uidevice_state":
                        // This element is not skipped, so the loop goes into its children. That is
                        // how a nested home_layout_mode element is reached.
                        break;
                    case "home_layout_mode":
                        // update the home layout mode
                        String homeLayoutMode = XmlParserUtils.readTag(parser, "home_layout_mode");
                        _homeLayoutMode = IntegerUtil.parseInt(homeLayoutMode, HOME_LAYOUT_COP);
                        break;
                    default:
                        // Any other element is skipped along with its whole subtree.
                        XmlParserUtils.skip(parser);
                        break;
                    }
                    break;
                case (XmlPullParser.END_TAG):
                    if (parser.getName().equalsIgnoreCase("c4soap")) {
                        // We have reached the end of the response
                        break readLoop;
                    }
                    break;
                }
            }
        } catch (XmlPullParserException xppe) {
            Ln.e(TAG, "Could not parse Media Service Proxy response, error: " + xppe.getMessage());
        } catch (IOException ioe) {
            Ln.e(TAG, "Error reading response string");
        }

        if (_onUpdateListener != null) {
            _onUpdateListener.onDeviceUpdated(this);
        }
    }

    public boolean passthroughEnabled() {
        return _passthroughEnabled;
    }

    /**
     * After registering, this asks for the current navigator state. The return value reflects only
     * the base registration.
     */
    @Override
    public boolean registerForEvents() {
        boolean retVal = super.registerForEvents();
        getUpdatedInfo();
        return retVal;
    }

    /**
     * The same guards and return rules as showNavigator apply, but no local state changes here.
     */
    public boolean scaleNavigator(boolean isScaled) {
        boolean result = false;
        try {
            if (_director == null) {
                Ln.e(TAG, "No Director - unable to scale Navigator.");
            } else {
                Ln.d(TAG, "Scaling Navigator: " + (isScaled ? "Scaled" : "Full"));

                result = sendCommand(isScaled ? "SET_NAVIGATOR_SCALE" : "SET_NAVIGATOR_FULL", true, false);
            }
        } catch (Exception e) {
            Ln.e(TAG, "Exception: ", e);
        }

        return result;
    }

    public void setLastControlledRoomId(int roomId) {
        _lastControlledRoomId = roomId;
    }
    
    public void setLicenseGuid(String guid) {
        _licenseGuid = guid;
    }

    /**
     * Passes showIfSame as false, so nothing is sent when the local flag already matches the
     * request.
     */
    public void setNavigatorVisible(boolean visible) {
        setNavigatorVisible(visible, false);
    }

    public void setNotificationListener(NotificationListener callListener) {
        _notificationListener = callListener;
    }

    public void setStatusNotificationListener(StatusNotificationListener listener) {
        _statusListener = listener;
    }

    /**
     * Sets the visibility flag only after a send that returns normally. A missing Director or a
     * thrown exception returns false and leaves the flag unchanged.
     */
    public boolean showNavigator() {
        boolean result = false;
        try {
            if (_director == null) {
                Ln.e(TAG, "No Director - unable to show Navigator.");
            } else {
                Ln.d(TAG, "Showing Navigator");

                result = sendCommand("SET_NAVIGATOR_VISIBLE", true, false);
                _navigatorVisible = true;
            }
        } catch (Exception e) {
            Ln.e(TAG, "Exception: ", e);
        }

        return result;
    }

    /**
     * Compares the request with the locally tracked flag, not with the device. For example, if the
     * flag is true and visible is true, nothing is sent unless showIfSame is set. Showing first
     * restores full scale with SET_NAVIGATOR_FULL and then sends SET_NAVIGATOR_VISIBLE.
     */
    public void setNavigatorVisible(boolean visible, boolean showIfSame) {
        if (showIfSame || _navigatorVisible != visible) {
            if (visible) {
                scaleNavigator(false);
                showNavigator();
            } else {
                hideNavigator();
            }
        }
    }
}
