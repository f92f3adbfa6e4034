/*
 * Holds the screens parsed from a Screens element in a map keyed by screen id, for lookup by id.
 * parse hands each child element to ScreenParser and stores each non-null result.
 */
package com.galdetix.director.device.mediaservice;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Screens
{
    public static final String TAG = "Screens";

    public static final String SCREEN_TAG = "Screen";

    public static final String LIST_SCREEN_TYPE = "ListScreenType";
    public static final String GRID_SCREEN_TYPE = "GridScreenType";
    public static final String COMBO_SCREEN_TYPE = "ComboScreenType";
    public static final String SETTINGS_SCREEN_TYPE = "SettingsScreenType";
    public static final String COLLECTIONS_SCREEN_TYPE = "CollectionScreenType";
    public static final String DETAIL_SCREEN_TYPE = "DetailScreenType";

    /**
     * Keys come from getId. A second screen with the same id replaces the first, and getScreenById
     * returns null for an unknown id.
     */
    private final  Map< String,IScreen > mScreensMap;

    public Screens()
    {
        mScreensMap = new HashMap< String,IScreen >();
    }

    public IScreen getScreenById( String screenId )
    {
        return mScreensMap.get( screenId );
    }

    public void parse( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        parser.require( XmlPullParser.START_TAG, null, "Screens" );
        while ( parser.next() != XmlPullParser.END_TAG )
        {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
            IScreen screen = ScreenParser.parse(parser);
			// ScreenParser returns null for non-Screen children and unhandled types. Those are
			// dropped and not stored under a null key.
			if(screen != null) {
				mScreensMap.put(screen.getId(), screen);
			}
        }
    }
}
