/*
 * Parses a ComboBox settings control into an ordered list of key and text choices, and looks
 * choices up by key. parse must be called with the parser on the ComboBox start tag. It walks the
 * direct children until the matching end tag. Each child with a key attribute becomes a
 * ComboBoxItem whose text comes from XmlParserUtils.readTag. Children without a key are passed to
 * XmlParserUtils.skip. getValues returns the live list, not a copy.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A choice among fixed values. Each child element of the ComboBox with a key attribute is one
 * choice: the key is what the property is set to, the element's text is what the user sees.
 */
public class SettingsControlComboBox extends BaseSettingsControl
{
	public static class ComboBoxItem implements Serializable
	{
		private final String mKey;
		private final String mValue;

		public ComboBoxItem(String key, String value)
		{
			mKey = key;
			mValue = value;
		}

		public String getKey()
		{
			return mKey;
		}

		public String getValue()
		{
			return mValue;
		}
	}

	private final List<ComboBoxItem> mValues = new ArrayList<ComboBoxItem>();

	public SettingsControlComboBox(String propertyName)
	{
		super(propertyName);
	}

	public List<ComboBoxItem> getValues()
	{
		return mValues;
	}

	/**
	 * The choice with this key, or null.
	 */
	public ComboBoxItem findItemByKey(String key)
	{
		for (ComboBoxItem item : mValues)
		{
			// The first item with an equal key wins when keys repeat, and a null key never
			// matches.
			if (item.getKey() != null && item.getKey().equals(key))
			{
				return item;
			}
		}
		return null;
	}

	@Override
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// require throws XmlPullParserException unless the parser is on a ComboBox start tag, so a
		// misplaced call fails before anything is added.
		parser.require(XmlPullParser.START_TAG, null, "ComboBox");
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			String key = parser.getAttributeValue(null, "key");
			if (key != null)
			{
				mValues.add(new ComboBoxItem(key, XmlParserUtils.readTag(parser, parser.getName())));
			}
			else
			{
				XmlParserUtils.skip(parser);
			}
		}
	}
}
