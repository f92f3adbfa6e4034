/*
 * Declares what the rest of the app can do with a room: look up its devices by category, read the
 * state of its media (what plays, play and power state, volume, mute) and send commands that act
 * on it. Observers register an OnRoomUpdateListener and get one callback per kind of change, each
 * passing the room that changed. Commands such as play, mute or changeVolume return a boolean.
 * Event registration comes in register and unRegister pairs, so a room can start and stop
 * receiving events.
 */
package com.galdetix.director.data;

import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.AudioQueue;
import com.galdetix.director.broadcast.BroadcastCollection;
import com.galdetix.director.device.ContactDevice;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DigitalAudio;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.LightBase;
import com.galdetix.director.device.PoolControl;
import com.galdetix.director.device.Thermostat;
import com.galdetix.director.device.WebCam;
import com.galdetix.director.device.blind.BlindDevice;
import com.galdetix.director.device.mediaservice.DashboardChangedEvent;
import com.galdetix.director.video.VideoLibrary;

/**
 * A room of the project: its devices by category, its media state and its volume. DirectorRoom is
 * the room the controller serves; FakeLocation stands for "all rooms" in pickers.
 */
public interface Room extends Location
{
    /**
     * Only two values, so a caller cannot read a stopped state from getCurrentPlayState.
     */
    enum PlayState
    {
        playing, paused
    }

    /**
     * Returned by getPowerState, which gives the room's power as one of these two values.
     */
    enum PowerState
    {
        powerOn, powerOff
    }

    /**
     * What the room is playing now, as the room's media info variable tells it.
     */
    interface MediaInfo
    {
        /**
         * Takes no arguments and returns nothing, so it can only rebuild the image URL from what
         * the info already holds.
         */
        void updateImageUrl();
        String getTitle();
        String getAlbum();
        String getArtist();
        String getGenre();
        String getMediaType();
        String getMediaTypeV2();
        int getDeviceId();
        int getSource();
        String getImageUrl();
        /**
         * The info carries a DashboardChangedEvent as a settable field, so whoever receives a new
         * event can attach it to the current info.
         */
        void setDashboardEvent(DashboardChangedEvent event);
        DashboardChangedEvent getDashboardEvent();
        String getTunerType();
        String getTunerChannel();
        String getTunerChannelName();
        String getTunerGenre();
        String getTunerPSN();
        String getTunerRadioText();
        String getDigitalAudioSourceDeviceId();
    }

    /**
     * There is one method per area of the room's data, so a listener can refresh just the part
     * that changed; every callback passes the room, so one listener can serve several rooms.
     */
    interface OnRoomUpdateListener
    {
        void onRoomBusyChanged(Room room);
        void onRoomCameraChanged(Room room);
        void onRoomChanged(Room room);
        void onRoomComfortChanged(Room room);
        void onRoomCurrentVolumeChanged(Room room);
        void onRoomIsDirtyChanged(Room room);
        void onRoomLightsChanged(Room room);
        void onRoomListenChanged(Room room);
        /**
         * This is the only callback that passes more than the room: typeOfMediaInfo is an int that
         * tells which kind of media info changed.
         */
        void onRoomMediaInfoChanged(Room room, int typeOfMediaInfo);
        void onRoomMoreChanged(Room room);
        void onRoomSecurityChanged(Room room);
        void onRoomShowCurrentDeviceControls(Room room);
        void onRoomVolumeInfoChanged(Room room);
        void onRoomWatchChanged(Room room);
    }

