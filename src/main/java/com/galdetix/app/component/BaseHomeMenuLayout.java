/*
 * Builds the home menu's room experience buttons and keeps, per room, a record of which
 * experiences exist in a SharedPreferences file chosen by a common name. setCommonName must run
 * first so that State has a preferences file. setCurrentRoom then loads the cached flags for that
 * room and redraws at once if the room was cached before. onCurrentRoomDevicesLoaded recomputes
 * the flags from the live project through State.updateCache and redraws when something changed or
 * nothing was cached. layoutButtons, empty here, is the redraw hook, and getVisibleButtonList
 * turns the current flags into freshly inflated button views.
 */
package com.galdetix.app.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galdetix.app.R;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Control4Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.LightsHelper;
import com.galdetix.director.data.MotorsSensorsHelper;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.AccessAgent;
import com.galdetix.director.device.FanSpeedController;
import com.galdetix.director.device.LightBase;
import com.galdetix.director.device.UIButtonProxy;
import com.galdetix.director.device.WeatherAppDevice;
import com.galdetix.director.device.hospitality.GuestServicesAgent;
import com.galdetix.director.device.hospitality.WMBAgent;
import com.galdetix.director.device.hospitality.WakeupGoodnightAgent;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class BaseHomeMenuLayout extends RelativeLayout
{
    /**
     * Also used as the log tag by the nested State class.
     */
    protected static final String TAG = "HomeMenuLayout";


    /**
     * The common name is appended to this prefix, so each common name gets its own preferences
     * file and its own set of cached room flags.
     */
    private static final String PREFERENCES_NAME = "COPLayoutPreferences_";

    protected static final int MAX_ICONS = 10;
    protected static final long ANIMATION_TIME = 1000;

    /**
     * Both injected fields stay null until the constructor runs injectMembers.
     */
    @Inject
    protected LayoutInflater _layoutInflater;
    @Inject
    Control4Director _director;

    /**
     * Holds the experience flags of the current room; it is created once per layout and reused
     * across room changes.
     */
    protected final State mState;

    /**
     * Long press on the lights button switches off the lit lights of the current room and consumes
     * the press; returning false when there is no authenticated director or no current room leaves
     * the press unhandled.
     */
    private OnLongClickListener longClickListener = new OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            DirectorProject directorProject = (_director != null ? _director.getProject() : null);
            Room currentRoom = (directorProject != null ? directorProject.getCurrentRoom() : null);
            if (_director == null || !_director.isAuthenticated() || currentRoom == null)
            {
                return false;
            }
            boolean isAnyOff = false;
            for (int i = 0; i < currentRoom.numLights(); i++)
            {
                LightBase light = currentRoom.lightAt(i);
                // Fan speed controllers are skipped, and only lights reporting on are toggled, so
                // toggling here always means switching off.
                if (light != null && !(light instanceof FanSpeedController) && light.isOn())
                {
                    light.toggleLight();
                    isAnyOff = true;
                }
            }
            // Set when at least one light was toggled; with no lit lights no toast is shown, yet
            // the press is still consumed.
            if (isAnyOff)
            {
                Toast.makeText(getContext(), getResources().getString(R.string.turning_off_light), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

    };

    /**
     * Each constant except CACHED names one cached flag; CACHED only marks that a room's flags
     * were written at least once.
     */
    public static enum Experience
    {
        WATCH, LISTEN, LIGHTING, SECURITY, COMFORT, THERMOSTAT, SERVICES, BLINDS, WAKEUPS, WMB, SETTINGS, CACHED;

        /**
         * Builds the preference key for this experience in one room, for example LIGHTING and room
         * 12 give "LIGHTING_12".
         */
        public String getCacheKey(int roomId)
        {
            return name() + '_' + roomId;
        }
    }

    public BaseHomeMenuLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Injection happens before State is built, so the inflater and director are ready for any
        // later call.
        RoboGuice.getInjector(context).injectMembers(this);

        mState = new State();
    }

    /**
     * Drops every cached room flag stored under this common name; apply writes the change in the
     * background.
     */
    public static void clearCache(Context context, String commonName)
    {
        SharedPreferences.Editor preferencesEditor = context.getSharedPreferences(PREFERENCES_NAME + commonName,
                Context.MODE_PRIVATE)
                .edit();
        preferencesEditor.clear();
        preferencesEditor.apply();
    }

    /**
     * The settings button, found by its id, is left in whatever enabled state it already has.
     */
    public void enableButtons(boolean enable)
    {
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
            if (child != null && child.getId() != R.id.settings)
            {
                child.setEnabled(enable);
            }
        }
    }

    /**
     * Inflates a new view, with no parent, for each enabled experience in a fixed order: watch,
     * listen, lights, services, settings, comfort, security, blinds, wakeups, WMB. Each call
     * returns new views, so the caller has to attach them itself.
     */
    protected List<View> getVisibleButtonList()
    {
        List<View> buttons = new ArrayList<View>();

        DirectorProject directorProject = (_director != null ? _director.getProject() : null);
        Room currentRoom = (directorProject != null ? directorProject.getCurrentRoom() : null);

        if (mState.hasWatch())
        {
            View watchButton = _layoutInflater.inflate(R.layout.button_watch, null);
            buttons.add(watchButton);

            if (currentRoom != null)
            {
                // Watch and listen buttons show as selected while the room is currently watching
                // or listening.
                watchButton.setSelected(currentRoom.isWatching());
            }
        }

        if (mState.hasListen())
        {
            View listenButton = _layoutInflater.inflate(R.layout.button_listen, null);
            buttons.add(listenButton);

            if (currentRoom != null)
            {
                listenButton.setSelected(currentRoom.isListening());
            }
        }

        if (mState.hasLighting())
        {
            View lightButton = _layoutInflater.inflate(R.layout.button_lights, null);
            // Only the lights button gets the long press that switches the room's lights off.
            lightButton.setOnLongClickListener(longClickListener);
            buttons.add(lightButton);
        }

        if (mState.hasServices())
        {
            buttons.add(_layoutInflater.inflate(R.layout.button_services, null));
        }

        AccessAgent accessAgent = null;
        if (directorProject != null)
        {
            accessAgent = directorProject.getAccessAgent();
        }

        // Settings is decided from the live project here, not from the cached flags: shown with no
        // project, or when the device is mobile or hospitality is off and the access agent does
        // not hide More. For example, a tablet with hospitality on never shows it.
        if (directorProject == null || (UiUtils.isMobile() || !directorProject.isHospitalityEnabled())
                && (accessAgent == null || !accessAgent.getMoreHidden()))
        {
            buttons.add(_layoutInflater.inflate(R.layout.button_settings, null));
        }
        if (mState.hasComfort())
        {
            buttons.add(_layoutInflater.inflate(R.layout.button_comfort, null));
        }
        if (mState.hasSecurity())
        {
            buttons.add(_layoutInflater.inflate(R.layout.button_security, null));
        }
        if (mState.hasBlinds())
        {
            buttons.add(_layoutInflater.inflate(R.layout.button_blinds, null));
        }
        if (mState.hasWakeups())
        {
            buttons.add(_layoutInflater.inflate(R.layout.button_wakeups, null));
        }
        if (mState.hasWMB())
        {
            buttons.add(_layoutInflater.inflate(R.layout.button_wmb, null));
        }
        return buttons;
    }

    /**
     * Called once the current room's devices are known, to bring the cached flags in line with the
     * project and redraw only when needed.
     */
    public void onCurrentRoomDevicesLoaded(Project project)
    {
        Ln.d(TAG, "Updating room cache buttons");

        // Read before updateCache, which sets the from-cache flag to true on success.
        boolean fromCacheInitially = mState.isFromCache();
        boolean updatedCache = false;
        // With no open system the cache is left alone, so a redraw happens only if the buttons
        // were not already drawn from cache.
        if (_director.getOpenSystem() != null)
        {
            updatedCache = mState.updateCache(project);
        }

        Ln.d(TAG, "Is from cache " + fromCacheInitially);
        Ln.d(TAG, "Has changed since last cache " + updatedCache);

        // Redraws when a flag changed, or when the room had no cache, since setCurrentRoom then
        // did not draw anything.
        if (updatedCache || !fromCacheInitially)
        {
            layoutButtons();
        }
    }

    /**
     * Redraw hook called after the flags change; it does nothing here.
     */
    protected void layoutButtons()
    {

    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
    }

    /**
     * Only direct children are checked; each one implementing PauseResumeLifecycleListener gets
     * onPause.
     */
    public void pauseIcons()
    {
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View view = getChildAt(i);
            if (view instanceof PauseResumeLifecycleListener)
            {
                ((PauseResumeLifecycleListener)view).onPause();
            }
        }
    }

    /**
     * Mirror of pauseIcons, passing onResume to the same children.
     */
    public void resumeIcons()
    {
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View view = getChildAt(i);
            if (view instanceof PauseResumeLifecycleListener)
            {
                ((PauseResumeLifecycleListener)view).onResume();
            }
        }
    }

    /**
     * Picks the preferences file for State; it has to be called before setCurrentRoom, which reads
     * that file without a null check.
     */
    public void setCommonName(String commonName)
    {
        SharedPreferences preferences = getContext().getSharedPreferences(PREFERENCES_NAME + commonName,
                Context.MODE_PRIVATE);
        mState.setPreferences(preferences);
    }

    /**
     * On a room change the layout is hidden, and redrawn at once only if the new room's flags came
     * from cache; otherwise the redraw waits for onCurrentRoomDevicesLoaded. Setting the same room
     * again does nothing.
     */
    public void setCurrentRoom(int currentRoomId)
    {
        Ln.d(TAG, "Setting current room ID to: " + currentRoomId);
        boolean isNewRoom = false;
        isNewRoom = mState.setCurrentRoomId(currentRoomId);
        if (isNewRoom && this.getVisibility() == View.VISIBLE)
        {
            this.setVisibility(View.INVISIBLE);
        }
        if (isNewRoom && mState.isFromCache())
        {
            Ln.d(TAG, "Updating room buttons from cache");
            layoutButtons();
        }
    }

    /**
     * One flag per experience, each mirroring a preference key built by Experience.getCacheKey; a
     * room id of -1 means no room has been loaded yet.
     */
    public static class State
    {
        private int mCurrentRoomId;
        private boolean mHasWatch;
        private boolean mHasListen;
        private boolean mHasLighting;
        private boolean mHasComfort;
        private boolean mHasThermostat;
        private boolean mHasSecurity;
        private boolean mHasServices;
        private boolean mHasBlinds;
        private boolean mHasWakeups;
        private boolean mHasWMB;
        private boolean mHasSettings;
        private boolean mIsFromCache;

        private SharedPreferences mPreferences;

        public State()
        {
            mCurrentRoomId = -1;
            mHasWatch = false;
            mHasListen = false;
            mHasLighting = false;
            mHasComfort = false;
            mHasThermostat = false;
            mHasSecurity = false;
            mHasServices = false;
            mHasBlinds = false;
            mHasWakeups = false;
            mHasWMB = false;
            // Settings starts true while every other experience starts false.
            mHasSettings = true;
            mIsFromCache = false;
        }

        /**
         * True as soon as the guest services agent holds a plain guest service, or a UI button
         * service whose button is displayable; the project must be a DirectorProject because of
         * the cast.
         */
        private boolean hasDisplayableServices(Project project)
        {
            GuestServicesAgent gsa = ((DirectorProject)project).getGuestServicesAgent();
            boolean hasDisplayableServices = false;
            if ((gsa != null) && (gsa.services() != null) && (gsa.services().size() != 0))
            {
                for (GuestServicesAgent.GuestServiceBase guestService : gsa.services())
                {
                    if (guestService instanceof GuestServicesAgent.GuestService)
                    {
                        hasDisplayableServices = true;
                        break;
                    }
                    else if (guestService instanceof GuestServicesAgent.UIButtonService)
                    {
                        UIButtonProxy button = ((GuestServicesAgent.UIButtonService)guestService).getButton();
                        if (button != null && button.isDisplayable())
                        {
                            hasDisplayableServices = true;
                            break;
                        }
                    }
                }
            }
            return hasDisplayableServices;
        }

        public boolean hasBlinds()
        {
            return mHasBlinds;
        }

        public boolean hasComfort()
        {
            return mHasComfort;
        }

        public boolean hasLighting()
        {
            return mHasLighting;
        }

        public boolean hasListen()
        {
            return mHasListen;
        }

        public boolean hasSecurity()
        {
            return mHasSecurity;
        }

        public boolean hasServices()
        {
            return mHasServices;
        }

        public boolean hasThermostat()
        {
            return mHasThermostat;
        }

        public boolean hasWMB()
        {
            return mHasWMB;
        }

        public boolean hasWakeups()
        {
            return mHasWakeups;
        }

        public boolean hasWatch()
        {
            return mHasWatch;
        }

        public boolean isFromCache()
        {
            return mIsFromCache;
        }

        /**
         * Reloads every flag from preferences for a new room and returns true; for the room
         * already loaded it returns false and keeps the current flags. Missing keys read as false,
         * so a room never cached, say room 12, gets all flags false and isFromCache false.
         */
        public boolean setCurrentRoomId(int currentRoomId)
        {
            boolean foundDifference = false;
            if (mCurrentRoomId == currentRoomId)
            {
                Ln.d(TAG, "current room id has already been set");
                return foundDifference;
            }
            foundDifference = true;
            Ln.d(TAG, "setting current room id");
            mHasWatch = mPreferences.getBoolean(Experience.WATCH.getCacheKey(currentRoomId), false);
            mHasListen = mPreferences.getBoolean(Experience.LISTEN.getCacheKey(currentRoomId), false);
            mHasLighting = mPreferences.getBoolean(Experience.LIGHTING.getCacheKey(currentRoomId), false);
            mHasComfort = mPreferences.getBoolean(Experience.COMFORT.getCacheKey(currentRoomId), false);
            mHasThermostat = mPreferences.getBoolean(Experience.THERMOSTAT.getCacheKey(currentRoomId), false);
            mHasSecurity = mPreferences.getBoolean(Experience.SECURITY.getCacheKey(currentRoomId), false);
            mHasServices = mPreferences.getBoolean(Experience.SERVICES.getCacheKey(currentRoomId), false);
            mHasBlinds = mPreferences.getBoolean(Experience.BLINDS.getCacheKey(currentRoomId), false);
            mHasWakeups = mPreferences.getBoolean(Experience.WAKEUPS.getCacheKey(currentRoomId), false);
            mHasWMB = mPreferences.getBoolean(Experience.WMB.getCacheKey(currentRoomId), false);
            mHasSettings = mPreferences.getBoolean(Experience.SETTINGS.getCacheKey(currentRoomId), false);
            // Whether the room was cached depends only on the CACHED key being present, not on its
            // value.
            mIsFromCache = mPreferences.contains(Experience.CACHED.getCacheKey(currentRoomId));
            Ln.d(TAG, "Current room experiences are from cache " + mIsFromCache);
            // The id is stored last, after all flags have been read for it.
            mCurrentRoomId = currentRoomId;
            return foundDifference;
        }

        public void setPreferences(SharedPreferences preferences)
        {
            mPreferences = preferences;
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("{hasWatch: ");
            builder.append(mHasWatch);
            builder.append(", hasListen: ");
            builder.append(mHasListen);
            builder.append(", hasLighting: ");
            builder.append(mHasLighting);
            builder.append(", hasComfort: ");
            builder.append(mHasComfort);
            builder.append(", hasThermostat: ");
            builder.append(mHasThermostat);
            builder.append(", hasSecurity: ");
            builder.append(mHasSecurity);
            builder.append(", hasBlinds: ");
            builder.append(mHasBlinds);
            builder.append(", hasServices: ");
            builder.append(mHasServices);
            builder.append(", hasWakeups: ");
            builder.append(mHasWakeups);
            builder.append(", hasWMB: ");
            builder.append(mHasWMB);
            builder.append(", hasSettings: ");
            builder.append(mHasSettings);
            builder.append(", isFromCache: ");
            builder.append(mIsFromCache);
            builder.append('}');
            return builder.toString();
        }

        /**
         * Compares each flag with the live current room, updates the field and writes its key only
         * when it differs, and returns true if any flag changed. Without a project, preferences or
         * a current room it returns false and writes nothing.
         */
        public boolean updateCache(Project project)
        {
            if (project == null || mPreferences == null)
                return false;

            boolean foundDifference = false;

            Ln.d(TAG, "Updating room experience cache");

            Room currentRoom = project.getCurrentRoom();
            if (currentRoom == null)
                return false;

            final int currentRoomId = currentRoom.getId();
            boolean hasListen, hasLighting, hasComfort, hasThermostat, hasBlinds, hasWakeups, hasWMB;
            SharedPreferences.Editor editor = mPreferences.edit();
            if (mHasWatch != currentRoom.hasWatch())
            {
                foundDifference = true;
                mHasWatch = currentRoom.hasWatch();
                editor.putBoolean(Experience.WATCH.getCacheKey(currentRoomId), mHasWatch);
            }
            hasListen = currentRoom.hasListen();
            if (mHasListen != hasListen)
            {
                foundDifference = true;
                mHasListen = hasListen;
                editor.putBoolean(Experience.LISTEN.getCacheKey(currentRoomId), mHasListen);
            }
            hasLighting = LightsHelper.shouldShowLights(project);
            if (mHasLighting != hasLighting)
            {
                foundDifference = true;
                mHasLighting = hasLighting;
                editor.putBoolean(Experience.LIGHTING.getCacheKey(currentRoomId), mHasLighting);
            }
            if (mHasSecurity != currentRoom.hasSecurity())
            {
                foundDifference = true;
                mHasSecurity = currentRoom.hasSecurity();
                editor.putBoolean(Experience.SECURITY.getCacheKey(currentRoomId), mHasSecurity);
            }
            // Comfort is first taken from the room and then possibly overruled below.
            hasComfort = currentRoom.hasComfort();
            // Hide COMFORT on mobile or hospitality when its only device is a WeatherAppDevice
            if (hasComfort && currentRoom.numComfortDevices() == 1 && (UiUtils.isMobile() || project.isHospitalityEnabled()))
            {
                // With a count of one, index 0 is the room's only comfort device.
                if (currentRoom.comfortDeviceAt(0) instanceof WeatherAppDevice)
                {
                    hasComfort = false;
                }
            }
            if (mHasComfort != hasComfort)
            {
                foundDifference = true;
                mHasComfort = hasComfort;
                editor.putBoolean(Experience.COMFORT.getCacheKey(currentRoomId), mHasComfort);
            }
            // A room that can either read or control temperature counts as having a thermostat.
            hasThermostat = (currentRoom.readTemperatureDevice() != null)
                    || (currentRoom.controlTemperatureDevice() != null);
            if (mHasThermostat != hasThermostat)
            {
                foundDifference = true;
                mHasThermostat = hasThermostat;
                editor.putBoolean(Experience.THERMOSTAT.getCacheKey(currentRoomId), mHasThermostat);
            }

            // Blinds count when the room has blind devices or a motor sensor of type 5.
            hasBlinds = currentRoom.hasBlindDevices()
                    || MotorsSensorsHelper.hasMotorSensorType(5, currentRoom);
            if (mHasBlinds != hasBlinds)
            {
                foundDifference = true;
                mHasBlinds = hasBlinds;
                editor.putBoolean(Experience.BLINDS.getCacheKey(currentRoomId), mHasBlinds);
            }
            // On mobile, services, wakeups and WMB are always false.
            boolean isMobile = UiUtils.isMobile();

            // An Error in this block is logged and swallowed; flags updated before it keep their
            // new values, and the CACHED key is still written below.
            try
            {
            AccessAgent accessAgent = ((DirectorProject)project).getAccessAgent();
            // Settings is off whenever hospitality is enabled, and otherwise on unless the access
            // agent hides More.
            boolean hasSettings = !project.isHospitalityEnabled() && (accessAgent == null || !accessAgent.getMoreHidden());
            if (mHasSettings != hasSettings)
            {
                foundDifference = true;
                mHasSettings = hasSettings;
                editor.putBoolean(Experience.SETTINGS.getCacheKey(currentRoomId), mHasSettings);
            }
            boolean hasServices = isMobile ? false : hasDisplayableServices(project);
            if (mHasServices != hasServices)
            {
                foundDifference = true;
                mHasServices = hasServices;
                editor.putBoolean(Experience.SERVICES.getCacheKey(currentRoomId), mHasServices);
            }

            WakeupGoodnightAgent wakeupAgent = ((DirectorProject)project).getWakeupGoodnightAgent();
            // The condition groups as (isMobile or no agent) ? false : check; wakeups are on when
            // the room has either a goodnight or a wakeup scene.
            hasWakeups = isMobile || (wakeupAgent == null) ? false
                    : (wakeupAgent.goodnightSceneByRoomId(currentRoom.getId()) != null || wakeupAgent.wakeupSceneByRoomId(currentRoom.getId()) != null);

            if (mHasWakeups != hasWakeups)
            {
                foundDifference = true;
                mHasWakeups = hasWakeups;
                editor.putBoolean(Experience.WAKEUPS.getCacheKey(currentRoomId), mHasWakeups);
            }

            WMBAgent wmbAgent = ((DirectorProject)project).getWMBAgent();
            // WMB is on only when the agent has a device for this room.
            hasWMB = (isMobile || (wmbAgent == null)) ? false : (wmbAgent.getDeviceForRoom(currentRoomId) != null);
            if (mHasWMB != hasWMB)
            {
                foundDifference = true;
                mHasWMB = hasWMB;
                editor.putBoolean(Experience.WMB.getCacheKey(currentRoomId), mHasWMB);
            }
            }catch(Error e){
                Ln.e(TAG, e);
            }

            // CACHED is written even when no flag changed, so the next setCurrentRoomId for this
            // room reports it as from cache.
            editor.putBoolean(Experience.CACHED.getCacheKey(currentRoomId), true);
            // apply queues the write in the background; the in-memory flags are already up to
            // date.
            editor.apply();
            mIsFromCache = true;
            return foundDifference;
        }
    }
}
