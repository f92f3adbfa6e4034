/*
 * Helpers that move the media service UI between screens after device responses and carry state
 * across activity relaunches. handleResponse reads a response for a next, replace or remove screen
 * and dispatches to the activity. A next screen in another tab relaunches the activity through
 * MediaServiceActionUtils.jumpToMediaServiceActivity, which uses addResponseToIntentExtra. The
 * get...FromExtras and restoreNotificationsFromExtras methods read those extras back in the new
 * activity. The remaining methods map screen types to fragment classes, build fragment argument
 * Bundles, and pick the image or icon URL closest to a wanted size.
 */
package com.galdetix.listenandwatch.ui.mediaservice.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galdetix.director.device.DeviceIconGroup;
import com.galdetix.director.device.Icon;
import com.galdetix.director.device.mediaservice.CollectionsScreen;
import com.galdetix.director.device.mediaservice.Command;
import com.galdetix.director.device.mediaservice.CommandParam;
import com.galdetix.director.device.mediaservice.DetailScreen;
import com.galdetix.director.device.mediaservice.IScreen;
import com.galdetix.director.device.mediaservice.Icons;
import com.galdetix.director.device.mediaservice.ListScreen;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.device.mediaservice.NotificationEvent;
import com.galdetix.director.device.mediaservice.ResponseBundle;
import com.galdetix.director.device.mediaservice.SettingsScreen;
import com.galdetix.director.device.mediaservice.SystemScreen;
import com.galdetix.director.device.mediaservice.ValueWithAttributes;
import com.galdetix.listenandwatch.ui.mediaservice.activity.BaseMediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.activity.IMediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.activity.NowPlayingActivity;
import com.galdetix.listenandwatch.ui.mediaservice.fragment.CollectionsFragment;
import com.galdetix.listenandwatch.ui.mediaservice.fragment.DetailFragment;
import com.galdetix.listenandwatch.ui.mediaservice.fragment.RecyclerScreenListFragment;
import com.galdetix.listenandwatch.ui.mediaservice.fragment.RecyclerSettingsFragment;
import com.galdetix.listenandwatch.ui.mediaservice.fragment.SearchHistoryFragment;
import com.galdetix.util.Ln;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MediaServiceUiUtils
{
    private static final String TAG = MediaServiceUiUtils.class.getSimpleName();

    public static final String PAGINATION_STYLE_NONE_TAG = "NONE";

    public static final String PAGINATION_STYLE_PAGE_TAG = "PAGE";

    public static final String PAGINATION_STYLE_ALPHA_TAG = "ALPHA";

    public static final String PAGINATION_STYLE_OFFSET_TAG = "OFFSET";

    /**
     * Integer.valueOf parses the string to 50, so the threshold below is 25.
     */
    public static final int PAGINATION_OFFSET = Integer.valueOf("50");

    public static final int PAGINATION_OFFSET_THRESHOLD = PAGINATION_OFFSET / 2;

    private static final String SEARCH_TAG = "search";

    /**
     * Sum of the absolute width and height differences. For example, 100x80 against 120x60 gives
     * 20 + 20 = 40.
     */
    private static double calcDimensionDist(int width1, int height1, int width2, int height2)
    {
        return Math.abs((double) (width1 - width2)) + Math.abs((double) (height1 - height2));
    }

    /**
     * "screen" and "tag" are always set. data and metaData are stored only when non-null, so a
     * reader sees a missing key rather than a null value.
     */
    public static Bundle createArguments(IScreen screen, String parentTag, Serializable metaData, Serializable data)
    {
        Bundle args = new Bundle();
        args.putSerializable("screen", screen);
        args.putString("tag", parentTag);
        if (data != null)
        {
            args.putSerializable("data", data);
        }

        if (metaData != null)
        {
            args.putSerializable("metaData", metaData);
        }
        return args;
    }

    /**
     * Returns the first parameter whose name matches ignoring case. A null command, a null name,
     * or no match gives null.
     */
    public static CommandParam getDataCommandParam(Command command, String paramName)
    {
        if (command != null && paramName != null)
        {
            for (CommandParam param : command.getParams())
            {
                if (param.getName().equalsIgnoreCase(paramName))
                {
                    return param;
                }
            }
        }
        return null;
    }

    /**
     * Only "search", ignoring case, is recognized; anything else is logged and gives null.
     * screenType must not be null.
     */
    public static Class getFragmentClass(String screenType)
    {
        Class fragmentClass = null;
        if (screenType.equalsIgnoreCase(SEARCH_TAG))
        {
            fragmentClass = SearchHistoryFragment.class;
        }
        else
        {
            Ln.e(TAG, "MediaService: Unrecognized screen type.");
        }
        return fragmentClass;
    }

    /**
     * The dimension resource is read in pixels and truncated to int before findBestFit chooses
     * among the icon group's sizes. Any missing input, unknown id or no fitting icon gives null.
     */
    public static String getIconResourceName(Context context, Icons icons, String idString, int widthResId)
    {
        String icon = null;
        if (context != null && icons != null && idString != null)
        {
            DeviceIconGroup deviceIcon = icons.getIconById(idString);
            if (deviceIcon != null)
            {
                int displaySize = (int) context.getResources().getDimension(widthResId);
                Icon selectedIcon = deviceIcon.findBestFit(displaySize);
                if (selectedIcon != null)
                {
                    icon = selectedIcon.getURL();
                }
            }
        }
        return icon;
    }

    /**
     * The value can be a plain URL String or a list; list entries that are not ValueWithAttributes
     * are skipped. Other value types, or a missing key, give null. data must not be null.
     */
    public static String getImageUrlBestFit(Map<String, Object> data, String key, int maxWidth, int maxHeight)
    {
        Object value = data.get(key);
        String url = null;
        if (value instanceof String)
        {
            url = (String) value;
        }
        else if (value instanceof List)
        {
            List obj = (List) value;
            List<ValueWithAttributes> list = new ArrayList<>();
            for (Object object : obj)
            {
                if (object instanceof ValueWithAttributes)
                {
                    list.add((ValueWithAttributes) object);
                }

            }
            url = getImageUrlBestFit(list, maxWidth, maxHeight);

        }
        return url;
    }

    /**
     * A missing extra gives null. The stored object must be a ResponseBundle, or the cast throws.
     */
    public static ResponseBundle getResponseFromExtras(Intent intent)
    {
        ResponseBundle response = null;
        if (intent.hasExtra("EXTRA_RESPONSE"))
        {
            response = (ResponseBundle) intent.getSerializableExtra("EXTRA_RESPONSE");
        }

        return response;
    }

    /**
     * A missing extra gives null. The cast is unchecked, so a wrong element type only fails later,
     * when the items are used.
     */
    public static ArrayList<Map<String, Object>> getSavedDataFromExtras(Intent intent)
    {
        ArrayList<Map<String, Object>> savedItems = null;
        if (intent.hasExtra("EXTRA_SAVED_DATA"))
        {
            savedItems = (ArrayList<Map<String, Object>>) intent.getSerializableExtra("EXTRA_SAVED_DATA");
        }
        return savedItems;
    }

    /**
     * System screens are handled by id: "#nowplaying" opens NowPlayingActivity for this device,
     * "#home" goes home, and any other system id does nothing. Other screens are pushed as a new
     * fragment. Its tag is the screen id plus a random int, e.g. "albums" with 1234 gives
     * "albums1234", and a negative int gives "albums-1234". mediaServiceActivity must be a
     * BaseMediaServiceActivity.
     */
    public static void handleNextScreen(IScreen screen,
            Serializable metaData,
            Serializable data,
            IMediaServiceActivity mediaServiceActivity)
    {
        if (screen != null)
        {
            BaseMediaServiceActivity mediaServiceActivityBase = (BaseMediaServiceActivity) mediaServiceActivity;
            screen.getId();
            if (screen instanceof SystemScreen)
            {
                if (screen.getId().equalsIgnoreCase("#nowplaying"))
                {
                    Intent intent = new Intent(mediaServiceActivityBase, NowPlayingActivity.class);
                    intent.putExtra("com.galdetix.ui.DeviceId", mediaServiceActivityBase.getDeviceId());
                    mediaServiceActivityBase.startActivity(intent);
                    mediaServiceActivityBase.clearSelection();
                }
                else if (screen.getId().equalsIgnoreCase("#home"))
                {
                    mediaServiceActivityBase.onGoHome();
                }
            }
            else
            {
                mediaServiceActivityBase
                        .addNewFragment(screen, createArguments(screen, screen.getId() + new Random().nextInt(), metaData, data), false);

            }

        }
        else
        {
            Ln.i(TAG, "No screen to show.");
        }
    }

    /**
     * The right page is removed first, even when screen is null, in which case nothing replaces
     * it.
     */
    public static void handleReplaceScreen(IScreen screen,
            Serializable metaData,
            Serializable data,
            IMediaServiceActivity mediaServiceActivity)
    {
        BaseMediaServiceActivity mediaServiceActivityBase = (BaseMediaServiceActivity) mediaServiceActivity;
        mediaServiceActivityBase.removeRightPage();
        handleNextScreen(screen, metaData, data, mediaServiceActivity);
    }

    /**
     * Checks in order next, replace, remove, so only one branch runs. It returns true for next or
     * replace only; the remove branch refreshes the page but still reports false.
     */
    public static boolean handleResponse(ResponseBundle response,
            Serializable metaData,
            Serializable data,
            IMediaServiceActivity mediaServiceActivity)
    {
        boolean handled = false;
        MediaServiceDevice device = mediaServiceActivity.getMediaServiceDevice();
        BaseMediaServiceActivity mediaServiceActivityBase = (BaseMediaServiceActivity) mediaServiceActivity;
        if (response.hasNextScreen())
        {

            // is the next screen in a different tab?
            String nextScreenTabId = response.getNextScreen().getTabId();
            String activityTabId = mediaServiceActivityBase.getCurrentTab();
            // A null tab id on the next screen means it stays in the current tab. When an id is
            // present, the activity's current tab must be non-null.
            if (nextScreenTabId != null && !activityTabId.equals(nextScreenTabId))
            {
                MediaServiceActionUtils.jumpToMediaServiceActivity(mediaServiceActivityBase, response, null);
            }
            else
            {
                IScreen screen = response.getNextScreen().getScreen(device);
                handleNextScreen(screen, metaData, data, mediaServiceActivity);
            }
            handled = true;
        }
        else if (response.hasReplaceScreen())
        {
            IScreen screen = response.getReplaceScreen().getScreen(device);
            handleReplaceScreen(screen, metaData, data, mediaServiceActivity);
            handled = true;
        }
        else if (response.hasRemoveScreen())
        {
            mediaServiceActivityBase.removeRightPageAndRefresh();
        }
        return handled;
    }

    public static void addResponseToIntentExtra(Intent intent, ResponseBundle response)
    {
        intent.putExtra("EXTRA_RESPONSE", response);
    }

    /**
     * Replays each saved event into the activity, then removes the extra, so a later call with the
     * same intent replays nothing. A null list returns early and leaves the extra in place.
     */
    public static void restoreNotificationsFromExtras(BaseMediaServiceActivity activity, Intent intent)
    {
        if (intent.hasExtra("EXTRA_SAVED_NOTIFICATIONS"))
        {
            ArrayList<NotificationEvent> events =
                    (ArrayList<NotificationEvent>) intent.getSerializableExtra("EXTRA_SAVED_NOTIFICATIONS");
            if (events == null)
            {
                return;
            }
            for (NotificationEvent event : events)
            {
                activity.onNotification(event);
            }
            intent.removeExtra("EXTRA_SAVED_NOTIFICATIONS");
        }
    }

    /**
     * ListScreen, SettingsScreen, CollectionsScreen and DetailScreen each map to their fragment
     * class. Any other type, including null, is logged and gives null.
     */
    public static Class getFragmentClass(IScreen screen)
    {
        Class fragmentClass = null;
        if (screen instanceof ListScreen)
        {
            fragmentClass = RecyclerScreenListFragment.class;
        }
        else if (screen instanceof SettingsScreen)
        {
            fragmentClass = RecyclerSettingsFragment.class;
        }
        else if (screen instanceof CollectionsScreen)
        {
            fragmentClass = CollectionsFragment.class;
        }
        else if (screen instanceof DetailScreen)
        {
            fragmentClass = DetailFragment.class;
        }
        else
        {
            Ln.e(TAG, "MediaService: Unrecognized screen type.");
        }
        return fragmentClass;
    }

    /**
     * Picks the entry with the smallest width-plus-height distance to the target. For a 200x200
     * target, a 150x150 entry (distance 100) beats a 300x300 one (distance 200). Ties keep the
     * earlier entry because the test is strict. A missing or non-numeric width or height throws
     * NumberFormatException. An empty list gives null.
     */
    public static String getImageUrlBestFit(List<ValueWithAttributes> list, int width, int height)
    {
        String imageUrl = null;
        if (list == null)
        {
            return imageUrl;
        }
        double dist = Double.MAX_VALUE;
        for (ValueWithAttributes ap : list)
        {
            String widthStr = (String) ap.getAttributes().get("width");
            String heightStr = (String) ap.getAttributes().get("height");
            double currentDist =
                    calcDimensionDist(Integer.parseInt(widthStr), Integer.parseInt(heightStr), width, height);
            if (currentDist < dist)
            {
                imageUrl = ap.getValue();
                dist = currentDist;
            }
        }
        return imageUrl;
    }

}
