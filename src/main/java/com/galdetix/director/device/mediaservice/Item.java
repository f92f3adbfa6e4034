/*
 * Reads one Item element of a settings list into a label and a single settings control. Each
 * recognised control element becomes the matching ISettingsControl. NumericSpinner, ComboBox and
 * Button read their own content through parse, while OnOff, CheckBox, TextField and Text take only
 * attributes and step the parser once. If several control elements appear, only the last one is
 * kept.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Item implements Serializable {
    private static final String BUTTON_TAG = "Button";
    private static final String CHECKBOX_TAG = "CheckBox";
    private static final String COMBOBOX_TAG = "ComboBox";
    private static final String HEADER_TAG = "HeaderTxt";
    private static final String IS_PASSWORD_ATTRIBUTE_TAG = "isPassword";
    private static final String LABEL_TAG = "Label";
    private static final String NUMERIC_SPINNER_TAG = "NumericSpinner";
    private static final String ON_OFF_TAG = "OnOff";
    private static final String PROPERTY_NAME_ATTRIBUTE_TAG = "propertyName";
    private static final String TEXTFIELD_TAG = "TextField";
    private static final String TEXT_TAG = "Text";

    private String mLabel;
    /**
     * Null when the Item has no control element.
     */
    private ISettingsControl mSettingControl;

    public String getLabel() {
        return mLabel;
    }

    public ISettingsControl getSettingControl() {
        return mSettingControl;
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Requires the parser on the Item start tag; the loop ends at the first end tag, so each
        // branch must finish on the end tag of the element it handled.
        parser.require(XmlPullParser.START_TAG, null, "Item");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (XmlParserUtils.isCorrectTag(LABEL_TAG, name)) {
                mLabel = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(HEADER_TAG, name)) {
                String label = XmlParserUtils.readTag(parser, name);
                // A HeaderTxt element becomes a header control whose text is the label, replacing
                // any control read before it.
                mSettingControl = new SettingsControlHeader(label);
            } else if (XmlParserUtils.isCorrectTag(ON_OFF_TAG, name)) {
                // propertyName is read from the start tag before anything advances the parser; if
                // the attribute is missing, the control gets null.
                String propertyName = parser.getAttributeValue(null, PROPERTY_NAME_ATTRIBUTE_TAG);
                // The control is expected to be empty, e.g. <OnOff propertyName="x"/>: the single
                // next() below then lands on its end tag, and the loop's own next() moves on to
                // the following sibling.
                mSettingControl = new SettingsControlOnOff(propertyName);

                // Advance past the control's start tag.
                parser.next();
            } else if (XmlParserUtils.isCorrectTag(NUMERIC_SPINNER_TAG, name)) {
                String propertyName = parser.getAttributeValue(null, PROPERTY_NAME_ATTRIBUTE_TAG);
                mSettingControl = new SettingsControlNumericSpinner(propertyName);
                // Controls with content parse themselves and must leave the parser on their own
                // end tag.
                mSettingControl.parse(parser);
            } else if (XmlParserUtils.isCorrectTag(CHECKBOX_TAG, name)) {
                String propertyName = parser.getAttributeValue(null, PROPERTY_NAME_ATTRIBUTE_TAG);
                mSettingControl = new SettingsControlCheckBox(propertyName);

                // Advance past the control's start tag.
                parser.next();
            } else if (XmlParserUtils.isCorrectTag(COMBOBOX_TAG, name)) {
                String propertyName = parser.getAttributeValue(null, PROPERTY_NAME_ATTRIBUTE_TAG);
                mSettingControl = new SettingsControlComboBox(propertyName);
                mSettingControl.parse(parser);
            } else if (XmlParserUtils.isCorrectTag(TEXTFIELD_TAG, name)) {
                String propertyName = parser.getAttributeValue(null, PROPERTY_NAME_ATTRIBUTE_TAG);
                // Boolean.parseBoolean returns true only for "true" in any letter case; a missing
                // isPassword attribute (null) or any other text gives false.
                boolean isPassword = Boolean.parseBoolean(parser.getAttributeValue(null, IS_PASSWORD_ATTRIBUTE_TAG));
                mSettingControl = new SettingsControlTextField(propertyName, isPassword);

                // Advance past the control's start tag.
                parser.next();
            } else if (XmlParserUtils.isCorrectTag(TEXT_TAG, name)) {
                String propertyName = parser.getAttributeValue(null, PROPERTY_NAME_ATTRIBUTE_TAG);
                mSettingControl = new SettingsControlText(propertyName);

                // Advance past the control's start tag.
                parser.next();
            } else if (XmlParserUtils.isCorrectTag(BUTTON_TAG, name)) {
                // The button reads its own attributes and content in its parse; no propertyName is
                // taken here.
                mSettingControl = new SettingsControlButton();
                mSettingControl.parse(parser);
            } else {
                XmlParserUtils.skip(parser);
            }
        }
    }

    @Override
    public String toString() {
        // A missing label prints as "null", and the control line is added only when a control was
        // parsed.
        String s = "Item: " + getLabel() + "\n";

        if (mSettingControl != null) {
            s += "\tSettingControl: " + getSettingControl().toString() + "\n";
        }

        return s;
    }
}
