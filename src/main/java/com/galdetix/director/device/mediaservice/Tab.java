/*
 * Parses a Tab element into a display name, icon id, screen id, tab id and an optional screen
 * command, and works out an identifier for the tab. Child elements are consumed by readTag,
 * Command.parse or skip, so the loop stops at the Tab end tag; repeated children overwrite earlier
 * values.
 */
package com.galdetix.director.device.mediaservice;

import android.text.TextUtils;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Tab
{

	public static final String NAME_TAG = "Name";
	public static final String ICONID_TAG = "IconId";
	public static final String SCREENID_TAG = "ScreenId";
	public static final String ID_TAG = "Id";
	public static final String SCREEN_COMAND_TAG = "ScreenCommand";

	private String mName;
	private String mIconId;
	private String mScreenId;
	private String mId;
	private Command mScreenCommand;
	
	public String getIconId()
	{
		return mIconId;
	}

	public String getName()
	{
		return mName;
	}

	public Command getScreenCommand()
	{
		return mScreenCommand;
	}

	public String getScreenId()
	{
		return mScreenId;
	}
	
	/**
	 * Returns only the raw Id child, which may be null; getTabId(int) adds the fallbacks.
	 */
	public String getTabId()
	{
		return mId;
	}

	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String tag;

		parser.require(XmlPullParser.START_TAG, null, "Tab");
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			tag = parser.getName();
			if (XmlParserUtils.isCorrectTag(NAME_TAG, tag))
			{
				mName = XmlParserUtils.readTag(parser, tag);
			}
			else if (XmlParserUtils.isCorrectTag(ICONID_TAG, tag))
			{
				mIconId = XmlParserUtils.readTag(parser, tag);
			}
			else if (XmlParserUtils.isCorrectTag(SCREENID_TAG, tag))
			{
				mScreenId = XmlParserUtils.readTag(parser, tag);
			}
			else if (XmlParserUtils.isCorrectTag(ID_TAG, tag))
			{
				mId = XmlParserUtils.readTag(parser, tag);
			}
			else if (XmlParserUtils.isCorrectTag(SCREEN_COMAND_TAG, tag))
			{
				mScreenCommand = new Command();
				mScreenCommand.parse(parser);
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
		temp += "Tab: " + getName() + "\n";
		temp += "" + "\tIconId: " + getIconId() + "\n";
		temp += "" + "\tScreenId: " + getScreenId() + "\n";
		temp += "" + "\tScreenCommand:" + getScreenCommand() + "\n";
		return temp;
	}
	
	/**
	 * Picks the first non-empty value among the Id child, the ScreenId child and the given index,
	 * where TextUtils.isEmpty treats null and "" alike. For example, no Id with ScreenId "music"
	 * gives "music", and neither present with index 2 gives "2".
	 */
	public String getTabId(int index) {
		String tabId = !TextUtils.isEmpty(mId) ? mId : mScreenId;
		if (!TextUtils.isEmpty(tabId))
			return tabId;
		//Fall back to the given index.
		return String.valueOf(index);
	}
}
