/*
 * Loads the project's location tree and devices from the project database into in-memory indexes
 * and answers lookups on them. load flushes everything, then reads sites, buildings, floors and
 * rooms so each parent is indexed before its children. It then attaches the custom-button screens,
 * reads the system components and makes the device objects. Devices live in one shared id index
 * filled lazily by deviceWithID. Typed lists such as thermostats, fans or contact devices are
 * filtered from that index on every call, while lights keep a cached list. The dirty flags tell
 * callers which device groups still lack a successful load.
 */
package com.galdetix.director.data;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdetix.director.Control4;
import com.galdetix.director.Control4Director;
import com.galdetix.director.device.AccessAgent;
import com.galdetix.director.device.AdvLightingSceneAgent;
import com.galdetix.director.device.BasicLightingSceneAgent;
import com.galdetix.director.device.ContactDevice;
import com.galdetix.director.device.Control4Navigator;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DeviceFactory;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.DoorLock;
import com.galdetix.director.device.DoorLockDevice;
import com.galdetix.director.device.FanSpeedController;
import com.galdetix.director.device.HistoryAgent;
import com.galdetix.director.device.IntercomAgent;
import com.galdetix.director.device.LightBase;
import com.galdetix.director.device.PoolControl;
import com.galdetix.director.device.RemoteAccessAgent;
import com.galdetix.director.device.Thermostat;
import com.galdetix.director.device.UIButtonProxy;
import com.galdetix.director.device.WakeupControls;
import com.galdetix.director.device.WebCam;
import com.galdetix.director.device.doorlock.LockFactory;
import com.galdetix.director.device.hospitality.GuestServicesAgent;
import com.galdetix.director.device.hospitality.HospitalityAgent;
import com.galdetix.director.device.hospitality.WMBAgent;
import com.galdetix.director.device.hospitality.WakeupGoodnightAgent;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.Installation;
import com.galdetix.util.Ln;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;

/**
 * The project the controller serves, as the project database holds it: its sites, buildings,
 * floors and rooms (a tree under the project), its devices and agents, and its lighting scenes.
 * GetItems fills the database; load reads it. A device object is made the first time its id is
 * asked for and then shared, so rooms and the project hold the same instance.
 */
public class DirectorProject extends DirectorLocation implements Project
{
    private static final String TAG = "DirectorProject";

    /**
     * Emptied by clearProjectDatabase, while MEDIA_TABLES is emptied by clearMediaDatabase, so
     * each group can be cleared without the other.
     */
    private static final String[] PROJECT_TABLES = {"capabilities", "driver_locale", "devices", "rooms", "floors", "buildings", "sites",
        "system_components", "lighting_scenes", "room_media_devices"};
    private static final String[] MEDIA_TABLES = {"album_cache", "artist_cache", "genre_cache", "playlist_cache",
        "song_cache", "movie_cache"};
    /**
     * The order matters, because deviceWithID reads the columns by index: 0 id, 1 name, 2 proxy, 3
     * room, 4 control, 5 driver, 6 c4i.
     */
    private static final String[] DEVICE_COLUMNS = {"device_id", "name", "device_proxy", "room_id", "device_control", "driver", "c4i"};

    @Inject private Control4Director _director;
    @Inject private Application _context;
    @Inject private Injector _injector;
    @Inject private PreferenceService _preferences;

    /**
     * Each level of the tree is also kept flat here, so lookups by id never walk down from the
     * project.
     */
    private final HashIndex<Integer, Site> _sites = new HashIndex<Integer, Site>();
    private final HashIndex<Integer, Building> _buildings = new HashIndex<Integer, Building>();
    private final HashIndex<Integer, Floor> _floors = new HashIndex<Integer, Floor>();
    private final HashIndex<Integer, Room> _rooms = new HashIndex<Integer, Room>();
    /**
     * Shared device objects keyed by device or component id; deviceWithID adds to it, and
     * addRoomLights merges the rooms' lights into it.
     */
    private final HashIndex<Integer, DirectorDevice> _devices = new HashIndex<Integer, DirectorDevice>();
    private final HashIndex<Integer, LightingScene> _lightingScenes = new HashIndex<Integer, LightingScene>();
    /**
     * flush never clears this list, so the screens survive a reload and load hands them to the new
     * rooms.
     */
    private List<CustomButtonScreen> _customButtonScreens = new ArrayList<CustomButtonScreen>();
    /**
     * A lock may be a model-specific wrapper around the device, so locks are cached apart from
     * _devices.
     */
    private final HashIndex<Integer, DoorLock> _doorLocks = new HashIndex<Integer, DoorLock>();
    /**
     * Keyed by the component's control string, not by its id.
     */
    private final HashIndex<String, SystemComponent> _systemComponents = new HashIndex<String, SystemComponent>();
    /**
     * A cached list, unlike the other device kinds. loadDevices rebuilds it, addRoomLights and
     * removeDevice change it, and addCurrentRoomLightsToFront reorders it.
     */
    private List<LightBase> _lights = new ArrayList<LightBase>();

