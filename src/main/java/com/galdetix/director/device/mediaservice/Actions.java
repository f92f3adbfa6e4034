package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Actions {
	private static final String ACTION_TAG = "Action";
	/**
	 * Keyed by action id. A repeated id replaces the earlier action, and an action with no Id
	 * element is stored under the null key.
	 */
	private final Map<String, Action> mActionsMap = new HashMap<String, Action>();

	/**
	 * Returns action based on its id
	 * 
	 * @param id
	 *            - id of action to find
	 * @return Returns action if found, <code>null</code> otherwise
	 */
	public Action getActionById(String id) {
		return mActionsMap.get(id);
	}

	/**
	 * Returns actions for specified ids
	 * 
	 * @param ids
	 *            - ids of wanted actions
	 * @return Returns list of actions, in case there is no action for desired item then method returns <code>null</code>
	 *         for that item
	 */
	public List<Action> getActionsByIds(String[] ids) {
		// The result has the same length and order as ids, with null for unknown ids; null ids
		// give an empty list.
		List<Action> actions = new ArrayList<Action>();
		if (ids != null) {
			for (String actionId : ids) {
				actions.add(getActionById(actionId));
			}
		}
		return actions;
	}

	/**
	 * Parses actions from Xml
	 * 
	 * @param parser
	 *            - parser to read action from
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		// The parser must already sit on the Actions start tag.
		parser.require(XmlPullParser.START_TAG, null, "Actions");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (XmlParserUtils.isCorrectTag(ACTION_TAG, name)) {
				Action action = new Action();
				action.parse(parser);
				mActionsMap.put(action.getId(), action);
			} else {
				XmlParserUtils.skip(parser);
			}
		}
	}
}
