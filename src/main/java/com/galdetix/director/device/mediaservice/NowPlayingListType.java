/*
 * Reads the List element of the now playing screen into the list options inherited from
 * BaseListType, plus a view-only flag. parse expects the parser on the List start tag and
 * dispatches each child. Plain options are read as text, MultiSelect and ViewOnly go through
 * BooleanUtil.parseBoolean, and ActionIds is split on spaces. IsLink, IsHeader and WillTranslate
 * are each read by a pair of helpers: the first stores the Property child as the property name,
 * and the second appends every Value under ValidValues to the matching inherited collection. The
 * link, header and translate settings therefore all follow the same shape.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.BooleanUtil;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * List object for the NowPlaying screen of the media service. Besides the common list options it reads whether the
 * list is view only, and the link, header and translate properties with their valid values.
 */
public class NowPlayingListType extends BaseListType {
    //*************************************************************************
    // Member variables
    private boolean mViewOnly;

    //*************************************************************************
    // Tags
    private static final String VIEWONLY_TAG = "ViewOnly";

    //*************************************************************************
    // Constructor

    public NowPlayingListType(String displayType) {
        super();
        // Starts false and stays so unless a ViewOnly tag is present.
        mViewOnly = false;
        // Callers pass the display type; NowPlaying passes "List".
        mDisplayType = displayType;
    }

    //*************************************************************************
    // Methods
    public boolean getViewOnly() {
        return mViewOnly;
    }

    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Throws XmlPullParserException unless the parser is on a List start tag; passing a null
        // namespace means any namespace matches.
        parser.require(XmlPullParser.START_TAG, null, "List");

        // The first END_TAG seen ends this loop, so each branch must read its child through to
        // that child's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (XmlParserUtils.isCorrectTag("MultiSelect", name)) {
                mMultiSelect = BooleanUtil.parseBoolean(XmlParserUtils.readTag(parser, name));
            } else if (XmlParserUtils.isCorrectTag(VIEWONLY_TAG, name)) {
                mViewOnly = BooleanUtil.parseBoolean(XmlParserUtils.readTag(parser, name));
            } else if (XmlParserUtils.isCorrectTag("TitleProperty", name)) {
                mTitleProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag("SubTitleProperty", name)) {
                mSubTitleProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag("LengthProperty", name)) {
                mLengthProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag("ImageProperty", name)) {
                mImageProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag("IconProperty", name)) {
                mIconProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag("IsLink", name)) {
                // Example: an IsLink holding Property "type" and a ValidValues with Value "artist"
                // and Value "album" sets mLinkProperty to "type" and appends "artist" and "album"
                // to mLinkValues.
                parseLink(parser);
            } else if (XmlParserUtils.isCorrectTag("IsHeader", name)) {
                parseHeader(parser);
            } else if (XmlParserUtils.isCorrectTag("WillTranslate", name)) {
                parseTranslate(parser);
            } else if (XmlParserUtils.isCorrectTag("ActionIds", name)) {
                // Space-separated ids, as in NowPlaying: "Play Add" gives ["Play", "Add"].
                mActionIds = (XmlParserUtils.readTag(parser, name)).split(" ");
            } else if (XmlParserUtils.isCorrectTag("DefaultAction", name)) {
                mDefaultAction = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag("ItemActionIdsProperty", name)) {
                mItemActionIdsProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag("ItemDefaultActionProperty", name)) {
                mItemDefaultActionProperty = XmlParserUtils.readTag(parser, name);
            } else {
                XmlParserUtils.skip(parser);
            }
        }
    }

    protected void parseHeader(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Runs from inside IsHeader until its end tag and reads only the Property and ValidValues
        // children.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (XmlParserUtils.isCorrectTag("Property", name)) {
                mHeaderProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag("ValidValues", name)) {
                parseHeaderValues(parser);
            }
        }
    }

    protected void parseHeaderValues(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (XmlParserUtils.isCorrectTag("Value", name)) {
                String value = XmlParserUtils.readTag(parser, name);
                // Values are appended, not replaced, so they collect in document order, and a
                // second IsHeader block adds to the values already stored.
                mHeaderValues.add(value);
            }
        }
    }

    /**
     * Link counterpart of parseHeader: Property becomes mLinkProperty and ValidValues goes to
     * parseLinkValues.
     */
    protected void parseLink(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (XmlParserUtils.isCorrectTag("Property", name)) {
                mLinkProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag("ValidValues", name)) {
                parseLinkValues(parser);
            }
        }
    }

    protected void parseLinkValues(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (XmlParserUtils.isCorrectTag("Value", name)) {
                String value = XmlParserUtils.readTag(parser, name);
                // Appended in document order, as with the header values.
                mLinkValues.add(value);
            }
        }
    }

    /**
     * Translate counterpart of parseHeader, feeding mTranslateProperty and mTranslateValues.
     */
    protected void parseTranslate(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (XmlParserUtils.isCorrectTag("Property", name)) {
                mTranslateProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag("ValidValues", name)) {
                parseTranslateValues(parser);
            }
        }
    }

    protected void parseTranslateValues(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (XmlParserUtils.isCorrectTag("Value", name)) {
                String value = XmlParserUtils.readTag(parser, name);
                // Appended in document order, as with the header values.
                mTranslateValues.add(value);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints only the base options listed below; the view-only, link, header and translate
        // settings are not shown.
        sb.append("List: ");
        sb.append("\tMultiSelect: ").append(mMultiSelect).append("\n");
        sb.append("\tDefaultAction: ").append(mDefaultAction).append("\n");
        sb.append("\tTitleProperty:").append(mTitleProperty).append("\n");
        sb.append("\tSubtitleProperty:").append(mSubTitleProperty).append("\n");
        sb.append("\tIconProperty:").append(mIconProperty).append("\n");
        sb.append("\tImageProperty:").append(mImageProperty).append("\n");
        return sb.toString();
    }
}