    /**
     * -1 means no room is chosen, and getCurrentRoom then falls back to the default room.
     */
    private int _currentRoomId = -1;
    private int _osDefaultRoomId = -1;
    private int _navigatorId = -1;
    private int _controllerId = -1;
    private int _intercomId = -1;

    /**
     * True only while load runs; the finally block in load resets it even when loading fails.
     */
    private boolean _isLoading = false;
    /**
     * Each group stays dirty until its load call finds device ids, and flush sets all four back to
     * true.
     */
    private boolean _isLightsDirty = true;
    private boolean _isThermostatsDirty = true;
    private boolean _isPoolControlsDirty = true;
    private boolean _isContactDevicesDirty = true;

    /**
     * Stays false until loadProjectInfo reads the setting; the string settings stay null until
     * then.
     */
    private boolean _is24HourFormat = false;
    private String _zipCode;
    private String _latitude;
    private String _longitude;
    private String _defaultTempScale;

    // Loading

    @Override
    public synchronized boolean load(SQLiteDatabase db)
    {
        // A null database returns false before anything is flushed, so the project already loaded
        // stays intact.
        if (db == null)
        {
            return false;
        }
        // Set before flush, so isLoading reports true across the whole rebuild, including the
        // moment when every index is empty.
        _isLoading = true;
        try
        {
            // The old device and room objects are told to flush before the indexes they sit in are
            // cleared.
            flush();
            // The name and settings are read before the location tables; loadProjectInfo takes the
            // database lock itself.
            loadProjectInfo(db);
            synchronized (db)
            {
                // The order is sites, then buildings, floors and rooms, so each row's parent is
                // already indexed when the child is read.
                Cursor c = db.rawQuery("SELECT location_id, name FROM sites", null);
                try
                {
                    while (c.moveToNext())
                    {
                        DirectorSite site = new DirectorSite(c.getInt(0), c.getString(1));
                        _sites.put(site.getId(), site);
                        // Sites hang directly under the project, which is itself a location.
                        addChild(site);
                    }
                }
                finally
                {
                    c.close();
                }
                c = db.rawQuery("SELECT location_id, name, site_id FROM buildings", null);
                try
                {
                    while (c.moveToNext())
                    {
                        DirectorBuilding building = new DirectorBuilding(c.getInt(0), c.getString(1), c.getInt(2));
                        _buildings.put(building.getId(), building);
                        // A building whose site id is unknown is still indexed but attached
                        // nowhere, because addToParent ignores a null parent; floors and rooms
                        // behave the same.
                        addToParent(_sites.get(building.getParentID()), building);
                    }
                }
                finally
                {
                    c.close();
                }
                c = db.rawQuery("SELECT location_id, name, building_id FROM floors", null);
                try
                {
                    while (c.moveToNext())
                    {
                        DirectorFloor floor = new DirectorFloor(c.getInt(0), c.getString(1), c.getInt(2));
                        _floors.put(floor.getId(), floor);
                        addToParent(_buildings.get(floor.getParentID()), floor);
                    }
                }
                finally
                {
                    c.close();
                }
                c = db.rawQuery("SELECT location_id, name, floor_id, hidden FROM rooms", null);
                try
                {
                    while (c.moveToNext())
                    {
                        DirectorRoom room = new DirectorRoom(c.getInt(0), c.getString(1), c.getInt(2));
                        // Rooms are built with new, so their injected members are filled in here
                        // before use.
                        _injector.injectMembers(room);
                        // The hidden column is an integer flag, and any non-zero value hides the
                        // room.
                        room.setIsHidden(c.getInt(3) != 0);
                        _rooms.put(room.getId(), room);
                        addToParent(_floors.get(room.getParentID()), room);
                    }
                }
                finally
                {
                    c.close();
                }
                // The screens kept from setCustomButtonScreens are attached now that the new rooms
                // exist.
                addCustomButtonScreens();
                c = db.rawQuery("SELECT component_id, control FROM system_components", null);
                try
                {
                    while (c.moveToNext())
                    {
                        // The component id is kept with the component, so registerAgentsForEvents
                        // can find the component's device by it.
                        _systemComponents.put(c.getString(1), new SystemComponent(c.getInt(0)));
                    }
                }
                finally
                {
                    c.close();
                }
            }
            // Devices are made after the lock on the location tables is released; deviceWithID
            // locks the database for each device.
            loadDevices(db);
            Ln.i(TAG, "Loaded project " + getName() + ": " + numRooms() + " rooms, " + numDevices() + " devices");
            // A project with no rooms counts as not loaded, even if devices were made; a database
            // with sites but no rooms returns false.
            return _rooms.size() > 0;
        }
        catch (Exception e)
        {
            // Any exception is logged and reported as a failed load, and the indexes then hold
            // whatever was read before it.
            Ln.e(TAG, e);
            return false;
        }
        finally
        {
            _isLoading = false;
        }
    }

