/*
 * Holds the layout of the now playing screen as read from a NowPlaying XML element: action ids,
 * the property naming the action ids, a default image, a branding command and a list description.
 * parse must start on the NowPlaying start tag. It hands List to a NowPlayingListType and
 * BrandingCommand to a Command, and skips unknown children. Any field whose tag is absent stays
 * null.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Media Service NowPlaying class. This is the screen that is displayed when something is playing.
 */
public class NowPlaying {
    //*************************************************************************
    // Member variables
    private Command mBrandingCommand;
    private String mActionIds[];
    private String mActionIdsProperty;
    private String mDefaultImage;
    private NowPlayingListType mList;

    //*************************************************************************
    // Tags
    private static final String ACTIONIDSPROPERTY_TAG = "ActionIdsProperty";
    private static final String ACTIONIDS_TAG = "ActionIds";
    private static final String BRANDINGCOMMAND_TAG = "BrandingCommand";
    private static final String IMAGE_TAG = "Image";
    private static final String LIST_TAG = "List";

    //*************************************************************************
    // Constructor
    public NowPlaying() {
        mActionIdsProperty = null;
        mDefaultImage = null;
    }

    //*************************************************************************
    // Methods
    public String[] getActionIds() {
        // Null until an ActionIds tag is parsed.
        return mActionIds;
    }

    public String getActionIdsProperty() {
        return mActionIdsProperty;
    }

    public Command getBrandingCommand() {
        return mBrandingCommand;
    }

    public String getDefaultImage() {
        return mDefaultImage;
    }

    public NowPlayingListType getList() {
        return mList;
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "NowPlaying");

        // The first END_TAG seen ends this loop, so each handled child must be read through to its
        // own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (XmlParserUtils.isCorrectTag(ACTIONIDS_TAG, name)) {
                // Splits on single spaces, so "Play Pause Next" gives three ids; two spaces in a
                // row would give an empty id between them.
                mActionIds = (XmlParserUtils.readTag(parser, name)).split(" ");
            } else if (XmlParserUtils.isCorrectTag(ACTIONIDSPROPERTY_TAG, name)) {
                mActionIdsProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(LIST_TAG, name)) {
                // The list is given "List" as its display type, which is the same tag name it is
                // read from.
                mList = new NowPlayingListType(LIST_TAG);
                mList.parse(parser);
            } else if (XmlParserUtils.isCorrectTag(IMAGE_TAG, name)) {
                // The Image tag's text is stored as the default image without further processing.
                mDefaultImage = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(BRANDINGCOMMAND_TAG, name)) {
                mBrandingCommand = new Command();
                mBrandingCommand.parse(parser);
            } else {
                XmlParserUtils.skip(parser);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Screen: NowPlaying\n");
        // Arrays.toString prints "null" when no ActionIds were read.
        sb.append("\tActions: ").append(Arrays.toString(mActionIds)).append("\n");
        sb.append("\tActionIdsProperty: ").append(mActionIdsProperty).append("\n");
        sb.append("\tList: ").append(mList).append("\n");
        sb.append("\tDefaultImage: ").append(mDefaultImage).append("\n");
        sb.append("\tBrandingCommand: ").append(mBrandingCommand).append("\n");
        return sb.toString();
    }
}
