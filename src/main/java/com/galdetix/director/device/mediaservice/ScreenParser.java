/*
 * Builds the right IScreen subclass for a Screen element according to its type attribute. The new
 * object then parses the element itself. For a tag that is not Screen, or a type it does not
 * handle, the element is skipped and null is returned. Callers are expected to leave the parser on
 * the element's start tag.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.Ln;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScreenParser 
{
	public static final String TAG = "ScreenParser";
	
	public static IScreen parse(XmlPullParser parser) throws IOException, XmlPullParserException {
	    
		String name = parser.getName();

		if( XmlParserUtils.isCorrectTag(Screens.SCREEN_TAG, name) ) {
			String screenType = parser.getAttributeValue(null, "type");
		    // If there is no plain type attribute, it falls back to an attribute literally named
		    // xsi:type.
		    if (screenType == null) {
		        screenType = parser.getAttributeValue(null, "xsi:type");
		    }
		    // List, grid and combo screens all become ListScreen objects. Only the type string
		    // passed to the constructor tells them apart.
		    if(Screens.LIST_SCREEN_TYPE.equals(screenType)) {
		    	ListScreen ret = new ListScreen(Screens.LIST_SCREEN_TYPE);
		        ret.parse(parser);
		        return ret;
		    } else if(Screens.GRID_SCREEN_TYPE.equals(screenType)) {
		    	ListScreen ret = new ListScreen(Screens.GRID_SCREEN_TYPE);
		        ret.parse(parser);
		        return ret;
		    } else if(Screens.COMBO_SCREEN_TYPE.equals(screenType)) {
		    	ListScreen ret = new ListScreen(Screens.COMBO_SCREEN_TYPE);
		        ret.parse(parser);
		        return ret;
		    } else if(Screens.SETTINGS_SCREEN_TYPE.equals(screenType)) {
		    	SettingsScreen ret = new SettingsScreen();
		        ret.parse(parser);
		        return ret;
		    } else if(Screens.COLLECTIONS_SCREEN_TYPE.equals(screenType)) {
		        CollectionsScreen ret = new CollectionsScreen();
		        ret.parse(parser);
		        return ret;
		    } else if(Screens.DETAIL_SCREEN_TYPE.equals(screenType)) {
		        DetailScreen ret = new DetailScreen();
		        ret.parse(parser);
		        return ret;
		    } else {
		    	// An unknown type is logged and its whole subtree is consumed, so the caller's
		    	// loop carries on at the next sibling.
		    	Ln.e(TAG, "Could not parse unimplemented screen type: " + screenType);
		    	XmlParserUtils.skip(parser);
		    }
		} else {
			XmlParserUtils.skip(parser);
		}
		// A null result is reached only through one of the two skip branches.
		return null;
	}
}
