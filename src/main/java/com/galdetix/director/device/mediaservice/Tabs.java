/*
 * Parses a Tabs element into an ordered list of Tab objects plus an optional Command, and skips
 * any other child.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Tabs
{
	public static final String TAB_TAG = "Tab";
	public static final String COMMAND_TAG = "Command";
	
	/**
	 * Tabs are appended in document order and parse never clears this list, so parsing twice into
	 * one object keeps the earlier tabs; getList returns this list itself.
	 */
	private final List<Tab> mTabs = new ArrayList<Tab>();
	/**
	 * Stays null until a Command child is parsed; a later Command child replaces an earlier one.
	 */
	private Command mCommand = null;
	
	public Command getCommand() {
		return mCommand;
	}

	public List<Tab> getList()
	{
		return mTabs;
	}

	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String tag;

		parser.require(XmlPullParser.START_TAG, null, "Tabs");
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			tag = parser.getName();
			if (XmlParserUtils.isCorrectTag(TAB_TAG, tag))
			{
				Tab item = new Tab();
				item.parse(parser);
				mTabs.add(item);
			}
			else if (XmlParserUtils.isCorrectTag(COMMAND_TAG, tag)) {
				mCommand = new Command();
				mCommand.parse(parser);
			}
			else
			{
				XmlParserUtils.skip(parser);
			}
		}
	}
}
