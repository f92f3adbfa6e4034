/*
 * Presents a Room that holds no devices, media, lights, scenes, children or listeners. Only two
 * members return real values: getName gives a localized "last visited" label, and getId gives the
 * Control4Director last-visited room id. Every other query answers false, 0 or null, and every
 * command or setter does nothing. Count and index pairs agree, so a caller that loops from 0 to
 * numX() never calls xAt().
 */
package com.galdetix.commonui.objects;

import android.content.Context;

import com.galdetix.commonui.R;
import com.galdetix.director.Control4Director;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.AudioQueue;
import com.galdetix.director.broadcast.BroadcastCollection;
import com.galdetix.director.data.CustomButtonScreen;
import com.galdetix.director.data.LightingScene;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.ContactDevice;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DigitalAudio;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.LightBase;
import com.galdetix.director.device.PoolControl;
import com.galdetix.director.device.Thermostat;
import com.galdetix.director.device.WebCam;
import com.galdetix.director.device.blind.BlindDevice;
import com.galdetix.director.video.VideoLibrary;

public class FakeLocation implements Room
{
    /**
     * May be null, because the constructor stores whatever it is given; getName is the only reader
     * and checks for null before use.
     */
    private Context mContext;
    
    public FakeLocation(Context context)
    {
        mContext = context;
    }
    
    @Override
    public String getName()
    {
        // Looking up a resource string needs a Context, so without this check a FakeLocation built
        // with a null context would throw NullPointerException here.
        if (mContext != null)
        {
            return mContext.getString(R.string.com_default_room_last_visited);
        }
        else
        {
            // This fallback is a fixed English literal, so it is not localized the way the
            // resource string is.
            return "Last Visited";
        }
    }

    /**
     * Every volume and transport command below returns false for any argument and changes no
     * state, so isMuted, getCurrentVolume and the play state stay at their defaults afterward.
     */
    @Override
    public boolean stopChangingVolume(boolean up)
    {
        return false;
    }

    @Override
    public boolean startChangingVolume(boolean up)
    {
        return false;
    }

    @Override
    public boolean skipForward()
    {
        return false;
    }

    @Override
    public boolean skipBack()
    {
        return false;
    }

    @Override
    public boolean pulseVolumeUp()
    {
        return false;
    }

    @Override
    public boolean pulseVolumeDown()
    {
        return false;
    }

    /**
     * Returns null instead of an empty library, so callers must check for null before using the
     * result.
     */
    @Override
    public AudioLibrary getAudioLibrary()
    {
        return null;
    }

    @Override
    public boolean muteToggle()
    {
        return false;
    }

    @Override
    public boolean mute(boolean flag)
    {
        return false;
    }

    /**
     * Ignores the command text, so any string, including null or an empty one, gives false.
     */
    @Override
    public boolean sendCommand(String command)
    {
        return false;
    }

    @Override
    public boolean pause()
    {
        return false;
    }

    @Override
    public boolean changeVolume(int delta)
    {
        return false;
    }

    @Override
    public boolean play()
    {
        return false;
    }

    /**
     * Does nothing, so no media widget update ever follows this request or the register call
     * below.
     */
    @Override
    public void getUpdatedMediaWidgetInfo()
    {
    }

    @Override
    public boolean turnOffRoom()
    {
        return false;
    }

    @Override
    public void unRegisterForMediaWidgetEvents()
    {
    }

    @Override
    public void registerForMediaWidgetEvents()
    {
    }

    @Override
    public boolean isWatching()
    {
        return false;
    }

    @Override
    public boolean isListening()
    {
        return false;
    }

    /**
     * Reports volume 0, and every current, watch, listen and previous device id below is also 0.
     */
    @Override
    public int getCurrentVolume()
    {
        return 0;
    }

    @Override
    public int getCurrentDeviceID()
    {
        return 0;
    }

    @Override
    public int getCurrentWatchDeviceID()
    {
        return 0;
    }

    @Override
    public int getCurrentListenDeviceID()
    {
        return 0;
    }

    @Override
    public int getPreviousDeviceID()
    {
        return 0;
    }

    /**
     * The id is discarded, so getPreviousDeviceID still returns 0 after this call.
     */
    @Override
    public void setPreviousDeviceID(int id)
    {
    }

