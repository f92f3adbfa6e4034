/*
 * Reads a Button element from an XML pull parser into a display name and a Command, and formats
 * both for display. The base class gets a null property name, because a button carries a command
 * instead of a bound property.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SettingsControlButton extends BaseSettingsControl
{
	public final static String COMMAND_TAG = "Command";
	public final static String NAME_TAG = "Name";
	private Command mCommand;
	private String mName;

	public Command getCommand()
	{
		return mCommand;
	}

	public String getName()
	{
		return mName;
	}

	public SettingsControlButton()
	{
		super(null);
	}

	@Override
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String tag;

		// The parser must sit on the Button start tag, or require throws XmlPullParserException.
		// Each child is fully consumed by readTag, Command.parse or skip, so the next END_TAG
		// reached is Button's own.
		parser.require(XmlPullParser.START_TAG, null, "Button");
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
			else if (XmlParserUtils.isCorrectTag(COMMAND_TAG, tag))
			{
				mCommand = new Command();
				mCommand.parse(parser);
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
		temp += "Button: " + getName() + "\n";
		temp += "" + "\tCommand: " + getCommand().toString() + "\n";
		return temp;
	}
}
