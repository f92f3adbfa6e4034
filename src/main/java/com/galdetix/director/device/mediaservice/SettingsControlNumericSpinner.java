/*
 * Parses a NumericSpinner element into a float minimum, maximum and step, and prints each on its
 * own indented line.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.Ln;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SettingsControlNumericSpinner extends BaseSettingsControl
{
	private float mMaxValue;
	private float mMinValue;
	private float mIncrementValue;

	public static final String VALUE_RANGE_TAG = "ValueRange";
	public static final String INCREMENT_TAG = "Increment";

	public float getIncrement()
	{
		return mIncrementValue;
	}

	public float getMaxValue()
	{
		return mMaxValue;
	}

	public float getMinValue()
	{
		return mMinValue;
	}

	public SettingsControlNumericSpinner(String propertyName)
	{
		super(propertyName);
		// These defaults give a 0 to 1 range and stay in effect when ValueRange is absent or
		// rejected. The increment stays at the float default of 0 unless an Increment child sets
		// it.
		mMinValue = 0;
		mMaxValue = 1;
	}

	@Override
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String[] values;
		String tag;
		parser.require(XmlPullParser.START_TAG, null, "NumericSpinner");

		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			tag = parser.getName();

			if (XmlParserUtils.isCorrectTag(VALUE_RANGE_TAG, tag))
			{
				// The range text is split on single spaces, so "0 10" gives a minimum of 0 and a
				// maximum of 10. Inputs such as "10 0", "5" or two spaces between the numbers fail
				// the check and leave the earlier values in place. A part that is not a number
				// throws NumberFormatException out of parse.
				values = XmlParserUtils.readTag(parser, tag).split(" ");
				if (values.length != 2 || Float.parseFloat(values[0]) > Float.parseFloat(values[1]))
				{
					Ln.e("The range for the Numeric Spinner is not valid, setting values to defaults.");
				} else
				{
					mMinValue = Float.parseFloat(values[0]);
					mMaxValue = Float.parseFloat(values[1]);
				}
			}
			else if (XmlParserUtils.isCorrectTag(INCREMENT_TAG, tag))
			{
				mIncrementValue = Float.parseFloat(XmlParserUtils.readTag(parser, tag));
			} else
			{
				XmlParserUtils.skip(parser);
			}
		}
	}

	@Override
	public String toString()
	{
		String temp = "";
		temp += "NumericSpinner: " + getPropertyName() + "\n";
		temp += "" + "\tMinimum Value: " + getMinValue() + "\n";
		temp += "" + "\tMaximum Value: " + getMaxValue() + "\n";
		temp += "" + "\tIncrement: " + getIncrement() + "\n";
		return temp;
	}
}