    /**
     * numOnUpdateListeners and onUpdateListenerAt(index) walk the registered listeners, and
     * removeOnUpdateListener takes the same object out again.
     */
    void addOnUpdateListener(OnRoomUpdateListener listener);
    boolean addSceneVisibility(int sceneId);
    /**
     * Each device category is reached two ways: by position with its At method and by device id
     * with its WithID method; the num methods give the counts for the position lookups.
     */
    BlindDevice blindDeviceAt(int index);
    BlindDevice blindDeviceWithID(int id);
    WebCam cameraAt(int index);
    WebCam cameraWithID(int id);
    /**
     * delta is a signed int, so the same method can raise or lower the volume.
     */
    boolean changeVolume(int delta);
    Device comfortDeviceAt(int index);
    Device comfortDeviceWithID(int id);
    Device comfortDeviceWithType(Device.DeviceType type);
    ContactDevice contactDeviceAt(int index);
    ContactDevice contactDeviceWithID(int id);
    Thermostat controlTemperatureDevice();
    CustomButtonScreen customButtonScreenAt(int index);
    CustomButtonScreen customButtonScreenWithID(int id);
    Device deviceAt(int index);
    Device deviceWithID(int id);
    void flush(boolean flag);
    void flushDevices(boolean flag);
    void flushMedia(boolean flag);
    AudioLibrary getAudioLibrary();
    /**
     * These boolean get methods for a category take no arguments and return no devices; the
     * devices themselves come from the At and WithID lookups.
     */
    boolean getBlindDevices();
    boolean getComfortDevices();
    boolean getContactRelayDevices();
    AudioQueue getCurrentAudioQueue();
    int getCurrentDeviceID();
    int getCurrentListenDeviceID();
    MediaInfo getCurrentMediaInfo();
    PlayState getCurrentPlayState();
    int getCurrentVolume();
    int getCurrentWatchDeviceID();
    DigitalAudio getDigitalAudio();
    boolean getLightingScenes();
    boolean getLights();
    boolean getListenDevices();
    boolean getMovieDevices();
    boolean getMusicDevices();
    boolean getPoolDevices();
    PowerState getPowerState();
    int getPreviousDeviceID();
    boolean getRadioDevices();
    BroadcastCollection getRadioStationsLibrary();
    boolean getSecurityDevices();
    BroadcastCollection getTVChannelsLibrary();
    boolean getTVDevices();
    void getUpdatedAudioInfo();
    void getUpdatedCamerasInfo();
    void getUpdatedMediaWidgetInfo();
    VideoLibrary getVideoLibrary();
    boolean getWatchDevices();
    boolean hasAtLeastOneActualLightInRoom(int childNumber);
    boolean hasBlindDevices();
    boolean hasCDAudio();
    boolean hasComfort();
    boolean hasContactDevices();
    boolean hasCurrentDeviceInfo();
    boolean hasCurrentMediaInfo();
    boolean hasDiscreetMute();
    boolean hasDiscreetVolume();
    boolean hasLights();
    boolean hasListen();
    boolean hasLoadedDevices();
    boolean hasModule();
    boolean hasMovies();
    boolean hasPoolDevices();
    boolean hasRadioStations();
    boolean hasSecurity();
    boolean hasTVChannels();
    boolean hasWatch();
    boolean isAudioDirty();
    boolean isBusy();
    boolean isGettingAudioInfo();
    boolean isHidden();
    boolean isLightsOn();
    boolean isListening();
    boolean isListeningToInternetAudio();
    boolean isListeningToMediaService();
    boolean isMuteLinked();
    boolean isMuted();
    boolean isPowerOn();
    boolean isRegisteredForEvents();
    boolean isRegisteredForOnChangedEvents();
    boolean isWatching();
    LightBase lightAt(int index);
    LightBase lightWithID(int id);
    LightingScene lightingSceneAt(int index);
    LightingScene lightingSceneWithID(int id);
    Device listenDeviceAt(int index);
    Device listenDeviceWithID(int id);
    DirectorDevice moduleAt(int index);
    DirectorDevice moduleWithID(int id);
    Device movieDeviceWithID(int id);
    Device musicDeviceWithID(int id);
    /**
     * mute(flag) sets a given state, while muteToggle needs no argument because it flips the
     * current one; isMuted reads the state back.
     */
    boolean mute(boolean flag);
    boolean muteToggle();
    int numBlindDevices();
    int numCameras();
    int numComfortDevices();
    int numContactDevices();
    int numCustomButtonScreens();
    int numDevices();
    int numLightingScenes();
    int numLights();
    int numListenDevices();
    int numModules();
    int numOnUpdateListeners();
    int numPoolDevices();
    int numSecurityDevices();
    int numThermostatDevices();
    int numWatchDevices();
    OnRoomUpdateListener onUpdateListenerAt(int index);
    boolean pause();
    boolean play();
    PoolControl poolDeviceAt(int index);
    PoolControl poolDeviceWithID(int id);
    boolean pulseVolumeDown();
    boolean pulseVolumeUp();
    Device radioDeviceWithID(int id);
    Thermostat readTemperatureDevice();
    /**
     * Registration comes in three pairs (events, on-changed events, media widget events), each
     * with an unRegister counterpart; isRegisteredForEvents and isRegisteredForOnChangedEvents
     * report on the first two.
     */
    boolean registerForEvents();
    void registerForMediaWidgetEvents();
    boolean registerForOnChangedEvents();
    void removeLightingSceneWithId(int id);
    void removeOnUpdateListener(OnRoomUpdateListener listener);
    boolean removeSceneVisibility(int sceneId);
    Device securityDeviceAt(int index);
    Device securityDeviceWithID(int id);
    /**
     * Takes both the device and an index, so a caller choosing from a list passes the position
     * along with the device.
     */
    void selectDevice(Device device, int index);
    boolean sendCommand(String command);
    void setPreviousDeviceID(int id);
    boolean skipBack();
    boolean skipForward();
    /**
     * startChangingVolume and stopChangingVolume both take the up flag, so the caller that ends a
     * change passes the direction it started with.
     */
    boolean startChangingVolume(boolean up);
    boolean stopChangingVolume(boolean up);
    Device thermostatDeviceAt(int index);
    boolean turnOffRoom();
    Device tvDeviceWithID(int id);
    boolean unRegisterForEvents();
    void unRegisterForMediaWidgetEvents();
    boolean unRegisterForOnChangedEvents();
    Device watchDeviceAt(int index);
    Device watchDeviceWithID(int id);
}
