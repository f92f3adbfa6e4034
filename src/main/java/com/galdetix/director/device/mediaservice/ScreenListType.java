/*
 * Fills in the list display settings inherited from BaseListType by reading the children of an
 * element whose name is the display type passed to the constructor. parse maps each known child
 * tag to a field, reading attributes first where a tag has them. IsLink, IsHeader and
 * WillTranslate go to helper pairs, and each pair reads a Property string and a ValidValues list
 * of Value strings. Unknown direct children are skipped whole, and toString prints a subset of the
 * settings.
 */
package com.galdetix.director.device.mediaservice;

import android.text.TextUtils;

import com.galdetix.util.BooleanUtil;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScreenListType extends BaseListType
{

    /**
     * The display type is both the element name that parse requires and the value stored in
     * mDisplayType.
     */
    public ScreenListType(String displayType)
    {
        super();
        mDisplayType = displayType;
    }

    @Override
    public void parse( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        // This throws XmlPullParserException unless the parser sits on a start tag named after the
        // display type. The namespace is null, so any namespace is accepted.
        parser.require( XmlPullParser.START_TAG, null, mDisplayType );
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text, whitespace and other non-start events between children are passed over. Only
            // element starts are dispatched.
            if ( parser.getEventType () != XmlPullParser.START_TAG ) continue;
            String tagName = parser.getName();

            if (XmlParserUtils.isCorrectTag("MultiSelect", tagName))
            {
                mMultiSelect = BooleanUtil.parseBoolean(XmlParserUtils.readTag(parser, tagName));
            }
            else if (XmlParserUtils.isCorrectTag("TitleProperty", tagName))
            {
                mTitleProperty = XmlParserUtils.readTag(parser, tagName);
            }
            else if (XmlParserUtils.isCorrectTag("SubTitleProperty", tagName))
            {
                mSubTitleProperty = XmlParserUtils.readTag(parser, tagName);
            }
            else if (XmlParserUtils.isCorrectTag("LengthProperty", tagName))
            {
                mLengthProperty = XmlParserUtils.readTag(parser, tagName);
            }
            else if (XmlParserUtils.isCorrectTag("ImageProperty", tagName))
            {
                // Attributes can only be read while the parser is still on the ImageProperty start
                // tag. readTag then moves past it, so both attributes must be read before it runs.
                String tw = parser.getAttributeValue(null, "targetWidth");
                String th = parser.getAttributeValue(null, "targetHeight");
                // A missing or empty attribute leaves the earlier target size unchanged. A
                // non-numeric value makes Float.parseFloat throw NumberFormatException, for
                // example "wide", whereas "320" becomes 320.0f.
                if (!TextUtils.isEmpty(tw)) {
                    mImageTargetWidth = Float.parseFloat(tw);
                }
                if (!TextUtils.isEmpty(th)) {
                    mImageTargetHeight = Float.parseFloat(th);
                }
                mImageProperty = XmlParserUtils.readTag(parser, tagName);
            }
            else if (XmlParserUtils.isCorrectTag("MissingArtIconProperty", tagName))
            {
                mMissingArtIconProperty = XmlParserUtils.readTag(parser, tagName);
            }
            else if (XmlParserUtils.isCorrectTag("IconProperty", tagName))
            {
                mIconProperty = XmlParserUtils.readTag(parser, tagName);
            }
            else if (XmlParserUtils.isCorrectTag("IsLink", tagName))
            {
                parseLink(parser);
            }
            else if (XmlParserUtils.isCorrectTag("IsHeader", tagName))
            {
                parseHeader(parser);
            }
            else if (XmlParserUtils.isCorrectTag("WillTranslate", tagName))
            {
                parseTranslate(parser);
            }
            else if (XmlParserUtils.isCorrectTag("ActionIds", tagName))
            {

                String ids = XmlParserUtils.readTag(parser, tagName);
                if (ids != null) {
                    // The ids are split on single spaces. For example, "play queue" gives ["play",
                    // "queue"] and "a  b" gives ["a", "", "b"]. If readTag returns null, the
                    // earlier array is kept.
                    mActionIds = ids.split(" ");
                }
            }
            else if (XmlParserUtils.isCorrectTag("DefaultAction", tagName))
            {
                mDefaultAction = XmlParserUtils.readTag(parser, tagName);
            }
            else if (XmlParserUtils.isCorrectTag("ItemActionIdsProperty", tagName))
            {
                mItemActionIdsProperty = XmlParserUtils.readTag(parser, tagName);
            }
            else if (XmlParserUtils.isCorrectTag("ItemDefaultActionProperty", tagName))
            {
                mItemDefaultActionProperty = XmlParserUtils.readTag(parser, tagName);
            }
            else
            {
                // skip consumes the whole unknown element, so its children are not mistaken for
                // settings of this list.
                XmlParserUtils.skip( parser );
            }
        }
    }

    /**
     * Reads the IsHeader block. The Property child becomes mHeaderProperty, and each Value inside
     * ValidValues is appended to mHeaderValues. Other start tags are not acted on here, and the
     * loop ends at the first end tag it reaches.
     */
    protected void parseHeader( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        while (parser.next() != XmlPullParser.END_TAG) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
            String tagName = parser.getName();
            if (XmlParserUtils.isCorrectTag("Property", tagName))
            {
                mHeaderProperty = XmlParserUtils.readTag(parser, tagName);
            }
            else if ( XmlParserUtils.isCorrectTag("ValidValues", tagName) )
            {
                parseHeaderValues(parser);
            }
        }
    }

    /**
     * Values are added in document order, and duplicates are kept. Each parse appends to whatever
     * the list already holds.
     */
    protected void parseHeaderValues( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        while (parser.next() != XmlPullParser.END_TAG) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
            String tagName = parser.getName();
            if (XmlParserUtils.isCorrectTag("Value", tagName))
            {
                String value = XmlParserUtils.readTag(parser, tagName);
                mHeaderValues.add(value);
            }
        }
    }

    /**
     * Mirrors parseHeader for IsLink, storing into mLinkProperty and mLinkValues.
     */
    protected void parseLink( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        while (parser.next() != XmlPullParser.END_TAG) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
            String tagName = parser.getName();
            if (XmlParserUtils.isCorrectTag("Property", tagName))
            {
                mLinkProperty = XmlParserUtils.readTag(parser, tagName);
            }
            else if ( XmlParserUtils.isCorrectTag("ValidValues", tagName) )
            {
                parseLinkValues(parser);
            }
        }
    }

    /**
     * Appends each Value string to mLinkValues in document order, keeping duplicates.
     */
    protected void parseLinkValues( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        while (parser.next() != XmlPullParser.END_TAG) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
            String tagName = parser.getName();
            if (XmlParserUtils.isCorrectTag("Value", tagName))
            {
                String value = XmlParserUtils.readTag(parser, tagName);
                mLinkValues.add(value);
            }
        }
    }

    /**
     * Mirrors parseHeader for WillTranslate, storing into mTranslateProperty and mTranslateValues.
     */
    protected void parseTranslate( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String tagName = parser.getName();
            if (XmlParserUtils.isCorrectTag("Property", tagName))
            {
                mTranslateProperty = XmlParserUtils.readTag(parser, tagName);
            }
            else if ( XmlParserUtils.isCorrectTag("ValidValues", tagName) )
            {
                parseTranslateValues(parser);
            }
        }
    }

    /**
     * Appends each Value string to mTranslateValues in document order.
     */
    protected void parseTranslateValues( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        while (parser.next() != XmlPullParser.END_TAG) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
            String tagName = parser.getName();
            if (XmlParserUtils.isCorrectTag("Value", tagName))
            {
                String value = XmlParserUtils.readTag(parser, tagName);
                mTranslateValues.add(value);
            }
        }
    }

    /**
     * Prints six of the parsed settings. Each goes on its own tab-indented line, except the first,
     * which follows "List: " directly. Unset fields print as null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( "List: " );
        sb.append( "\tMultiSelect: " ).append( mMultiSelect ).append("\n");
        sb.append( "\tDefaultAction: " ).append( mDefaultAction ).append("\n");
        sb.append( "\tTitleProperty:" ).append( mTitleProperty ).append("\n");
        sb.append( "\tSubtitleProperty:" ).append( mSubTitleProperty ).append("\n");
        sb.append( "\tIconProperty:" ).append( mIconProperty ).append("\n");
        sb.append( "\tImageProperty:" ).append( mImageProperty ).append("\n");
        return sb.toString();
    }

}
