/*
 * Hosts the lighting screen. It builds a toolbar with Lights and Scenes tabs, plus an All tab on
 * landscape tablets, an optional scene-edit action and a room selector, then tracks one selected
 * location. Selecting a location, resuming or reconnecting to the director records that location's
 * id and sends it to the registered OnLocationChangeListener fragments. It then subscribes one
 * shared room listener to every Room under that location; the listener forwards dirty-state
 * changes to the same fragments. Pausing unsubscribes those rooms and clears the LightBridge map.
 * The last tab is kept in activity preferences, and the location id and show-all flag are kept in
 * the saved instance state.
 */
package com.galdetix.lightingandcomfort.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.galdetix.commonui.accessagent.LightingScenesEditCommand;
import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.commonui.component.LocationsSelectorBuilder;
import com.galdetix.commonui.fragment.CommandFragment;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.Floor;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.AccessAgent;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.data.LightBridge;
import com.galdetix.lightingandcomfort.event.OnLocationChangeListener;
import com.galdetix.lightingandcomfort.fragment.LACBaseFragment;
import com.galdetix.lightingandcomfort.fragment.LightingScenesListFragment;
import com.galdetix.lightingandcomfort.fragment.LightsAndScenesListFragment;
import com.galdetix.lightingandcomfort.fragment.LightsListFragment;
import com.galdetix.util.Analytics;

import java.util.ArrayList;
import java.util.List;