    /**
     * Only a DirectorLocation parent takes children; a null parent or a parent of another class
     * leaves the child unattached.
     */
    private static void addToParent(Location parent, Location child)
    {
        if (parent instanceof DirectorLocation)
        {
            ((DirectorLocation) parent).addChild(child);
        }
    }

    /**
     * Makes the objects of all devices and system components of the database that have none yet.
     */
    private boolean loadDevices(SQLiteDatabase db)
    {
        if (db == null)
        {
            return false;
        }
        // The ids are gathered first, so the cursor is closed before deviceWithID runs its own
        // queries.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        synchronized (db)
        {
            // UNION drops duplicates, so an id found in both tables is made once.
            Cursor c = db.rawQuery("SELECT device_id FROM devices UNION SELECT component_id FROM system_components", null);
            try
            {
                while (c.moveToNext())
                {
                    ids.add(c.getInt(0));
                }
            }
            finally
            {
                c.close();
            }
        }
        for (int id : ids)
        {
            // Ids that already have an object return it unchanged, so a repeated load only makes
            // the new ones.
            deviceWithID(id, false, db);
        }
        // The lights cache is rebuilt from the shared index, which drops any order set before by
        // addCurrentRoomLightsToFront.
        _lights = devicesOf(LightBase.class);
        // Returns true when the tables hold at least one id; the dirty flags of the typed loads
        // follow this result.
        return !ids.isEmpty();
    }

    @Override
    public boolean loadProjectInfo(SQLiteDatabase db)
    {
        if (db == null)
        {
            return false;
        }
        // found becomes true on the first capability row, even when its key is not recognised.
        boolean found = false;
        synchronized (db)
        {
            // The project settings are stored in the capabilities table under one fixed device id,
            // one row per setting; unknown keys are skipped.
            Cursor c = db.rawQuery("SELECT capability, capability_value FROM capabilities WHERE device_id = ?",
                new String[]{String.valueOf(Control4.ProjectInfoCapabilityDeviceID)});
            try
            {
                while (c.moveToNext())
                {
                    found = true;
                    String key = c.getString(0);
                    String value = c.getString(1);
                    if (Control4.ProjectNameCapability.equals(key))
                    {
                        _name = value;
                    }
                    else if (Control4.Project24HourFormat.equals(key))
                    {
                        // parseBoolean returns true only for "true" in any letter case; anything
                        // else, null included, gives false.
                        _is24HourFormat = Boolean.parseBoolean(value);
                    }
                    else if (Control4.ProjectZipCapability.equals(key))
                    {
                        _zipCode = value;
                    }
                    else if (Control4.ProjectLatitudeCapability.equals(key))
                    {
                        _latitude = value;
                    }
                    else if (Control4.ProjectLongitudeCapability.equals(key))
                    {
                        _longitude = value;
                    }
                    else if (Control4.ProjectDefaultTempScaleCapability.equals(key))
                    {
                        _defaultTempScale = value;
                    }
                }
            }
            finally
            {
                c.close();
            }
        }
        return found;
    }

    @Override
    public boolean loadLights(SQLiteDatabase db)
    {
        // Every typed load reloads all devices; the three load methods differ only in which flags
        // they clear.
        boolean loaded = loadDevices(db);
        // The flag stays dirty when no ids were found, so a caller checking isLightsDirty can try
        // again.
        _isLightsDirty = !loaded;
        return loaded;
    }

    @Override
    public boolean loadThermostats(SQLiteDatabase db)
    {
        boolean loaded = loadDevices(db);
        _isThermostatsDirty = !loaded;
        // Pools are loaded with the thermostats, so both flags follow the same result.
        _isPoolControlsDirty = !loaded;
        return loaded;
    }

    @Override
    public boolean loadContactDevices(SQLiteDatabase db)
    {
        boolean loaded = loadDevices(db);
        _isContactDevicesDirty = !loaded;
        return loaded;
    }

    /**
     * Gives the device the capabilities the database holds for it.
     */
    public void loadCapabilities(DirectorDevice device, SQLiteDatabase db)
    {
        // A null device or database returns at once, and onFinishedLoadingCapabilities is then not
        // called.
        if (device == null || db == null)
        {
            return;
        }
        synchronized (db)
        {
            Cursor c = db.rawQuery("SELECT capability, capability_value FROM capabilities WHERE device_id = ?",
                new String[]{String.valueOf(device.getId())});
            try
            {
                while (c.moveToNext())
                {
                    device.addCapability(c.getString(0), c.getString(1));
                }
            }
            finally
            {
                c.close();
            }
        }
        // Called only after the cursor is closed, so the device sees all its capabilities
        // together.
        device.onFinishedLoadingCapabilities();
    }