    @Override
    public boolean hasDiscreetVolume()
    {
        return false;
    }

    @Override
    public boolean hasDiscreetMute()
    {
        return false;
    }

    @Override
    public void flushMedia(boolean flag)
    {
    }

    @Override
    public boolean hasCurrentMediaInfo()
    {
        return false;
    }

    @Override
    public boolean hasCurrentDeviceInfo()
    {
        return false;
    }

    /**
     * Returns null, which matches hasCurrentMediaInfo returning false; callers should check that
     * first.
     */
    @Override
    public MediaInfo getCurrentMediaInfo()
    {
        return null;
    }

    @Override
    public void getUpdatedAudioInfo()
    {
    }

    @Override
    public void getUpdatedInfo()
    {
    }

    @Override
    public boolean isAudioDirty()
    {
        return false;
    }

    /**
     * Nothing is cached, so these flush calls have nothing to clear for either flag value.
     */
    @Override
    public void flushDevices(boolean flag)
    {
    }

    @Override
    public void flush(boolean flag)
    {
    }

    /**
     * Registration always fails, and isRegisteredForOnChangedEvents stays false afterward.
     */
    @Override
    public boolean registerForOnChangedEvents()
    {
        return false;
    }

    @Override
    public boolean unRegisterForOnChangedEvents()
    {
        return false;
    }

    @Override
    public boolean isRegisteredForOnChangedEvents()
    {
        return false;
    }

    /**
     * Listeners are never stored: after addOnUpdateListener this stays 0, and onUpdateListenerAt
     * returns null for any index.
     */
    @Override
    public int numOnUpdateListeners()
    {
        return 0;
    }

    @Override
    public OnRoomUpdateListener onUpdateListenerAt(int index)
    {
        return null;
    }

    @Override
    public void addOnUpdateListener(OnRoomUpdateListener listener)
    {
    }

    @Override
    public void removeOnUpdateListener(OnRoomUpdateListener listener)
    {
    }

    /**
     * Each get*Devices request here and below returns false and loads nothing, so the matching
     * has* and num* queries stay false and 0 afterward.
     */
    @Override
    public boolean getMusicDevices()
    {
        return false;
    }

    @Override
    public int numWatchDevices()
    {
        return 0;
    }

    /**
     * Index and id lookups return null for every argument, including negative or out-of-range
     * values.
     */
    @Override
    public Device watchDeviceAt(int index)
    {
        return null;
    }

    @Override
    public Device watchDeviceWithID(int id)
    {
        return null;
    }

    @Override
    public Device movieDeviceWithID(int id)
    {
        return null;
    }

    @Override
    public Device tvDeviceWithID(int id)
    {
        return null;
    }

    @Override
    public Device radioDeviceWithID(int id)
    {
        return null;
    }

    @Override
    public Device musicDeviceWithID(int id)
    {
        return null;
    }

    /**
     * Both broadcast libraries are null, which matches hasRadioStations and hasTVChannels
     * returning false.
     */
    @Override
    public BroadcastCollection getRadioStationsLibrary()
    {
        return null;
    }

    @Override
    public boolean hasRadioStations()
    {
        return false;
    }

    @Override
    public BroadcastCollection getTVChannelsLibrary()
    {
        return null;
    }

    @Override
    public boolean hasTVChannels()
    {
        return false;
    }

    @Override
    public boolean getRadioDevices()
    {
        return false;
    }

    @Override
    public boolean getTVDevices()
    {
        return false;
    }

    @Override
    public boolean getMovieDevices()
    {
        return false;
    }

    @Override
    public boolean getWatchDevices()
    {
        return false;
    }

    @Override
    public boolean hasCDAudio()
    {
        return false;
    }

    /**
     * Video library and digital audio are null, and hasMovies, hasSecurity and hasListen all
     * report false.
     */
    @Override
    public VideoLibrary getVideoLibrary()
    {
        return null;
    }

    @Override
    public DigitalAudio getDigitalAudio()
    {
        return null;
    }

    @Override
    public boolean hasMovies()
    {
        return false;
    }

    @Override
    public boolean hasSecurity()
    {
        return false;
    }

