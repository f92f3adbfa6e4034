/*
 * Declares the model a loaded project exposes: it is both Flushable and a Location, so it can be
 * the root passed to tree walks such as MotorsSensorsHelper's, which descend any non-Room location
 * through its children. Most collections are reached through count and index pairs plus id
 * lookups, selection state is held as integer ids with matching getters, and the loaders and clear
 * operations take the SQLiteDatabase to work on as an argument.
 */
package com.galdetix.director.data;

import android.database.sqlite.SQLiteDatabase;

import com.galdetix.director.device.ContactDevice;
import com.galdetix.director.device.Control4Navigator;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.FanSpeedController;
import com.galdetix.director.device.LightBase;
import com.galdetix.director.device.Thermostat;
import com.galdetix.director.device.UIButtonProxy;
import com.galdetix.director.device.WakeupControls;

public interface Project extends Flushable, Location
{

    Control4Navigator getNavigatorDevice();

    void setNavigatorId(int navigatorId);

    int getNavigatorId();

    Control4Navigator peekNavigatorDevice();

    void setControllerId(int controllerId);

    int getControllerId();

    void setIntercomId(int intercomId);

    int getIntercomId();

    String getName();

    void setCurrentRoomId(int currentRoomId);

    int getCurrentRoomId();

    Room getCurrentRoom();

    Room getDefaultRoom(boolean countContactDevices);

    boolean isHospitalityEnabled();

    HashIndex<Integer, Site> getSites();

    Site siteWithID(int siteId);

    Building buildingWithID(int buildingId);

    Floor floorWithID(int floorId);

    void setOSDefaultRoom(int default_room);

    Room getOSDefaultRoom();

    Room roomWithID(int roomId);

    DirectorDevice uiButtonProxyWithId(int unid);

    /**
     * Unlike the other id lookups here, this one takes the SQLiteDatabase as a parameter, so
     * callers supply the database alongside the id.
     */
    Device deviceWithID(final int deviceId, boolean logIfNotFound, SQLiteDatabase db);

    LightingScene lightingSceneWithID(int scene_id);

    CustomButtonScreen customButtonScreenWithID(int serverID, int clientID);

    boolean loadThermostats(SQLiteDatabase db);

    boolean loadLights(SQLiteDatabase db);

    boolean loadContactDevices(SQLiteDatabase db);

    boolean loadProjectInfo(SQLiteDatabase db);

    LightingScene loadLightingScene(int sceneId, String name, int link, SQLiteDatabase db);

    Location locationWithID(int id);

    void addCurrentRoomLightsToFront();

    FanSpeedController fanWithProtocolID(final int protocolID);

    boolean isLightsDirty();

    boolean isThermostatsDirty();

    boolean isPoolControlsDirty();

    boolean isContactDevicesDirty();

    boolean isLoading();

    /**
     * load takes the database, as do the narrower loadThermostats, loadLights, loadContactDevices
     * and loadProjectInfo; each reports its outcome as a boolean.
     */
    boolean load(SQLiteDatabase db);

    void clearMediaDatabase(SQLiteDatabase db);

    void clearProjectDatabase(SQLiteDatabase db);

    boolean is24HourFormat();

    String getDefaultTempScale();

    boolean isContactDevicesInProject();

    /**
     * Buildings, like floors, rooms, sites and lighting scenes, come with a count, an index
     * accessor and an indexForX reverse lookup, so callers can iterate by position and find an
     * element's position.
     */
    int numBuildings();

    Building buildingAt(int index);

    int indexForBuilding(Building b);

    /**
     * Devices, contact devices, lights, comfort devices, UI button proxies, thermostats, fans and
     * custom button screens offer count and index accessors without a reverse index lookup.
     */
    int numDevices();

    Device deviceAt(int index);

    int numContactDevices();

    ContactDevice contactDeviceAt(int index);

    int numFloors();

    Floor floorAt(int index);

    int indexForFloor(Floor f);

    int numLights();

    LightBase lightAt(int index);

    LightBase lightWithID(int lightId);

    int numComfortDevices();

    Device comfortDeviceAt(int index);

    boolean hasUIButtonProxies();

    int numUIButtonProxies();

    UIButtonProxy uiButtonProxyAt(int index);

    int numLightingScenes();

    LightingScene lightingSceneAt(int index);

    int indexForLightingScene(LightingScene scene);

    Thermostat thermostatAt(int index);

    Thermostat thermostatWithID(int thermostatId);

    int numFanDevices();

    FanSpeedController fanDeviceAt(int index);

    String getZipCode();

    String getLatitude();

    String getLongitude();

    int numRooms();

    Room roomAt(int index);

    int indexForRoom(Room r);

    int numThermostats();

    int numSites();

    Site siteAt(int index);

    int indexForSite(Site mpzSite);

    int numCustomButtonScreens();

    CustomButtonScreen customButtonScreenAt(int index);

    WakeupControls getWakeupControls();
}