    /**
     * The scene with this id, made and stored in the database the first time it is named.
     */
    @Override
    public LightingScene loadLightingScene(int sceneId, String name, int link, SQLiteDatabase db)
    {
        // An existing scene is returned as it is; the name and link passed in are then ignored and
        // nothing is written.
        LightingScene scene = _lightingScenes.get(sceneId);
        if (scene == null)
        {
            scene = new LightingScene(sceneId, name, link);
            _injector.injectMembers(scene);
            _lightingScenes.put(sceneId, scene);
            if (db != null)
            {
                ContentValues values = new ContentValues();
                values.put(LightingScene.LIGHTING_SCENE_ID, sceneId);
                values.put(LightingScene.NAME, name);
                // The link value is stored in the VERSION column.
                values.put(LightingScene.VERSION, link);
                synchronized (db)
                {
                    // Deleting before inserting replaces any row left with this id, so the table
                    // keeps one row per scene.
                    db.delete(LightingScene.TABLE_NAME, LightingScene.LIGHTING_SCENE_ID + " = ?", new String[]{String.valueOf(sceneId)});
                    db.insert(LightingScene.TABLE_NAME, null, values);
                }
            }
            // isV2Scene chooses the advanced agent, otherwise the basic one; only newly made
            // scenes reach the agent.
            BasicLightingSceneAgent agent = scene.isV2Scene() ? getAdvLightingSceneAgent() : getBasicLightingSceneAgent();
            if (agent != null)
            {
                agent.onLightingSceneAdded(scene);
            }
        }
        return scene;
    }

    @Override
    public void clearProjectDatabase(SQLiteDatabase db)
    {
        clearTables(db, PROJECT_TABLES);
    }

    @Override
    public void clearMediaDatabase(SQLiteDatabase db)
    {
        clearTables(db, MEDIA_TABLES);
    }

    private static void clearTables(SQLiteDatabase db, String[] tables)
    {
        // Deletes every row but keeps the tables; a null database does nothing.
        if (db == null)
        {
            return;
        }
        synchronized (db)
        {
            for (String table : tables)
            {
                db.delete(table, null, null);
            }
        }
    }

    @Override
    public synchronized void flush()
    {
        // Devices and rooms flush before the indexes are cleared, because afterwards nothing here
        // can reach them.
        for (int i = 0; i < _devices.size(); i++)
        {
            _devices.elementAt(i).flush();
        }
        for (int i = 0; i < _rooms.size(); i++)
        {
            ((DirectorRoom) _rooms.elementAt(i)).flush(true);
        }
        _sites.clear();
        _buildings.clear();
        _floors.clear();
        _rooms.clear();
        _devices.clear();
        _lightingScenes.clear();
        _doorLocks.clear();
        _systemComponents.clear();
        _lights = new ArrayList<LightBase>();
        // Only the current room is reset; the navigator, controller and intercom ids and the OS
        // default room survive a flush.
        _currentRoomId = -1;
        _isLightsDirty = true;
        _isThermostatsDirty = true;
        _isPoolControlsDirty = true;
        _isContactDevicesDirty = true;
        // Also detaches the sites from the project itself.
        clearChildren();
    }

    @Override
    public boolean isLoading()
    {
        return _isLoading;
    }

    @Override
    public boolean isLightsDirty()
    {
        return _isLightsDirty;
    }

    @Override
    public boolean isThermostatsDirty()
    {
        return _isThermostatsDirty;
    }

    @Override
    public boolean isPoolControlsDirty()
    {
        return _isPoolControlsDirty;
    }

    @Override
    public boolean isContactDevicesDirty()
    {
        return _isContactDevicesDirty;
    }

    // Project info

    @Override
    public boolean is24HourFormat()
    {
        return _is24HourFormat;
    }

    @Override
    public String getDefaultTempScale()
    {
        return _defaultTempScale;
    }

    @Override
    public String getZipCode()
    {
        return _zipCode;
    }

    @Override
    public String getLatitude()
    {
        return _latitude;
    }

    @Override
    public String getLongitude()
    {
        return _longitude;
    }

    /**
     * A project with a hospitality agent runs as a hotel room.
     */
    @Override
    public boolean isHospitalityEnabled()
    {
        return agent(HospitalityAgent.class) != null;
    }

    // Devices