    @Override
    public boolean hasListen()
    {
        return false;
    }

    @Override
    public boolean getListenDevices()
    {
        return false;
    }

    @Override
    public AudioQueue getCurrentAudioQueue()
    {
        return null;
    }

    @Override
    public boolean isGettingAudioInfo()
    {
        return false;
    }

    @Override
    public void getUpdatedCamerasInfo()
    {
    }

    /**
     * Lighting reports no lights and no scenes; numLights and numLightingScenes both return 0.
     */
    @Override
    public boolean hasLights()
    {
        return false;
    }

    @Override
    public LightingScene lightingSceneWithID(int id)
    {
        return null;
    }

    @Override
    public LightBase lightWithID(int id)
    {
        return null;
    }

    @Override
    public LightBase lightAt(int index)
    {
        return null;
    }

    /**
     * Removing a scene id changes nothing, because there are no scenes to remove.
     */
    @Override
    public void removeLightingSceneWithId(int id)
    {
    }

    @Override
    public boolean getLightingScenes()
    {
        return false;
    }

    @Override
    public boolean getLights()
    {
        return false;
    }

    @Override
    public BlindDevice blindDeviceAt(int index)
    {
        return null;
    }

    @Override
    public BlindDevice blindDeviceWithID(int id)
    {
        return null;
    }

    @Override
    public boolean hasBlindDevices()
    {
        return false;
    }

    @Override
    public boolean getBlindDevices()
    {
        return false;
    }

    /**
     * Returns false whatever childNumber is passed.
     */
    @Override
    public boolean hasAtLeastOneActualLightInRoom(int childNumber)
    {
        return false;
    }

    /**
     * Returns null for any type, including null.
     */
    @Override
    public Device comfortDeviceWithType(Device.DeviceType type)
    {
        return null;
    }

    @Override
    public boolean getComfortDevices()
    {
        return false;
    }

    /**
     * Both the read and control temperature devices are null, and numThermostatDevices is 0.
     */
    @Override
    public Thermostat readTemperatureDevice()
    {
        return null;
    }

    @Override
    public boolean isPowerOn()
    {
        return false;
    }

    /**
     * Parent id 0, with no power, mute or busy state; isPowerOn and isBusy are false.
     */
    @Override
    public int getParentID()
    {
        return 0;
    }

    @Override
    public boolean isMuted()
    {
        return false;
    }

    @Override
    public boolean isMuteLinked()
    {
        return false;
    }

    @Override
    public boolean isListeningToMediaService()
    {
        return false;
    }

    @Override
    public boolean isListeningToInternetAudio()
    {
        return false;
    }

    @Override
    public boolean getSecurityDevices()
    {
        return false;
    }

    @Override
    public int numComfortDevices()
    {
        return 0;
    }

    @Override
    public Device comfortDeviceAt(int index)
    {
        return null;
    }

    @Override
    public Device comfortDeviceWithID(int id)
    {
        return null;
    }

    @Override
    public boolean isBusy()
    {
        return false;
    }

    /**
     * Returns 0 for any child, including null; since numChildren is also 0, calling childAt with
     * this result still gives null.
     */
    @Override
    public int indexForChildWithID(Location child)
    {
        return 0;
    }

    @Override
    public int numContactDevices()
    {
        return 0;
    }

    @Override
    public ContactDevice contactDeviceAt(int index)
    {
        return null;
    }

    @Override
    public ContactDevice contactDeviceWithID(int id)
    {
        return null;
    }

    @Override
    public boolean getContactRelayDevices()
    {
        return false;
    }

    @Override
    public boolean hasContactDevices()
    {
        return false;
    }

    @Override
    public Device listenDeviceAt(int index)
    {
        return null;
    }

    @Override
    public Device listenDeviceWithID(int id)
    {
        return null;
    }

    @Override
    public boolean hasComfort()
    {
        return false;
    }

    @Override
    public int numLights()
    {
        return 0;
    }

    @Override
    public WebCam cameraAt(int index)
    {
        return null;
    }

    @Override
    public WebCam cameraWithID(int id)
    {
        return null;
    }

    @Override
    public int numCameras()
    {
        return 0;
    }

    @Override
    public int numDevices()
    {
        return 0;
    }

