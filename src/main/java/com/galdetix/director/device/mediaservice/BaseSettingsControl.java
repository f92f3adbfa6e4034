/*
 * Keeps a settings property name and its current value as plain fields. Since parse reads nothing,
 * the value stays null until setCurrentValue is called.
 */
package com.galdetix.director.device.mediaservice;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseSettingsControl implements ISettingsControl {
	protected String mPropertyName;
    protected String mCurrentValue;

	public BaseSettingsControl(String propertyName) {
        mPropertyName = propertyName;
	}

	@Override
	public String getCurrentValue() {
		return mCurrentValue;
	}

    @Override
    public String getPropertyName() {
        return mPropertyName;
    }

	@Override
	public void setCurrentValue(String value) {
        mCurrentValue = value;
	}

	/**
	 * Reads no XML and leaves the parser where it is.
	 */
	@Override
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
	}

}
