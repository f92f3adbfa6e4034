package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Container for button that is supported by screen
 */
public class Button {
    private static final String NAME_TAG = "Name";
    private static final String SCREENID_TAG = "ScreenId";
    private static final String COMMAND_TAG = "Command";

    // button name
    private String mName;
    // id of screen linked to button
    private String mScreenId;
    // command executed by button
    private Command mCommand;

    /**
     * @return Returns command for this button
     */
    public Command getCommand() {
        return mCommand;
    }

    /**
     * @return Returns name of this button
     */
    public String getName() {
        return mName;
    }

    /**
     * @return Returns id of linked screen
     */
    public String getScreenId() {
        return mScreenId;
    }

    /**
     * Parses button from Xml
     * 
     * @param parser
     *            - parser to read button from
     * @throws IOException
     * @throws XmlPullParserException
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Expects the parser on the Button start tag and returns at its end tag; the position is
        // not checked.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (XmlParserUtils.isCorrectTag(NAME_TAG, name)) {
                mName = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(SCREENID_TAG, name)) {
                mScreenId = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(COMMAND_TAG, name)) {
                // A repeated Command replaces the earlier one.
                mCommand = new Command();
                mCommand.parse(parser);
            } else {
                // Unknown child elements are skipped whole.
                XmlParserUtils.skip(parser);
            }
        }
    }

    @Override
    public String toString() {
        // Unset fields print as "null". The command is printed through its own toString.
        StringBuilder builder = new StringBuilder();
        builder.append("Button: ");
        builder.append(getName());
        builder.append("\n");
        builder.append("\tScreenId: ");
        builder.append(getScreenId());
        builder.append("\n");
        builder.append("\tCommand: ");
        builder.append(getCommand());
        builder.append("\n");
        return builder.toString();
    }
}