public class LightsActivity extends LACBaseActivity implements
        LocationChangeWatcher,
        C4Toolbar.C4MenuItemClick,
        C4Toolbar.C4TabFragmentChanged
{
    /**
     * Tab tags are also the values stored under CURRENT_TAB_KEY, and they are compared
     * case-insensitively when the tab is restored.
     */
    public static final String ALL_TAB_TAG = "all";

    public static final String LIGHTS_TAB_TAG = "lights";
    public static final String SCENES_TAB_TAG = "scenes";

    private static final String CURRENT_TAB_KEY = "current_tab";

    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in onCreate
     * before the toolbar is built.
     */
    private static final String SELECTED_LOCATION_ID_KEY = "selected_location_id";
    private static final String SHOW_ALL_ROOMS_KEY = "show_all_rooms";

    @SuppressWarnings("FieldCanBeLocal")
    private Project mProject;

    private boolean mShowAllRooms = false;
    /**
     * -1 means no restored selection; initLocations prefers any other value when the project still
     * has a location with that id.
     */
    private int mSelectedLocationId = -1;

    /**
     * The location whose rooms are observed and whose id is sent to listeners; it stays -1 until
     * initLocations or a selector pick sets it.
     */
    private int mCurrentLocationID = -1;

    /**
     * The rooms currently holding mMultipleRoomsUpdateListener, kept so exactly those rooms can be
     * unsubscribed before the list is rebuilt or when the screen pauses.
     */
    private final ArrayList<Room> mCurrentRooms = new ArrayList<>();

    private final List<OnLocationChangeListener> mListeners = new ArrayList<>();

    /**
     * One instance is shared by every observed room, so removing this same reference undoes each
     * add; only the dirty-state callback is forwarded, and the other callbacks do nothing.
     */
    private final Room.OnRoomUpdateListener mMultipleRoomsUpdateListener = new Room.OnRoomUpdateListener()
    {
        public void onRoomIsDirtyChanged(Room room)
        {
            for (OnLocationChangeListener listener : mListeners)
            {
                listener.onRoomIsDirtyChanged();
            }
        }

        public void onRoomShowCurrentDeviceControls(Room room) { }
        public void onRoomChanged(Room room) { }
        public void onRoomLightsChanged(Room room) { }
        public void onRoomCameraChanged(Room room) { }
        public void onRoomMoreChanged(Room room) { }
        public void onRoomSecurityChanged(Room room) { }
        public void onRoomComfortChanged(Room room) { }
        public void onRoomVolumeInfoChanged(Room room) { }
        public void onRoomMediaInfoChanged(Room room, int MediaType) { }
        public void onRoomCurrentVolumeChanged(Room room) { }
        public void onRoomListenChanged(Room room) { }
        public void onRoomWatchChanged(Room room) { }
        public void onRoomBusyChanged(Room room) { }
    };

    /**
     * The order matters: listeners receive the new id first, then the room subscriptions move to
     * the rooms under the new location.
     */
    private final C4Toolbar.C4LocationSelection mLocationSelectedListener = new C4Toolbar.C4LocationSelection()
    {
        public void onLocationSelected(Location location)
        {
            mCurrentLocationID = location.getId();

            notifyOnLocationChangeListeners();

            refreshRoomListeners();
        }
    };

    /**
     * Picks the starting location and adds the room selector only when the current building has
     * some lit room other than the current one. For example, if the current room is the only lit
     * room, hasLightRooms stays false and no selector is added, but mCurrentLocationID is still
     * set.
     */
    private void initLocations(C4Toolbar.C4ToolbarBuilder builder)
    {
        mProject = _navigator != null ? _navigator.getCurrentProject() : null;
        Location currentRoom = mProject.getCurrentRoom();

        if (currentRoom == null)
        {
            return;
        }

        if (mProject == null)
        {
            return;
        }
        // A restored id is used only if the project still knows it; otherwise the project's
        // current room is used.
        if ((mSelectedLocationId != -1) && (mProject.locationWithID(mSelectedLocationId) != null))
        {
            mCurrentLocationID = mSelectedLocationId;
        }
        else
        {
            mCurrentLocationID = currentRoom.getId();
        }

        Location currentFloor = mProject.floorWithID(currentRoom.getParentID());
        if (currentFloor != null)
        {
            Location currentBuilding = mProject.buildingWithID(currentFloor.getParentID());
            if (currentBuilding == null)
            {
                Log.d("LIGHTS", new StringBuilder().append("CurrentBuilding is null - currentFloor=").append(currentFloor.toString()).append("\n ParentID=").append(currentFloor.getParentID()).toString());
                return;
            }
            int floorTotal = currentBuilding.numChildren();
            boolean hasLightRooms = false;
            Location checkFloor;
            Location room;
            Location checkRoom;
            for (int i = 0; i < floorTotal; i++)
            {
                checkFloor = ((Floor) currentBuilding.childAt(i));
                if (checkFloor == null)
                {
                    continue;
                }
                for (int j = 0; j < checkFloor.numChildren(); j++)
                {
                    checkRoom = ((Room) checkFloor.childAt(j));
                    // A room counts if it has lights and is not the current room on the current
                    // floor; break ends only the scan of this floor.
                    if ((checkRoom != null) && (!checkFloor.equals(currentFloor) || !checkRoom.equals(currentRoom)) && (((Room) checkRoom).hasLights()))
                    {
                        hasLightRooms = true;
                        break;
                    }
                }
            }
            if (hasLightRooms)
            {
                // mCurrentLocationID can name any location, not only a room; if the lookup fails,
                // the selector starts at the current room.
                room = _director.getProject().locationWithID(mCurrentLocationID);
                if (room == null)
                {
                    room = currentRoom;
                }
                builder.addRoomFilter_LoadFromCurrentBuilding(_director.getProject(), room, mRoomWithLightsFilter, mIsLightsOnInLocation);
                builder.setOnLocationSelectedListener(mLocationSelectedListener);
            }
        }
    }

    /**
     * Scene editing needs an advanced lighting scene agent and an access agent that does not hide
     * scene editing; with no director, the method returns true.
     */
    private boolean sceneEditAllowedByAgents()
    {
        if (_director != null)
        {
            AccessAgent accessAgent = _director.getProject().getAccessAgent();
            boolean basicLightingSceneAgentPresent = _director.getProject().getAdvLightingSceneAgent() != null;
            boolean lightingSceneEditAllowed = true;
            if (!basicLightingSceneAgentPresent || (accessAgent != null && accessAgent.getEditLightScenesHidden()))
            {
                lightingSceneEditAllowed = false;
            }
            return lightingSceneEditAllowed;
        }
        else
        {
            return true;
        }
    }

    private void setSceneEditButtonVisibility(String tag)
    {
        C4Toolbar tb = (C4Toolbar) findViewById(R.id.c4toolbar_id);
        if (tb == null)
        {
            return;
        }
        // Only the Scenes and All tabs can show the edit action; for example, "lights" hides it
        // whatever the agents allow.
        boolean showSceneEditOption = SCENES_TAB_TAG.equalsIgnoreCase(tag)
                || ALL_TAB_TAG.equalsIgnoreCase(tag);
        showSceneEditOption = showSceneEditOption && sceneEditAllowedByAgents();
        if (showSceneEditOption)
        {
            tb.showAction(R.id.edit_scenes);
        }
        else
        {
            tb.hideAction(R.id.edit_scenes);
        }
    }

    private final LocationsSelectorBuilder.LocationsFilter mRoomWithLightsFilter = new LocationsSelectorBuilder.LocationsFilter()
    {
        public boolean includeLocation(Location location)
        {
            // Keeps every non-room location, plus rooms that have lights or are the project's
            // current room, so the current room stays selectable even without lights.
            return !((location instanceof Room))
                || ((Room) location).hasLights()
                || location.equals(mProject.getCurrentRoom());
        }
    };

    private final LocationsSelectorBuilder.IsLocationSelectedDeterminer mIsLightsOnInLocation = new LocationsSelectorBuilder.IsLocationSelectedDeterminer()
    {
        public boolean isLocationSelected(Location location)
        {
            return isLightsOn(location);
        }
    };

    /**
     * Recurses: a room reports its own state, and any other location is lit if any descendant room
     * is lit; a location with no children gives false.
     */
    private boolean isLightsOn(Location location)
    {
        if ((location instanceof Room))
        {
            return ((Room) location).isLightsOn();
        }
        int roomTotal = location.numChildren();
        for (int i = 0; i < roomTotal; i++)
        {
            if (isLightsOn(location.childAt(i)))
            {
                return true;
            }
        }
        return false;
    }

    private void notifyOnLocationChangeListeners()
    {
        for (OnLocationChangeListener listener : mListeners)
        {
            listener.onLocationChange(mCurrentLocationID);
        }
    }

    private void initializeToolbar()
    {
        // The same bundle is handed to every tab fragment.
        Bundle bundle = new Bundle(2);
        bundle.putBoolean("check_tablet_landscape", true);

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // With no stored preference, the screen opens on the Lights tab.
        String currentTab = preferences.getString(CURRENT_TAB_KEY, LIGHTS_TAB_TAG);
        // The Lights tag always hides the edit action at this point.
        setSceneEditButtonVisibility(LIGHTS_TAB_TAG);

        mToolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
        if (mToolbar != null)
        {
            C4Toolbar.C4ToolbarBuilder builder = new C4Toolbar.C4ToolbarBuilder(mToolbar);

            builder.addIconTab(LIGHTS_TAB_TAG,
                               R.string.lac_lights,
                               R.drawable.icon_lights,
                               "",
                               LightsListFragment.class,
                               bundle);
            builder.addIconTab(SCENES_TAB_TAG,
                               R.string.lac_scenes,
                               R.drawable.icon_scenes,
                               "",
                               LightingScenesListFragment.class,
                               bundle);

            // Any stored value other than scenes becomes lights here; "all" is restored below, but
            // only where the All tab is added.
            String selectedTab = SCENES_TAB_TAG.equalsIgnoreCase(currentTab)
                               ? SCENES_TAB_TAG
                               : LIGHTS_TAB_TAG;

            if (UiUtils.isTablet(this) && UiUtils.isInLandScapeMode(this))
            {
                builder.addIconTab(ALL_TAB_TAG,
                                   R.string.com_all,
                                   R.drawable.icon_all,
                                   "",
                                   LightsAndScenesListFragment.class,
                                   bundle);
                // A stored "all" from a landscape tablet session opens as Lights on a phone or in
                // portrait, because the All tab is not added there.
                if (ALL_TAB_TAG.equalsIgnoreCase(currentTab))
                {
                    selectedTab = ALL_TAB_TAG;
                }
            }

            builder.showIcons(true);
            builder.setDefaultTab(selectedTab);
            builder.setTabFragmentListener(this);
            builder.setMenuItemClickListener(this);

            // Runs before build() so the room filter and the selection listener are part of the
            // built toolbar.
            initLocations(builder);

            // If we are not onscreen, and we are a tablet, show a button allowing the user
            // to add/delete lighting scenes.
            if (!UiUtils.isOnScreen() &&
                    UiUtils.isTablet(this) &&
                    !_director.getProject().isHospitalityEnabled() &&
                    (_director.getProject().getBasicLightingSceneAgent() != null
                    || _director.getProject().getAdvLightingSceneAgent() != null))
            {
                builder.addAction(R.id.edit_scenes, R.drawable.edit_lighting_scene_button, R.string.lac_edit_scenes_header, false);
            }

            builder.build();
        }
    }

    protected View getInnerContentView()
    {
        return _layoutInflater.inflate(R.layout.com_c4_toolbar_layout, null);
    }

    public Navigator getNavigator()
    {
        return _navigator;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Analytics.getInstance().logEvent(this, "Lights Screen");

        // Without a current room, the screen goes home and skips the state restore and toolbar
        // setup.
        if (_navigator.getCurrentRoom() == null)
        {
            onGoHome();
            return;
        }

        if (savedInstanceState != null)
        {
            // Restored before initializeToolbar so initLocations can use the saved location id.
            mShowAllRooms = savedInstanceState.getBoolean(SHOW_ALL_ROOMS_KEY, mShowAllRooms);
            mSelectedLocationId = savedInstanceState.getInt(SELECTED_LOCATION_ID_KEY, -1);
        }

        initializeToolbar();
    }

    protected void onDirectorConnected()
    {
        super.onDirectorConnected();

        // Re-subscribes the rooms once the director is connected, because refreshRoomListeners
        // reads the director's project.
        refreshRoomListeners();
    }

    public void onLightsClicked(View view) { }

    public void onMenuItemClick(View view, int id)
    {
        if (id == R.id.edit_scenes)
        {
            Analytics.getInstance().logEvent(this, "Lights - Scene Edit");

            // The edit command runs through the CommandFragment attached to this activity and uses
            // the project's access agent.
            CommandFragment fragment = (CommandFragment)CommandFragment.getFragment(this);
            fragment.execute(new LightingScenesEditCommand(_director.getProject().getAccessAgent(), fragment));
        }
    }

    public void onTabFragmentSelected(Fragment fragment, String tag)
    {
        // The tag is saved on every selection so the next launch reopens the same tab.
        saveCurrentTab(tag);
        setSceneEditButtonVisibility(tag);

        // Only an already resumed fragment is told it has focus; the cast expects each tab
        // fragment to extend LACBaseFragment.
        if (fragment.isResumed())
        {
            ((LACBaseFragment) fragment).onGetFocusFromToolbar();
        }
    }

    public void onTabFragmentInstantiated(Fragment fragment, String fragmentTag)
    {
    }

    protected boolean shouldRemoveContentInset()
    {
        return true;
    }

    public void onResume()
    {
        super.onResume();

        // Skips notifying and re-subscribing while reconnecting, connecting or updating the
        // project, or when there is no current room.
        if (_navigator == null || _director == null || _navigator.isReconnecting() || _director.isConnecting() || _director.isUpdatingProject()
                || _navigator.getCurrentRoom() == null)
        {
            return;
        }

        notifyOnLocationChangeListeners();

        refreshRoomListeners();
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    public void onPause()
    {
        super.onPause();

        // Pairs with refreshRoomListeners in onResume and on location selection, so paused screens
        // receive no room callbacks.
        removeRoomListeners();

        LightBridge.clearMap();
    }

    /* LocationChangeWatcher implementation */

    public void addOnLocationChangeListener(OnLocationChangeListener listener)
    {
        // A duplicate registration is ignored; a new listener gets the current id at once, which
        // may still be -1.
        if (!mListeners.contains(listener))
        {
            mListeners.add(listener);
            listener.onLocationChange(mCurrentLocationID);
        }
    }

    public void removeOnLocationChangeListener(OnLocationChangeListener listener)
    {
        mListeners.remove(listener);
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The location on screen now becomes the selection that is restored after recreation.
        mSelectedLocationId = mCurrentLocationID;

        outState.putBoolean(SHOW_ALL_ROOMS_KEY, mShowAllRooms);
        outState.putInt(SELECTED_LOCATION_ID_KEY, mSelectedLocationId);
    }

    private void saveCurrentTab(String tab)
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // This literal matches CURRENT_TAB_KEY, which initializeToolbar reads.
        editor.putString("current_tab", tab);
        editor.commit();
    }

    /**
     * Collects Rooms depth-first in child order; a null or childless non-room location adds
     * nothing. For example, a floor with rooms A and B adds A, then B.
     */
    private void populateRoomsFromLocation(ArrayList<Room> Rooms, Location location)
    {
        if ((location instanceof Room))
        {
            Rooms.add((Room) location);
        }
        else
        {
            int floorTotal = location != null ? location.numChildren() : 0;
            for (int i = 0; i < floorTotal; i++)
            {
                populateRoomsFromLocation(Rooms, location.childAt(i));
            }
        }
    }

    private void refreshRoomListeners()
    {
        removeRoomListeners();

        mCurrentRooms.clear();
        // An unknown id gives null here, so the list stays empty and no room is subscribed.
        populateRoomsFromLocation(mCurrentRooms, _director.getProject().locationWithID(mCurrentLocationID));

        for (Room room : mCurrentRooms)
        {
            room.addOnUpdateListener(mMultipleRoomsUpdateListener);
        }
    }

    private void removeRoomListeners()
    {
        for (Room room : mCurrentRooms)
        {
            room.removeOnUpdateListener(mMultipleRoomsUpdateListener);
        }
    }
}
