/*
 * Turns the capability sections of a media service response into a map of UI descriptions, one
 * entry per recognised section tag. As the base response parser reports each start tag,
 * didStartTag compares it with the fixed tag constants and builds the matching model object. That
 * object reads its element from the same pull parser and is stored under the tag constant. The two
 * icon tags store only their text as a String. getUI hands that map to callers once parsing has
 * run.
 */
package com.galdetix.director.parser;

import com.galdetix.director.device.mediaservice.Actions;
import com.galdetix.director.device.mediaservice.Command;
import com.galdetix.director.device.mediaservice.Dashboard;
import com.galdetix.director.device.mediaservice.Icons;
import com.galdetix.director.device.mediaservice.Notifications;
import com.galdetix.director.device.mediaservice.NowPlaying;
import com.galdetix.director.device.mediaservice.Screens;
import com.galdetix.director.device.mediaservice.Search;
import com.galdetix.director.device.mediaservice.Tabs;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaServiceCapabilitiesParser extends ResponseParser
{
    public static final String TABS_TAG = "Tabs";
    public static final String ICONS_TAG = "Icons";
    public static final String SCREENS_TAG = "Screens";
    public static final String ACTIONS_TAG = "Actions";
    public static final String SEARCH_TAG = "Search";
    public static final String NOW_PLAYING_TAG = "NowPlaying";
    public static final String BRANDING_ICON_TAG = "BrandingIcon";
    public static final String DEVICE_ICON_TAG = "DeviceIcon";
    public static final String DASHBOARD_TAG = "Dashboard";
    public static final String NOTIFICATIONS_TAG = "DriverNotifications";
    public static final String BACK_COMMAND_TAG = "BackCommand";


    /**
     * Keyed by the tag constants above. Values are section model objects, or Strings for the
     * branding and device icon tags, so callers must cast according to the key. HashMap.put
     * overwrites, so a repeated section tag replaces the earlier entry.
     */
    private final Map<String, Object> mUIMap = new HashMap<String, Object>();

    @Override
    public void didStartTag(String tag, XmlPullParser e)
    {
        // The base class handles every start tag before any section model reads this element's
        // content from the shared parser.
        super.didStartTag(tag, e);

        try
        {
            if (XmlParserUtils.isCorrectTag(TABS_TAG, tag))
            {
                Tabs tabs = new Tabs();
                // Each section model is given the pull parser positioned on its own start tag, and
                // reads that element itself.
                tabs.parse(e);
                // The entry is stored only after parse returns, so a section whose parse throws
                // never reaches the map.
                mUIMap.put(TABS_TAG, tabs);
            }
            else if (XmlParserUtils.isCorrectTag(ICONS_TAG, tag))
            {
                Icons icons = new Icons();
                // Icons is the only section model that also receives the director's base URL
                // alongside the parser.
                icons.parse(e, _director.getBaseDirectorURL());
                mUIMap.put(ICONS_TAG, icons);
            }
            else if (XmlParserUtils.isCorrectTag(SCREENS_TAG, tag))
            {
                Screens screens = new Screens();
                screens.parse(e);
                mUIMap.put(SCREENS_TAG, screens);
            }
            else if (XmlParserUtils.isCorrectTag(ACTIONS_TAG, tag))
            {
                Actions actions = new Actions();
                actions.parse(e);
                mUIMap.put(ACTIONS_TAG, actions);
            }
            else if (XmlParserUtils.isCorrectTag(SEARCH_TAG, tag))
            {
                Search search = new Search();
                search.parse(e);
                mUIMap.put(SEARCH_TAG, search);
            }
            else if (XmlParserUtils.isCorrectTag(NOW_PLAYING_TAG, tag))
            {
                NowPlaying nowPlaying = new NowPlaying();
                nowPlaying.parse(e);
                mUIMap.put(NOW_PLAYING_TAG, nowPlaying);
            }
            else if (XmlParserUtils.isCorrectTag(BRANDING_ICON_TAG, tag))
            {
                // Icon sections carry only text, so the element's text is stored directly as a
                // String rather than as a model object.
                String brandingIcon = XmlParserUtils.readTag(e, tag);
                mUIMap.put(BRANDING_ICON_TAG, brandingIcon);
            }
            else if (XmlParserUtils.isCorrectTag(DEVICE_ICON_TAG, tag))
            {
                String deviceIcon = XmlParserUtils.readTag(e, tag);
                mUIMap.put(DEVICE_ICON_TAG, deviceIcon);
            }
            else if (XmlParserUtils.isCorrectTag(DASHBOARD_TAG, tag))
            {
                Dashboard dashboard = new Dashboard();
                dashboard.parse(e);
                mUIMap.put(DASHBOARD_TAG, dashboard);
            }
            else if (XmlParserUtils.isCorrectTag(NOTIFICATIONS_TAG, tag))
            {
                Notifications notifications = new Notifications();
                notifications.parse(e);
                mUIMap.put(NOTIFICATIONS_TAG, notifications);
            }
            else if (XmlParserUtils.isCorrectTag(BACK_COMMAND_TAG, tag))
            {
                Command command = new Command();
                command.parse(e);
                mUIMap.put(BACK_COMMAND_TAG, command);
            }
            else
            {
                // Unmatched tags, including the root and any nested tags the base class reports,
                // are only traced and leave the map unchanged.
                RESPONSE_PARSER_LOGGER.traceS("Found something else");
            }
        }
        catch (IOException e1)
        {
            // Read and parse failures are logged and swallowed. That section is then absent from
            // the map while later tags are still handled.
            logError(MediaServiceCapabilitiesParser.class, e1);
        }
        catch (XmlPullParserException e1)
        {
            logError(MediaServiceCapabilitiesParser.class, e1);
        }
    }

    /**
     * Returns the live internal map rather than a copy. It stays empty if no recognised section
     * tag was parsed.
     */
    public Map<String, Object> getUI()
    {
        return mUIMap;
    }
}
