package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Single action filter
 */
public class ActionFilter {
	// action filter types
	public static final String DISABLE_TYPE = "Disable";
	public static final String CHANGE_TYPE = "Change";
	private static final String TYPE_TAG = "Type";
	private static final String NAME_TAG = "Name";
	private static final String ICONID_TAG = "IconId";
	private static final String NOSELECTION_TAG = "NoSelection";
	private static final String PROPERTY_TAG = "Property";
	private static final String MULTISELECTACTION_TAG = "MultiSelectAction";
	private static final String VALIDVALUES_TAG = "ValidValues";
	private static final String INVALIDVALUES_TAG = "InvalidValues";
	private static final String VALUE_TAG = "Value";

	// filter name
	private String mName;
	// filter type
	private String mType;
	// filtered property
	private String mProperty;
	// if action is for no property selection
	private boolean mNoSelection = false;
	// icon of filter
	private String mIconId;
	// action for multiselect items
	private String mMultiSelectAction;
	// collection of filtered values
	private final List<String> mValidValues = new ArrayList<String>();
	private final List<String> mInvalidValues = new ArrayList<String>();

	/**
	 * @return Returns if filter is applied for actions with no property select
	 */
	public boolean getNoSelection() {
		return mNoSelection;
	}

	/**
	 * @return Returns action for multiselect
	 */
	public String getMultiSelectAction() {
		return mMultiSelectAction;
	}

	/**
	 * @return Returns name of filter
	 */
	public String getName() {
		return mName;
	}

	public String getIconId() {
		return mIconId;
	}

	/**
	 * @return Returns property that is filtered by filter
	 */
	public String getProperty() {
		return mProperty;
	}

	/**
	 * @return Returns type of filter
	 */
	public String getType() {
		return mType;
	}

	/**
	 * Test if filter can be applied for the item
	 * 
	 * @param item
	 *            - item to test filter with
	 * @return <code>true</code> if filter is applied for the item, <code>false</code> otherwise
	 */
	public boolean matchesItem(Map<String, Object> item) {
		if (item == null) {
			return false;
		}
		// The property value must be a String or null; any other type throws ClassCastException. A
		// missing property gives null, which equals no listed value.
		String key = (String) item.get(mProperty);
		// An empty valid list accepts every value unless it is listed as invalid.
		boolean value = (mValidValues.size() == 0) ? true : false;
		for (String propValue : mValidValues) {
			if (propValue.equals(key)) {
				value = true;
				break;
			}
		}

		// Invalid values are checked after valid ones, so a value in both lists is rejected.
		for (String propValue : mInvalidValues) {
			if (propValue.equals(key)) {
				value = false;
				break;
			}
		}
		return value;
	}

	/**
	 * Test if filter can be applied for the items
	 * 
	 * @param items
	 *            - current items displayed in list
	 * @return <code>true</code> if filter is applied for the items, <code>false</code> otherwise
	 */
	public boolean matchesItems(List<Map<String, Object>> items) {
		// make sure there is selected item
		if (items == null || items.size() == 0) {
			// An empty or null selection never matches.
			return false;
		}
		boolean value = "AllMatch".equals(mMultiSelectAction);
		for (Map<String, Object> item : items) {
			String key = (String) item.get(mProperty);
			value = (mValidValues.size() == 0) ? true : false;
			for (String propValue : mValidValues) {
				if (propValue.equals(key)) {
					value = true;
					break;
				}
			}

			for (String propValue : mInvalidValues) {
				if (propValue.equals(key)) {
					value = false;
					break;
				}
			}

			// With "AllMatch", the first failing item returns false; otherwise the first passing
			// item returns true. For values A and B with valid values {A}, any-match returns true
			// at A, while AllMatch returns false at B.
			if (value && !"AllMatch".equals(mMultiSelectAction) || !value && "AllMatch".equals(mMultiSelectAction)) {
				return value;
			}
		}
		// Reached only when no early return fired: true for AllMatch when every item passed, false
		// otherwise when none did.
		return value;
	}

	/**
	 * Called on a ValidValues or InvalidValues start tag and reads Value children up to that
	 * element's end tag. Values are appended, so repeated lists add up.
	 */
	protected void parseValues(XmlPullParser parser, boolean isValidValues) throws IOException,
			XmlPullParserException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (XmlParserUtils.isCorrectTag(VALUE_TAG, name)) {
				String value = XmlParserUtils.readTag(parser, VALUE_TAG);
				if (isValidValues) {
					mValidValues.add(value);
				} else {
					mInvalidValues.add(value);
				}
			} else {
				XmlParserUtils.skip(parser);
			}
		}
	}

	/**
	 * Parses action filter from xml
	 * 
	 * @param parser
	 *            - Xml parser to read data from
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public void parser(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Expects the parser on the Filter start tag and returns at its end tag; unlike
		// Action.parse, the position is not checked.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (XmlParserUtils.isCorrectTag(TYPE_TAG, name)) {
				mType = XmlParserUtils.readTag(parser, name);
			} else if (XmlParserUtils.isCorrectTag(NOSELECTION_TAG, name)) {
				// consume NoSelection tag
				XmlParserUtils.readTag(parser, name);
				// The presence of NoSelection turns the flag on whatever its text; the flag is
				// never cleared.
				mNoSelection = true;
			} else if (XmlParserUtils.isCorrectTag(MULTISELECTACTION_TAG, name)) {
				mMultiSelectAction = XmlParserUtils.readTag(parser, name);
			} else if (XmlParserUtils.isCorrectTag(PROPERTY_TAG, name)) {
				mProperty = XmlParserUtils.readTag(parser, name);
			} else if (XmlParserUtils.isCorrectTag(ICONID_TAG, name)) {
				mIconId = XmlParserUtils.readTag(parser, name);
			} else if (XmlParserUtils.isCorrectTag(NAME_TAG, name)) {
				mName = XmlParserUtils.readTag(parser, name);
			} else if (XmlParserUtils.isCorrectTag(VALIDVALUES_TAG, name)) {
				parseValues(parser, true);
			} else if (XmlParserUtils.isCorrectTag(INVALIDVALUES_TAG, name)) {
				parseValues(parser, false);
			} else {
				XmlParserUtils.skip(parser);
			}
		}
	}
}
