/*
 * Adds audio/video details to a device: addCapability records a media type and a push-to-talk
 * flag, and a GET_PTT_URL command can be sent whose XML result is scanned for a PTT element. When
 * that element holds a URL that parses as a URI, it is wrapped and posted on the shared event bus;
 * parse and URI failures are only logged.
 */
package com.galdetix.director.device;

import com.galdetix.bus.BusProvider;
import com.galdetix.director.command.Command;
import com.galdetix.util.Ln;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DirectorAVDevice extends DirectorDevice
{
    /**
     * Compared with getMediaType; that value comes from the media_type capability.
     */
    public static final int DEVICE_MEDIA_TYPE_CD_AUDIO = 1;
    private final static String MEDIA_TYPE_CAPABILITY = "media_type";
    private final static String PUSH_TO_TALK_CAPABILITY = "push-to-talk";
    private static final String GET_PUSH_TO_TALK_URL = "GET_PTT_URL";

    private final static String TAG = DirectorAVDevice.class.getSimpleName();

    private int mMediaType;
    private boolean mPushToTalk = false;

    /**
     * Event object posted on the bus, carrying the push-to-talk address.
     */
    public static class PushToTalkUri {
        public URI uri;

        PushToTalkUri(String url) throws URISyntaxException {
            uri = new URI(url);
        }
    }

    private void parsePTT(XmlPullParser parser) {
        String URL = "";
        try {
            // Reads the children of the PTT element until the next end tag or the end of the
            // document; a URL child's text is kept and other children are skipped.
            do {
                if(parser.next() == XmlPullParser.END_TAG) {
                    break;
                }
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                else if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    switch (name) {
                        case "URL":
                            URL = XmlParserUtils.readText(parser);
                            break;
                        default:
                            XmlParserUtils.skip(parser);
                            break;
                    }
                }
            } while(true);
        }
        catch (XmlPullParserException e) {
            Ln.e(TAG, new StringBuilder("Could not parse push to talk response, error: ").append(e.getMessage()).toString());
        }
        catch (IOException ex) {
            Ln.e(TAG, "Error reading response string");
        }
        // An error above leaves URL as whatever was read before it; with no URL, nothing is
        // posted.
        if (URL.isEmpty()) {
            return;
        }
        PushToTalkUri pttUri;
        try {
            pttUri = new PushToTalkUri(URL);
        }
        catch (URISyntaxException e ) {
            Ln.e(TAG, "Invalid push to talk uri", e);
            return;
        }
        // Notify there is a Push to talk uri available.
        BusProvider.getBus().post(pttUri);
    }

    @Override
    public void addCapability(String capName, String capData) {
        // super runs first, so the base class sees every capability, these two included.
        super.addCapability(capName, capData);
        // Capability names match case-insensitively; a non-numeric media_type throws
        // NumberFormatException, and push-to-talk is true only for the text true in any letter
        // case.
        if (MEDIA_TYPE_CAPABILITY.equalsIgnoreCase(capName)) {
            mMediaType = Integer.parseInt(capData);
        }
        else if (PUSH_TO_TALK_CAPABILITY.equalsIgnoreCase(capName)) {
            mPushToTalk = Boolean.parseBoolean(capData);
        }
    }

    public int getMediaType() {
        return mMediaType;
    }
    public boolean hasPushToTalk() {
        return mPushToTalk;
    }

    @Override
    public void onDeviceCommandResult(XmlPullParser parser, Command cmd) {
        try {
            // Walks the whole result until the document ends or the closing c4soap tag appears,
            // handing each PTT element to parsePTT and skipping other elements.
            while(true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                else if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    switch (name) {
                        case "PTT":
                            parsePTT(parser);
                            break;
                        default:
                            XmlParserUtils.skip(parser);
                            break;
                    }
                }
                else if (eventType == XmlPullParser.END_TAG &&
                        parser.getName().equalsIgnoreCase("c4soap")) {
                    break;
                }
            }

        }
        catch (XmlPullParserException e) {
            Ln.e(TAG, new StringBuilder("Could not parse av device response, error: ").append(e.getMessage()).toString());
        }
        catch (IOException ex) {
            Ln.e(TAG, "Error reading response string", ex);
        }
    }

    /**
     * Sends the GET_PTT_URL command and returns the result of sendCommandWithResponse.
     */
    public boolean sendGetPushToTalkURL() {
        return super.sendCommandWithResponse(GET_PUSH_TO_TALK_URL);
    }
}