    /**
     * The device object for this id: the one made before, else one made from the database's row
     * of the device or system component (with its capabilities), else null.
     */
    @Override
    public synchronized DirectorDevice deviceWithID(int deviceId, boolean logIfNotFound, SQLiteDatabase db)
    {
        // A device made before is returned even when db is null; with a null db, an unknown id
        // gives null and is not logged.
        DirectorDevice device = _devices.get(deviceId);
        if (device != null || db == null)
        {
            return device;
        }
        synchronized (db)
        {
            // The devices table is tried first, and only a miss falls through to
            // system_components.
            Cursor c = db.query("devices", DEVICE_COLUMNS, "device_id = ?", new String[]{String.valueOf(deviceId)}, null, null, null);
            try
            {
                if (c.moveToFirst())
                {
                    // The factory takes the proxy (column 2) before the name (column 1), so the
                    // argument order differs from DEVICE_COLUMNS.
                    device = DeviceFactory.createDevice(c.getInt(0), c.getString(2), c.getString(1), c.getInt(3), c.getString(4));
                    device.setDriver(c.getString(5));
                    device.setC4i(c.getString(6));
                }
            }
            finally
            {
                c.close();
            }
            if (device == null)
            {
                c = db.rawQuery("SELECT control FROM system_components WHERE component_id = ?", new String[]{String.valueOf(deviceId)});
                try
                {
                    if (c.moveToFirst())
                    {
                        // A system component has no name or room, and its control string is passed
                        // as both the proxy and the control.
                        device = DeviceFactory.createDevice(deviceId, c.getString(0), null, null, c.getString(0));
                    }
                }
                finally
                {
                    c.close();
                }
            }
        }
        if (device == null)
        {
            if (logIfNotFound)
            {
                Ln.w(TAG, "No device " + deviceId + " in the project");
            }
            return null;
        }
        // The device is indexed before its capabilities load, so every later caller gets this same
        // object.
        _devices.put(deviceId, device);
        // Capabilities are read only here, on first creation; later calls for the id do not reread
        // them.
        loadCapabilities(device, db);
        return device;
    }

    /**
     * The loaded devices that are of the class, in project order.
     */
    private synchronized <T> List<T> devicesOf(Class<T> deviceClass)
    {
        List<T> list = new ArrayList<T>();
        // Builds a new list on every call, so each count or index accessor below rescans all
        // devices.
        for (DirectorDevice device : _devices.getList())
        {
            if (deviceClass.isInstance(device))
            {
                list.add(deviceClass.cast(device));
            }
        }
        return list;
    }

