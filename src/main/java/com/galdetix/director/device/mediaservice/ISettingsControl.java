/*
 * Serializable contract for a settings control: it parses itself from an XmlPullParser and holds a
 * property name, plus a current value that can be read and changed.
 */
package com.galdetix.director.device.mediaservice;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public interface ISettingsControl extends Serializable {
    public String getCurrentValue();

    public String getPropertyName();

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException;

    public void setCurrentValue(String value);
}
