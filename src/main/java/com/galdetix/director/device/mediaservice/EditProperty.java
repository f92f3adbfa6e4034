/*
 * Reads an EditProperty element: the helpText attribute becomes the help text, and the element's
 * text becomes the property name.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EditProperty {
    private static final String EDIT_PROPERTY_TAG = "EditProperty";
    private static final String HELP_TEXT_TAG = "helpText";

    private String mHelpText;
    private String mPropertyName;

    public EditProperty() {
    }

    public String getHelpText() {
        return mHelpText;
    }

    public String getPropertyName() {
        return mPropertyName;
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, EDIT_PROPERTY_TAG);

        // Attributes must be read before readTag, because XmlPullParser exposes them only while it
        // is positioned on the start tag; anywhere else getAttributeCount returns -1 and the loop
        // would not run.
        int attributeCount = parser.getAttributeCount();

        for (int i = 0; i < attributeCount; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);

            // Matches the attribute name case-sensitively; without a helpText attribute, mHelpText
            // stays null.
            if (HELP_TEXT_TAG.equals(name)) {
                mHelpText = value;
            }
        }

        mPropertyName = XmlParserUtils.readTag(parser, EDIT_PROPERTY_TAG);
    }
}