    private static <T> T at(List<T> list, int index)
    {
        // Any index out of range, negative ones included, gives null instead of throwing; for a
        // list of 3, index 3 gives null.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /**
     * The agent of exactly this class (an advanced scene agent is no basic one), or null.
     */
    private <T> T agent(Class<T> agentClass)
    {
        for (T device : devicesOf(agentClass))
        {
            // When several devices match the exact class, the first one in the device list is
            // returned.
            if (device.getClass() == agentClass)
            {
                return device;
            }
        }
        return null;
    }

    public synchronized void removeDevice(int deviceId)
    {
        // Removed from the door-lock cache as well, so getDoorLockById cannot hand back a lock for
        // a device that is gone.
        DirectorDevice device = _devices.remove(deviceId);
        _doorLocks.remove(deviceId);
        if (device instanceof LightBase)
        {
            _lights.remove(device);
        }
    }

    @Override
    public int numDevices()
    {
        return _devices.size();
    }

    @Override
    public Device deviceAt(int index)
    {
        return _devices.elementAt(index);
    }

    @Override
    public int numLights()
    {
        return _lights.size();
    }

    @Override
    public LightBase lightAt(int index)
    {
        return at(_lights, index);
    }

    @Override
    public LightBase lightWithID(int lightId)
    {
        // Looks only at devices already made and never reads the database, unlike getCameraById.
        DirectorDevice device = _devices.get(lightId);
        return device instanceof LightBase ? (LightBase) device : null;
    }

    /**
     * Moves the lights of the current room to the front of the project's lights.
     */
    @Override
    public synchronized void addCurrentRoomLightsToFront()
    {
        List<LightBase> ordered = new ArrayList<LightBase>();
        for (LightBase light : _lights)
        {
            // Each group keeps its own order: with lights A (room 2), B (room 5) and C (room 2)
            // and current room 2, the result is A, C, B.
            if (light.getRoomId() == _currentRoomId)
            {
                ordered.add(light);
            }
        }
        for (LightBase light : _lights)
        {
            if (!ordered.contains(light))
            {
                ordered.add(light);
            }
        }
        _lights = ordered;
    }

    /**
     * Makes the room's lights the project's objects, so both see the same state.
     */
    public synchronized void addRoomLights(DirectorRoom room)
    {
        for (int i = 0; i < room.numLights(); i++)
        {
            LightBase light = room.lightAt(i);
            // Only lights with an id not yet indexed are added; for an id already present, the
            // project keeps the object it holds.
            if (light != null && _devices.get(light.getId()) == null)
            {
                _devices.put(light.getId(), light);
                _lights.add(light);
            }
        }
    }

    @Override
    public int numThermostats()
    {
        // Counted by filtering all devices on every call, since thermostats have no cached list.
        return devicesOf(Thermostat.class).size();
    }

    @Override
    public Thermostat thermostatAt(int index)
    {
        return at(devicesOf(Thermostat.class), index);
    }

    @Override
    public Thermostat thermostatWithID(int thermostatId)
    {
        DirectorDevice device = _devices.get(thermostatId);
        return device instanceof Thermostat ? (Thermostat) device : null;
    }

    /**
     * Comfort devices are the thermostats and the pools.
     */
    @Override
    public int numComfortDevices()
    {
        return numThermostats() + devicesOf(PoolControl.class).size();
    }

    @Override
    public Device comfortDeviceAt(int index)
    {
        // Thermostats come first, then pools. With 2 thermostats and 1 pool, index 2 is the pool
        // and index 3 gives null.
        List<Device> comfort = new ArrayList<Device>(devicesOf(Thermostat.class));
        comfort.addAll(devicesOf(PoolControl.class));
        return at(comfort, index);
    }

    @Override
    public int numFanDevices()
    {
        return devicesOf(FanSpeedController.class).size();
    }

    @Override
    public FanSpeedController fanDeviceAt(int index)
    {
        return at(devicesOf(FanSpeedController.class), index);
    }

    @Override
    public FanSpeedController fanWithProtocolID(int protocolID)
    {
        // Matches on the protocol device id rather than the device id, and the first match wins.
        for (FanSpeedController fan : devicesOf(FanSpeedController.class))
        {
            if (fan.getProtocolDeviceId() == protocolID)
            {
                return fan;
            }
        }
        return null;
    }

    @Override
    public int numContactDevices()
    {
        return devicesOf(ContactDevice.class).size();
    }

    @Override
    public ContactDevice contactDeviceAt(int index)
    {
        return at(devicesOf(ContactDevice.class), index);
    }

    @Override
    public boolean isContactDevicesInProject()
    {
        return numContactDevices() > 0;
    }

    @Override
    public boolean hasUIButtonProxies()
    {
        return numUIButtonProxies() > 0;
    }

    @Override
    public int numUIButtonProxies()
    {
        return devicesOf(UIButtonProxy.class).size();
    }

    @Override
    public UIButtonProxy uiButtonProxyAt(int index)
    {
        return at(devicesOf(UIButtonProxy.class), index);
    }

    @Override
    public DirectorDevice uiButtonProxyWithId(int unid)
    {
        // Only devices already made are found, so a button proxy id that was never loaded gives
        // null.
        DirectorDevice device = _devices.get(unid);
        return device instanceof UIButtonProxy ? device : null;
    }

    public WebCam getCameraById(int cameraId)
    {
        // May make the camera from the database on first use, and logs when the id is unknown.
        DirectorDevice device = deviceWithID(cameraId, true, _director.getProjectDatabase());
        return device instanceof WebCam ? (WebCam) device : null;
    }

    public int numDoorLocks()
    {
        return devicesOf(DoorLockDevice.class).size();
    }

    public DoorLock doorLockDeviceAt(int index)
    {
        DoorLockDevice device = at(devicesOf(DoorLockDevice.class), index);
        // Goes through getDoorLockById, so the model-specific wrapper is returned where one
        // exists.
        return device != null ? getDoorLockById(device.getId()) : null;
    }

    /**
     * The lock with this id, handled by the lock model's own class where there is one.
     */
    public synchronized DoorLock getDoorLockById(int deviceId)
    {
        DoorLock lock = _doorLocks.get(deviceId);
        if (lock == null)
        {
            DirectorDevice device = deviceWithID(deviceId, true, _director.getProjectDatabase());
            if (device instanceof DoorLockDevice)
            {
                // When LockFactory returns null, the plain device serves as the lock.
                lock = LockFactory.createDoorlock(_context, (DoorLockDevice) device);
                lock = lock != null ? lock : (DoorLockDevice) device;
                // Only lock devices are cached; any other id gives null and is looked up again on
                // the next call.
                _doorLocks.put(deviceId, lock);
            }
        }
        return lock;
    }

    public void refreshLocale()
    {
        // Every device is a DirectorDevice, so this walks the whole index.
        for (DirectorDevice device : devicesOf(DirectorDevice.class))
        {
            device.refreshLocale();
        }
    }

    // Agents and special devices

    public SystemComponent systemComponentWithControl(String control)
    {
        return _systemComponents.get(control);
    }

    /**
     * Registers every agent and system component of the project for its events and asks for its
     * state.
     */
    public void registerAgentsForEvents()
    {
        for (int i = 0; i < _systemComponents.size(); i++)
        {
            // Components are matched to devices by component id; a component whose device was
            // never made is skipped.
            DirectorDevice device = _devices.get(_systemComponents.elementAt(i).getComponentId());
            // The isRegisteredForEvents check lets this run again after a reload without
            // registering a device twice.
            if (device != null && !device.isRegisteredForEvents())
            {
                device.registerForEvents();
                // State is requested only right after registering, not for devices that were
                // already registered.
                device.getUpdatedInfo();
            }
        }
    }

    public AccessAgent getAccessAgent()
    {
        return agent(AccessAgent.class);
    }

    public AdvLightingSceneAgent getAdvLightingSceneAgent()
    {
        return agent(AdvLightingSceneAgent.class);
    }

    public BasicLightingSceneAgent getBasicLightingSceneAgent()
    {
        return agent(BasicLightingSceneAgent.class);
    }

    public IntercomAgent getIntercomAgent()
    {
        return agent(IntercomAgent.class);
    }

    public HistoryAgent getHistoryAgent()
    {
        return agent(HistoryAgent.class);
    }

    public RemoteAccessAgent getRemoteAccessAgent()
    {
        return agent(RemoteAccessAgent.class);
    }

    public GuestServicesAgent getGuestServicesAgent()
    {
        return agent(GuestServicesAgent.class);
    }

    public WakeupGoodnightAgent getWakeupGoodnightAgent()
    {
        return agent(WakeupGoodnightAgent.class);
    }

    public WMBAgent getWMBAgent()
    {
        return agent(WMBAgent.class);
    }

    @Override
    public WakeupControls getWakeupControls()
    {
        List<WakeupControls> controls = devicesOf(WakeupControls.class);
        // Uses the first instance, including subclasses, unlike the agent getters, which need the
        // exact class.
        return controls.isEmpty() ? null : controls.get(0);
    }

    @Override
    public Control4Navigator getNavigatorDevice()
    {
        // Can make the navigator from the database, while peekNavigatorDevice only looks at
        // devices already made.
        DirectorDevice device = deviceWithID(_navigatorId, false, _director.getProjectDatabase());
        return device instanceof Control4Navigator ? (Control4Navigator) device : null;
    }

    @Override
    public Control4Navigator peekNavigatorDevice()
    {
        DirectorDevice device = _devices.get(_navigatorId);
        return device instanceof Control4Navigator ? (Control4Navigator) device : null;
    }

    /**
     * The navigator whose licence is this installation's is this app's navigator.
     */
    public void addNavigatorLicenseGuid(Control4Navigator navigator, String licenseGuid)
    {
        // The comparison with the installation id ignores letter case, and a null guid never
        // matches.
        if (licenseGuid != null && licenseGuid.equalsIgnoreCase(Installation.id(_context)))
        {
            setNavigatorId(navigator.getId());
        }
    }

    /**
     * Registers the navigator device for its events once its id is known.
     */
    @Override
    public void setNavigatorId(int navigatorId)
    {
        _navigatorId = navigatorId;
        // An id of 0 or below is stored, but nothing is looked up or registered.
        Control4Navigator navigator = navigatorId > 0 ? getNavigatorDevice() : null;
        if (navigator != null && !navigator.isRegisteredForEvents())
        {
            navigator.registerForEvents();
        }
    }

    @Override
    public int getNavigatorId()
    {
        return _navigatorId;
    }

    @Override
    public void setControllerId(int controllerId)
    {
        _controllerId = controllerId;
    }

    @Override
    public int getControllerId()
    {
        return _controllerId;
    }

    @Override
    public void setIntercomId(int intercomId)
    {
        _intercomId = intercomId;
    }

    @Override
    public int getIntercomId()
    {
        return _intercomId;
    }

    // Lighting scenes

    public HashIndex<Integer, LightingScene> getLightingScenes()
    {
        // Returns the live index, so changes a caller makes show up in the project.
        return _lightingScenes;
    }

    public void removeAllLightingScenes()
    {
        // Clears only the in-memory scenes; the rows in the database stay.
        _lightingScenes.clear();
    }

    /**
     * Tells the scene agents that a room's scenes have come in.
     */
    public void addRoomLightingScenes(DirectorRoom room)
    {
        // Each agent is told only when the project has it, so either one or both may be skipped.
        BasicLightingSceneAgent basic = getBasicLightingSceneAgent();
        if (basic != null)
        {
            basic.notifyLightingScenesRefreshed();
        }
        // Held as the basic type, because the advanced agent is one; both are told through the
        // same call.
        BasicLightingSceneAgent advanced = getAdvLightingSceneAgent();
        if (advanced != null)
        {
            advanced.notifyLightingScenesRefreshed();
        }
    }

    @Override
    public LightingScene lightingSceneWithID(int sceneId)
    {
        return _lightingScenes.get(sceneId);
    }

    @Override
    public int numLightingScenes()
    {
        return _lightingScenes.size();
    }

    @Override
    public LightingScene lightingSceneAt(int index)
    {
        return _lightingScenes.elementAt(index);
    }

    @Override
    public int indexForLightingScene(LightingScene scene)
    {
        return _lightingScenes.indexFor(scene);
    }

    // Locations

    @Override
    public HashIndex<Integer, Site> getSites()
    {
        return _sites;
    }

    @Override
    public Location locationWithID(int id)
    {
        // Checks rooms first, then floors, buildings and sites, so a room wins if ids clash across
        // levels; the project itself is never returned.
        if (_rooms.get(id) != null)
        {
            return _rooms.get(id);
        }
        if (_floors.get(id) != null)
        {
            return _floors.get(id);
        }
        if (_buildings.get(id) != null)
        {
            return _buildings.get(id);
        }
        return _sites.get(id);
    }

    @Override
    public Site siteWithID(int siteId)
    {
        return _sites.get(siteId);
    }

    @Override
    public int numSites()
    {
        return _sites.size();
    }

    @Override
    public Site siteAt(int index)
    {
        return _sites.elementAt(index);
    }

    @Override
    public int indexForSite(Site site)
    {
        return _sites.indexFor(site);
    }

    @Override
    public Building buildingWithID(int buildingId)
    {
        return _buildings.get(buildingId);
    }

    @Override
    public int numBuildings()
    {
        return _buildings.size();
    }

    @Override
    public Building buildingAt(int index)
    {
        return _buildings.elementAt(index);
    }

    @Override
    public int indexForBuilding(Building b)
    {
        return _buildings.indexFor(b);
    }

    @Override
    public Floor floorWithID(int floorId)
    {
        return _floors.get(floorId);
    }

    @Override
    public int numFloors()
    {
        return _floors.size();
    }

    @Override
    public Floor floorAt(int index)
    {
        return _floors.elementAt(index);
    }

    @Override
    public int indexForFloor(Floor f)
    {
        return _floors.indexFor(f);
    }

    @Override
    public Room roomWithID(int roomId)
    {
        return _rooms.get(roomId);
    }

    @Override
    public int numRooms()
    {
        return _rooms.size();
    }

    @Override
    public Room roomAt(int index)
    {
        return _rooms.elementAt(index);
    }

    @Override
    public int indexForRoom(Room r)
    {
        return _rooms.indexFor(r);
    }

    @Override
    public void setCurrentRoomId(int currentRoomId)
    {
        _currentRoomId = currentRoomId;
    }

    @Override
    public int getCurrentRoomId()
    {
        return _currentRoomId;
    }

    /**
     * The room the user is in; the default room until one is chosen.
     */
    @Override
    public Room getCurrentRoom()
    {
        Room room = _rooms.get(_currentRoomId);
        return room != null ? room : getDefaultRoom(true);
    }

    @Override
    public void setOSDefaultRoom(int defaultRoom)
    {
        _osDefaultRoomId = defaultRoom;
    }

    @Override
    public Room getOSDefaultRoom()
    {
        return _rooms.get(_osDefaultRoomId);
    }

    /**
     * The room the user chose as default for this system, else the controller's default room,
     * else the first visible room that has devices (contact devices count only when asked), else
     * the first room.
     */
    @Override
    public Room getDefaultRoom(boolean countContactDevices)
    {
        // The user's choice is stored per system, keyed by the director's common name.
        Room room = _rooms.get(_preferences.getDefaultRoomId(_director.getCommonName()));
        if (room == null)
        {
            room = getOSDefaultRoom();
        }
        // The loop stops at the first device in a visible room, so the order of the device index
        // decides which room is picked.
        for (int i = 0; room == null && i < _devices.size(); i++)
        {
            DirectorDevice device = _devices.elementAt(i);
            Room deviceRoom = _rooms.get(device.getRoomId());
            if (deviceRoom != null && !deviceRoom.isHidden() && (countContactDevices || !(device instanceof ContactDevice)))
            {
                room = deviceRoom;
            }
        }
        // The first room is the last resort and is taken even when it is hidden.
        return room != null ? room : _rooms.elementAt(0);
    }

    // Custom buttons, kept by the rooms

    /**
     * The custom-button screens of the last project update; each goes to its room now and each
     * time the rooms load again.
     */
    public synchronized void setCustomButtonScreens(List<CustomButtonScreen> screens)
    {
        // The list is kept by reference, so later changes the caller makes to it also reach the
        // next load.
        _customButtonScreens = screens;
        // The screens are handed to the current rooms at once, and load hands them over again
        // after each reload.
        addCustomButtonScreens();
    }

    private void addCustomButtonScreens()
    {
        for (CustomButtonScreen screen : _customButtonScreens)
        {
            // A screen whose room is not in the project stays in the list but is attached to no
            // room.
            DirectorRoom room = (DirectorRoom) _rooms.get(screen.getRoomID());
            if (room != null)
            {
                room.addCustomButtonScreen(screen);
            }
        }
    }

    @Override
    public CustomButtonScreen customButtonScreenWithID(int serverID, int clientID)
    {
        // The server id is used here as a room id, and the client id picks the screen within that
        // room.
        Room room = _rooms.get(serverID);
        return room != null ? room.customButtonScreenWithID(clientID) : null;
    }

    @Override
    public int numCustomButtonScreens()
    {
        int count = 0;
        for (Room room : _rooms.getList())
        {
            count += room.numCustomButtonScreens();
        }
        return count;
    }

    @Override
    public CustomButtonScreen customButtonScreenAt(int index)
    {
        for (Room room : _rooms.getList())
        {
            // Walks the rooms, subtracting each room's count; with rooms holding 2 and 3 screens,
            // index 3 becomes index 1 of the second room.
            if (index < room.numCustomButtonScreens())
            {
                return room.customButtonScreenAt(index);
            }
            index -= room.numCustomButtonScreens();
        }
        // An index at or beyond the total count gives null.
        return null;
    }
}
