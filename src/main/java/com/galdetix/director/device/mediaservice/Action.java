package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Container for single action
 */
public class Action {
	private static final String ID_TAG = "Id";
	private static final String NAME_TAG = "Name";
	private static final String ICON_TAG = "IconId";
	private static final String COMMAND_TAG = "Command";
	private static final String FILTERS_TAG = "Filters";
	private static final String EDIT_PROPERTY_TAG = "EditProperty";

	// action id
	private String mId;
	// action name
	private String mName;
	// action icon
	private String mIconId;
	// action command
	private Command mCommand;
	// filters assigned to action
	private ActionFilters mFilters;
	// edit property is assigned to action
	private EditProperty mEditProperty;

	/**
	 * @return Returns command for this action
	 */
	public Command getCommand() {
		return mCommand;
	}

	/**
	 * @return Returns edit property assigned to this action
	 */
	public EditProperty getEditProperty() {
		return mEditProperty;
	}

	/**
	 * @return Returns filters assigned to this action
	 */
	public ActionFilters getFilters() {
		return mFilters;
	}

    /**
     * @return Returns icon used by action
     */
    public String getIconId() {
        return mIconId;
    }

	/**
	 * @return Returns id of action
	 */
	public String getId() {
		return mId;
	}

	/**
	 * @return Returns name of action
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Parses action from Xml
	 * 
	 * @param parser
	 *            - parser to read action from
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		// The parser must already sit on the Action start tag, or require throws an
		// XmlPullParserException.
		parser.require(XmlPullParser.START_TAG, null, "Action");
		// The loop stops at the first end tag it reaches at this level. Each branch must therefore
		// consume its child element through that child's own end tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (XmlParserUtils.isCorrectTag(ID_TAG, name)) {
				mId = XmlParserUtils.readTag(parser, name);
			} else if (XmlParserUtils.isCorrectTag(NAME_TAG, name)) {
				mName = XmlParserUtils.readTag(parser, name);
			} else if (XmlParserUtils.isCorrectTag(ICON_TAG, name)) {
				mIconId = XmlParserUtils.readTag(parser, name);
			} else if (XmlParserUtils.isCorrectTag(COMMAND_TAG, name)) {
				// If an element repeats, the last one wins. A second Command, Filters or
				// EditProperty replaces the earlier object.
				mCommand = new Command();
				mCommand.parse(parser);
			} else if (XmlParserUtils.isCorrectTag(FILTERS_TAG, name)) {
				mFilters = new ActionFilters();
				mFilters.parse(parser);
			} else if (XmlParserUtils.isCorrectTag(EDIT_PROPERTY_TAG, name)) {
				mEditProperty = new EditProperty();
				mEditProperty.parse(parser);
			} else {
				// Unknown child elements are skipped whole, so new tags do not break parsing.
				XmlParserUtils.skip(parser);
			}
		}
	}
}
