/*
 * A configurable UI button device whose icon state and optional web URL come from the controller,
 * either in a GetState response or as variable values. onDeviceCommandResult walks the response
 * XML and hands each state element to parseState, which reads url and icon tags. onDataToUI
 * instead matches <icon> or <url> fragments with regexes. Both paths end in setIconsState or
 * setUrl, which store the value, post a bus event and call the update listener. getDeviceImage
 * uses the icon state to choose the best-fitting device icon.
 */
package com.galdetix.director.device;

import android.text.TextUtils;
import android.util.Log;

import com.galdetix.bus.BusProvider;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.Parameter;
import com.galdetix.director.data.Variable;
import com.galdetix.util.Ln;
import com.galdetix.util.StringUtil;
import com.galdetix.util.UrlUtil;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UIButtonProxy extends DirectorDevice {
    public final static String DEFAULT_ICON = "default";
    public static final String TAG = "UIButtonProxy";
    /**
     * Captures only letters, digits, underscore and hyphen; an icon name with any other character
     * fails to match and is ignored.
     */
    protected static final Pattern iconPattern = Pattern.compile("<icon>([[a-z][A-Z][0-9]_\\-]*)</icon>");
    /**
     * The lazy group stops at the first </url>, so only the first URL in the value is taken.
     */
    protected static final Pattern urlPattern = Pattern.compile("<url>(.*?)</url>");
    private String mIconState = DEFAULT_ICON;
    private String mUrl = "";

    /**
     * Reads child tags until the end tag of the enclosing state element; unknown children are
     * skipped along with their content, and text events are passed over.
     */
    private void parseState(XmlPullParser xpp) throws IOException, XmlPullParserException {
        while (xpp.next() != XmlPullParser.END_TAG) {
            if (xpp.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (xpp.getName()) {
                case "url":
                    setUrl(XmlParserUtils.readTag(xpp, "url"));
                    continue;
                case "icon":
                    setIconsState(XmlParserUtils.readTag(xpp, "icon"));
                    continue;

                default:
                    XmlParserUtils.skip(xpp);
                    continue;
            }
        }
    }

    @Override
    public void onDeviceCommandResult(XmlPullParser returnValuesParser, Command commandThatSentTheRequest) {
        try {
            while (true) {
                // Each continue inside the switch resumes the outer while loop; other events,
                // including end tags other than c4soap, just move to the next event. Reading stops
                // at end of document or at the closing c4soap tag.
                switch (returnValuesParser.next()) {
                    case XmlPullParser.END_DOCUMENT:
                        return;

                    case XmlPullParser.START_TAG:
                        switch (returnValuesParser.getName()) {
                            case "state":
                                parseState(returnValuesParser);
                                continue;

                            default:
                                XmlParserUtils.skip(returnValuesParser);
                                continue;
                        }

                    case XmlPullParser.END_TAG: {
                        if (returnValuesParser.getName().equalsIgnoreCase("c4soap")) {
                            return;
                        }
                    }
                }
            }
        } catch (final XmlPullParserException e) {
            Ln.e(TAG, "Could not parse uibutton Proxy response, error: " + e.getMessage());
        } catch (final IOException e) {
            Ln.e(TAG, "Error reading response string", e);
        }
    }

    @Override
    public void onDataToUI(final Variable inVariable, final boolean isUpdateDevice) {
        super.onDataToUI(inVariable, isUpdateDevice);
        Log.v(TAG, "Device onDataToUI: " + inVariable + " - " + inVariable.getValue() + ".  For " + inVariable.getName());

        String value = inVariable.getValue();

        // Only values that begin exactly with <icon> or <url> are handled, and the device is
        // marked dirty whenever that prefix matches, even if the regex then finds no value.
        if (value.startsWith("<icon>")) {
            parseIcon(value);
            this.setIsDirty(true);
        } else if (value.startsWith("<url>")) {
            parseUrl(value);
            this.setIsDirty(true);
        }
    }

    private void parseIcon(String inValue) {
        Matcher iconMatcher = iconPattern.matcher(inValue);

        if (iconMatcher.find()) {
            // Encoded XML characters are stripped before the name is stored.
            String iconName = StringUtil.stripEncodedXMLCharacters(iconMatcher.group(1));
            setIconsState(iconName);
        }
    }

    private void parseUrl(String inValue) {
        Matcher urlMatcher = urlPattern.matcher(inValue);

        if (urlMatcher.find()) {
            String url = StringUtil.stripEncodedXMLCharacters(urlMatcher.group(1));
            setUrl(url);
        }
    }

    private void sendDeviceUpdatedToListener() {
        if (null != _onUpdateListener) {
            _onUpdateListener.onDeviceUpdated(UIButtonProxy.this);
        }
    }

    private void setIconsState(String iconsState) {
        this.mIconState = iconsState;
        notifyIconChanged();
    }

    private void setUrl(String inUrl) {
        // The raw URL is turned into a media-service URL based on the director's base URL before
        // it is stored, so getUrl returns this formatted form.
        this.mUrl = UrlUtil.formatImageUrlForMediaService(_director.getBaseDirectorURL(), inUrl);
        notifyUrlChanged();
    }

    /**
     * The dimen resource is converted to a pixel size, and the icon that best fits that size and
     * the current icon state is chosen; with no icons, no match or a thrown Error, the base class
     * image is used.
     */
    @Override
    public String getDeviceImage(int dimen) {
        if (_deviceIcons != null) {
            try {
                int size = (int) _applicationContext.getResources().getDimension(dimen);
                Icon icon = _deviceIcons.findBestFit(size, this.mIconState);
                if (null != icon) {
                    return icon.getURL();
                }
            } catch (Error e) {
                Ln.d(TAG, "Unable to get device icon: " + e);
            }
        }
        return super.getDeviceImage(dimen);
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.uiButtonDeviceType;
    }

    public String getIconState() {
        return this.mIconState;
    }

    @Override
    public void getUpdatedInfo() {
        super.getUpdatedInfo();
        sendCommandWithResponse("GetState");
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Depends on the web_view_url capability, not on mUrl, so a device with that capability counts
     * as not displayable even before any URL arrives.
     */
    public boolean hasUrl() {
        return !TextUtils.isEmpty(getCapability("web_view_url"));
    }

    public boolean isDisplayable() {
        return !hasUrl();
    }

    /**
     * After a successful registration the state is requested at once, so the icon and URL arrive
     * without waiting for a change.
     */
    @Override
    public boolean registerForEvents() {
        boolean result = super.registerForEvents();
        if (result) {
            this.getUpdatedInfo();
        }

        return result;
    }

    /**
     * Sends a Room parameter from the project's current room and a Menu parameter, each turned
     * into XML and joined in that order.
     */
    public void select(String menuName) {
        StringBuilder parameterString = new StringBuilder();
        parameterString.append(new Parameter("Room", _director.getProject().getCurrentRoomId()).toXml());
        parameterString.append(new Parameter("Menu", menuName).toXml());

        sendCommand("Select", true, false, parameterString.toString());
    }

    private void notifyUrlChanged() {
        // The event carries the formatted URL and this device; the listener is called after the
        // post.
        BusProvider.getBus().post(new OnWebViewUrl(mUrl, this));
        sendDeviceUpdatedToListener();
    }

    private void notifyIconChanged() {
        BusProvider.getBus().post(new DeviceIconChanged());
        sendDeviceUpdatedToListener();
    }

    /**
     * An inner class, so device always refers to the proxy that posted it.
     */
    public class DeviceIconChanged {
        public final DirectorDevice device = UIButtonProxy.this;
    }

    public static class OnWebViewUrl {
        public final String url;
        public final DirectorDevice device;

        public OnWebViewUrl(String url, DirectorDevice webDevice) {
            this.url = url;
            this.device = webDevice;
        }

    }
}
