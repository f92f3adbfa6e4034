/*
 * Reads one Notification XML element from a pull parser into what is needed to show it: an id, an
 * icon id, a timeout, an optional cancel button and an ordered list of buttons. parse must be
 * called with the parser on the Notification start tag. It walks the children, hands CancelButton
 * to a new Button and Buttons to parseButton, and skips unknown children. Afterwards the getters
 * expose the stored values, which stay null or zero for any tag that was absent.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Notification {

    //*************************************************************************
    // Needed to display a notification
    private List<Button> mButtons;
    private Button mCancelButton;
    private String mIconId;
    private String mId;
    /**
     * Stays 0 when no TimeoutInSeconds tag is present.
     */
    private int mTimeoutInSeconds;

    //*************************************************************************
    // Tags
    private static final String BUTTONS_TAG = "Buttons";
    private static final String BUTTON_TAG = "Button";
    private static final String CANCEL_BUTTON_TAG = "CancelButton";
    private static final String ICON_TAG = "IconId";
    private static final String ID_TAG = "Id";
    private static final String TIMEOUT_TAG = "TimeoutInSeconds";

    //*************************************************************************
    // Constructor
    public Notification() {
        // Created here so getButtons returns an empty list, not null, when the XML has no Buttons
        // element.
        mButtons = new ArrayList<Button>();
    }

    //*************************************************************************
    // Methods
    private void parseButton(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, BUTTONS_TAG);

        // The loop ends at the first END_TAG it meets; that is the closing Buttons tag only
        // because each Button.parse call reads its own element through to its end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (XmlParserUtils.isCorrectTag(BUTTON_TAG, parser.getName())) {
                Button button = new Button();
                button.parse(parser);
                mButtons.add(button);
            }
        }
    }

    public List<Button> getButtons() {
        // Returns the internal list itself, so changes made by a caller are seen by this
        // notification.
        return mButtons;
    }

    public Button getCancelButton() {
        return mCancelButton;
    }

    public String getIconId() {
        return mIconId;
    }

    public String getId() {
        return mId;
    }

    public int getTimeoutInSeconds() {
        return mTimeoutInSeconds;
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Notification");

        // Every branch below must leave the parser on the end tag of the child it handled, or that
        // end tag would stop this loop early.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (XmlParserUtils.isCorrectTag(ID_TAG, name)) {
                mId = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(ICON_TAG, name)) {
                mIconId = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(TIMEOUT_TAG, name)) {
                // Text such as "30" gives 30; non-numeric text makes Integer.parseInt throw
                // NumberFormatException, which parse does not catch.
                mTimeoutInSeconds = Integer.parseInt(XmlParserUtils.readTag(parser, name));
            } else if (XmlParserUtils.isCorrectTag(CANCEL_BUTTON_TAG, name)) {
                // A repeated CancelButton element replaces the earlier one.
                mCancelButton = new Button();
                mCancelButton.parse(parser);
            } else if (XmlParserUtils.isCorrectTag(BUTTONS_TAG, name)) {
                parseButton(parser);
            } else {
                XmlParserUtils.skip(parser);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Notification: ").append(this.getId()).append("\n");
        sb.append("\tIconId: ").append(this.getIconId());
        sb.append("\tCancelButton: ").append(this.getCancelButton()).append("\n");
        sb.append("\tTimeoutInSeconds: ").append(this.getTimeoutInSeconds()).append("\n");
        sb.append("\tButtons: ").append(this.getButtons()).append("\n");
        return sb.toString();
    }
}
