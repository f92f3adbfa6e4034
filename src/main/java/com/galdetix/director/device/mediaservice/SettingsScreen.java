/*
 * Parses a Screen element into an id, an ordered list of Item children, an optional data command
 * and a refresh flag, and serves them through the IScreen getters. Each child element is consumed
 * whole by readTag, Item.parse or Command.parse, and unknown children are skipped, so the loop
 * ends on Screen's own end tag.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.BooleanUtil;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SettingsScreen implements IScreen
{
	public static final String ID_TAG = "Id";
	public static final String ITEM_TAG = "Item";
	public static final String DATACOMMAND_TAG = "DataCommand";
	public static final String REQUIRES_REFRESH_TAG = "RequiresRefresh";

	/**
	 * Items are appended in document order and parse never clears this list, so a second parse on
	 * the same object adds to the existing items; getItems returns this list itself.
	 */
	private List<Item> mItems = new ArrayList<Item>();
	private String mId;
	private Command mDataCommand;
	/**
	 * Stays false unless a RequiresRefresh child is present.
	 */
	private boolean mRequiresRefresh;

	@Override
	public Command getDataCommand()
	{
		return mDataCommand;
	}

	@Override
	public String getId()
	{
		return mId;
	}

	public List<Item> getItems()
	{
		return mItems;
	}

	@Override
	public boolean getRequiresRefresh()
	{
		return mRequiresRefresh;
	}

	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String tag;

		parser.require(XmlPullParser.START_TAG, null, "Screen");
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			tag = parser.getName();
			// When Id, DataCommand or RequiresRefresh appears more than once, the last one wins.
			if (XmlParserUtils.isCorrectTag(ID_TAG, tag))
			{
				mId = XmlParserUtils.readTag(parser, tag);
			}
			else if (XmlParserUtils.isCorrectTag(ITEM_TAG, tag))
			{
				Item item = new Item();
				item.parse(parser);
				mItems.add(item);
			}
			else if (XmlParserUtils.isCorrectTag(DATACOMMAND_TAG, tag))
			{
				mDataCommand = new Command();
				mDataCommand.parse(parser);
			}
			else if (XmlParserUtils.isCorrectTag(REQUIRES_REFRESH_TAG, tag))
			{
				mRequiresRefresh = BooleanUtil.parseBoolean(XmlParserUtils.readTag(parser, tag));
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
		temp += "Screen: " + getId() + "\n";
		temp += "" + "\tDataCommand: " + getDataCommand();
		temp += "" + "\tRequiresRefresh: " + getRequiresRefresh();
		return temp;
	}
}