    @Override
    public Device deviceAt(int index)
    {
        return null;
    }

    @Override
    public Device deviceWithID(int id)
    {
        return null;
    }

    @Override
    public Device thermostatDeviceAt(int index)
    {
        return null;
    }

    @Override
    public Device securityDeviceAt(int index)
    {
        return null;
    }

    @Override
    public Device securityDeviceWithID(int id)
    {
        return null;
    }

    @Override
    public boolean isHidden()
    {
        return false;
    }

    /**
     * Scene visibility can be neither added nor removed, so both calls return false.
     */
    @Override
    public boolean addSceneVisibility(int sceneId)
    {
        return false;
    }

    @Override
    public boolean removeSceneVisibility(int sceneId)
    {
        return false;
    }

    @Override
    public LightingScene lightingSceneAt(int index)
    {
        return null;
    }

    @Override
    public int numLightingScenes()
    {
        return 0;
    }

    @Override
    public boolean hasLoadedDevices()
    {
        return false;
    }

    @Override
    public boolean isRegisteredForEvents()
    {
        return false;
    }

    /**
     * Apart from the name, this is the only value that identifies the room; it comes from
     * Control4Director.
     */
    @Override
    public int getId()
    {
        return Control4Director.DEFAULT_ROOM_LAST_VISITED_ID;
    }

    /**
     * There are no child locations: childWithID and childAt return null, and numChildren is 0.
     */
    @Override
    public Location childWithID(int id)
    {
        return null;
    }

    @Override
    public int numChildren()
    {
        return 0;
    }

    @Override
    public Location childAt(int index)
    {
        return null;
    }

    @Override
    public Thermostat controlTemperatureDevice()
    {
        return null;
    }

    /**
     * General event registration also fails, which matches isRegisteredForEvents returning false.
     */
    @Override
    public boolean registerForEvents()
    {
        return false;
    }

    @Override
    public boolean unRegisterForEvents()
    {
        return false;
    }

    /**
     * No modules: hasModule is false, numModules is 0, and moduleAt and moduleWithID return null.
     */
    @Override
    public boolean hasModule()
    {
        return false;
    }

    @Override
    public DirectorDevice moduleAt(int index)
    {
        return null;
    }

    @Override
    public int numModules()
    {
        return 0;
    }

    @Override
    public DirectorDevice moduleWithID(int id)
    {
        return null;
    }

    /**
     * Both the device and the index are ignored, and nothing is selected.
     */
    @Override
    public void selectDevice(Device device, int index)
    {
    }

    /**
     * There are no custom button screens; numCustomButtonScreens is 0.
     */
    @Override
    public CustomButtonScreen customButtonScreenAt(int index)
    {
        return null;
    }

    @Override
    public int numCustomButtonScreens()
    {
        return 0;
    }

    @Override
    public CustomButtonScreen customButtonScreenWithID(int id)
    {
        return null;
    }

    @Override
    public boolean hasWatch()
    {
        return false;
    }

    @Override
    public boolean isLightsOn()
    {
        return false;
    }

    @Override
    public int numThermostatDevices()
    {
        return 0;
    }

    @Override
    public int numSecurityDevices()
    {
        return 0;
    }

    @Override
    public int numListenDevices()
    {
        return 0;
    }

    @Override
    public int numBlindDevices()
    {
        return 0;
    }

    /**
     * Pool control has no devices, so every pool query gives false, 0 or null.
     */
    @Override
    public boolean hasPoolDevices()
    {
        return false;
    }

    @Override
    public boolean getPoolDevices()
    {
        return false;
    }

    @Override
    public int numPoolDevices()
    {
        return 0;
    }

    @Override
    public PoolControl poolDeviceAt(int index)
    {
        return null;
    }

    @Override
    public PoolControl poolDeviceWithID(int id)
    {
        return null;
    }

    /**
     * Returns null instead of a PowerState value, so a caller that switches on it directly would
     * throw NullPointerException and must check for null first.
     */
    @Override
    public PowerState getPowerState()
    {
        return null;
    }

    /**
     * Returns null instead of a PlayState value; the same null check applies.
     */
    @Override
    public PlayState getCurrentPlayState()
    {
        return null;
    }
}
