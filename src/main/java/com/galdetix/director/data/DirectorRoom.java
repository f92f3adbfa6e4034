package com.galdetix.director.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galdetix.bus.BusProvider;
import com.galdetix.corelib.log.Log;
import com.galdetix.director.Control4;
import com.galdetix.director.Control4Director;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.AudioQueue;
import com.galdetix.director.audio.DirectorAudioLibrary;
import com.galdetix.director.audio.DirectorZoneManager;
import com.galdetix.director.broadcast.BroadcastCollection;
import com.galdetix.director.broadcast.RadioStationsCollection;
import com.galdetix.director.broadcast.TVChannelsCollection;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetBindingsByDeviceCommand;
import com.galdetix.director.command.GetDevicesForRoomCommand;
import com.galdetix.director.command.GetMediaAvailableCommand;
import com.galdetix.director.command.GetVariableCommand;
import com.galdetix.director.command.PulseVolumeCommand;
import com.galdetix.director.command.RegisterEventListenerCommand;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.command.SetSceneOrderCommand;
import com.galdetix.director.command.SetVolumeCommand;
import com.galdetix.director.command.StartChangingVolumeCommand;
import com.galdetix.director.command.StopChangingVolumeCommand;
import com.galdetix.director.command.UnregisterEventListenerCommand;
import com.galdetix.director.device.BasicLightingSceneAgent;
import com.galdetix.director.device.BrowseCDsDevice;
import com.galdetix.director.device.CableBox;
import com.galdetix.director.device.ContactDevice;
import com.galdetix.director.device.ContactDevicesDevice;
import com.galdetix.director.device.Control4Navigator;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DeviceFactory;
import com.galdetix.director.device.DigitalAudio;
import com.galdetix.director.device.DirectorAVDevice;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.DirectorDigitalAudio;
import com.galdetix.director.device.DirectorWakeupControls;
import com.galdetix.director.device.DirectorWebCam;
import com.galdetix.director.device.FanSpeedController;
import com.galdetix.director.device.LightBase;
import com.galdetix.director.device.MyMoviesDevice;
import com.galdetix.director.device.NowPlayingDevice;
import com.galdetix.director.device.PoolControl;
import com.galdetix.director.device.PoolDevicesDevice;
import com.galdetix.director.device.RadioStationsDevice;
import com.galdetix.director.device.TVChannelsDevice;
import com.galdetix.director.device.Thermostat;
import com.galdetix.director.device.WakeupControls;
import com.galdetix.director.device.WeatherAppDevice;
import com.galdetix.director.device.WebCam;
import com.galdetix.director.device.WebCamerasDevice;
import com.galdetix.director.device.ZonesDevice;
import com.galdetix.director.device.blind.BlindDevice;
import com.galdetix.director.device.blind.ContactBlind;
import com.galdetix.director.device.iPod;
import com.galdetix.director.device.mediaservice.DashboardChangedEvent;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.parser.CamerasParser;
import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.video.DirectorMovie;
import com.galdetix.director.video.DirectorVideoLibrary;
import com.galdetix.director.video.Movie;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.util.Base64;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.Ln;
import com.galdetix.util.SystemVersion;
import com.galdetix.util.UrlUtil;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DirectorRoom extends DirectorLocation implements Room
{
    public static final String TAG = "DirectorRoom";

    /**
     * Bus event posted when the in-navigation room variable changes. isVisible is true only when
     * the variable's value is exactly the string "1", so an empty or other value reports hidden.
     * It is an inner class, so each instance holds a reference to the room that created it.
     */
    public class OsdVisibilityChangedEvent
    {
        boolean _isVisible;

        public OsdVisibilityChangedEvent(boolean isVisible)
        {
            _isVisible = isVisible;
        }

        public boolean isVisible()
        {
            return _isVisible;
        }
    }

    /**
     * Bus event that carries only the room id. notifyRoomIsDirtyChanged posts it after the
     * listener callbacks have run, so bus subscribers can tell which room changed without holding
     * a reference to the room.
     */
    public static class RoomIsDirtyChangedEvent
    {
        public final int roomId;

        public RoomIsDirtyChangedEvent(int roomId)
        {
            this.roomId = roomId;
        }
    }
    
    /**
     * Timeout for the audio-info busy flag. getUpdatedAudioInfo schedules
     * _clearGettingAudioInfoRunnable with this delay, and a media-info variable that arrives first
     * cancels that runnable in onVariableChanged.
     */
    private static final long CLEAR_GETTING_AUDIO_FLAG_MS = 20 * 1000; // 20 seconds

    /**
     * Mutable snapshot of what the room is playing. The media-info branch of onVariableChanged
     * fills it tag by tag, and movie lookups patch it later. Because it is an inner class, its
     * text getters call the room's deviceWithID to find the playing device and let that device
     * localize the raw text.
     */
    protected class MediaInfoImpl implements MediaInfo
    {
        /**
         * -1 marks no device or queue. Callers test for values above 0 rather than for -1, so an
         * id of 0 also counts as none.
         */
        public int _deviceID = -1;
        public int _queueID = -1;
        /**
         * Parsed from the source tag. It falls back to 0 when the tag is missing or empty.
         */
        public int _source = 0;

        /**
         * Taken from mediaidV2 when that tag is non-empty, otherwise from mediaid.
         */
        public String _mediaID = null;
        /**
         * Raw medSrcDev tag. When it is non-null and the playing device is the digital audio
         * device, isListeningToMediaService reports true.
         */
        public String _mediaSourceID = null;

        /**
         * Chooses which branch of the media-info handler runs (SONG, MOVIE or one of the BROADCAST
         * types) and which URL builder updateImageUrl uses. All of these comparisons ignore case.
         */
        public String _mediaType = null;
        /**
         * Compared without case against GENERIC_MEDIA and INTERNET_MEDIA to pick the base URL for
         * song images.
         */
        public String _mediaTypeV2 = null;

        public String _album = null;
        public String _artist = null;
        public String _title = null;
        public String _genre = null;
        /**
         * For SONG media this holds the Base64-decoded img tag. Other types store the tag as
         * received, and a movie lookup can replace it with the thumbnail id.
         */
        public String _imageID = null;
        /**
         * Built by updateImageUrl, or copied directly from a movie's thumbnail URL. The handler
         * sets it to null when an update arrives without an img tag.
         */
        public String _imageURL;

        // Radio variables
        public String _psn;
        /**
         * Written only in the broadcast branch of the media-info handler, like the other tuner
         * fields below. Updates of other media types leave whatever value they held before.
         */
        public String _radioText;

        // V2 Tuner variables
        public String _tunerType;
        /**
         * Filled from the channel tag. For internet-media songs the same tag is copied into
         * _artist instead.
         */
        public String _tunerChannel;
        public String _tunerChannelName;
        public String _tunerGenre;

        /**
         * Stored and handed back unchanged by setDashboardEvent and getDashboardEvent.
         */
        public DashboardChangedEvent _event = null;

        /**
         * Picks the image URL builder for SONG and MOVIE media. Media-service devices and
         * GENERIC_MEDIA use the director base URL, INTERNET_MEDIA uses the internet-media format
         * on the download base, and everything else uses the plain format on the download base.
         */
        private String getSongMediaImageUrl()
        {
            // Only devices indexed in this room are found. A device the project knows but the room
            // does not gives null here, and updateImageUrl then stores that null as the URL.
            Device device = deviceWithID(_deviceID);
            if (device == null)
            {
                return null;
            }
            Device.DeviceType deviceType = device.getDeviceType();
            if (deviceType == Device.DeviceType.mediaServiceDeviceType)
            {
                return UrlUtil.formatImageUrlForMediaService(_director.getBaseDirectorURL(), _imageID);
            }
            else if (_mediaTypeV2 != null)
            {
                if (_mediaTypeV2.equalsIgnoreCase("GENERIC_MEDIA"))
                {
                    return UrlUtil.formatImageUrlForMediaService(_director.getBaseDirectorURL(), _imageID);
                }
                else if(_mediaTypeV2.equalsIgnoreCase("INTERNET_MEDIA"))
                {
                    return UrlUtil.formatImageUrlForInternetMedia(_director.getBaseMediaDownloadURL(), _imageID);
                }
            }

            // Fallback for ordinary library songs and movies, and for a V2 type that is null or
            // not one of the two names above.
            return UrlUtil.formatImageUrl(_director.getBaseMediaDownloadURL(), _imageID);
        }

        /**
         * Media types other than SONG, MOVIE and IPODSONG, such as broadcasts, leave _imageURL
         * untouched. For that reason the media-info handler calls this only when an img tag
         * arrived and clears the URL itself otherwise.
         */
        @Override
        public void updateImageUrl()
        {
            if (_mediaType != null)
            {
                // SONG and MOVIE share the same builder. The comparison ignores case, so "song"
                // matches as well.
                if (_mediaType.equalsIgnoreCase("SONG") || _mediaType.equalsIgnoreCase("MOVIE"))
                {
                    _imageURL = getSongMediaImageUrl();
                }
                else if (_mediaType.equalsIgnoreCase("IPODSONG"))
                {
                    // iPod songs have their own URL format on the media download base and never
                    // consult the device type or the V2 type.
                    _imageURL = UrlUtil.formatImageUrlForIPodMedia(_director.getBaseMediaDownloadURL(), _imageID);
                }
            }
        }

        @Override
        public String getTitle()
        {
            // Each text getter follows the same pattern: find the playing device in this room and
            // let it localize the stored text. If the device is missing, the raw value is
            // returned, possibly null. The cast holds because _devices stores only DirectorDevice
            // objects.
            DirectorDevice device = (DirectorDevice) deviceWithID(_deviceID);
            if (device != null)
            {
                return device.localizeText(_title);
            }
            return _title;
        }

        @Override
        public String getAlbum()
        {
            DirectorDevice device = (DirectorDevice) deviceWithID(_deviceID);
            if (device != null)
            {
                return device.localizeText(_album);
            }
            return _album;
        }

        @Override
        public String getArtist()
        {
            DirectorDevice device = (DirectorDevice) deviceWithID(_deviceID);
            if (device != null)
            {
                return device.localizeText(_artist);
            }
            return _artist;
        }

        @Override
        public String getGenre()
        {
            DirectorDevice device = (DirectorDevice) deviceWithID(_deviceID);
            if (device != null)
            {
                return device.localizeText(_genre);
            }
            return _genre;
        }

        @Override 
        public String getMediaTypeV2()
        {
            return _mediaTypeV2;
        }

        @Override
        public int getDeviceId()
        {
            return _deviceID;
        }

        @Override
        public void setDashboardEvent(DashboardChangedEvent event)
        {
            _event = event;
        }

        @Override
        public DashboardChangedEvent getDashboardEvent()
        {
            return _event;
        }
        
        @Override
        public String getMediaType()
        {
            return _mediaType;
        }

        @Override
        public int getSource()
        {
            return _source;
        }

        @Override
        public String getImageUrl()
        {
            return _imageURL;
        }

        @Override
        public String getTunerType()
        {
            return _tunerType;
        }

        @Override
        public String getTunerChannel()
        {
            return _tunerChannel;
        }

        @Override
        public String getTunerChannelName()
        {
            return _tunerChannelName;
        }

        @Override
        public String getTunerGenre()
        {
            return _tunerGenre;
        }

        @Override
        public String getTunerPSN()
        {
            return _psn;
        }

        @Override
        public String getTunerRadioText()
        {
            return _radioText;
        }

        @Override
        public String getDigitalAudioSourceDeviceId()
        {
            // Returns the raw medSrcDev string rather than a parsed id, so null simply means no
            // source device was reported.
            return _mediaSourceID;
        }
    }
    
    /**
     * Injected connection to the director. It is used to send every command, to schedule and
     * cancel delayed runnables, and to reach the project and its SQLite database.
     */
    @Inject
    private Control4Director _director;
    
    /**
     * Each provider hands out a special pseudo-device or a library object on demand.
     * addListenDevice, addWatchDevice, addCamera, hasWatch and the comfort and security rebuilds
     * put what get() returns into the room lists in place of a fixed placeholder id.
     */
    @Inject
    private Provider<ZonesDevice> _zonesProvider;

    @Inject
    private Provider<DirectorAudioLibrary> _audioLibraryProvider;

    @Inject
    private Provider<NowPlayingDevice> _nowPlayingProvider;

    @Inject
    private DirectorZoneManager _zoneManager;

    @Inject
    private Provider<DirectorVideoLibrary> _videoLibraryProvider;

    @Inject
    private Provider<TVChannelsCollection> _tvChannelsLibraryProvider;

    @Inject
    private Provider<TVChannelsDevice> _tvChannelsDeviceProvider;

    @Inject
    private Provider<MyMoviesDevice> _myMoviesProvider;

    @Inject
    private Provider<RadioStationsCollection> _radioStationsLibraryProvider;

    @Inject
    private Provider<RadioStationsDevice> _radioStationsDeviceProvider;

    @Inject
    private Provider<ContactDevicesDevice> _motorSensorsProvider;

    @Inject
    public Provider<WeatherAppDevice> _weatherAppDevicesProvider;

    @Inject
    private Provider<PoolDevicesDevice> _poolDevicesProvider;

    @Inject
    private Provider<WebCamerasDevice> _webCamerasDeviceProvider;

    /**
     * Master index of the room's devices, keyed by id. The category lists hold the same objects.
     * addDevice and addSecurityDevice store an id here only when it is not already present, so the
     * first object stored for an id stays. Writes and the flush walk synchronize on this object.
     */
    private HashIndex<Integer, DirectorDevice> _devices = null;
    private HashMap<Integer, DirectorDevice> _proxyDeviceIDMap = null;
    /**
     * Keyed by the id of the project's cached light when one exists, because addLight swaps that
     * cached object in before storing.
     */
    private HashIndex<Integer, LightBase> _lights = null;
    /**
     * Devices that report a web_view_url capability, filed from addDevice in addition to their
     * category list.
     */
    private HashIndex<Integer, DirectorDevice> _modules = null;
    /**
     * Ids of the scenes visible in this room, in the order received. onDataToUI rebuilds it from
     * the scenes_visible payload, and updateSceneVisibility marks every project scene that is not
     * in it as hidden.
     */
    private ArrayList<Integer> _lightingScenes = null;
    /**
     * Read through the dirty check. When _isComfortDevicesDirty is set, readers call
     * updateComfortDevices first, which adds or removes the wakeup, motors/sensors and pool
     * entries before the list is read.
     */
    private HashIndex<Integer, DirectorDevice> _comfortDevices = null;
    /**
     * Plain list that holds each object once. addThermostatDevice removes an equal element before
     * appending, so adding a thermostat again moves it to the end.
     */
    private ArrayList<DirectorDevice> _thermostatDevices = null;
    /**
     * Starts true so the first read triggers a rebuild. It is set again whenever contact or pool
     * devices are added, when getComfortDevices runs, and whenever the lists are flushed.
     */
    private boolean _isComfortDevicesDirty = true;
    /**
     * Holds real blind devices as well as ContactBlind wrappers built around blind or drape
     * contacts.
     */
    private HashIndex<Integer, BlindDevice> _blindDevices = null;
    /**
     * Set to null by getListenDevices before each query and refilled by addListenDevice as devices
     * are added.
     */
    private HashIndex<Integer, DirectorDevice> _listenDevices = null;
    private HashIndex<Integer, DirectorDevice> _musicDevices = null;
    /**
     * Subset of the listen devices that are AV devices whose media type has its lowest bit set.
     */
    private HashIndex<Integer, DirectorDevice> _cdDevices = null;
    private HashIndex<Integer, DirectorDevice> _radioDevices = null;
    private HashIndex<Integer, DirectorDevice> _tvDevices = null;
    private HashIndex<Integer, DirectorDevice> _movieDevices = null;
    /**
     * Set to null by getWatchDevices. It can hold the TV channels, my-movies and motors/sensors
     * pseudo-devices alongside real devices.
     */
    private HashIndex<Integer, DirectorDevice> _watchDevices = null;
    /**
     * Never holds web cams. IP camera devices go to the front of the list when the VERSION_2_9
     * check passes.
     */
    private HashIndex<Integer, DirectorDevice> _securityDevices = null;
    private boolean _isSecurityDevicesDirty = true;
    private HashIndex<Integer, DirectorWebCam> _cameras = null;
    private HashIndex<Integer, ContactDevice> _contactDevices = null;
    private HashIndex<Integer, CustomButtonScreen> _customButtonScreens = null;
    private HashIndex<Integer, PoolControl> _poolDevices = null;
    /**
     * Queue ids this room belongs to, each stored as both key and value. getCurrentAudioQueue
     * falls back to the first of them that the digital audio device still knows.
     */
    private HashIndex<Integer, Integer> _audioQueueIDs;

    /**
     * Capability flags set from outside through the setters. hasWatch, hasListen and hasCDAudio
     * combine them with the size of the matching list using OR, while hasMovies, hasTVChannels and
     * hasRadioStations return the flag alone.
     */
    private boolean _hasWatch = false;
    private boolean _hasListen = false;
    private boolean _hasCDAudio = false;
    private boolean _hasMovies = false;
    private boolean _hasTVChannels = false;
    private boolean _hasRadioStations = false;

    /**
     * Flat cache of device id and media type pairs. For example, [12, 3, 40, 1] maps device 12 to
     * type 3 and device 40 to type 1. getMediaTypeForAVDevice reads it and appends to it on a
     * miss.
     */
    private ArrayList<Integer> _deviceMediaTypes = new ArrayList<Integer>();

    /**
     * Created lazily. The audio and video libraries are made by their getters, TV channels and
     * radio stations only when the matching setHas* flag turns true. flushMedia and isBusy skip
     * whichever is still null.
     */
    private DirectorAudioLibrary _audioLibrary = null;
    private DirectorVideoLibrary _videoLibrary = null;
    private TVChannelsCollection _tvChannels = null;
    private RadioStationsCollection _radioStations = null;

    /**
     * Filled from the discreet-volume and discreet-mute room variables, which report a change
     * through onRoomVolumeInfoChanged.
     */
    private boolean _hasDiscreetVolume = false;
    private boolean _hasDiscreetMute = false;
    
    /**
     * Volume from 0 to 100, as last sent by changeVolume or reported by the volume variable.
     */
    private int _currentVolume = 0;
    
    private boolean _isMuted = false;
    private boolean _isMuteLinked = false;
    
    /**
     * Stays off until the power-state variable arrives. A value of 0, or an empty string, means
     * off; any other integer means on.
     */
    private Room.PowerState _powerState = Room.PowerState.powerOff;

    /**
     * All four ids are -1 when nothing is selected, and powering off resets every one of them.
     * isWatching and isListening compare _currentDeviceID with the watch and listen ids.
     */
    private int _previousDeviceID = -1;
    private int _currentDeviceID = -1;
    private int _currentListenDeviceID = -1;
    private int _currentWatchDeviceID = -1;
    /**
     * Both come from the mediaid and mediatype tags of the current-media variable. The media-type
     * variable overwrites _currentMediaType with its plain value.
     */
    private String _currentMedia = null;
    private String _currentMediaType = null;
    /**
     * Created on the first media-info variable that has tags, and set to null when the room powers
     * off. Many checks below treat null as nothing playing.
     */
    private MediaInfoImpl _currentMediaInfo = null;

    /**
     * Cleared by getUpdatedAudioInfo once it has queued its variable requests, and reported by
     * isAudioDirty.
     */
    private boolean _audioDirty = true;

    /**
     * Set at the end of registerForEvents and cleared by unRegisterForEvents. deviceListsDone
     * registers devices for events only while it is set.
     */
    protected boolean _registeredForEvents = false;
    private boolean _registeredForOnChangedEvents = false;
    /**
     * Busy flag. getUpdatedAudioInfo raises it; a media-info reply or the timeout runnable lowers
     * it. It is volatile so that the delayed runnable and other threads read the latest value.
     */
    private volatile Boolean _gettingAudioInfo = false;

    // determines if we've autovivified all of our things yet.
    private boolean _loadedDevices = false;

    /**
     * Ids reported by the read-temperature and temperature-control room variables. A value of 0 or
     * below makes the matching getter return null without asking the project.
     */
    private int _readTemperatureDeviceID = -1;
    private int _controlTemperatureDeviceID = -1;

    /**
     * Synchronized list. Every notification loop holds its lock while iterating, because the
     * wrapper guards single calls but not a walk over the elements.
     */
    private final List<Room.OnRoomUpdateListener> _listeners = Collections.synchronizedList(new ArrayList<Room.OnRoomUpdateListener>());

    private boolean _isHidden = false;
    /**
     * One-shot flag. It is set through its setter, then consumed and reset by the next MOVIE
     * media-info update, which asks listeners to show the device controls.
     */
    private boolean _shouldShowMovieDeviceControlsWhenStarted = false;

    /**
     * Ids of the room variables the director reports. onVariableChanged switches on them and
     * getVariable requests them by id. Two of them are public so that other classes can refer to
     * them.
     */
    protected static final int roomVar_CURRENT_SELECTED_DEVICE = 1000;
    protected static final int roomVar_CURRENT_AUDIO_DEVICE = 1001;
    protected static final int roomVar_CURRENT_VIDEO_DEVICE = 1002;
    protected static final int roomVar_CURRENT_MEDIA = 1005;
    protected static final int roomVar_CURRENT_MEDIA_TYPE = 1006;
    protected static final int roomVar_CURRENT_AUDIO_PATH = 1007;
    protected static final int roomVar_CURRENT_VIDEO_PATH = 1008;
    public static final int roomVar_CURRENT_VIDEO_AUDIO_PATH = 1009;
    protected static final int roomVar_POWER_STATE = 1010;
    protected static final int roomVar_VOLUME = 1011;
    protected static final int roomVar_READ_TEMPERATURE_ID = 1012;
    protected static final int roomVar_TEMPERATURE_CONTROL_ID = 1013;
    protected static final int roomVar_SECURITY_ID = 1014;
    protected static final int roomVar_CURRENT_VOLUME_DEVICE = 1015;
    protected static final int roomVar_HAS_DISCREET_VOLUME = 1016;
    protected static final int roomVar_HAS_DISCREET_MUTE = 1017;
    protected static final int roomVar_IS_MUTED = 1018;
    protected static final int roomVar_IN_NAVIGATION = 1019;
    protected static final int roomVar_USE_DEFAULT_VOLUMES = 1020;
    protected static final int roomVar_DEFAULT_AUDIO_VOLUME = 1021;
    protected static final int roomVar_DEFAULT_VIDEO_VOLUME = 1022;
    protected static final int roomVar_VOLUME_LINKED = 1023;
    protected static final int roomVar_LINKED_ROOM_LIST = 1024;
    protected static final int roomVar_MUTE_LINKED = 1025;
    protected static final int roomVar_ROOMOFF_LINKED = 1026;
    protected static final int roomVar_SELECTIONS_LINKED = 1027;
    protected static final int roomVar_CURRENT_LINKED_MEDIAID = 1028;
    protected static final int roomVar_ROOM_HIDDEN = 1029;
    protected static final int roomVar_LINKED = 1030;
    public static final int roomVar_MEDIA_INFO = 1031;
    protected static final int roomVar_LAST_DEVICE_GROUP = 1032;
    protected static final int roomVar_AVAILABLE_CAMERAS = 1033;
    protected static final int roomVar_POOLS = 1034;

    /**
     * One-shot listener. When the wakeup scenes arrive it adds or removes the wakeup entry, tells
     * listeners the room changed and then detaches itself. initializeDeviceLists attaches it again
     * before each new settings request.
     */
    protected final WakeupControls.OnWakeupControlsUpdateListener _wakeupUpdateListener = new WakeupControls.OnWakeupControlsUpdateListener()
    {
        @Override
        public void onRoomSettingsRetrieved(WakeupControls wakeupControls, int roomId)
        {
        }

        @Override
        public void onScenesRetrieved(WakeupControls wakeupControls)
        {
            // Runs before the dirty notice, so listeners already see the wakeup entry added or
            // removed when they react.
            addOrRemoveWakeupDevice();
            notifyRoomIsDirtyChanged();
            if (wakeupControls != null)
            {
                wakeupControls.removeOnUpdateListener(this);
            }
        }
    };

    public DirectorRoom()
    {
        super();
    }

    /**
     * Passes id, name and type to the location base. Every device list stays null until the first
     * matching add.
     */
    public DirectorRoom(int id, String name, int roomType)
    {
        super(id, name, roomType);
    }

    /**
     * Asks for this room's basic lighting scenes. The result only says whether the command was
     * sent, not whether any scene exists.
     */
    private boolean getLightingScenesV1()
    {
        GetDevicesForRoomCommand getDevicesForRoomCommand = CommandFactory.GetDevicesForRoomProvider.get();
        getDevicesForRoomCommand.setLocationID(getId());
        getDevicesForRoomCommand.setDeviceCategory(Control4.lightingScenesDeviceCategory);
        return _director.sendCommand(getDevicesForRoomCommand);
    }

    /**
     * Asks for advanced scenes only when the project has an advanced scene agent. Without one it
     * reports true, so getLightingScenes can still succeed on the basic query alone.
     */
    private boolean getLightingScenesV2()
    {
        boolean result = true;
        if (_director.getProject().getAdvLightingSceneAgent() != null)
        {
            GetDevicesForRoomCommand getDevicesForRoomCommand = CommandFactory.GetDevicesForRoomProvider.get();
            getDevicesForRoomCommand.setLocationID(getId());
            getDevicesForRoomCommand.setDeviceCategory(Control4.advancedLightingScenesDeviceCategory);
            result = _director.sendCommand(getDevicesForRoomCommand);
        }

        return result;
    }

    /**
     * Looks up the device's media type in the pair cache and asks the device only on a miss,
     * caching what it returns. On a miss the id must resolve through deviceWithID to a
     * DirectorAVDevice, because the lookup casts and calls it directly.
     */
    private int getMediaTypeForAVDevice(int deviceID)
    {
        // Entries are stored as pairs: device id, then its media type.
        for (int i = 0; i + 1 < _deviceMediaTypes.size(); i += 2)
        {
            // Even indexes hold ids and the index after each holds its type. The i + 1 bound stops
            // before a lone trailing id. The Integer read from the list is unboxed here, so ==
            // compares values.
            if (_deviceMediaTypes.get(i) == deviceID)
            {
                return _deviceMediaTypes.get(i + 1);
            }
        }

        int deviceIDsMediaType = ((DirectorAVDevice)deviceWithID(deviceID)).getMediaType();
        _deviceMediaTypes.add(deviceID);
        _deviceMediaTypes.add(deviceIDsMediaType);

        return deviceIDsMediaType;
    }

    /**
     * The only caller, hasCurrentMediaInfo, has already checked _currentMediaInfo for null. The
     * result is true when any text field, the broadcast ones included, is non-empty.
     */
    private boolean hasMetaData()
    {
        return (!TextUtils.isEmpty(_currentMediaInfo._album)
            || !TextUtils.isEmpty(_currentMediaInfo._artist)
            || !TextUtils.isEmpty(_currentMediaInfo._title)
            || !TextUtils.isEmpty(_currentMediaInfo._genre)
            || !TextUtils.isEmpty(_currentMediaInfo._psn)
            || !TextUtils.isEmpty(_currentMediaInfo._radioText)
            || !TextUtils.isEmpty(_currentMediaInfo._tunerChannel)
            || !TextUtils.isEmpty(_currentMediaInfo._tunerChannelName)
            || !TextUtils.isEmpty(_currentMediaInfo._tunerGenre));
    }

    /**
     * Sends one query per device category plus several variable reads, then the bindings and
     * security-device requests. Replies come back later and feed addDevice, addDeviceBinding and
     * the variable handlers. Once the lists are loaded, later calls only rerun deviceListsDone,
     * which registers events and notifies listeners.
     */
    private void initializeDeviceLists()
    {
        // if we've loaded the devices, don't do it again.
        if (_loadedDevices)
        {
            deviceListsDone();
            return;
        }

        // The security id is requested first. Its reply goes through the security case of
        // onVariableChanged, which can add the security system device.
        getVariable(roomVar_SECURITY_ID);

        getThermostats();
        getMediaAvailable();
        getMusicDevices();
        getRadioDevices();
        getTVDevices();
        getMovieDevices();
        getListenDevices();
        getWatchDevices();
        getCameras();
        getComfortDevices();
        getPoolDevices();
        getLights();
        getLightingScenes();
        getBlindDevices();
        getContactRelayDevices();

        // The room's listener is attached before retrieveSettingsForRoom is called, so the scenes
        // reply reaches onScenesRetrieved. Without a project or wakeup controls this step is
        // skipped.
        Project p = _director.getProject();
        if (p != null)
        {
            WakeupControls wakeupControls = p.getWakeupControls();
            if (wakeupControls != null)
            {
                wakeupControls.addOnUpdateListener(_wakeupUpdateListener);
                wakeupControls.retrieveSettingsForRoom(_id);
            }
        }

        getBindingsByDevice();
        getSecurityDevices();

        // we will tag this as true when we do the deviceListsDone() call.  we still need more data.
    }

    private void notifyLightsChanged()
    {
        synchronized (_listeners)
        {
            for (Room.OnRoomUpdateListener listener : _listeners)
            {
                listener.onRoomLightsChanged(this);
            }
        }
    }

    private void notifyListenChanged()
    {
        // Notify any listeners.
        synchronized (_listeners)
        {
            for (Room.OnRoomUpdateListener listener : _listeners)
            {
                listener.onRoomListenChanged(this);
            }
        }
    }

    /**
     * Notifies the room listeners first, while holding the list lock, then posts the id-only event
     * on the bus outside that lock.
     */
    private void notifyRoomIsDirtyChanged()
    {
        synchronized (_listeners)
        {
            {
                for (Room.OnRoomUpdateListener listener : _listeners)
                {
                    listener.onRoomIsDirtyChanged(this);
                }
            }
        }
        BusProvider.getBus().post(new RoomIsDirtyChangedEvent(getId()));
    }

    private void notifyWatchChanged()
    {
        // Notify any listeners
        synchronized (_listeners)
        {
            for (Room.OnRoomUpdateListener listener : _listeners)
            {
                listener.onRoomWatchChanged(this);
            }
        }
    }

    /**
     * Shows or hides the on-screen navigator, but only when the project's navigator device last
     * controlled this room. The navigator's visibility is therefore left alone while it serves
     * another room.
     */
    private void setNavigatorVisible(boolean isVisible)
    {
        Control4Navigator navigator = null;

        DirectorProject proj = project();
        int navId = proj == null ? -1 : proj.getNavigatorId();
        DirectorDevice device = proj.deviceWithID(navId, false, null);

        if (device != null && (device instanceof Control4Navigator))
        {
            navigator = (Control4Navigator)device;
            int navDeviceRoom = navigator.getLastControlledRoomId();

            if (navDeviceRoom == getId())
            {
                navigator.setNavigatorVisible(isVisible);
            }
        }
    }

    /**
     * Sends the full scene order. Every project scene is listed, and each is hidden unless its id
     * is in _lightingScenes. For example, project scenes 5, 7 and 9 with the visible list [7] send
     * 5 hidden, 7 shown and 9 hidden. _lightingScenes must already exist when this runs.
     */
    private boolean updateSceneVisibility()
    {
    	SetSceneOrderCommand setSceneOrderCommand = CommandFactory.SetSceneOrderProvider.get();
    	setSceneOrderCommand.setLocationID(this.getId());
        DirectorProject proj = this.project();
        int numScenes = proj.numLightingScenes();
        for (int i = 0; i < numScenes; i++)
        {
            LightingScene curScene = proj.lightingSceneAt(i);
            int sceneId = curScene.getId();
            boolean isHidden = _lightingScenes.contains(sceneId) ? false : true;
            
            setSceneOrderCommand.addScene(sceneId, isHidden);
        }

        return _director.sendCommand(setSceneOrderCommand);
    }
    // Public
    
    public void addAudioQueue(int audioQueueID)
    {
        // The set is created on first use. The id is used as both key and value.
        if (_audioQueueIDs == null)
        {
            _audioQueueIDs = new HashIndex<Integer, Integer>();
        }
        _audioQueueIDs.put(audioQueueID, audioQueueID);

        // Change type 1 is also what removeAudioQueue and the queue-refresh callback in
        // getCurrentPlayState send.
        onRoomMediaInfoChanged(1);
    }

    /**
     * Prefers the project's cached device over the one passed in, wraps contact devices in a
     * ContactBlind, stores the result under the incoming id and registers it for events.
     */
    public void addBlindDevice(Device device)
    {
        if (device == null)
        {
            return;
        }

        // Create our collection lazily.
        if (_blindDevices == null)
            _blindDevices = new HashIndex<Integer, BlindDevice>();

        // Without a project, or when the project does not know the id, the device passed in is
        // used as is.
        Project proj = _director.getProject();
        Device cachedVersion = proj != null ? proj.deviceWithID(device.getId(), false, null) : null;
        if (cachedVersion == null)
        {
            cachedVersion = device;
        }

        // Blind and drape contacts come here from addContactDevice, and the wrapper gives them the
        // blind interface. Any other device must already be a BlindDevice, or the cast throws
        // ClassCastException.
        BlindDevice blindDevice = cachedVersion instanceof ContactDevice ? new ContactBlind((ContactDevice)cachedVersion) : (BlindDevice) cachedVersion;
        // Add our device to the collection.
        _blindDevices.put(device.getId(), blindDevice);
        // Registration runs on every call, including when the id was already in the list.
        blindDevice.registerForEvents();
    }

    /**
     * Stores the camera by id. When the VERSION_2_9 check passes, the first camera also puts the
     * web cameras pseudo-device into the security list. It is found by its fixed id, so later
     * cameras do not add it again.
     */
    public void addCamera(DirectorWebCam newCamera)
    {
        if (newCamera == null)
        {
            return;
        }

        // Create our collection lazily.
        if (_cameras == null)
            _cameras = new HashIndex<Integer, DirectorWebCam>();

        // Add our device to the collection.
        _cameras.put(newCamera.getId(), newCamera);

        if (SystemVersion.VERSION_2_9.isGreaterThan(_director))
        {
            Device secDevWebCams = securityDeviceWithID(WebCamerasDevice.WEB_CAMERAS_DEVICE_ID);
            if (secDevWebCams == null)
            {
                addSecurityDevice(_webCamerasDeviceProvider.get());
            }
        }
    }

    /**
     * Appends the device, unlike addComfortDeviceAt. Neither method touches the dirty flag, which
     * is why updateComfortDevices can call this while rebuilding and still clear the flag at the
     * end.
     */
    public void addComfortDevice(DirectorDevice device)
    {
        if (device == null)
        {
            return;
        }

        // Create our collection lazily.
        if (_comfortDevices == null)
            _comfortDevices = new HashIndex<Integer, DirectorDevice>();

        // Add our device to the collection.
        _comfortDevices.put(device.getId(), device);
    }

    public void addComfortDeviceAt(DirectorDevice device, int position)
    {
        if (device == null)
        {
            return;
        }

        // Create our collection lazily.
        if (_comfortDevices == null)
            _comfortDevices = new HashIndex<Integer, DirectorDevice>();

        // Add our device to the collection.
        _comfortDevices.putAt(device.getId(), device, position);
    }

    public void addThermostatDevice(DirectorDevice device)
    {
        if (device != null)
        {
            if (_thermostatDevices == null)
            {
                _thermostatDevices = new ArrayList<DirectorDevice>();
            }
            // Removing before adding keeps a single entry per device and moves a device that is
            // added again to the end of the list.
            _thermostatDevices.remove(device);
            _thermostatDevices.add(device);
        }
    }

    /**
     * Matches by id rather than by object, so another instance for the same device is removed too,
     * and every match goes. Using the iterator's remove avoids a ConcurrentModificationException
     * during the walk.
     */
    public void removeThermostatDevice(DirectorDevice device)
    {
        if (device != null)
        {
            if (_thermostatDevices != null)
            {
                // Remove through the iterator so the list can change while it is walked.
                Iterator<DirectorDevice> iterator = _thermostatDevices.iterator();
                while (iterator.hasNext())
                {
                    DirectorDevice d = iterator.next();
                    if (d.getId() == device.getId())
                    {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Stores the project's cached copy when one exists, passes blinds and drapes on to the blind
     * list, and marks comfort and security dirty. updateComfortDevices and updateSecurityDevices
     * work out their motors/sensors entries from this room, so they need to run again.
     */
    public void addContactDevice(ContactDevice newContactDevice)
    {
        if (newContactDevice == null)
        {
            return;
        }

        // Create our collection lazily.
        if (_contactDevices == null)
            _contactDevices = new HashIndex<Integer, ContactDevice>();

        // The cached device is cast to ContactDevice, so the id must belong to a contact device in
        // the project.
        Project proj = _director.getProject();
        ContactDevice cachedVersion = proj != null ? (ContactDevice)proj.deviceWithID(newContactDevice.getId(), false,
            null) : null;
        if (cachedVersion != null)
        {
            newContactDevice = cachedVersion;
        }

        // Add our device to the collection.
        _contactDevices.put(newContactDevice.getId(), newContactDevice);
        
        // Blind and drape contacts end up in both the contact list and the blind list, the latter
        // as a ContactBlind wrapper.
        if (newContactDevice.getContactType() == ContactDevice.ContactDeviceType.blindsContactType ||
            newContactDevice.getContactType() == ContactDevice.ContactDeviceType.drapesContactType)
        {
            addBlindDevice(newContactDevice);
        }
        
        _isComfortDevicesDirty = true;
        _isSecurityDevicesDirty = true;
    }

    /**
     * Keyed by screen id. customButtonScreenAt reads it by position and customButtonScreenWithID
     * by id.
     */
    public void addCustomButtonScreen(CustomButtonScreen newScreen)
    {
        if (newScreen == null)
        {
            return;
        }

        // Create our collection lazily.
        if (_customButtonScreens == null)
            _customButtonScreens = new HashIndex<Integer, CustomButtonScreen>();

        // Add our screen to the collection.
        _customButtonScreens.put(newScreen.getScreenID(), newScreen);
    }

    /**
     * Central entry for devices reported for this room. It resolves the category, swaps in the
     * project's cached object for lights, stores the device once in _devices, files web-view
     * devices as modules, then routes by category to the matching add method. Errors while routing
     * are logged and swallowed, so one bad device does not stop the rest.
     */
    public void addDevice(DirectorDevice device, int categoryID)
    {
        // Don't do anything if there's no device.
        if (device == null)
        {
            return;
        }

        // Create our collection lazily.
        if (_devices == null)
        {
            _devices = new HashIndex<Integer, DirectorDevice>();
        }
        // Without a category, look up the device's category and keep the ones we know.
        if (categoryID == 0)
        {
            // Example: a device whose type maps to 2 is handled as comfort. One that maps to 1 is
            // dropped, so lights are only filed when the caller passes category 1. Any other
            // mapping leaves the category at 0, and the device reaches the default branch, which
            // only logs it.
            int deviceCategory = DeviceFactory.deviceCategoryForType(device.getType());
            // 2:Comfort, 3:Security
            if (deviceCategory == 2 || deviceCategory == 3)
            {
                categoryID = deviceCategory;
            }
            else if (deviceCategory == 1)
            {
                return;
            }
        }

        // Only lights are swapped for the project's cached instance here. Other categories keep
        // the object passed in unless their own add method swaps it.
        if (categoryID == 1)
        {
            DirectorProject proj = _director.getProject();
            DirectorDevice cachedVersion = proj != null ? proj.deviceWithID(device.getId(), false, null)
                : null;
            if (cachedVersion != null)
            {
                device = cachedVersion;
            }
        }

        // Add our device to the collection.
        if (deviceWithID(device.getId()) == null)
        {
            // The first object stored for an id stays. A later call with another instance for the
            // same id leaves _devices unchanged, but can still reach the category lists below.
            synchronized (_devices)
            {
                _devices.put(device.getId(), device);
            }
        }

        // Devices with a web view url are modules.
        try
        {
            // getCapability can throw an Error for some devices. It is caught on its own and
            // logged, so the category routing below still runs.
            if (device.getCapability("web_view_url") != null)
            {
                addModule(device);
            }
        }
        catch (Error error)
        {
            Ln.d(
                DirectorRoom.class.getName(),
                "Error checking capabilities on possible dynamic device: " + device.getName() + " : "
                    + device.getId(), new Object[0]);
            Ln.d("Exception message:%s and exception:%s", error.getMessage(), error.getCause());
        }

        // Create a separate list for each device category we care about.
        try
        {
            // Categories 14 and 18 cast the device. A wrong type throws ClassCastException, which
            // the catch below logs before carrying on.
            switch (categoryID)
            {
                case 1: // lights
                    addLight(device);
                    break;
                case 2: // comfort
                    addComfortDevice(device);
                    break;
                case 3: // security
                    // Category 3 reaches the security list only while connected, when the
                    // VERSION_2_9 check passes, and when the device is not a web cam. Category 20
                    // always goes to addSecurityDevice, which drops web cams itself.
                    if (_director.isConnected()
                        && SystemVersion.VERSION_2_9.isGreaterThan(_director)
                        && device.getDeviceType() != Device.DeviceType.webCamDeviceType)
                    {
                        addSecurityDevice(device);
                    }
                    break;
                case 4: // listen
                    addListenDevice(device);
                    break;
                case 5: // watch
                    addWatchDevice(device);
                    break;
                case 8: // music
                    addMusicDevice(device);
                    break;
                case 9: // radio
                    addRadioDevice(device);
                    break;
                case 12: // tv
                    addTVDevice(device);
                    break;
                case 13: // movies
                    addMovieDevice(device);
                    break;
                case 14: // pool
                    addPoolDevice((PoolControl) device);
                    break;
                case 15: // thermostat
                    // Thermostats land in both the comfort list and the thermostat list.
                    addComfortDevice(device);
                    addThermostatDevice(device);
                    break;
                case 17: // blinds
                    addBlindDevice(device);
                    break;
                case 18:
                    addContactDevice((ContactDevice) device);
                    break;
                case 20: // security
                    addSecurityDevice(device);
                    break;
                default:
                    Ln.v("Unknown device of type " + device.getType() + " added to room " + getName());
                    break;
            }
        }
        catch (Exception e)
        {
            // Logs the category and the device. The device stays in _devices even when its
            // category list could not take it.
            Ln.w(
                DirectorRoom.class.getName(),
                "Problem with the Device Category:%s and device:%s'",
                categoryID,
                device);
            Ln.w("Exception message:%s and exception:%s", e.getMessage(), e.getCause());
        }
    }


    /**
     * For each bound class named SECURITY_SYSTEM, in any case, it loads the bound device from the
     * project, using the database if needed, and adds it to security unless that id is already
     * there. It only runs when the VERSION_2_9 check passes and the binding is bound to a positive
     * device id.
     */
    public void addDeviceBinding(DeviceBinding binding)
    {
        // we don't need these for anything other than determining if this is a room that has a security system.
        if (SystemVersion.VERSION_2_9.isGreaterThan(_director) && binding != null && binding.isBound()
            && binding.getDeviceId() > 0 && binding.getBoundClasses() != null)
        {

            // Without a project the bound device cannot be resolved, so the binding is ignored.
            Project proj = _director.getProject();
            if (proj == null)
            {
                return;
            }

            for (String attr : binding.getBoundClasses())
            {
                if (attr != null && attr.length() != 0 && attr.equalsIgnoreCase("SECURITY_SYSTEM"))
                {
                    DirectorDevice secDev = (DirectorDevice) proj.deviceWithID(binding.getDeviceId(), true,
                        _director.getProjectDatabase());

                    if (secDev != null && securityDeviceWithID(secDev.getId()) == null)
                    {
                        addSecurityDevice(secDev);
                    }
                }
            }
        }
    }

    /**
     * Rejects devices that are not LightBase with an info log, prefers the project's cached copy,
     * and notifies listeners only when the object stored for that id actually changes. Adding the
     * same light object again is therefore silent.
     */
    public void addLight(DirectorDevice dd)
    {
        if (dd == null)
        {
            return;
        }

        if (!(dd instanceof LightBase))
        {
            Ln.i("DEVICE",
                "device passed into addLight was not a LightBase object. Class=" + dd.getClass().toString(),
                new Object[0]);
            return;
        }

        LightBase device = (LightBase) dd;

        // Create our collection lazily.
        if (_lights == null)
        {
            _lights = new HashIndex<Integer, LightBase>();
        }

        int deviceID = device.getId();

        // The cached copy's id is used as the key, which matches the incoming id because the
        // lookup used it.
        DirectorProject proj = _director.getProject();
        if(proj != null)
        {
            LightBase cachedVersion = (LightBase)proj.deviceWithID(device.getId(), false, null);
            if (cachedVersion != null)
            {
                deviceID = cachedVersion.getId();
                device = cachedVersion;
            }
        }
        // Add our device to the collection.
        if(_lights.get(deviceID) != device)
        {
            _lights.put(deviceID, device);

            // Notify any listeners that a new light has been added.
            notifyLightsChanged();
        }
    }

    /**
     * Keeps ids unique and in insertion order. contains boxes the int and compares by value.
     */
    public void addLightingScene(int sceneID)
    {
        if (_lightingScenes == null)
        {
            _lightingScenes = new ArrayList<Integer>();
        }

        if (!_lightingScenes.contains(sceneID))
        {
            _lightingScenes.add(sceneID);
        }
    }

    /**
     * Replaces the placeholder ids for zones, now playing and radio stations with provider
     * objects, and builds a browse-CDs device for its id. The result is stored under its own id,
     * and AV devices whose media type has the lowest bit set are also filed as CD devices.
     */
    public void addListenDevice(DirectorDevice device)
    {
        if (device == null)
        {
            return;
        }

        // Create our collection lazily.
        if (_listenDevices == null)
            _listenDevices = new HashIndex<Integer, DirectorDevice>();

        int deviceID = device.getId();

        // Return our "special devices" if necessary.
        if (deviceID == ZonesDevice.ZONES_DEVICE_ID)
        {
            device = _zonesProvider.get();
        }
        else if (deviceID == NowPlayingDevice.NOW_PLAYING_DEVICE_ID)
        {
            device = _nowPlayingProvider.get();
        }
        else if (deviceID == RadioStationsDevice.RADIO_STATIONS_DEVICE_ID)
        {
            device = _radioStationsDeviceProvider.get();
        }
        else if (deviceID == BrowseCDsDevice.BROWSE_CDS_DEVICE_ID)
        {
            // The factory is given only the type name. The key used below comes from the new
            // object's getId, not from the incoming id.
            device = DeviceFactory.createDevice(
                    null, "browse_cds", null, null, null);
        }

        _listenDevices.put(device.getId(), device);

        // Add the device to the appropriate sub-lists if necessary.
        if (device instanceof DirectorAVDevice)
        {
            int deviceIDsMediaType = getMediaTypeForAVDevice(device.getId());

            // Example: a media type of 3 (binary 11) has the lowest bit set and is filed as CD,
            // while 2 (binary 10) is not.
            if ((deviceIDsMediaType & 1) != 0)
            {
                if (_cdDevices == null)
                    _cdDevices = new HashIndex<Integer, DirectorDevice>();

                _cdDevices.put(device.getId(), device);
            }
        }

        notifyListenChanged();
    }

    public void addModule(DirectorDevice device)
    {
        if (device == null)
        {
            return;
        }

        // Create our collection lazily.
        if (_modules == null)
            _modules = new HashIndex<Integer, DirectorDevice>();

        // Add our device to the collection.
        _modules.put(device.getId(), device);
    }

    /**
     * Movie and TV additions notify watch listeners, whereas music and radio additions notify
     * listen listeners.
     */
    public void addMovieDevice(DirectorDevice device)
    {
        if (device == null)
        {
            return;
        }

        // Create our collection lazily.
        if (_movieDevices == null)
        {
            _movieDevices = new HashIndex<Integer, DirectorDevice>();
        }

        _movieDevices.put(device.getId(), device);

        // Notify any listeners.
        notifyWatchChanged();
    }

    /**
     * Keeps digital audio at position 0 and radio stations right after it. For example, adding
     * radio stations to [digital audio, tuner] inserts at 1, but to [tuner] inserts at 0. Any
     * other device is appended.
     */
    public void addMusicDevice(DirectorDevice device)
    {
        if (device == null)
        {
            return;
        }

        // Create our collection lazily.
        if (_musicDevices == null)
            _musicDevices = new HashIndex<Integer, DirectorDevice>();

        // Add our device to the collection.
        if (device.getDeviceType() == Device.DeviceType.digitalAudioDeviceType)
        {
            // make sure we always keep DA as first item in the list.
            _musicDevices.putAt(device.getId(), device, 0);
        }
        else if (device.getDeviceType() == Device.DeviceType.radioStationsDeviceType)
        {
            int position = 0;
            // add Radio Stations after Digital Audio only.
            if (_musicDevices.size() > 0)
            {
                Device dd = _musicDevices.elementAt(0);
                if (dd != null && dd.getDeviceType() == Device.DeviceType.digitalAudioDeviceType)
                {
                    position = 1;
                }
            }
            _musicDevices.putAt(device.getId(), device, position);
        }
        else
        {
            _musicDevices.put(device.getId(), device);
        }
        
        // Notify any listeners.
        notifyListenChanged();
    }
    
    /**
     * Ignores a listener that is already present, so each registered listener is called once per
     * notification.
     */
    @Override
    public void addOnUpdateListener(OnRoomUpdateListener newListener)
    {
        if (_listeners.contains(newListener) == false)
        {
            _listeners.add(newListener);
        }
    }


    // Adds or removes the Wakeup Device to the Comfort list if the Director supports it.
    public void addOrRemoveWakeupDevice()
    {
        // The wakeup controls appear in comfort only while they have at least one scene. The
        // project is read without a null check, so a project must be loaded. removeComfortDevice
        // accepts null, so missing controls are harmless on that path.
        if (SystemVersion.VERSION_2_9.isGreaterThan(_director))
        {
            // Get the wakeup controls for the project
            DirectorWakeupControls wakeupControls =
                (DirectorWakeupControls)_director.getProject().getWakeupControls();
            if (wakeupControls != null && wakeupControls.getNumScenes() > 0)
            {
                addComfortDevice(wakeupControls);
            }
            else
            {
                removeComfortDevice(wakeupControls);
            }
        }
    }

    /**
     * Stores the project's cached copy when one exists, otherwise the device passed in. It marks
     * comfort dirty because updateComfortDevices chooses between the single pool device and the
     * pool-devices pseudo-device based on how many pool devices there are.
     */
    public void addPoolDevice(PoolControl device)
    {
        if (device == null)
        {
            return;
        }

        // Create our collection lazily.
        if (_poolDevices == null)
            _poolDevices = new HashIndex<Integer, PoolControl>();

        // Add our device to the collection.
            DirectorProject proj = _director.getProject();
            if(proj != null)
            {
                // The cached device is cast to PoolControl, so the id must belong to a pool device
                // in the project.
                PoolControl pc = (PoolControl)proj.deviceWithID(device.getId(),false,null);
                if(pc != null)
                {
                    _poolDevices.put(pc.getId(), pc);
                }
                else
                {
                    _poolDevices.put(device.getId(), device);
                }
            }
            else
            {
                _poolDevices.put(device.getId(), device);
            }

        _isComfortDevicesDirty = true;
    }

    /**
     * Uses the same ordering rules as addMusicDevice: digital audio first, radio stations right
     * after it, everything else appended.
     */
    public void addRadioDevice(DirectorDevice device)
    {
        if (device == null)
        {
            return;
        }

        // Create our collection lazily.
        if (_radioDevices == null)
            _radioDevices = new HashIndex<Integer, DirectorDevice>();

        // Add our device to the collection.
        if (device.getDeviceType() == Device.DeviceType.digitalAudioDeviceType)
        {
            // make sure we always keep DA as first item in the list.
            _radioDevices.putAt(device.getId(), device, 0);
        }
        else if (device.getDeviceType() == Device.DeviceType.radioStationsDeviceType)
        {
            int position = 0;
            // add Radio Stations after Digital Audio only.
            if (_radioDevices.size() > 0)
            {
                Device dd = _radioDevices.elementAt(0);
                if (dd != null && dd.getDeviceType() == Device.DeviceType.digitalAudioDeviceType)
                {
                    position = 1;
                }
            }
            _radioDevices.putAt(device.getId(), device, position);
        }
        else
        {
            _radioDevices.put(device.getId(), device);
        }

        // Notify any listeners.
        notifyListenChanged();
    }

    /**
     * The local list is updated first, because updateSceneVisibility sends the whole list. The
     * result is whether that command was sent.
     */
    @Override
    public boolean addSceneVisibility(int sceneID)
    {
    	// Update the visibility list.
        addLightingScene(sceneID);

        // Update the director.
        return updateSceneVisibility();
    }

    /**
     * Drops web cams, puts IP camera devices first when the VERSION_2_9 check passes, and copies
     * the device into _devices when its id is new there. That way deviceAt, deviceListsDone and
     * the event registration loops see security devices too.
     */
    public void addSecurityDevice(DirectorDevice device)
    {
        if (device == null)
        {
            return;
        }

        if (device.getDeviceType() == Device.DeviceType.webCamDeviceType)
        {
            // We don't need the WebCams_proxy device. We'll be using the cameras array.
            return;
        }

        // Create our collection lazily.
        if (_securityDevices == null)
            _securityDevices = new HashIndex<Integer, DirectorDevice>();

        if (SystemVersion.VERSION_2_9.isGreaterThan(_director))
        {
            // IP camera devices go to position 0, so the newest one added is the first entry.
            if (device.getDeviceType() == Device.DeviceType.ipCamerasDeviceType)
            {
                // Add web cams to the beginning of the collection.
                _securityDevices.putAt(device.getId(), device,0);
            }
            else
            {
                _securityDevices.put(device.getId(), device);
            }
        }
        else
        {
            _securityDevices.put(device.getId(), device);
        }

        // Make sure the security devices are in the devices list as well.
        if (_devices == null)
        {
            _devices = new HashIndex<Integer, DirectorDevice>();
        }
        // Add our device to the collection.
        if (deviceWithID(device.getId()) == null)
        {
            // Locks the same object that addDevice and flushDevices lock while changing _devices.
            synchronized (_devices)
            {
                _devices.put(device.getId(), device);
            }
        }
    }

    public void addTVDevice(DirectorDevice device)
    {
        if (device == null)
        {
            return;
        }

        // Create our collection lazily.
        if (_tvDevices == null)
        {
            _tvDevices = new HashIndex<Integer, DirectorDevice>();
        }

        _tvDevices.put(device.getId(), device);

        // Notify any listeners.
        notifyWatchChanged();
    }

    /**
     * The TV channels and my-movies placeholder ids are swapped for provider objects before being
     * stored. Other ids are stored as given.
     */
    public void addWatchDevice(DirectorDevice device)
    {
        if (device == null)
        {
            return;
        }

        // Create our collection lazily.
        if (_watchDevices == null)
            _watchDevices = new HashIndex<Integer, DirectorDevice>();

        int deviceID = device.getId();

        // Return our "special devices" if necessary.
        if (deviceID == TVChannelsDevice.TV_CHANNELS_DEVICE_ID)
        {
            device = _tvChannelsDeviceProvider.get();
        }
        else if (deviceID == MyMoviesDevice.MY_MOVIES_DEVICE_ID)
        {
            device = _myMoviesProvider.get();
        }

        // Add our device to the collection.
        _watchDevices.put(device.getId(), device);

        // Notify any listeners.
        notifyWatchChanged();
    }

    /**
     * Follows the order of _blindDevices and returns null when no blind has been added yet. Real
     * blinds are swapped for the project's copy on each read, which blindDeviceWithID does not do.
     */
    @Override
    public BlindDevice blindDeviceAt(int index)
    {
        if (_blindDevices != null)
        {
            BlindDevice blind = _blindDevices.elementAt(index);
            if (blind != null)
            {
                // the same device can be in two or more collections on a room, so prefer the project's copy.
                // contact blinds are wrappers made here and are returned as they are.
                if (blind instanceof ContactBlind)
                {
                   return blind;
                }

                Project proj = _director.getProject();
                BlindDevice cachedVersion = proj != null ? (BlindDevice)proj.deviceWithID(blind.getId(), false,
                    null) : null;

                if (cachedVersion != null)
                {
                    blind = cachedVersion;
                }
            }
            return blind;
        }
        return null;
    }

    /**
     * Returns the stored object as it is, without the project-copy swap that blindDeviceAt makes.
     */
    @Override
    public BlindDevice blindDeviceWithID(int deviceID)
    {
        if (_blindDevices != null)
        {
            return _blindDevices.get(deviceID);
        }
        return null;
    }

    @Override
    public WebCam cameraAt(int index)
    {
        return _cameras != null ? _cameras.elementAt(index) : null;
    }
    
    @Override
    public WebCam cameraWithID(int cameraID)
    {
        return _cameras != null ? _cameras.get(cameraID) : null;
    }
    
    /**
     * Rejects values outside 0 to 100 before anything is sent; for example, 101 logs an error and
     * returns false. After a successful send it stores the value and marks the room changed. While
     * that mark stays set, the volume branch of onVariableChanged ignores updates that are not
     * user changes.
     */
    @Override
    public boolean changeVolume(int newADVolume)
    {
        // Make sure we have a director.
        if(_director == null)
        {
            return false;
        }
        // Make sure it's within acceptable bounds.
        if(newADVolume < 0 || newADVolume > 100)
        {
            Ln.e(TAG, "Unable to change the volume to " + newADVolume + ".  0-100 is valid range.", new Object[0]);
            return false;
        }
        // Create the command necessary to change the volume.
        SetVolumeCommand volumeCommand = CommandFactory.SetVolumeProvider.get();
        volumeCommand.setVolumeLevel(newADVolume); // (0 - 100)
        volumeCommand.setLocationID(getId());

        // Send the command to the director.
        boolean sentCommand = _director.sendCommand(volumeCommand);
        // Remember the new volume.
        if(sentCommand)
        {
            _currentVolume = newADVolume;
            // The changed mark is what isChanged reports in the volume branch of
            // onVariableChanged. A director report that still carries the old level therefore does
            // not overwrite the value just sent.
            this.setChanged(true);
        }
        return sentCommand;
    }
    
    /**
     * Rebuilds the comfort list first when it is dirty, so positions can shift after contact or
     * pool devices change.
     */
    @Override
    public Device comfortDeviceAt(int index)
    {
        if(_isComfortDevicesDirty)
        {
            updateComfortDevices();
        }
        return _comfortDevices != null ? _comfortDevices.elementAt(index) : null;
    }

    @Override
    public Device comfortDeviceWithID(int deviceID)
    {
        if(_isComfortDevicesDirty)
        {
            updateComfortDevices();
        }
        return _comfortDevices != null ? _comfortDevices.get(deviceID) : null;
    }

    /**
     * Returns the first comfort device of the requested type. Blinds are looked up as contact
     * type: asking for blinds finds the contact entry with the blind pseudo-device id, and asking
     * for contacts finds any contact entry with another id.
     */
    @Override
    public Device comfortDeviceWithType(Device.DeviceType deviceType)
    {
        boolean wantBlinds = false;
        // Because blinds are a specialized type of ContactDevice, we're using Blinds as a substitute device for those devices.
        if(deviceType == Device.DeviceType.blindsDeviceType)
        {
            wantBlinds = true;
            deviceType = Device.DeviceType.contactDeviceType;
        }

        // if controllers or Wakeup devices are deleted we need to update the comfort devices built for the UI.
        if (SystemVersion.VERSION_2_9.isGreaterThan(_director) && _isComfortDevicesDirty)
        {
            updateComfortDevices();
        }
        // numComfortDevices below also rebuilds the list when it is dirty, so the list is current
        // before the walk.
        Device result = null;

        // get all the devices for this room.
        int numDevices = numComfortDevices();

        // look for the ones that work with the desired device type.
        for(int i = 0; i < numDevices; ++i)
        {
            // _comfortDevices cannot be null here, because numComfortDevices returned a count
            // above zero.
            Device tempDevice = _comfortDevices.elementAt(i);

            if(tempDevice.getDeviceType() == deviceType)
            {
                if(deviceType == Device.DeviceType.contactDeviceType)
                {
                    int devId = tempDevice.getId();
                    // && binds tighter than ||, so this reads as (wantBlinds and the blind id) or
                    // (not wantBlinds and any other id).
                    if (wantBlinds && devId == ContactDevicesDevice.BLIND_DEVICES_DEVICE_ID || !wantBlinds && devId != ContactDevicesDevice.BLIND_DEVICES_DEVICE_ID)
                    {
                        result = tempDevice;
                        break;
                    }
                }
                else
                {
                    // not blinds, therefore, we're done.
                    result = tempDevice;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the project's copy when it has one, so callers see the state the project keeps.
     * contactDeviceWithID returns the stored object without that swap.
     */
    @Override
    public ContactDevice contactDeviceAt(int index)
    {
        if (_contactDevices != null)
        {
            ContactDevice device = _contactDevices.elementAt(index);
            if (device != null)
            {
                Project proj = _director.getProject();
                ContactDevice cachedVersion = proj != null ? (ContactDevice)proj.deviceWithID(device.getId(), false,
                    null) : null;

                if (cachedVersion != null)
                {
                    device = cachedVersion;
                }
            }
            return device;
        }
        return null;
    }


    @Override
    public ContactDevice contactDeviceWithID(int deviceID)
    {
        if (_contactDevices != null)
        {
            return _contactDevices.get(deviceID);
        }
        return null;
    }

    /**
     * Resolves the id through the project, loading from the database when needed, and returns the
     * device only if it is a thermostat. An id of 0 or less, a missing project or a device of
     * another type all give null.
     */
    @Override
    public Thermostat controlTemperatureDevice()
    {
        if (_controlTemperatureDeviceID <= 0)
        {
            return null;
        }

        DirectorProject proj = project();
        SQLiteDatabase db = projectDatabase();

        // Thermostats outside this room's lists can be found, since the lookup goes through the
        // project, not _devices.
        Device result = proj != null ? proj.deviceWithID(_controlTemperatureDeviceID, true, db) : null;

        if (result == null || result.getDeviceType() != Device.DeviceType.thermostatDeviceType)
        {
            // Nope. Either there's no device, or it's not a thermostat.
            return null;
        }
        else
        {
            return (Thermostat) result;
        }
    }


     @Override
     public CustomButtonScreen customButtonScreenAt(int index)
     {
         return _customButtonScreens != null ? _customButtonScreens.elementAt(index) : null;
     }

     @Override
     public CustomButtonScreen customButtonScreenWithID(int screenID)
     {
         return _customButtonScreens != null ? _customButtonScreens.get(screenID) : null;
     }

    /**
     * Position follows the order of _devices, which deviceListsDone, registerForEvents and
     * unRegisterForEvents walk by index.
     */
    @Override
    public Device deviceAt(int index)
    {
        return _devices != null ? _devices.elementAt(index) : null;
    }

    /**
     * Finishes a device-list load. While the room is registered for events, it registers every
     * light, audio, security, thermostat, contact, web cam or blind device that is not yet
     * registered and asks it for its state. It then makes sure the digital audio device is
     * indexed, marks the lists loaded and notifies listeners.
     */
    public void deviceListsDone()
    {
        if (_registeredForEvents)
        {
            // We need to register for events on all the devices that don't already have events.
            int numDevices = numDevices();
            for (int i = 0; i < numDevices; ++i)
            {
                // The count is read once before the loop, so devices added by callbacks during the
                // walk are not visited.
                Device device = deviceAt(i);

                if (device != null)
                {
                    Device.DeviceType type = device.getDeviceType();
                    if ((type == Device.DeviceType.lightDeviceType || type == Device.DeviceType.digitalAudioDeviceType
                        || type == Device.DeviceType.securitySystemDeviceType || type == Device.DeviceType.thermostatDeviceType
                        || type == Device.DeviceType.contactDeviceType
                        || type == Device.DeviceType.webCamDeviceType
                        || type == Device.DeviceType.blindsDeviceType)
                        && device.isRegisteredForEvents() == false)
                    {
                        device.registerForEvents();
                        // we call this just to make sure we get
                        // the state of the device, but not all
                        // capabilities. (Example: lights do not
                        // have master_user_state as capabilities.)
                        device.getUpdatedInfo();
                    }
                }
            }
        }

        // Always keep the device with id 100002 (the digital audio device) in the device list.
        if (_devices != null && !_devices.containsKey(Control4.DigitalAudioPlayer_ID))
        {
            // The device is fetched from the project, using the database, so getDigitalAudio can
            // find it in this room. Nothing is added while _devices is still null or when the
            // project has no such device.
            DirectorDevice digitalAudioDevice = _director.getProject().deviceWithID(Control4.DigitalAudioPlayer_ID, true,
                    _director.getProjectDatabase());
            if (digitalAudioDevice != null)
            {
                _devices.put(Control4.DigitalAudioPlayer_ID, digitalAudioDevice);
            }
        }

        // Set only here. flushDevices with shouldClearRoom resets it, so a cleared room runs the
        // full set of queries on the next initializeDeviceLists.
        _loadedDevices = true;

        notifyRoomIsDirtyChanged();
    }

    @Override
    public Device deviceWithID(int deviceID)
    {
        return _devices != null ? _devices.get(deviceID) : null;
    }

    /**
     * Media is flushed without clearing the totals, then the devices. shouldClearRoom affects only
     * the device step.
     */
    @Override
    public void flush(boolean shouldClearRoom)
    {
        flushMedia(false);
        flushDevices(shouldClearRoom);
    }
    
    /**
     * Flushes the cached state of every device list. With shouldClearRoom it also empties the
     * lists, removes the flushed ids from the project and marks the room as not loaded. In the
     * _devices pass, lights, thermostats, web cams, contacts, media services, digital audio,
     * intercoms, door locks and the project's own navigator are left unflushed and are not removed
     * from the project.
     */
    @Override
    public void flushDevices(boolean shouldClearRoom)
    {
        DirectorProject proj = project();

        // If we have a wake up controls device let's remove the listeners so we don't over listen to the changes
        // Coming from the devices.
        DirectorWakeupControls wakeupControls = proj != null ? (DirectorWakeupControls) proj.getWakeupControls() :
            null;
        if (wakeupControls != null)
        {
            wakeupControls.removeOnUpdateListener(_wakeupUpdateListener);
        }

        // Only the navigator whose id matches the project's navigator id is spared. Other
        // navigator devices are flushed like any other device.
        int realNavId = proj == null ? -1 : proj.getNavigatorId();

        // All our lists have either direct references to devices, or indirect references via their subdevices so if you flush renderers in a room, they will end back up here and get flushed twice.
        if (_devices != null)
        {
            int[] deviceIDs;

            // Ids are collected inside the lock, and proj.removeDevice runs after the lock is
            // released.
            synchronized (_devices)
            {
                deviceIDs = new int[_devices.size()];
                int index = 0;
                List<DirectorDevice> devicesList = _devices.getList();

                for (DirectorDevice curDevice : devicesList)
                {
                    // Flush every device except the types listed here.
                    if (curDevice != null && curDevice.getDeviceType() != Device.DeviceType.lightDeviceType
                        && curDevice.getDeviceType() != Device.DeviceType.thermostatDeviceType
                        && curDevice.getDeviceType() != Device.DeviceType.webCamDeviceType
                        && curDevice.getDeviceType() != Device.DeviceType.contactDeviceType
                        && curDevice.getDeviceType() != Device.DeviceType.mediaServiceDeviceType
                        && curDevice.getDeviceType() != Device.DeviceType.digitalAudioDeviceType
                        && (curDevice.getDeviceType() != Device.DeviceType.navigatorDeviceType || curDevice.getId() != realNavId)
                        && curDevice.getDeviceType() != Device.DeviceType.intercomDeviceType
                        && curDevice.getDeviceType() != Device.DeviceType.doorLockDeviceType)
                    {
                        deviceIDs[index++] = curDevice.getId();
                        curDevice.flush();
                    }
                }

                // _devices keeps its object and is only emptied, while several lists below are set
                // to null instead.
                if (shouldClearRoom)
                {
                    _devices.clear();
                }
            }

            // Project removal happens only when clearing the room, so a plain flush keeps the
            // project's devices.
            if (shouldClearRoom && proj != null)
            {
                int length = deviceIDs.length;
                for (int i = 0; i < length; i++)
                {
                    proj.removeDevice(deviceIDs[i]);
                }
            }
        }

        // The comfort and watch lists are emptied but kept, the cameras list is emptied, and the
        // listen, music, radio, TV and movie lists are set to null.
        if (_comfortDevices != null)
        {
            for (DirectorDevice curDevice : _comfortDevices.getList())
            {
                if (curDevice != null)
                {
                    curDevice.flush();
                }
            }

            if (shouldClearRoom)
            {
                _comfortDevices.clear();
            }
        }

        if (_watchDevices != null)
        {
            for (DirectorDevice curDevice : _watchDevices.getList())
            {
                curDevice.flush();
            }

            if (shouldClearRoom)
            {
                _watchDevices.clear();
            }
        }

        if (_listenDevices != null)
        {
            for (DirectorDevice curDevice : _listenDevices.getList())
                curDevice.flush();

            if (shouldClearRoom)
            {
                _listenDevices.clear();
                _listenDevices = null;
            }
        }

        if (_musicDevices != null)
        {
            for (DirectorDevice curDevice : _musicDevices.getList())
                curDevice.flush();

            if (shouldClearRoom)
            {
                _musicDevices.clear();
                _musicDevices = null;
            }
        }

        if (_radioDevices != null)
        {
            for (DirectorDevice curDevice : _radioDevices.getList())
                curDevice.flush();

            if (shouldClearRoom)
            {
                _radioDevices.clear();
                _radioDevices = null;
            }
        }

        if (_tvDevices != null)
        {
            for (DirectorDevice curDevice : _tvDevices.getList())
                curDevice.flush();

            if (shouldClearRoom)
            {
                _tvDevices.clear();
                _tvDevices = null;
            }
        }

        if (_movieDevices != null)
        {
            for (DirectorDevice curDevice : _movieDevices.getList())
                curDevice.flush();

            if (shouldClearRoom)
            {
            _movieDevices.clear();
            _movieDevices = null;
            }
        }

        if (_cameras != null)
        {
            for (DirectorDevice curDevice : _cameras.getList())
                curDevice.flush();

            if (shouldClearRoom)
            _cameras.clear();
        }

        // Both derived lists are rebuilt on their next read, whether or not the room was cleared.
        _isComfortDevicesDirty = true;
        _isSecurityDevicesDirty = true;

        if(shouldClearRoom)
        {
            if (_proxyDeviceIDMap != null)
            {
                _proxyDeviceIDMap.clear();
            }
            _loadedDevices = false;
        }
    }

    /**
     * Cancels the pending busy-flag timeout and flushes whichever libraries exist. With
     * clearTotalUpdates, each library is also told of an update with the value -1.
     */
    @Override
    public void flushMedia(boolean clearTotalUpdates)
    {
        // Cancelling here means a timeout left over from an earlier request cannot fire after the
        // media has been flushed.
        _director.clearDelayedRunnable(_clearGettingAudioInfoRunnable);

        if(_audioLibrary != null)
        {
            _audioLibrary.flush();
            if(clearTotalUpdates)
            {
                _audioLibrary.notifyAlbumMediaUpdated(-1);
                _audioLibrary.notifyPlaylistMediaUpdated(-1);
            }
        }
        
        if(_videoLibrary != null)
        {
            _videoLibrary.flush();
            if(clearTotalUpdates)
            {
                _videoLibrary.notifyMoviesMediaUpdated(-1);
            }
        }

        if(_tvChannels != null)
        {
            _tvChannels.flush();
            if(clearTotalUpdates)
            {
                _tvChannels.notifyBroadcastMediaUpdated(-1);
            }
        }

        if(_radioStations != null)
        {
            _radioStations.flush();
            if(clearTotalUpdates)
            {
                _radioStations.notifyBroadcastMediaUpdated(-1);
            }
        }
    }

    /**
     * Created on the first call from the provider and tagged with this room's id. Later calls
     * return the same object, and without a provider the result is null.
     */
    @Override
    public AudioLibrary getAudioLibrary()
    {
        if(_audioLibrary != null)
        {
            return _audioLibrary;
        }
        else if(_audioLibraryProvider != null)
        {
            _audioLibrary = _audioLibraryProvider.get();
            _audioLibrary.setRoomId(getId());
        }

        return _audioLibrary;
    }

    /**
     * Returns whether the request was sent, and false when there is no director.
     */
    public boolean getBindingsByDevice()
    {
        if (_director == null)
        {
            return false;
        }

        GetBindingsByDeviceCommand bindingsCommand = CommandFactory.GetBindingsByDeviceProvider.get();
        bindingsCommand.setLocationID(getId());
        return _director.sendCommand(bindingsCommand);
    }

    /**
     * Same request pattern as the other get*Devices methods: the location id plus a category. The
     * result is only whether the command was sent.
     */
    @Override
    public boolean getBlindDevices()
    {
        GetDevicesForRoomCommand getDevicesForRoomCommand = CommandFactory.GetDevicesForRoomProvider.get();
        getDevicesForRoomCommand.setLocationID(getId());
        getDevicesForRoomCommand.setDeviceCategory(Control4.blindDeviceCategory); //Blinds are category 17.
        return _director.sendCommand(getDevicesForRoomCommand);
    }

    /**
     * Unlike the other category queries, this attaches a completion listener, so room listeners
     * get onRoomCameraChanged when the command completes.
     */
    public boolean getCameras()
    {
        GetDevicesForRoomCommand getCamerasCommand = CommandFactory.GetDevicesForRoomProvider.get();
        getCamerasCommand.setLocationID(getId());
        getCamerasCommand.setDeviceCategory(Control4.cameraDeviceCategory);
        getCamerasCommand.setNotificationListener(new Command.NotificationListener()
        {
            @Override
            public void onComplete()
            {
                // Notify any listeners that our cameras changed.
                synchronized (_listeners)
                {
                    for (Room.OnRoomUpdateListener listener : _listeners)
                    {
                        listener.onRoomCameraChanged(DirectorRoom.this);
                    }
                }
            }

            @Override
            public void onStart()   {}
            @Override
            public void onUpdate(String status)   {}
        });
        return _director.sendCommand(getCamerasCommand);
    }

    /**
     * When the VERSION_2_8_MAX.isLessThan check passes, it asks the director for the comfort
     * category again. Otherwise it rebuilds the list locally and returns true only if that rebuild
     * cleared the dirty flag. While disconnected it returns false and leaves the list marked
     * dirty.
     */
    @Override
    public boolean getComfortDevices()
    {
        _isComfortDevicesDirty = true;
        if (_director.isConnected())
        {
            if(SystemVersion.VERSION_2_8_MAX.isLessThan(_director))
            {
                return getComfortDevices29();
            }
            updateComfortDevices();
            return !_isComfortDevicesDirty;
        }
        return false;
    }

    /**
     * Sets the list to null first, so the reply fills an empty list that addComfortDevice creates
     * again.
     */
    protected boolean getComfortDevices29()
    {
        _comfortDevices = null;
        GetDevicesForRoomCommand getComfortDevicesCommand = CommandFactory.GetDevicesForRoomProvider.get();
        getComfortDevicesCommand.setLocationID(getId());
        getComfortDevicesCommand.setDeviceCategory(Control4.comfortDeviceCategory);
        return _director.sendCommand(getComfortDevicesCommand);
    }
    
    @Override
    public boolean getContactRelayDevices()
    {
        GetDevicesForRoomCommand getDevicesForRoomCommand = CommandFactory.GetDevicesForRoomProvider.get();
        getDevicesForRoomCommand.setLocationID(getId());
        getDevicesForRoomCommand.setDeviceCategory(Control4.contactRelayDeviceCategory); // all contacts
        return _director.sendCommand(getDevicesForRoomCommand);
    }


    public int getControlTemperatureDeviceID()
    {
        return _controlTemperatureDeviceID;
    }
    
    /**
     * Uses the queue id from the current media info when it is above 0. Otherwise it walks the
     * room's queue ids in order and returns the first queue the digital audio device knows.
     * Without the digital audio device in this room it returns null.
     */
    @Override
    public AudioQueue getCurrentAudioQueue()
    {
    	DigitalAudio audio = getDigitalAudio();
    	if(audio == null)
    	{
    		return null;
    	}
    	
        int queueID = -1;
        // Is there meta data?
        if(_currentMediaInfo != null && _currentMediaInfo._queueID > 0)
        {
            // Set our queue ID to the meta data.
            queueID = _currentMediaInfo._queueID;
            // And return that queue.
            return audio.audioQueueWithID(queueID);
        }
        // It is possible that we have a list of audio queues to deal with.
        else if(_audioQueueIDs != null)
        {
            // Queues are tried in the order of the list. An id the digital audio device no longer
            // knows is skipped rather than removed.
            HashIndex<Integer, Integer> audioQueues = _audioQueueIDs;
            int numQueues = audioQueues.size();
            // Iterate all of them to see if one will play.
            for(int i = 0; i < numQueues; i++)
            {
                int cachedQueueID = audioQueues.elementAt(i).intValue();
                AudioQueue audioQueue = audio.audioQueueWithID(cachedQueueID);
                if(audioQueue != null)
                {
                    return audioQueue;
                }
            }
        }

        return null;
    }

    @Override
    public int getCurrentDeviceID()
    {
        return _currentDeviceID;
    }

    @Override
    public int getCurrentListenDeviceID()
    {
        return _currentListenDeviceID;
    }
    
    public String getCurrentMedia()
    {
        return _currentMedia;
    }
    
    @Override
    public MediaInfo getCurrentMediaInfo()
    {
        return _currentMediaInfo;
    }
    
    public String getCurrentMediaType()
    {
        return _currentMediaType;
    }

    /**
     * Works out playing or paused in this order: the media-service device's own state, then the
     * cached audio queue (not used for iPods), then the iPod's own state. Anything left unresolved
     * is reported as paused. Dirty devices are asked to refresh along the way.
     */
    @Override
    public Room.PlayState getCurrentPlayState()
    {
        // We think that a room is playing if: we have a current device, a queue that is playing. to play a
        // song, we must have most of this info.
        DigitalAudio audioReceiver = getDigitalAudio();
        if (audioReceiver != null && audioReceiver.isDirty())
        {
            audioReceiver.getUpdatedInfo();
        }
        DirectorDevice currentDevice = null;
        // Filled only when the media info names a device, looked up through the project and its
        // database rather than this room's list.
        if (_currentMediaInfo != null && _currentMediaInfo._deviceID > 0)
        {
            DirectorProject proj = project();
            currentDevice = proj.deviceWithID(_currentMediaInfo._deviceID, 
                    true, projectDatabase());
            if (currentDevice != null && currentDevice.isDirty())
                currentDevice.getUpdatedInfo();
        }
        
        if (currentDevice != null && currentDevice.getDeviceType() == Device.DeviceType.mediaServiceDeviceType)
        {
            final MediaServiceDevice service = (MediaServiceDevice)currentDevice;
            final MediaServiceDevice.MediaServicePlayState state = service.getPlayState();
            // A media service that is neither paused nor playing falls through to the queue checks
            // below.
            if (state == MediaServiceDevice.MediaServicePlayState.PAUSED)
            {
                return Room.PlayState.paused;
            }
            else if (state == MediaServiceDevice.MediaServicePlayState.PLAYING)
            {
                return Room.PlayState.playing;
            }
        }
        
        // pre mediaservices

        AudioQueue cachedQueue = getCurrentAudioQueue();
        if(cachedQueue != null && (currentDevice == null || currentDevice.getDeviceType() != Device.DeviceType.iPodDeviceType))
        {
            // If we have a current one and the queue info is old, lets update to the latest and greatest.
            if(cachedQueue.isInfoDirty() && !cachedQueue.isGettingInfo())
            {
                // The listener removes itself after a single update and tells room listeners with
                // type 1. The state returned now comes from the queue as cached.
                cachedQueue.getDetailedInfo(_id, new AudioQueue.OnAudioQueueUpdateListener()
                {
                    @Override
                    public void onAudioQueueUpdated(AudioQueue queue)
                    {
                        onRoomMediaInfoChanged(1);
                        queue.removeListener(this);
                    }
                });
            }
            
            // If the current song is playing, return it.
            if (cachedQueue.getState() == AudioQueue.QueueState.playState)
            {
            	return Room.PlayState.playing;
            }
    
            // otherwise assume it's paused
            return Room.PlayState.paused;
        }

        // Reached when no queue applied or the playing device is an iPod. Only iPods are read
        // here, and stopped counts as paused.
        if (_currentMediaInfo != null && _currentMediaInfo._deviceID > 0)
        {
            if (currentDevice != null)
            {
                if (currentDevice.isDirty())
                {
                    currentDevice.getUpdatedInfo();
                }
                if (currentDevice.getDeviceType() == Device.DeviceType.iPodDeviceType)
                {
                    iPod ipod = (iPod)currentDevice;
                    iPod.iPodPlayState playState = ipod.getPlayState();
                    if (playState == iPod.iPodPlayState.paused || playState == iPod.iPodPlayState.stopped)
                    {
                        return Room.PlayState.paused;
                    }
                    if (playState == iPod.iPodPlayState.playing)
                    {
                        return Room.PlayState.playing;
                    }
                }
            }
        }

        // if we hit this, we're probably not listening to anything so return paused.
        return Room.PlayState.paused;
    }

    /**
     * Clamps the stored value in place before returning it. For example, a reported 130 becomes
     * 100 and -5 becomes 0 on the first read.
     */
    @Override
    public int getCurrentVolume()
    {
        // Make sure we're within acceptable bounds.
        if (_currentVolume < 0)
        {
            _currentVolume = 0;
        }
        else if (_currentVolume > 100)
        {
            _currentVolume = 100;
        }
        // Return the current volume (0 - 100).
        return _currentVolume;
    }

    @Override
    public int getCurrentWatchDeviceID()
    {
        return _currentWatchDeviceID;
    }

    /**
     * Finds the digital audio device only once it is in _devices, which deviceListsDone makes sure
     * of. The instanceof test also rules out null.
     */
    @Override
    public DigitalAudio getDigitalAudio()
    {
        Device audioDevice = deviceWithID(Control4.DigitalAudioPlayer_ID);
        if (audioDevice != null && audioDevice instanceof DigitalAudio)
        {
            return (DigitalAudio)audioDevice;
        }

        return null;
    }

    /**
     * Starts a new empty list, then sends the basic query and, only if that was sent, the advanced
     * one. The && short-circuits, so a failed basic send skips the advanced query.
     */
    @Override
    public boolean getLightingScenes()
    {
        _lightingScenes = new ArrayList<Integer>();
        return getLightingScenesV1() && getLightingScenesV2();
    }
    
    @Override
    public boolean getLights()
    {
        GetDevicesForRoomCommand getLightsCommand = CommandFactory.GetDevicesForRoomProvider.get();
        getLightsCommand.setLocationID(getId());
        getLightsCommand.setDeviceCategory(Control4.lightsDeviceCategory); //Lights are category 1.
        return _director.sendCommand(getLightsCommand);
    }

    /**
     * The list is set to null before the query, so numListenDevices reports 0 until the first
     * device is added again.
     */
    @Override
    public boolean getListenDevices()
    {
        _listenDevices = null;
        GetDevicesForRoomCommand getListenDevicesCommand = CommandFactory.GetDevicesForRoomProvider.get();
        getListenDevicesCommand.setLocationID(getId());
        getListenDevicesCommand.setDeviceCategory(Control4.listenDeviceCategory);
        return _director.sendCommand(getListenDevicesCommand);
    }
    
    /**
     * Carries only the location id and no category, unlike the device queries below.
     */
    public boolean getMediaAvailable()
    {
        GetMediaAvailableCommand getMediaAvailableCommand = CommandFactory.GetMediaAvailableProvider.get();
        getMediaAvailableCommand.setLocationID(getId());
        return _director.sendCommand(getMediaAvailableCommand);
    }

    @Override
    public boolean getMovieDevices()
    {
        GetDevicesForRoomCommand getMovieDevicesCommand = CommandFactory.GetDevicesForRoomProvider.get();
        getMovieDevicesCommand.setLocationID(getId());
        getMovieDevicesCommand.setDeviceCategory(Control4.movieDeviceCategory);
        return _director.sendCommand(getMovieDevicesCommand);
    }

    @Override
    public boolean getMusicDevices()
    {
        // Get any devices that belong to this room that fall into The Music Category.
        GetDevicesForRoomCommand getMusicDevicesCommand = CommandFactory.GetDevicesForRoomProvider.get();
        getMusicDevicesCommand.setLocationID(getId());
        getMusicDevicesCommand.setDeviceCategory(Control4.musicDeviceCategory);
        return _director.sendCommand(getMusicDevicesCommand);
    }

    @Override
    public boolean getPoolDevices()
    {
        GetDevicesForRoomCommand getPoolDevicesCommand = CommandFactory.GetDevicesForRoomProvider.get();
        getPoolDevicesCommand.setLocationID(this.getId());
        getPoolDevicesCommand.setDeviceCategory(Control4.poolDeviceCategory);
        return _director.sendCommand(getPoolDevicesCommand);
    }

    @Override
    public Room.PowerState getPowerState()
    {
        return _powerState;
    }

    @Override
    public int getPreviousDeviceID()
    {
        return _previousDeviceID;
    }

    @Override
    public boolean getRadioDevices()
    {
        GetDevicesForRoomCommand getRadioDevicesCommand = CommandFactory.GetDevicesForRoomProvider.get();
        getRadioDevicesCommand.setLocationID(getId());
        getRadioDevicesCommand.setDeviceCategory(Control4.radioDeviceCategory); // This is all the radio stuff.
        return _director.sendCommand(getRadioDevicesCommand);
    }

    @Override
    public BroadcastCollection getRadioStationsLibrary()
    {
        return _radioStations;
    }
    
    public int getReadTemperatureDeviceID()
    {
        return _readTemperatureDeviceID;
    }

    @Override
    public boolean getSecurityDevices()
    {
        GetDevicesForRoomCommand getSecurityDevices = CommandFactory.GetDevicesForRoomProvider.get();
        getSecurityDevices.setLocationID(getId());
        getSecurityDevices.setDeviceCategory(Control4.securityDeviceCategory);
        return _director.sendCommand(getSecurityDevices);
    }

    @Override
    public BroadcastCollection getTVChannelsLibrary()
    {
        return _tvChannels;
    }

    @Override
    public boolean getTVDevices()
    {
        GetDevicesForRoomCommand getTVDevicesCommand = CommandFactory.GetDevicesForRoomProvider.get();
        getTVDevicesCommand.setLocationID(getId());
        getTVDevicesCommand.setDeviceCategory(Control4.tvDeviceCategory);
        return _director.sendCommand(getTVDevicesCommand);
    }

    /**
     * Both temperature ids are requested before the thermostat category query. Their replies go
     * through onVariableChanged, which resolves and registers the thermostats.
     */
    public boolean getThermostats()
    {
        getVariable(roomVar_READ_TEMPERATURE_ID);
        getVariable(roomVar_TEMPERATURE_CONTROL_ID);
        
        GetDevicesForRoomCommand getRoomDevicesCommand = CommandFactory.GetDevicesForRoomProvider.get();
        getRoomDevicesCommand.setLocationID(getId());
        getRoomDevicesCommand.setDeviceCategory(Control4.thermostatDeviceCategory);
        return _director.sendCommand(getRoomDevicesCommand);
    }

    /**
     * Timeout guard for getUpdatedAudioInfo. If the busy flag is still set when it runs, it clears
     * the flag and tells listeners busy changed. If a media-info reply has already cleared the
     * flag, it does nothing.
     */
    private final Runnable _clearGettingAudioInfoRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // for some reason, never got it back. be safe as to not lock up UI completely.
            if (_gettingAudioInfo)
            {
                Ln.v(TAG, "Timeout on getting audio info state");
                _gettingAudioInfo = false;
                Ln.v(TAG, "Notify listeners of change in busy state. Busy: " + isBusy());
                synchronized (_listeners)
                {
                    for (OnRoomUpdateListener listener : _listeners)
                    {
                        listener.onRoomBusyChanged(DirectorRoom.this);
                    }
                }
            }
        }
    };

    /**
     * Marks the room busy and tells listeners, refreshes a dirty digital audio device, requests
     * the volume, mute, power, selection and media-info variables, and refreshes the zones when
     * needed. It then schedules the timeout that clears the busy flag if no media-info reply
     * arrives in time.
     */
    @Override
    public void getUpdatedAudioInfo()
    {
        if(_director == null)
        {
            return;
        }

        // Flag this device as retrieving/busy.
        _gettingAudioInfo = true;
        // isBusy here also reflects the library states, so the logged value can be true for
        // reasons other than this flag.
        Ln.v(TAG, "Notify listeners of change in busy state. Busy: " + isBusy());
        synchronized(_listeners)
        {
            for(OnRoomUpdateListener listener : _listeners)
            {
                listener.onRoomBusyChanged(this);
            }
        }
        // If the digital audio is dirty, make sure it gets a chance to update itself.
        DigitalAudio digital = getDigitalAudio();
        if(digital != null && digital.isDirty())
        {
            digital.getUpdatedInfo();
        }
        
        getVariable(DirectorRoom.roomVar_VOLUME);
        getVariable(DirectorRoom.roomVar_IS_MUTED);
        getVariable(DirectorRoom.roomVar_HAS_DISCREET_VOLUME);
        getVariable(DirectorRoom.roomVar_HAS_DISCREET_MUTE);
        getVariable(DirectorRoom.roomVar_MUTE_LINKED);
        getVariable(DirectorRoom.roomVar_POWER_STATE);
        getVariable(DirectorRoom.roomVar_CURRENT_SELECTED_DEVICE);
        getVariable(DirectorRoom.roomVar_CURRENT_AUDIO_DEVICE);

        // The media-info reply is what lowers the busy flag early, in the media-info branch of
        // onVariableChanged.
        getVariable(roomVar_MEDIA_INFO);
        
        // Update our zone manager if necessary.
        if(_director.isZoneManagerSupported() && _zoneManager != null && _zoneManager.isZoneListDirty())
        {
            // Zones are refreshed only when the director supports a zone manager and the zone list
            // is dirty.
            _zoneManager.getZones();
        }

        // Cleared as soon as the requests are queued, before any reply has arrived.
        _audioDirty = false;
        
        // in case we never get a response, i.e; power is off,
        _director.postDelayed(_clearGettingAudioInfoRunnable, CLEAR_GETTING_AUDIO_FLAG_MS);
    }

    /**
     * Registers every camera that is not yet registered and asks every camera for fresh state.
     * numCameras is read again on each pass of the loop.
     */
    @Override
    public void getUpdatedCamerasInfo()
    {
        DirectorWebCam device;
        for (int i = 0; i < numCameras(); i++)
        {
            device = (DirectorWebCam)cameraAt(i);
            if (!device.isRegisteredForEvents()) {
                device.registerForEvents();
            }
            device.getUpdatedInfo();
        }
    }

    /**
     * Full refresh: the device lists, the temperature devices that are not already in the room
     * list, the audio state, then the video selection and current-media variables.
     */
    @Override
    public void getUpdatedInfo()
    {
        if (_director == null)
            return;
        
        initializeDeviceLists();

        // get temperature data
        Thermostat readTemper = readTemperatureDevice();
        Thermostat controlTemper = controlTemperatureDevice();

        // Only thermostats not indexed in this room are refreshed here. The control thermostat is
        // skipped when it is the same device as the read thermostat, so one device is not asked
        // twice.
        if (readTemper != null && deviceWithID(readTemper.getId()) == null)
        {
            readTemper.getUpdatedInfo();
        }

        if (controlTemper != null &&
            ((readTemper == null) || (readTemper != null && readTemper.getId() != controlTemper.getId())) &&
            deviceWithID(controlTemper.getId()) == null )
        {
            controlTemper.getUpdatedInfo();
        }

        getUpdatedAudioInfo();

        getVariable(DirectorRoom.roomVar_CURRENT_VIDEO_DEVICE);
        getVariable(DirectorRoom.roomVar_CURRENT_MEDIA);
        getVariable(DirectorRoom.roomVar_CURRENT_MEDIA_TYPE);
    }

    /**
     * Lighter refresh for the media widget. It queries the media categories again, refreshes the
     * digital audio and iPod devices in the room, then requests the audio and video variables and
     * the bindings.
     */
    @Override
    public void getUpdatedMediaWidgetInfo()
    {
        getMediaAvailable();
        getMusicDevices();
        getRadioDevices();
        getTVDevices();
        getMovieDevices();
        getListenDevices();

        // Loop through the various devices. We're looking for the audio devices.
        for(int i = 0; i < numDevices(); ++i)
        {
            // deviceAt returns null only past the end or before any device exists, and the loop
            // bound keeps it within range.
            DirectorDevice currentDevice = (DirectorDevice) deviceAt(i);
            Device.DeviceType deviceType = currentDevice.getDeviceType();
            
            if (deviceType == Device.DeviceType.digitalAudioDeviceType ||
                    deviceType == Device.DeviceType.iPodDeviceType)
            {
                currentDevice.getUpdatedInfo();
            }
        }
        
        getUpdatedAudioInfo();
        getVariable(DirectorRoom.roomVar_CURRENT_VIDEO_DEVICE);
        getVariable(DirectorRoom.roomVar_CURRENT_MEDIA);
        getVariable(DirectorRoom.roomVar_CURRENT_MEDIA_TYPE);

        getBindingsByDevice();
    }

    /**
     * Requests one room variable by id, with the room id as the device id. The switch in
     * onVariableChanged handles these same ids.
     */
    public boolean getVariable(int variableID)
    {
        if (_director == null)
        {
            return false;
        }
        GetVariableCommand getVariableCommand = CommandFactory.GetVariableProvider.get();
        getVariableCommand.setVariableID(variableID);
        getVariableCommand.setDeviceID(getId());
        return _director.sendCommand(getVariableCommand);
    }

    /**
     * Same lazy pattern as getAudioLibrary: made on the first call from the provider, tagged with
     * the room id, and reused afterwards.
     */
    @Override
    public VideoLibrary getVideoLibrary()
    {
        if(_videoLibrary != null)
        {
            return _videoLibrary;
        }
        else if(_videoLibraryProvider != null)
        {
            _videoLibrary = _videoLibraryProvider.get();
            _videoLibrary.setRoomId(getId());
        }

        return _videoLibrary;
    }
    
    @Override
    public boolean getWatchDevices()
    {
        // The WatchDevices contains the active devices for the room.
        _watchDevices = null;
        GetDevicesForRoomCommand getListenDevicesCommand = CommandFactory.GetDevicesForRoomProvider.get();
        getListenDevicesCommand.setLocationID(getId());
        getListenDevicesCommand.setDeviceCategory(Control4.watchDeviceCategory);
        return _director.sendCommand(getListenDevicesCommand);
    }

    /**
     * The lights list may contain lights whose room id differs from this room's, so this checks
     * whether any light has the given room id. With no lights it returns false.
     */
    @Override
    public boolean hasAtLeastOneActualLightInRoom(int roomID)
    {
        // Go through all the lights in this room and return true if any of them is a light in the given room.
        boolean foundLight = false;

        int numLights = numLights();
        for(int i = 0; i < numLights; i++)
        {
            LightBase light = lightAt(i);
            int lightRoomID = light.getRoomId();

            if(lightRoomID == roomID)
            {
                foundLight = true;
                break;
            }
        }

        return foundLight;
    }

    @Override
    public boolean hasBlindDevices()
    {
        return _blindDevices != null && !_blindDevices.isEmpty();
    }
    
    /**
     * True from the flag, or from any CD device filed by addListenDevice.
     */
    @Override
    public boolean hasCDAudio()
    {
        return _hasCDAudio || numCDDevices() > 0;
    }
    
    /**
     * Rebuilds the list when it is dirty and then runs the wakeup check on every call, so the
     * count reflects the current wakeup scenes.
     */
    @Override
    public boolean hasComfort()
    {
        if(_isComfortDevicesDirty)
        {
            updateComfortDevices();
        }
        // if controllers or Wakeup devices are deleted we need to update the comfort devices built for the UI.
        addOrRemoveWakeupDevice();
        return numComfortDevices() > 0;
    }

    @Override
    public boolean hasContactDevices()
    {
        return _contactDevices != null && !_contactDevices.isEmpty();
    }
    
    @Override
    public boolean hasCurrentDeviceInfo()
    {
        return _currentMediaInfo != null && _currentMediaInfo._deviceID > 0;
    }

    /**
     * Internet audio or a media service counts as having media info even when every text field is
     * empty. In all other cases at least one field must be non-empty, as hasMetaData checks.
     */
    @Override
    public boolean hasCurrentMediaInfo()
    {
        boolean result = _currentMediaInfo != null;
        if (result)
        {
            if (isListeningToInternetAudio())
            {
                // If we have an active internet media channel, that's good enough.
                String logString = "Room: " + getName() + ", is listening to Internet Audio, so we have media info.";
                Ln.v(TAG, logString);
            }
            else if (isListeningToMediaService())
            {
                String logString = "Room: " + getName() + ", is listening to a Media Service device, " +
                        "so we have media info.";
                Ln.v(TAG, logString);
            }
            else
            {
                result = hasMetaData();
            }
        }
        return result;
    }

    @Override
    public boolean hasDiscreetMute()
    {
        return _hasDiscreetMute;
    }

    @Override
    public boolean hasDiscreetVolume()
    {
        return _hasDiscreetVolume;
    }

    /**
     * Visible scenes alone are enough, even when the room has no light devices.
     */
    @Override
    public boolean hasLights()
    {
        return numLights() > 0 || numLightingScenes() > 0;
    }

    @Override
    public boolean hasListen()
    {
        return _hasListen || numListenDevices() > 0;
    }
    
    @Override
    public boolean hasLoadedDevices()
    {
        return _loadedDevices;
    }

    @Override
    public boolean hasModule()
    {
        return numModules() > 0;
    }

    @Override
    public boolean hasMovies()
    {
        return _hasMovies;
    }

    @Override
    public boolean hasPoolDevices()
    {
        return _poolDevices != null && !_poolDevices.isEmpty();
    }

    @Override
    public boolean hasRadioStations()
    {
        return _hasRadioStations;
    }

    /**
     * When the VERSION_2_8_MAX.isLessThan check passes, the list is counted as it is. Otherwise
     * the list is rebuilt if dirty and NVR cable boxes in the watch list are counted too. For
     * example, no security devices and one NVR cable box gives 0 + 1 > 0, which is true. While
     * disconnected only the list is counted.
     */
    @Override
    public boolean hasSecurity()
    {
        if(_director.isConnected())
        {
            if(SystemVersion.VERSION_2_8_MAX.isLessThan(_director))
            {
                return numSecurityDevices() > 0;
            }
            else
            {
                if(_isSecurityDevicesDirty)
                {
                    updateSecurityDevices();
                }

                // NVR cable boxes in the watch list count as security devices too.
                int nvrCount = 0;
                // Only cable-box devices that really are CableBox objects are asked isNvr, so the
                // cast below cannot fail.
                int numWatchDevices = numWatchDevices();

                for (int idx = 0; idx < numWatchDevices; idx++)
                {
                    Device devItem = watchDeviceAt(idx);
                    if (devItem.getDeviceType() == Device.DeviceType.cableBoxDeviceType && devItem instanceof CableBox)
                    {
                       if (((CableBox) devItem).isNvr())
                       {
                           nvrCount++;
                       }
                    }
                }
               return numSecurityDevices() + nvrCount > 0;
            }
        }
        else
        {
            return numSecurityDevices() > 0;
        }
    }

    @Override
    public boolean hasTVChannels()
    {
        return _hasTVChannels;
    }

    /**
     * When the VERSION_2_9 check passes, it keeps the motors/sensors pseudo-device in the watch
     * list in step with the helper: it adds it with filter type 2 or removes it. The result is
     * true from the flag, from any watch device, or from motors/sensors.
     */
    @Override
    public boolean hasWatch()
    {
        // Collect the Motors and Sensors devices for our room.
        boolean hasWatchFlag = false;
        boolean hasMotorsSensors = false;

        // Without the director or below the check, hasMotorsSensors stays false and the watch list
        // is left as it is.
        if (_director != null && SystemVersion.VERSION_2_9.isGreaterThan(_director))
        {
            hasMotorsSensors = MotorsSensorsHelper.hasMotorSensorType(MotorsSensorsHelper.WATCH_FILTER_ID, this);
            if (hasMotorsSensors)
            {
                if (watchDeviceWithID(ContactDevicesDevice.CONTACT_DEVICES_DEVICE_ID) == null)
                {
                    ContactDevicesDevice msDevice = _motorSensorsProvider.get();
                    msDevice.setFilterType(2);
                    addWatchDevice(msDevice);
                }
            }
            else if (_watchDevices != null)
            {
                _watchDevices.remove(ContactDevicesDevice.CONTACT_DEVICES_DEVICE_ID);
            }
        }

        int watchDevCount = numWatchDevices();
        hasWatchFlag = _hasWatch || watchDevCount > 0 || hasMotorsSensors;

        return hasWatchFlag;
    }

    @Override
    public boolean isAudioDirty()
    {
        return _audioDirty;
    }
    
    /**
     * ORs the busy state of every library that exists with the audio-info flag, logging each part.
     * Calling it has no side effects beyond the logs.
     */
    @Override
    public boolean isBusy()
    {
        boolean busy = false;
        // Check each of our libraries to see if they are busy.
        if(_audioLibrary != null)
        {
            busy |= _audioLibrary.isBusy();
            Ln.v(TAG, "Audio library isBusy: " + _audioLibrary.isBusy());
        }
        if(_videoLibrary != null)
        {
            busy |= _videoLibrary.isBusy();
            Ln.v(TAG, "Video library isBusy: " + _videoLibrary.isBusy());
        }
        if(_tvChannels != null)
        {
            busy |= _tvChannels.isRetrievingBroadcasts();
            Ln.v(TAG, "TV channels isBusy: " + _tvChannels.isRetrievingBroadcasts());
        }
        if(_radioStations != null)
        {
            busy |= _radioStations.isRetrievingBroadcasts();
            Ln.v(TAG, "Radio station isBusy: " + _radioStations.isRetrievingBroadcasts());
        }
        busy |= _gettingAudioInfo;
        Ln.v(TAG, "Getting audio info isBusy: " + _gettingAudioInfo);

        return busy;
    }
    
    @Override
    public boolean isGettingAudioInfo()
    {
        return _gettingAudioInfo;
    }
    
    @Override
    public boolean isHidden()
    {
        return _isHidden;
    }
    
    /**
     * Skips fans and returns true as soon as any other light reports it is on.
     */
    @Override
    public boolean isLightsOn()
    {
        int numLights = numLights();
        for(int i = 0; i < numLights; i++)
        {
            LightBase light = lightAt(i);

            // fans are not considered in this light on test.
            if(light != null && !(light instanceof FanSpeedController))
            {
                if(light.isOn())
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Watching takes priority: a room that is watching never counts as listening, even while a
     * media service or internet audio is active.
     */
    @Override
    public boolean isListening()
    {
        // if we have a current device and its id is set as the current Listening device, we're good.
        boolean isCurrentListenDevice = _currentDeviceID > 0 && _currentDeviceID == _currentListenDeviceID;
        return !isWatching() && (isCurrentListenDevice || isListeningToMediaService() || isListeningToInternetAudio());
    }

    
    /**
     * Either type field set to INTERNET_MEDIA counts. This check is case-sensitive, unlike the
     * comparisons in the image URL code.
     */
    @Override
    public boolean isListeningToInternetAudio()
    {
        // Get current info.
        final MediaInfo mediaInfo = getCurrentMediaInfo();
        if (mediaInfo != null &&
            (mediaInfo.getMediaType() != null && mediaInfo.getMediaType().equals("INTERNET_MEDIA")
            || mediaInfo.getMediaTypeV2() != null && mediaInfo.getMediaTypeV2().equals("INTERNET_MEDIA")))
        {
            Ln.v(TAG, "Now Playing : Internet Media type.");
            return true;
        }
        return false;
    }

    /**
     * Looks the playing device up in this room only. The digital audio device counts when the
     * media info also reported a source device id.
     */
    @Override
    public boolean isListeningToMediaService()
    {
        // Get current info.
        final MediaInfo mediaInfo = getCurrentMediaInfo();

        if (mediaInfo != null)
        {
            Device currentDevice = deviceWithID(mediaInfo.getDeviceId());

            if (currentDevice != null)
            {
                Device.DeviceType deviceType = currentDevice.getDeviceType();
                if (deviceType == Device.DeviceType.mediaServiceDeviceType || (deviceType == Device.DeviceType.digitalAudioDeviceType &&
                    mediaInfo.getDigitalAudioSourceDeviceId() != null))
                {
                    Ln.v(TAG, "Now Playing : Media Service type.");
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public boolean isMuteLinked()
    {
        return _isMuteLinked;
    }
    
    @Override
    public boolean isMuted()
    {
        return _isMuted;
    }

    public boolean isPartOfAudioQueue(int queueID)
    {
        return _audioQueueIDs != null &&_audioQueueIDs.containsKey(queueID);
    }
    
    /**
     * Worked out from the selection and media state, not from _powerState. A positive queue id
     * alone is also enough.
     */
    @Override
    public boolean isPowerOn()
    {
        // We think that the power to a room is on if it "isListening" (has a current device) or "isWatching" (same) 
        // OR if it hasCurrentDeviceInfo (has a device id that's > 0) OR hasCurrentMediaInfo OR has a QueueID > 0

        boolean result = isListening() || isWatching() || hasCurrentDeviceInfo() || hasCurrentMediaInfo();
        if (!result)
        {
            if (_currentMediaInfo != null && _currentMediaInfo._queueID > 0)
            {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * True only when both the full registration and the room's own variable-event registration
     * have been made.
     */
    @Override
    public boolean isRegisteredForEvents()
    {
        return _registeredForEvents && _registeredForOnChangedEvents;
    }
    
    @Override
    public boolean isRegisteredForOnChangedEvents()
    {
        return _registeredForOnChangedEvents;
    }
    
    public boolean isShouldShowMovieDeviceControlsWhenStarted()
    {
        return _shouldShowMovieDeviceControlsWhenStarted;
    }
    @Override
    public boolean isWatching()
    {
        // if we have a current device and it is set as the current watch Device, we're good.
        return _currentDeviceID > 0 && _currentDeviceID == _currentWatchDeviceID;
    }

    @Override
    public LightBase lightAt(int index)
    {
        return _lights != null ? _lights.elementAt(index) : null;
    }
    
    @Override
    public LightBase lightWithID(int lightID)
    {
        return _lights != null ? _lights.get(lightID) : null;
    }
    
    /**
     * Maps a position in the visible list to the project's scene. The result is null when there is
     * no list or no project. The index must be within the visible list.
     */
    @Override
    public LightingScene lightingSceneAt(int index)
    {
        if (_lightingScenes != null)
        {
            int sceneID = _lightingScenes.get(index);
            DirectorProject directorProject = project();
            if (directorProject != null)
            {
                return directorProject.lightingSceneWithID(sceneID);
            }
        }
        return null;
    }
    
    @Override
    public LightingScene lightingSceneWithID(int sceneID)
    {
        // We check to see if the requested sceneID is in the lightingScenes array, if it is, we return that, else, return null.
        LightingScene returnScene = null;
        if(_lightingScenes != null && _lightingScenes.contains(sceneID))
        {
            DirectorProject directorProject = project();
            returnScene = directorProject != null ? directorProject.lightingSceneWithID(sceneID) : null;
        }
        return returnScene;
    }
    
    @Override
    public Device listenDeviceAt(int index)
    {
        return _listenDevices != null ? _listenDevices.elementAt(index) : null;
    }
    
    @Override
    public Device listenDeviceWithID(int deviceID)
    {
        return _listenDevices != null ? _listenDevices.get(deviceID) : null;
    }
    
    @Override
    public DirectorDevice moduleAt(int index)
    {
        return _modules != null ? _modules.elementAt(index) : null;
    }

    @Override
    public DirectorDevice moduleWithID(int moduleID)
    {
        return _modules != null ? _modules.get(moduleID) : null;
    }

    @Override
    public Device movieDeviceWithID(int deviceID)
    {
        return _movieDevices != null ? _movieDevices.get(deviceID) : null;
    }
    
    @Override
    public Device musicDeviceWithID(int deviceID)
    {
        return _musicDevices != null ? _musicDevices.get(deviceID) : null;
    }
    
    /**
     * Sends MUTE_ON or MUTE_OFF through sendCommand. _isMuted changes only when the muted variable
     * comes back.
     */
    @Override
    public boolean mute(boolean shouldMute)
    {
        return sendCommand(shouldMute ? "MUTE_ON" : "MUTE_OFF");
    }
    
    @Override
    public boolean muteToggle()
    {
        return sendCommand("MUTE_TOGGLE");
    }
    
    @Override
    public int numBlindDevices()
    {
        int result = 0;
        if(_blindDevices != null)
        {
            result = _blindDevices.size();
        }
        return result;
    }
    
    public int numCDDevices()
    {
        return _cdDevices != null ? _cdDevices.size() : 0;
    }
    
    @Override
    public int numCameras()
    {
        int result = 0;
        if(_cameras != null)
        {
            result = _cameras.size();
        }
        return result;
    }
    
    /**
     * Reading the count can rebuild the list and add entries, so the count read here is the one
     * comfortDeviceAt indexes into afterwards.
     */
    @Override
    public int numComfortDevices()
    {
        if(_isComfortDevicesDirty)
        {
            updateComfortDevices();
        }
        return _comfortDevices != null ? _comfortDevices.size() : 0;
    }

    @Override
    public int numContactDevices()
    {
        return _contactDevices != null ? _contactDevices.size() : 0;
    }
    
     @Override
     public int numCustomButtonScreens()
     {
         int result = 0;
         if(_customButtonScreens != null)
         {
             result = _customButtonScreens.size();
         }
         return result;
     }
    
    @Override
    public int numDevices()
    {
        int result = 0;
        if(_devices != null)
        {
            result = _devices.size();
        }
        return result;
    }
    
    @Override
    public int numLightingScenes()
    {
        return _lightingScenes != null ? _lightingScenes.size() : 0;
    }
    
    @Override
    public int numLights()
    {
        return _lights != null ? _lights.size() : 0;
    }
    
    @Override
    public int numListenDevices()
    {
        return _listenDevices != null ? _listenDevices.size() : 0;
    }

    @Override
    public int numModules()
    {
        return _modules != null ? _modules.size() : 0;
    }

    @Override
    public int numOnUpdateListeners()
    {
        return _listeners != null ? _listeners.size() : 0;
    }
    
    @Override
    public int numPoolDevices()
    {
        return _poolDevices != null ? _poolDevices.size() : 0;
    }
    
    /**
     * Like numComfortDevices, this can rebuild the list first, so calling it can change what
     * securityDeviceAt returns.
     */
    @Override
    public int numSecurityDevices()
    {
        if(_isSecurityDevicesDirty)
        {
            updateSecurityDevices();
        }
        return _securityDevices != null ? _securityDevices.size() : 0;
    }
    
    @Override
    public int numThermostatDevices()
    {
        return _thermostatDevices != null ? _thermostatDevices.size() : 0;
    }

    @Override
    public int numWatchDevices()
    {
        return _watchDevices != null ? _watchDevices.size() : 0;
    }

    /**
     * Handles only payloads that contain scenes_visible. It rebuilds the visible scene list from
     * the id tags of the items, then tells both scene agents to refresh.
     */
    @Override
    public void onDataToUI(Variable v, boolean isUserChange)
    {
        Ln.d(TAG, "Director Room event: " + v.toString(), new Object[0]);

        // Clearing an existing list, rather than adding to it, drops scenes that are no longer
        // visible.
        if (v.getXmlTagsAndValues().containsKey("scenes_visible"))
        {
            if (_lightingScenes == null)
            {
                _lightingScenes = new ArrayList<Integer>();
            }
            else
            {
                // need to do this in case some scenes have been deleted
                _lightingScenes.clear();
            }

            String scenesVisible = v.getXMLTagValue("scenes_visible");

            // For example, "<items><item><id>5</id></item><item><id>9</id></item></items>" gives
            // [5, 9]. Scanning stops at the closing items tag. If that tag is missing, endScan is
            // -1 and the loop does not run.
            int startScan = scenesVisible.indexOf("<item>", 0);
            int endScan = scenesVisible.indexOf("</items>", startScan);

            while (startScan >= 0 && startScan < endScan)
            {
                int endItem = scenesVisible.indexOf("</item>", startScan);
                if (endItem > startScan)
                {
                    String itemXML = scenesVisible.substring(startScan, endItem);
                    int startID = itemXML.indexOf("<id>", 0);
                    if (startID >= 0)
                    {
                        int endID = itemXML.indexOf("</id>", startID);
                        if (endID >= 0)
                        {
                            // 4 is the length of "<id>", so the id text starts right after the
                            // opening tag. Integer.parseInt throws on text that is not a number.
                            int startData = startID + 4;
                            String idString = itemXML.substring(startData, endID);
                            if (idString != null && idString.length() > 0)
                            {
                                _lightingScenes.add(Integer.parseInt(idString));
                            }
                        }
                    }
                }

                // The next search starts at the end of this item and looks for "<item" without the
                // closing bracket.
                startScan = scenesVisible.indexOf("<item", endItem);
            }

            // Both agents are told, whether or not the list actually changed.
            DirectorProject project = _director.getProject();
            BasicLightingSceneAgent basicLightingSceneAgent = project.getBasicLightingSceneAgent();
            if (basicLightingSceneAgent != null)
            {
                basicLightingSceneAgent.notifyLightingScenesRefreshed();
            }

            BasicLightingSceneAgent advLightingSceneAgent = project.getAdvLightingSceneAgent();
            if (advLightingSceneAgent != null)
            {
                advLightingSceneAgent.notifyLightingScenesRefreshed();
            }
        }
    }

    public void onRoomLightsChanged()
    {
        // Notify any listeners that our light list changed.
        synchronized(_listeners)
        {
            for(OnRoomUpdateListener listener : _listeners)
            {
                listener.onRoomLightsChanged(this);
            }
        }
    }
    
    /**
     * Passes a numeric change type to every listener. Within this class, 1 is sent for queue
     * changes, 2 to 6 by the selected-device, audio, video, current-media and media-type variables
     * in that order, 7 on power changes, and 8 after media info or movie details update.
     */
    public void onRoomMediaInfoChanged(int typeOfMediaInfo)
    {
        synchronized(_listeners)
        {
            for(OnRoomUpdateListener listener : _listeners)
            {
                listener.onRoomMediaInfoChanged(this, typeOfMediaInfo);
            }
        }
    }

    /**
     * Called from the media-info handler when a movie starts while the show-controls flag is set.
     */
    public void onRoomRequestDeviceControlsUI()
    {
        synchronized(_listeners)
        {
            for (OnRoomUpdateListener listener : _listeners)
            {
                listener.onRoomShowCurrentDeviceControls(this);
            }
        }
    }
    
    @Override
    public OnRoomUpdateListener onUpdateListenerAt(int index)
    {
        return _listeners != null ? _listeners.get(index) : null;
    }

    /**
     * Dispatches room variables by id. It updates the selection ids, volume, mute and power state,
     * the temperature and security devices, the cameras and the current media info, and notifies
     * listeners for each. Ids without a case are ignored. The device-id values are parsed with
     * parseInt, so they must be numeric text.
     */
    @Override
    public void onVariableChanged(Variable v, boolean isUserChange)
    {
        // Just in case...
        if(v == null)
        {
            return;
        }
        
        // The id picks the case. The value is read as text, or through getXmlTagsAndValues for the
        // structured variables.
        int variableID = v.getId();

        Log.traceF("Room variable changed: %s, id = %d, new value: %s", v.getName(), variableID, v.getValue());
        
        // Which variable changed?
        switch(variableID)
        {
            // Navigator, unknown and controller selections leave _currentDeviceID unchanged. The
            // project's navigator is shown, the controller case shows the project's navigator when
            // it is the project's controller, and unknown devices hide the navigator. These cases
            // break out early, so no change type 2 is sent.
            case DirectorRoom.roomVar_CURRENT_SELECTED_DEVICE:
            {
                // If the new value was the selected device, select that device.
                String deviceIDStr = v.getValue();
                int deviceID= Integer.parseInt(deviceIDStr);
                
                Device device = deviceWithID(deviceID);
                if (device != null)
                {
                    Device.DeviceType devType = device.getDeviceType();
                    if (devType == Device.DeviceType.navigatorDeviceType || 
                        devType == Device.DeviceType.unknownDeviceType || 
                        devType == Device.DeviceType.c4controllerDeviceType)
                    {
                        if (devType == Device.DeviceType.navigatorDeviceType)
                        {
                            DirectorProject proj = project();
                            int navId = proj == null ? -1 : proj.getNavigatorId();
                            if (device.getId() == navId)
                            {
                                ((Control4Navigator) device).setNavigatorVisible(true, true);
                            }
                        }
                        else if (devType == Device.DeviceType.c4controllerDeviceType)
                        {
                            DirectorProject proj = project();
                            int navId = proj == null ? -1 : proj.getControllerId();
                            if (device.getId() == navId)
                            {
                                Control4Navigator navigator = proj == null ? null : proj.getNavigatorDevice();
                                if (navigator != null)
                                {
                                    navigator.setNavigatorVisible(true, true);
                                }
                            }
                        }
                        else
                        {
                            setNavigatorVisible(false);
                        }
                        break;
                    }

                    // For example, selecting device 12 while the watch id is 12 hides the
                    // navigator, with no watch device (-1) it shows it, and any other watch id
                    // leaves it as it is.
                    _currentDeviceID = deviceID;
                    // What app_category is the select device set to.  if it is listen or watch, then we
                    // set the respective side of the current device.
                    if (_currentDeviceID == _currentWatchDeviceID)
                    {
                        // set navigator not visible
                        setNavigatorVisible(false);
                    }
                    else if (_currentWatchDeviceID == -1)
                    {
                        // set navigator visible
                        setNavigatorVisible(true);
                    }
                }
                else
                {
                    // An id that is not in this room clears the selection, and listeners are still
                    // told.
                    _currentDeviceID = -1;
                }

                onRoomMediaInfoChanged(2);
                break;
            }
            // Navigator and unknown devices leave the listen id as it was and skip the change
            // notice.
            case DirectorRoom.roomVar_CURRENT_AUDIO_DEVICE:
            {
                // If the new value was the selected device, select that device.
                String deviceIDString = v.getValue();
                int deviceID = Integer.parseInt(deviceIDString);

                DirectorDevice device = (DirectorDevice)deviceWithID(deviceID);
                if (device != null)
                {
                    Device.DeviceType devType = device.getDeviceType();
                    if (devType == Device.DeviceType.navigatorDeviceType || devType == Device.DeviceType.unknownDeviceType)
                    {
                        // ignore setting the listen device id.
                        break;
                    }
                    _currentListenDeviceID = deviceID;
                }
                else
                {
                    _currentListenDeviceID = -1;
                }
                onRoomMediaInfoChanged(3);
                break;
            }
            // Filters navigator and unknown devices the same way as the audio case. The navigator
            // rule from the selected-device case runs again because the watch id has just changed.
            case DirectorRoom.roomVar_CURRENT_VIDEO_DEVICE:
            {
                String deviceIDString = v.getValue();
                // If the new value was the selected device, select that device.
                int deviceID = Integer.parseInt(deviceIDString);

                DirectorDevice device = (DirectorDevice)deviceWithID(deviceID);
                if (device != null)
                {
                    Device.DeviceType devType = device.getDeviceType();

                    if (devType == Device.DeviceType.navigatorDeviceType || devType == Device.DeviceType.unknownDeviceType)
                    {
                        // ignore setting the watch device id.  Should not happen.
                        break;
                    }

                    // Set the current video device.
                    _currentWatchDeviceID = deviceID;
                    // What app_category is the select device set to.  if it is listen or watch, then we
                    // set the respective side of the current device.
                    if (_currentDeviceID == _currentWatchDeviceID)
                    {
                        // set navigator not visible
                        setNavigatorVisible(false);
                    }
                    else if (_currentWatchDeviceID == -1)
                    {
                        // set navigator visible
                        setNavigatorVisible(true);
                    }

                    onRoomMediaInfoChanged(4);
                }
                else
                {
                    // An id not in this room clears the watch id. Listeners are notified in this
                    // branch as well.
                    onRoomMediaInfoChanged(4);
                    // Set the current video device.
                    _currentWatchDeviceID = -1;
                }
                break;
            }
            // Both fields come from tags in the XML value, and a missing tag sets the field to
            // null. Without tags nothing changes and no notice is sent.
            case DirectorRoom.roomVar_CURRENT_MEDIA:
            {
                // We need to know which device and queue we're dealing with now.
                HashMap<String, String> xmlTagsAndValues = v.getXmlTagsAndValues();
                if (xmlTagsAndValues != null)
                {
                    _currentMedia = xmlTagsAndValues.get("mediaid");
                    _currentMediaType = xmlTagsAndValues.get("mediatype");

                    onRoomMediaInfoChanged(5);
                }
                break;
            }
            // Also passes the variable to the digital audio device when the variable's device id
            // is that device's id.
            case DirectorRoom.roomVar_CURRENT_MEDIA_TYPE:
            {
                _currentMediaType = v.getValue();
                DirectorDigitalAudio audio = (DirectorDigitalAudio)this.getDigitalAudio();
                if (audio != null && audio.getId() == v.getDeviceID())
                {
                    audio.onVariableChanged(v, isUserChange);
                }

                onRoomMediaInfoChanged(6);
                break;
            }
            // Listeners are told in both cases, even when the reported value was ignored.
            case DirectorRoom.roomVar_VOLUME:
            {
                // If the user changed the volume recently, the new volume given to us
                // may be out of date, so ignore it unless this is a user change.
                if(isChanged() == false || isUserChange)
                {
                    String value = v.getValue();

                    // set the correct _currentVolume value.
                    _currentVolume = Integer.parseInt(value);
                }
                else
                {
                    Ln.v(TAG, "Ignoring Volume onVariableChanged call since the user has changed volume recently.");
                }

                // notify listeners for changes in volume.
                synchronized (_listeners)
                {
                    for (OnRoomUpdateListener listener : _listeners)
                    {
                        listener.onRoomCurrentVolumeChanged(this);
                    }
                }
                break;
            }
            // BooleanUtil turns the text into the flag. Listeners get the current-volume callback,
            // whereas the discreet flags and mute linking below use the volume-info callback.
            case DirectorRoom.roomVar_IS_MUTED:
            {
                // Start with false.
                _isMuted = false;
                _isMuted = BooleanUtil.parseBoolean(v.getValue());

                // Let people know.
                synchronized(_listeners)
                {
                    for(OnRoomUpdateListener listener : _listeners)
                    {
                        listener.onRoomCurrentVolumeChanged(this);
                    }
                }
                break;
            }
            case DirectorRoom.roomVar_HAS_DISCREET_VOLUME:
            {
                // Start with false
                _hasDiscreetVolume = false;
                _hasDiscreetVolume = BooleanUtil.parseBoolean(v.getValue());

                // Let people know.
                synchronized(_listeners)
                {
                    for(OnRoomUpdateListener listener : _listeners)
                    {
                        listener.onRoomVolumeInfoChanged(this);
                    }
                }
                break;
            }
            case DirectorRoom.roomVar_HAS_DISCREET_MUTE:
            {
                // Start with false
                _hasDiscreetMute = false;
                _hasDiscreetMute = BooleanUtil.parseBoolean(v.getValue());

                // Let people know.
                synchronized(_listeners)
                {
                    for(OnRoomUpdateListener listener : _listeners)
                    {
                        listener.onRoomVolumeInfoChanged(this);
                    }
                }
                break;
            }

            // The linked-volume case and the other empty cases are recognised but do nothing.
            case DirectorRoom.roomVar_VOLUME_LINKED:
                break;
            case DirectorRoom.roomVar_MUTE_LINKED:
                _isMuteLinked = false;
                _isMuteLinked = BooleanUtil.parseBoolean(v.getValue());
                // Let people know.
                synchronized(_listeners)
                {
                    for(OnRoomUpdateListener listener : _listeners)
                    {
                        listener.onRoomVolumeInfoChanged(this);
                    }
                }
                break;
            case DirectorRoom.roomVar_ROOMOFF_LINKED:
                break;
            case DirectorRoom.roomVar_SELECTIONS_LINKED:
                break;
            case DirectorRoom.roomVar_CURRENT_LINKED_MEDIAID:
                break;
            // Empty or missing text counts as 0, which is off. Turning off drops the media info
            // and resets all four device ids to -1. Every listener then gets the volume-info,
            // current-volume and media-info type 7 callbacks, in that order.
            case DirectorRoom.roomVar_POWER_STATE:
            {
                String stateString = v.getValue();
                int state = 0;
                if (stateString != null && stateString.length() > 0)
                {
                    state = Integer.parseInt(stateString);
                }
                if (state == 0)
                {
                    //off
                     _powerState = Room.PowerState.powerOff;
                    if (_currentMediaInfo != null)
                    {
                        _currentMediaInfo = null;
                    }

                    _currentDeviceID = -1;
                    _previousDeviceID = -1;
                    _currentListenDeviceID = -1;
                    _currentWatchDeviceID = -1;
                }
                else
                {
                    //on
                    _powerState = Room.PowerState.powerOn;
                }
                synchronized (_listeners)
                {
                    for (OnRoomUpdateListener listener : _listeners)
                    {
                        listener.onRoomVolumeInfoChanged(this);
                        listener.onRoomCurrentVolumeChanged(this);
                        listener.onRoomMediaInfoChanged(this, 7);
                    }
                }
                break;
            }
            // An empty value clears the id to -1. The thermostat it resolves to is registered and
            // refreshed once, and when the VERSION_2_9 check passes the comfort list is rebuilt at
            // that point too. Comfort listeners are told in every case.
            case DirectorRoom.roomVar_READ_TEMPERATURE_ID:
            {
                if (v.getValue().length() > 0)
                {
                    int thermostatID = Integer.parseInt(v.getValue());
                    _readTemperatureDeviceID = thermostatID;
                }
                else
                {
                    _readTemperatureDeviceID = -1;
                }

                Thermostat readTemperDevice = readTemperatureDevice();
                if (readTemperDevice != null && !readTemperDevice.isRegisteredForEvents())
                {
                    readTemperDevice.registerForEvents();
                    readTemperDevice.getUpdatedInfo();

                    // Check if the master thermostat changed. i.e; the current one does not control the rooms anymore.
                    if (SystemVersion.VERSION_2_9.isGreaterThan(_director))
                    {
                        updateComfortDevices();
                    }
                }

                synchronized (_listeners)
                {
                    for (OnRoomUpdateListener listener : _listeners)
                    {
                        listener.onRoomComfortChanged(this);
                    }
                }
                break;
            }
            // Same steps as the read-temperature case, applied to the control thermostat id.
            case DirectorRoom.roomVar_TEMPERATURE_CONTROL_ID:
            {
                if (v.getValue().length() > 0)
                {
                    int thermostatID = Integer.parseInt(v.getValue());
                    _controlTemperatureDeviceID = thermostatID;
                }
                else
                {
                    _controlTemperatureDeviceID = -1;
                }

                Thermostat controlTemperatureDevice = controlTemperatureDevice();
                if (controlTemperatureDevice != null && !controlTemperatureDevice.isRegisteredForEvents())
                {
                    controlTemperatureDevice.registerForEvents();
                    controlTemperatureDevice.getUpdatedInfo();

                    // Check if the master thermostat changed. i.e; the current one does not control the rooms anymore.
                    if (SystemVersion.VERSION_2_9.isGreaterThan(_director))
                    {
                        updateComfortDevices();
                    }
                }

                synchronized (_listeners)
                {
                    for (OnRoomUpdateListener listener : _listeners)
                    {
                        listener.onRoomComfortChanged(this);
                    }
                }
                break;
            }
            // A non-empty id that resolves in the project is added to security when the
            // VERSION_2_9 check passes. Listeners hear about it whenever the device resolves,
            // whether or not it was added. An empty value ends up as -1 and is ignored.
            case DirectorRoom.roomVar_SECURITY_ID:
            {
                DirectorProject proj = project();
                String devStr = v.getValue();
                int secDevID = (devStr == null || devStr.length() == 0) ? -1 : Integer.parseInt(devStr);

                if (proj != null && secDevID >= 0)
                {
                    DirectorDevice secDev = proj.deviceWithID(secDevID, true, projectDatabase());
                    if (secDev != null)
                    {
                         if (SystemVersion.VERSION_2_9.isGreaterThan(_director))
                         {
                             addSecurityDevice(secDev);
                         }

                        synchronized (_listeners)
                        {
                            for (OnRoomUpdateListener listener : _listeners)
                            {
                                listener.onRoomSecurityChanged(this);
                            }
                        }
                    }
                }
                break;
            }
            case DirectorRoom.roomVar_CURRENT_VOLUME_DEVICE:
                break;

            case DirectorRoom.roomVar_CURRENT_VIDEO_PATH:
                break;
            case DirectorRoom.roomVar_IN_NAVIGATION:
                BusProvider.getBus().post(new OsdVisibilityChangedEvent("1".equals(v.getValue())));
                break;
            case DirectorRoom.roomVar_USE_DEFAULT_VOLUMES:
                break;
            case DirectorRoom.roomVar_DEFAULT_AUDIO_VOLUME:
                break;
            case DirectorRoom.roomVar_DEFAULT_VIDEO_VOLUME:
                break;
            case DirectorRoom.roomVar_LINKED_ROOM_LIST:
                break;
            case DirectorRoom.roomVar_LAST_DEVICE_GROUP: //Last_Device_Category variable, not currently used
                break;
            case DirectorRoom.roomVar_LINKED:
                break;
            // Parses the camera XML with a new pull parser bound to this room. Parse and read
            // errors are logged, and the completion listener is attached afterwards in either
            // case.
            case DirectorRoom.roomVar_AVAILABLE_CAMERAS:
            {
                String camerasXml = v.getValue();
                if (camerasXml != null && camerasXml.length() > 0)
                {
                    CamerasParser camerasParser = ParserFactory.CamerasProvider.get();
                    camerasParser.setRoom(this);
                    try
                    {
                        // XmlPullParserFactory.newInstance().newPullParser() creates a fresh
                        // parser each time, so no parser state is shared between updates.
                        XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
                        xmlParser.setInput(new StringReader(camerasXml));
                        camerasParser.parse(xmlParser);
                    }
                    catch (XmlPullParserException ex)
                    {
                        Ln.e(TAG, ex);
                    }
                    catch (IOException ex)
                    {
                        Ln.e(TAG, ex);
                    }
                    camerasParser.setCameraNotificationListener(new CamerasParser.CameraNotificationListener()
                    {
                        @Override
                        public void OnComplete()
                        {
                            // Notify any listeners that our cameras changed.
                            synchronized (_listeners)
                            {
                                for (OnRoomUpdateListener listener : _listeners)
                                {
                                    listener.onRoomCameraChanged(DirectorRoom.this);
                                }
                            }
                        }
                    });
                }
                break;
            }
            // Updates the shared media info in place, tag by tag, so any field not set in a branch
            // keeps its older value. The device it names is registered and refreshed through the
            // project. Finally it cancels the busy timeout, clears the busy flag and sends
            // busy-changed and media-info type 8 to listeners, even when the value had no tags.
            case DirectorRoom.roomVar_MEDIA_INFO:
            {
                Ln.v(TAG, "** Room Media Info Changed: " + v);

                HashMap<String, String> xmlTagsAndValues = v.getXmlTagsAndValues();

                if(xmlTagsAndValues != null && xmlTagsAndValues.size() > 0)
                {
                    // The object is reused across updates rather than replaced, so references held
                    // by listeners see the new values.
                    if (_currentMediaInfo == null)
                    {
                        _currentMediaInfo = new MediaInfoImpl();
                    }

                    _currentMediaInfo._mediaType = xmlTagsAndValues.get("mediatype");

                    // Now for our device id.
                    String deviceIDStr = xmlTagsAndValues.get("deviceid");
                    if ((deviceIDStr != null) && (deviceIDStr.length() > 0))
                    {
                        _currentMediaInfo._deviceID = Integer.parseInt(deviceIDStr);
                    }
                    else
                    {
                        _currentMediaInfo._deviceID = -1;
                    }

                    // If there is a device and we never bothered to get updated info for it, do so.
                    if (_currentMediaInfo._deviceID > 0)
                    {
                        // Looked up through the project and its database, so a device outside this
                        // room's lists is registered as well.
                        DirectorProject project = project();
                        DirectorDevice device = project.deviceWithID(_currentMediaInfo._deviceID,
                            true, projectDatabase());

                        if (device != null && (device.isRegisteredForEvents() == false))
                        {
                            device.registerForEvents();
                        }
                        if (device != null && device.isDirty())
                        {
                            device.getUpdatedInfo();
                        }
                    }

                    // A missing queueid becomes -1, which makes getCurrentAudioQueue fall back to
                    // the room's queue ids.
                    String queueIDStr = xmlTagsAndValues.get("queueid");
                    if ((queueIDStr != null) && (queueIDStr.length() > 0))
                    {
                        _currentMediaInfo._queueID = Integer.parseInt(queueIDStr);
                    }
                    else
                    {
                        _currentMediaInfo._queueID = -1;
                    }

                    String sourceStr = xmlTagsAndValues.get("source");
                    if ((sourceStr != null) && (sourceStr.length() > 0))
                    {
                        _currentMediaInfo._source = Integer.parseInt(sourceStr);
                    }
                    else
                    {
                        _currentMediaInfo._source = 0;
                    }

                    _currentMediaInfo._artist = xmlTagsAndValues.get("artist");
                    _currentMediaInfo._album = xmlTagsAndValues.get("album");
                    _currentMediaInfo._title = xmlTagsAndValues.get("title");

                    String encodedGenre = xmlTagsAndValues.get("genre");

                    // Genre is cleared first, so a missing or failed decode leaves null rather
                    // than the previous genre.
                    _currentMediaInfo._genre = null;
                    if (!TextUtils.isEmpty(encodedGenre))
                    {
                        try
                        {
                            _currentMediaInfo._genre = new String(Base64.decode(encodedGenre.getBytes()));
                        }
                        catch (IOException ex)
                        {
                            Ln.e(TAG, ex);
                        }
                    }

                    _currentMediaInfo._mediaSourceID = xmlTagsAndValues.get("medSrcDev");
                    _currentMediaInfo._mediaTypeV2 = xmlTagsAndValues.get("mediatypeV2");

                    final String mediaId = xmlTagsAndValues.get("mediaid");
                    final String mediaIdV2 = xmlTagsAndValues.get("mediaidV2");
                    // For example, mediaid "A" with an empty mediaidV2 keeps "A", while mediaidV2
                    // "B" gives "B".
                    _currentMediaInfo._mediaID = (mediaIdV2 == null || mediaIdV2.length() == 0) ? mediaId : mediaIdV2;

                    Ln.v(TAG, "** Room Media Info: " + " Artist: " + _currentMediaInfo._artist +
                        ", Album: " + _currentMediaInfo._album + ", Title: " + _currentMediaInfo._title +
                        ", Genre: " + _currentMediaInfo._genre + ", Media Type: " + _currentMediaInfo._mediaType +
                        ", Media Type V2: " + _currentMediaInfo._mediaTypeV2 + ", device ID: " + deviceIDStr);

                    String imageID = xmlTagsAndValues.get("img");

                    // Song image ids are Base64 encoded.
                    String mediaType = _currentMediaInfo._mediaType;
                    // A failed decode is logged and the raw id is kept.
                    if (imageID != null && mediaType != null)
                    {
                        if (mediaType.equalsIgnoreCase("SONG"))
                        {
                            try
                            {
                                imageID = new String(Base64.decode(imageID.getBytes()));
                            }
                            catch (IOException iox)
                            {
                                Ln.e(TAG, iox);
                            }
                        }
                    }
                    // Set on every update, so an update without an img tag clears the image id.
                    _currentMediaInfo._imageID = imageID;

                    // if we have an image id in the update, set the correct url here.
                    if (_currentMediaInfo._imageID != null)
                    {
                        _currentMediaInfo.updateImageUrl();
                    }
                    else
                    {
                        _currentMediaInfo._imageURL = null;
                    }

                    mediaType = _currentMediaInfo._mediaType;
                    if (mediaType != null)
                    {
                        if (mediaType.equalsIgnoreCase("SONG"))
                        {
                            // For internet-media channels, the artist becomes the channel tag and
                            // the album the decoded genre, overwriting the artist and album set
                            // above.
                            String mediaTypeV2 = _currentMediaInfo._mediaTypeV2;

                            //this is a channel with current meta data.
                            if (mediaTypeV2 != null && mediaTypeV2.equalsIgnoreCase("INTERNET_MEDIA"))
                            {
                                Ln.v(TAG, "* Updating current media artist and album for internet media channel and genre.");
                                _currentMediaInfo._artist = xmlTagsAndValues.get("channel");

                                String encodedMedia = xmlTagsAndValues.get("genre");
                                if (!TextUtils.isEmpty(encodedMedia))
                                {
                                    try
                                    {
                                        _currentMediaInfo._album = new String(Base64.decode(encodedMedia.getBytes()));
                                    }
                                    catch (IOException ex)
                                    {
                                        Ln.e(TAG, ex);
                                    }
                                }
                            }
                        }
                        else if (_currentMediaInfo._mediaType.equalsIgnoreCase("MOVIE"))
                        {
                            // Should show Movie Player controls after room movie has been changed
                            if (_shouldShowMovieDeviceControlsWhenStarted)
                            {
                                onRoomRequestDeviceControlsUI();
                                // Reset the flag
                                _shouldShowMovieDeviceControlsWhenStarted = false;
                            }

                            Ln.v(TAG, "Movie Media Info received: " + xmlTagsAndValues.toString());
                            // Movie details come from the video library. When its movie list is
                            // dirty, the list is fetched first and the movie looked up in the
                            // callback; the lookup below runs right away on whatever list is
                            // already loaded. Both paths copy the name, actors, directors and
                            // thumbnail into the media info.
                            final DirectorVideoLibrary video = (DirectorVideoLibrary)getVideoLibrary();
                            if (video != null)
                            {
                                if (video.isMoviesDirty())
                                {
                                    video.retrieveAllMovies(new VideoLibrary.OnMoviesUpdateListener()
                                    {
                                        @Override
                                        public void onAllMoviesRetrieved(VideoLibrary library)
                                        {
                                            // Uses the raw mediaid tag, not the V2-preferred
                                            // _mediaID.
                                            final DirectorMovie foundMovie = (DirectorMovie) video.getMovieWithId(mediaId);
                                            // _currentMediaInfo is checked again because a
                                            // power-off can set it to null before this callback
                                            // runs.
                                            if (foundMovie != null && _currentMediaInfo != null)
                                            {
                                                if (foundMovie.isDetailedInfoDirty())
                                                {
                                                    foundMovie.retrieveDetailedInfo(new Movie.OnMovieUpdateListener()
                                                    {
                                                        @Override
                                                        public void onMovieDetailedInfoRetrieved(Movie movie)
                                                        {
                                                            if (movie != null && _currentMediaInfo != null)
                                                            {
                                                                DirectorMovie directorMovie = (DirectorMovie) movie;

                                                                _currentMediaInfo._title = directorMovie.getName();

                                                                if (directorMovie.getActorNames() != null &&
                                                                    directorMovie.getActorNames().size() != 0)
                                                                {
                                                                    // Actor names become the artist and director names
                                                                    // the album, each joined with a comma and a space;
                                                                    // for example, ["A", "B"] gives "A, B". An empty
                                                                    // list leaves the old value.
                                                                    _currentMediaInfo._artist =
                                                                     TextUtils.join(", ", directorMovie.getActorNames());
                                                                }
                                                                if (directorMovie.getDirectorNames() != null &&
                                                                    directorMovie.getDirectorNames().size() != 0)
                                                                {
                                                                    _currentMediaInfo._album =
                                                                    TextUtils.join(", ", directorMovie.getDirectorNames());
                                                                }
                                                                _currentMediaInfo._imageID =
                                                                 directorMovie.getThumbnailImageId();
                                                                _currentMediaInfo._imageURL =
                                                                 directorMovie.getThumbnailImageURL();
                                                            }
                                                            onRoomMediaInfoChanged(8);
                                                        }
                                                    });
                                                }
                                                else
                                                {
                                                    _currentMediaInfo._title = foundMovie.getName();

                                                    if (foundMovie.getActorNames() != null && foundMovie.getActorNames().size() != 0)
                                                    {
                                                        _currentMediaInfo._artist =
                                                         TextUtils.join(", ", foundMovie.getActorNames());

                                                    }
                                                    if (foundMovie.getDirectorNames() != null &&
                                                     foundMovie.getDirectorNames().size() != 0)
                                                    {
                                                        _currentMediaInfo._album =
                                                         TextUtils.join(", ", foundMovie.getDirectorNames());

                                                    }
                                                    _currentMediaInfo._imageID = foundMovie.getThumbnailImageId();
                                                    _currentMediaInfo._imageURL = foundMovie.getThumbnailImageURL();
                                                }
                                            }
                                            // Sent even when the movie was not found, and followed
                                            // by a busy-changed notice to every listener.
                                            onRoomMediaInfoChanged(8);

                                            synchronized (_listeners)
                                            {
                                                for (OnRoomUpdateListener listener : _listeners)
                                                {
                                                    listener.onRoomBusyChanged(DirectorRoom.this);
                                                }
                                            }
                                        }
                                    });
                                }
                                // Runs right after the fetch request, so with a dirty list it
                                // reads whatever movies are already loaded.
                                final DirectorMovie currentMovie = (DirectorMovie) video.getMovieWithId(mediaId);
                                if (currentMovie != null)
                                {
                                    if (currentMovie.isDetailedInfoDirty())
                                    {
                                        currentMovie.retrieveDetailedInfo(new Movie.OnMovieUpdateListener()
                                        {
                                            @Override
                                            public void onMovieDetailedInfoRetrieved(Movie movie)
                                            {
                                                if (movie != null && _currentMediaInfo != null)
                                                {
                                                    DirectorMovie directorMovie = (DirectorMovie) movie;

                                                    _currentMediaInfo._title = directorMovie.getName();

                                                    if (directorMovie.getActorNames() != null &&
                                                        directorMovie.getActorNames().size() != 0)
                                                    {
                                                        _currentMediaInfo._artist =
                                                         TextUtils.join(", ", directorMovie.getActorNames());

                                                    }
                                                    if (directorMovie.getDirectorNames() != null &&
                                                        directorMovie.getDirectorNames().size() != 0)
                                                    {
                                                        _currentMediaInfo._album =
                                                         TextUtils.join(", ", directorMovie.getDirectorNames());

                                                    }
                                                    _currentMediaInfo._imageID = directorMovie.getThumbnailImageId();
                                                    _currentMediaInfo._imageURL = directorMovie.getThumbnailImageURL();
                                                }
                                                onRoomMediaInfoChanged(8);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        _currentMediaInfo._title = currentMovie.getName();

                                        if (currentMovie.getActorNames() != null &&
                                            currentMovie.getActorNames().size() != 0)
                                        {
                                            _currentMediaInfo._artist =
                                             TextUtils.join(", ", currentMovie.getActorNames());

                                        }
                                        if (currentMovie.getDirectorNames() != null &&
                                            currentMovie.getDirectorNames().size() != 0)
                                        {
                                            _currentMediaInfo._album =
                                             TextUtils.join(", ", currentMovie.getDirectorNames());

                                        }
                                        _currentMediaInfo._imageID = currentMovie.getThumbnailImageId();
                                        _currentMediaInfo._imageURL = currentMovie.getThumbnailImageURL();
                                    }
                                }
                            }
                        }
                        else if (_currentMediaInfo._mediaType.equalsIgnoreCase("BROADCAST") ||
                            _currentMediaInfo._mediaType.equalsIgnoreCase("BROADCAST_AUDIO") ||
                            _currentMediaInfo._mediaType.equalsIgnoreCase("BROADCAST_VIDEO"))
                        {
                            // All six tuner fields are overwritten, and a missing tag sets its
                            // field to null.
                            Ln.v(TAG,"Broadcast Media Info received: " + xmlTagsAndValues.toString());

                            String psn = xmlTagsAndValues.get("psn");
                            String radioText = xmlTagsAndValues.get("radiotext");

                            String tunerType = xmlTagsAndValues.get("tunertype");
                            String tunerChannel = xmlTagsAndValues.get("channel");
                            String tunerChannelName = xmlTagsAndValues.get("name");
                            String tunerGenre = xmlTagsAndValues.get("category");

                            _currentMediaInfo._psn = psn;
                            _currentMediaInfo._radioText = radioText;
                            _currentMediaInfo._tunerType = tunerType;
                            _currentMediaInfo._tunerChannel = tunerChannel;
                            _currentMediaInfo._tunerChannelName = tunerChannelName;
                            _currentMediaInfo._tunerGenre = tunerGenre;
                        }
                    }
                }

                // we've got the stuff; reset the busy flag.
                _director.clearDelayedRunnable(_clearGettingAudioInfoRunnable);
                _gettingAudioInfo = false;
                Ln.v(TAG, "Room busy state changed. Busy: " + isBusy());

                // Busy-changed comes before media-info type 8 for each listener, so a listener
                // already sees the room as not busy when the media-info callback runs.
                synchronized(_listeners)
                {
                    for(OnRoomUpdateListener listener : _listeners)
                    {
                        listener.onRoomBusyChanged(this);
                        listener.onRoomMediaInfoChanged(this, 8);
                    }
                }
                break;
            }
            default:
                // Nothing for now.
                break;
        }
    }

    @Override
    public boolean pause()
    {
        return sendCommand("PAUSE");
    }

    @Override
    public boolean play()
    {
        return sendCommand("PLAY");
    }

    /**
     * Returns the project's copy when it has one. poolDeviceWithID returns the stored object
     * without that swap.
     */
    @Override
    public PoolControl poolDeviceAt(int deviceIndex)
    {
        if (_poolDevices != null)        
        {
            PoolControl pcd = _poolDevices.elementAt(deviceIndex);
            if (pcd != null)
            {
                DirectorProject proj = _director.getProject();
                PoolControl cachedVersion = proj != null ? (PoolControl)proj.deviceWithID(pcd.getId(), false, null) : null;
                
                if (cachedVersion != null)
                {
                    pcd = cachedVersion;
                }
            }
            return pcd;
        }
        return null;
    }

    @Override
    public PoolControl poolDeviceWithID(int deviceID)
    {
        if (_poolDevices != null)        
        {
            return _poolDevices.get(deviceID);
        }
        return null;
    }
    
    /**
     * Null when there is no director, and the project itself may be null before one is loaded.
     */
    public DirectorProject project()
    {
        if(_director != null)
        {
            return _director.getProject();
        }
        
        return null;
    }
    
    public SQLiteDatabase projectDatabase()
    {
        if(_director != null)
        {
            return _director.getProjectDatabase();
        }

        return null;
    }

    /**
     * One step down through a pulse command. _currentVolume is not changed here; the reported
     * volume variable updates it.
     */
    @Override
    public boolean pulseVolumeDown()
    {
        if (_director == null)
        {
            return false;
        }
        
        PulseVolumeCommand command = CommandFactory.PulseVolumeProvider.get();
        command.setLocationID(getId());
        command.setUp(false);
        return _director.sendCommand(command);
    }

    @Override
    public boolean pulseVolumeUp()
    {
        if (_director == null)
        {
            return false;
        }
        
        PulseVolumeCommand command = CommandFactory.PulseVolumeProvider.get();
        command.setLocationID(getId());
        command.setUp(true);
        return _director.sendCommand(command);
    }

    @Override
    public Device radioDeviceWithID(int deviceID)
    {
        return _radioDevices != null ? _radioDevices.get(deviceID) : null;
    }

    /**
     * Same resolution rules as controlTemperatureDevice, applied to the read-temperature id.
     */
    @Override
    public Thermostat readTemperatureDevice()
    {
        if (_readTemperatureDeviceID <= 0)
        {
            return null;
        }

        DirectorProject proj = project();
        SQLiteDatabase db = projectDatabase();

        Device result = proj != null ? proj.deviceWithID(_readTemperatureDeviceID, true, db) : null;

        if (result == null || result.getDeviceType() != Device.DeviceType.thermostatDeviceType)
        {
            // Nope. Either there's no device, or it's not a thermostat.
            return null;
        }
        else
        {
            return (Thermostat) result;
        }
    }

    /**
     * Registers the room for variable and data events, then each light, audio, security,
     * thermostat or contact device that is not yet registered. It continues with the read and
     * control thermostats, the project's wakeup controls and the device in the current media info,
     * refreshing each one it registers. The result is true if any registration reported success,
     * and the room is marked registered either way.
     */
    @Override
    public boolean registerForEvents()
    {
        Ln.d(TAG, "Registering room: " + this, new Object[0]);
        
        boolean result = false;
        
        // The room's own registration comes first, so the room's variable changes are subscribed
        // before the devices are refreshed.
        result = registerForOnChangedEvents();

        // We need to register for events on all the devices that don't already have events.
        int numDevices = numDevices();
        for(int i = 0; i < numDevices; ++i)
        {
            Device device = deviceAt(i);
            if (device != null)
            {
                Device.DeviceType type = device.getDeviceType();
                if ((type == Device.DeviceType.lightDeviceType || type == Device.DeviceType.digitalAudioDeviceType ||
                     type == Device.DeviceType.securitySystemDeviceType || type == Device.DeviceType.thermostatDeviceType
                    || type == Device.DeviceType.contactDeviceType) && device.isRegisteredForEvents() == false)
                {
                    result |= device.registerForEvents();

                    // we call this just to make sure we get
                    // the state of the device, but not all
                    // capabilities. (Example: lights do not
                    // have master_user_state as capabilities.)
                    device.getUpdatedInfo();
                }
            }
        }
        
    	// Get updated info for temperature control 
    	
    	Thermostat thermostat = readTemperatureDevice();
    	// The control thermostat may be the same object as the read thermostat. The
    	// isRegisteredForEvents check then skips the second registration.
    	Thermostat controlThermostat = controlTemperatureDevice();
    	if (thermostat != null && !thermostat.isRegisteredForEvents()) 
    	{
    		result |= thermostat.registerForEvents();
            thermostat.getUpdatedInfo();
    	}

        if (controlThermostat != null && !controlThermostat.isRegisteredForEvents())
        {
            result |= controlThermostat.registerForEvents();
            controlThermostat.getUpdatedInfo();
        }

        // Register the house's wakeup controls.
        Project proj = _director.getProject();
        if (proj != null)
        {
            WakeupControls wc = proj.getWakeupControls();
            if (wc != null && wc.isRegisteredForEvents() == false)
            {
                result |= wc.registerForEvents();
                wc.getUpdatedInfo();
            }
        }

        // Found through the project with its database, so a playing device outside this room's
        // lists is registered too.
        if (_currentMediaInfo != null && _currentMediaInfo._deviceID > 0)
        {
            DirectorDevice currentDevice = null;
            SQLiteDatabase db = projectDatabase();

            if (proj != null)
            {
                currentDevice = (DirectorDevice)proj.deviceWithID(_currentMediaInfo._deviceID, true, db);
                if (currentDevice != null && currentDevice.isRegisteredForEvents() == false)
                {
                    result |= currentDevice.registerForEvents();
                    currentDevice.getUpdatedInfo();
                }
            }
        }

        // Set whether or not any individual registration reported success.
        _registeredForEvents = true;
        return result;
    }

    /**
     * Lighter registration for the media widget: the room's events plus the currently playing
     * device, without refreshing that device.
     */
    @Override
    public void registerForMediaWidgetEvents()
    {
        registerForOnChangedEvents();
        
        if (_currentMediaInfo != null && _currentMediaInfo._deviceID > 0)
        {
            DirectorDevice currentDevice = null;
            SQLiteDatabase db = projectDatabase();

            DirectorProject proj = _director.getProject();
            if (proj != null)
            {
                currentDevice = proj.deviceWithID(_currentMediaInfo._deviceID, true, db);
                if (currentDevice != null && currentDevice.isRegisteredForEvents() == false)
                {
                    currentDevice.registerForEvents();
                }
            }
        }
    }

    /**
     * Sends two listener registrations for the room id, one for variable changes and one for
     * data-to-UI events. The result is true if either was sent, and the flag is set whatever the
     * result.
     */
    @Override
    public boolean registerForOnChangedEvents()
    {
        Ln.d(TAG, "Registering for room for OnChanged Events: " + _registeredForOnChangedEvents + " : " + this, new Object[0]);
        if (_director == null)
        {
            return false;
        }
        
        boolean result = false;

        RegisterEventListenerCommand command = CommandFactory.RegisterEventListenerProvider.get();
        command.setDeviceID(getId());

        command.setVariableID(Control4.onVariableChangedEvent_ID);
        result = _director.sendCommand(command);

        RegisterEventListenerCommand voteDialogCommand = CommandFactory.RegisterEventListenerProvider.get();
        voteDialogCommand.setDeviceID(getId());

        voteDialogCommand.setVariableID(Control4.onDataToUIEvent_ID);

        result |= _director.sendCommand(voteDialogCommand);

        // isRegisteredForEvents needs this flag together with _registeredForEvents.
        _registeredForOnChangedEvents = true;
        return result;
    }
    
    /**
     * Sends media-info change type 1 even when the id was not in the set.
     */
    public void removeAudioQueue(int queueID)
    {
        if(_audioQueueIDs == null)
        {
            return;
        }
        
        _audioQueueIDs.remove(queueID);

        onRoomMediaInfoChanged(1);
    }
    
    /**
     * Removal is by id, so any instance with the same id is taken out.
     */
    public void removeComfortDevice(DirectorDevice device)
    {
        if (device != null && _comfortDevices != null)
        {
            _comfortDevices.remove(device.getId());
        }
    }
    
    @Override
    public void removeLightingSceneWithId(int sceneID)
    {
        // indexOf boxes the int and finds the scene by value, then remove(int) removes by
        // position. This keeps the scene id from being taken as an index. The list must already
        // exist.
        int sceneInx = _lightingScenes.indexOf(sceneID);
        if (0 <= sceneInx)
        {
            _lightingScenes.remove(sceneInx);
        }
    }
    
    @Override
    public void removeOnUpdateListener(OnRoomUpdateListener listenerToRemove)
    {
        _listeners.remove(listenerToRemove);
    }

    @Override
    public boolean removeSceneVisibility(int sceneID)
    {
    	// Update the visibility list.
        removeLightingSceneWithId(sceneID);
        
        // Update the director.
        return updateSceneVisibility();
    }
    
    /**
     * Rebuilds the list when it is dirty, then returns the project's copy of the device at that
     * position when the project has one.
     */
    @Override
    public Device securityDeviceAt(int index)
    {
        if(_isSecurityDevicesDirty)
        {
            updateSecurityDevices();
        }
        if(_securityDevices != null)
        {
            Device result = _securityDevices.elementAt(index);
            if(result != null)
            {
                DirectorProject proj = _director.getProject();
                DirectorDevice cachedVersion = proj != null ? proj.deviceWithID(result.getId(), false, null) : null;

                if(cachedVersion != null)
                {
                    result = cachedVersion;
                }
            }
            return result;
        }
        return null;
    }
    
    /**
     * Checks membership in this room's list first, then returns the project's copy so the caller
     * sees the state the project keeps.
     */
    @Override
    public Device securityDeviceWithID(int deviceID)
    {
        if(_isSecurityDevicesDirty)
        {
            updateSecurityDevices();
        }
        Device result = _securityDevices != null ? _securityDevices.get(deviceID) : null;
        if (result != null)
        {
            DirectorProject proj = _director.getProject();
            DirectorDevice cachedVersion = proj != null ? proj.deviceWithID(deviceID, false, null) : null;
            
            if (cachedVersion != null)
            {
                result = cachedVersion;
            }
        }
        return result;
    }
    
    /**
     * Sends SELECT_AUDIO_DEVICE or SELECT_VIDEO_DEVICE to the room with devicegroup and deviceid
     * parameters. For example, device 42 in category 5 adds devicegroup "video" and deviceid 42.
     * The send result is not returned to the caller.
     */
    @Override
    public void selectDevice(Device device, int deviceCategory)
    {
        if (device == null)
        {
            return;
        }

        // If this isn't audio (4), then we only know video (5).
        if(deviceCategory != 4 && deviceCategory != 5)
        {
            return;
        }

        String selectCommand = null;
        String audioOrVideo = null;

        if(deviceCategory == 4)
        {
            // Set the correct variables to select the correct device.
            selectCommand = "SELECT_AUDIO_DEVICE";
            audioOrVideo = "audio";
        }
        else
        {
            // Set the correct variables to select the correct device.
            selectCommand = "SELECT_VIDEO_DEVICE";
            audioOrVideo = "video";
        }

        // Create our command.
        int deviceID = device.getId();

        // Use the SendToDeviceCommand rather than posting literally.
        SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
        command.setCommand(selectCommand);
        command.setDeviceOrRoomID(getId());
        command.setAsync(true);

        // Add the selection command to the device.
        String deviceValue = "<param><name>devicegroup</name><value type=\"STRING\"><static>" + audioOrVideo + "</static></value></param>";
        // The parameters are plain XML fragments joined into one string, with the device id
        // written as an integer value.
        deviceValue += "<param><name>deviceid</name><value type=\"INTEGER\"><static>" + deviceID + "</static></value></param>";
        command.setExtraParameters(deviceValue);

        // Send the command off to the director.
        _director.sendCommand(command);
    }
    
    /**
     * Sends a named command asynchronously to the room id. It returns false for a null command or
     * a missing director, and otherwise whatever the director's send reports.
     */
    @Override
    public boolean sendCommand(String command)
    {
        if(command == null || _director == null)
        {
            return false;
        }
        
        SendToDeviceCommand commandObject = CommandFactory.SendToDeviceProvider.get();
        commandObject.setCommand(command);
        commandObject.setDeviceOrRoomID(getId());
        commandObject.setAsync(true);
        
        return _director.sendCommand(commandObject);
    }
    
    public void setHasCDAudio(boolean hasCDAudio)
    {
        _hasCDAudio = hasCDAudio;
    }
    
    public void setHasListen(boolean hasListen)
    {
        _hasListen = hasListen;
    }
    
    public void setHasMovies(boolean hasMovies)
    {
        _hasMovies = hasMovies;
    }
    
    /**
     * Turning the flag on creates the library once and sets its room id on every call. Turning it
     * off keeps any library that already exists.
     */
    public void setHasRadioStations(boolean hasRadioStations)
    {
        _hasRadioStations = hasRadioStations;
        
        if(_hasRadioStations)
        {
            if(_radioStations == null)
            {
                _radioStations = _radioStationsLibraryProvider.get();
            }
            _radioStations.setRoomId(getId());
        }
    }
    
    /**
     * Follows the same rules as setHasRadioStations, for the TV channels library.
     */
    public void setHasTVChannels(boolean hasTVChannels)
    {
        _hasTVChannels = hasTVChannels;

        if(_hasTVChannels)
        {
            if(_tvChannels == null)
            {
                _tvChannels = _tvChannelsLibraryProvider.get();
            }
            _tvChannels.setRoomId(getId());
        }
    }
    
    public void setHasWatch(boolean hasWatch)
    {
        _hasWatch = hasWatch;
    }

    public void setIsHidden(boolean isHidden)
    {
        _isHidden = isHidden;
    }
    
    @Override
    public void setPreviousDeviceID(int previousDeviceID)
    {
        _previousDeviceID = previousDeviceID;
    }
    
    public void setShouldShowMovieDeviceControlsWhenStarted(boolean shouldShow)
    {
        _shouldShowMovieDeviceControlsWhenStarted = shouldShow;
    }
    
    @Override
    public boolean skipBack()
    {
        return sendCommand("SKIP_REV");
    }

    @Override
    public boolean skipForward()
    {
        return sendCommand("SKIP_FWD");
    }

    /**
     * Start and stop take the same direction flag. The room keeps no state between the two calls.
     */
    @Override
    public boolean startChangingVolume(boolean up)
    {
        if(_director == null)
        {
            return false;
        }
        
        StartChangingVolumeCommand command = CommandFactory.StartChangingVolumeProvider.get();
        command.setLocationID(getId());
        command.setUp(up);
        return _director.sendCommand(command);
    }
    
    @Override
    public boolean stopChangingVolume(boolean up)
    {
        if(_director == null)
        {
            return false;
        }
        
        StopChangingVolumeCommand command = CommandFactory.StopChangingVolumeProvider.get();
        command.setLocationID(getId());
        command.setUp(up);
        return _director.sendCommand(command);
    }

    // Stores the mapping of a device to a media category for this room in the db.
    public boolean storeDeviceCategoryMapping(int deviceID, int deviceCategory, SQLiteDatabase db)
    {
        // Returns false only when there is no database. A failed insert is logged but still
        // returns true.
        if (db == null)
        {
            return false;
        }
        
        // Locks the database object, so inserts made through this method run one at a time.
        synchronized(db)
        {
            // Place a row in room_media_devices
            ContentValues contentValues = new ContentValues(3);
            contentValues.put("device_id", Integer.valueOf(deviceID));
            contentValues.put("media_type", Integer.valueOf(deviceCategory));
            contentValues.put("room_id", Integer.valueOf(getId()));
    
            // SQLiteDatabase.insert returns the new row id, or -1 on failure.
            long result = db.insert("room_media_devices", null, contentValues);
            
            if(result < 0)
            {
                Ln.e(TAG, "Unable to insert mapping of device " + deviceID + " to category " + deviceCategory + " for room " + getId() + " into the DB.  " + result, new Object[0]);
            }
        }
        return true;
    }
    
    /**
     * Reads the plain list by position and returns null when no thermostat has been added.
     */
    @Override
    public Device thermostatDeviceAt(int index)
    {
        return _thermostatDevices != null ? _thermostatDevices.get(index) : null;
    }
    
    @Override
    public boolean turnOffRoom()
    {
        return sendCommand("ROOM_OFF");
    }

    @Override
    public Device tvDeviceWithID(int deviceID)
    {
        return _tvDevices != null ? _tvDevices.get(deviceID) : null;
    }
    
    /**
     * Undoes registerForEvents with a different filter. It unregisters every registered device
     * except lights, contacts, door locks, digital audio, blinds, intercoms and the project's
     * navigator. It then unregisters the thermostats, the wakeup controls, and the playing device
     * unless that device is the digital audio device.
     */
    @Override
    public boolean unRegisterForEvents()
    {
        Ln.d(TAG, "Unregistering room: " + this, new Object[0]);

        boolean result = false;

        // The navigator's id, so that we can skip it when unregistering.
        Project proj = _director.getProject();
        // The id is read once so the loop can skip only the project's own navigator.
        int naviDevId = proj == null ? -1 : proj.getNavigatorId();

        result = unRegisterForOnChangedEvents();

        // We need to unregister for events on the devices that have events.
        int numDevices = numDevices();
        for(int i = 0; i < numDevices; ++i)
        {
            Device device = deviceAt(i);
            if (device != null)
            {
                Device.DeviceType type = device.getDeviceType();
                if ((type != Device.DeviceType.lightDeviceType && type != Device.DeviceType.contactDeviceType && type != Device.DeviceType.doorLockDeviceType &&
                        type != Device.DeviceType.digitalAudioDeviceType
                    && type != Device.DeviceType.blindsDeviceType 
                    && ((device.getDeviceType() != Device.DeviceType.navigatorDeviceType) || (naviDevId != device.getId()))) &&
                    device.getDeviceType() != Device.DeviceType.intercomDeviceType &&
                    device.isRegisteredForEvents())
                {
                    result |= device.unRegisterForEvents();
                }
            }
        }
        
        // These thermostats are unregistered without checking whether they were registered.
        Device thermostatDevice = readTemperatureDevice();
        Device controlTemperatureDevice = controlTemperatureDevice();

        if (thermostatDevice != null)
        {
            result |= thermostatDevice.unRegisterForEvents();
        }
        if (controlTemperatureDevice != null)
        {
            result |= controlTemperatureDevice.unRegisterForEvents();
        }

        // Unregister the house's wakeup controls.
        if (proj != null)
        {
            WakeupControls wc = proj.getWakeupControls();
            if (wc != null)
            {
                result |= wc.unRegisterForEvents();
            }
        }

        if (_currentMediaInfo != null && _currentMediaInfo._deviceID > 0)
        {
            DirectorDevice currentDevice = null;
            SQLiteDatabase db = projectDatabase();

            if (proj != null)
            {
                currentDevice = (DirectorDevice)proj.deviceWithID(_currentMediaInfo._deviceID, true, db);
                // Do not unregister with the DigitalAudio device.
                if (currentDevice != null && currentDevice.getDeviceType() != Device.DeviceType.digitalAudioDeviceType)
                {
                    result |= currentDevice.unRegisterForEvents();
                }
            }
        }

        // Cleared after the walk, so deviceListsDone stops registering devices until
        // registerForEvents runs again.
        _registeredForEvents = false;
        return result;
    }

    @Override
    public void unRegisterForMediaWidgetEvents()
    {
        unRegisterForOnChangedEvents();

        if (_currentMediaInfo != null && _currentMediaInfo._deviceID > 0)
        {
            DirectorDevice currentDevice = null;
            SQLiteDatabase db = projectDatabase();

            DirectorProject proj = _director.getProject();
            if (proj != null)
            {
                currentDevice = proj.deviceWithID(_currentMediaInfo._deviceID, true, db);
                // Do not unregister with the DigitalAudio device.
                if (currentDevice != null && currentDevice.getDeviceType() != Device.DeviceType.digitalAudioDeviceType)
                {
                    currentDevice.unRegisterForEvents();
                }
            }
        }
    }

    /**
     * Mirrors registerForOnChangedEvents with the two unregister commands for the same event ids.
     */
    @Override
    public boolean unRegisterForOnChangedEvents()
    {
        Ln.d(TAG, "Unregistering room for OnChanged Events : " + this, new Object[0]);

        boolean result = false;
        UnregisterEventListenerCommand command = CommandFactory.UnregisterEventListenerProvider.get();

        command.setDeviceID(getId());
        command.setVariableID(Control4.onVariableChangedEvent_ID);

        result |= _director.sendCommand(command);
        
        UnregisterEventListenerCommand voteDialogCommand = CommandFactory.UnregisterEventListenerProvider.get();
        voteDialogCommand.setDeviceID(getId());
        voteDialogCommand.setVariableID(Control4.onDataToUIEvent_ID);

        result |= _director.sendCommand(voteDialogCommand);
        
        // Cleared whatever the send results were.
        _registeredForOnChangedEvents = false;
        return result;
    }
    
    
    /**
     * Local rebuild that runs when the VERSION_2_8_MAX.isLessThan(_director, true) check fails. It
     * reloads dirty project thermostats, updates the wakeup entry, and adds or removes the
     * motors/sensors pseudo-device with filter 1. It also adds either the single pool device or
     * the pool-devices pseudo-device, then clears the dirty flag. Only those special entries are
     * added or removed here.
     */
    protected void updateComfortDevices()
    {
        if(SystemVersion.VERSION_2_8_MAX.isLessThan(_director, true)) 
        {
            return;
        }
        DirectorProject proj = _director.getProject();
        
        // Thermostats are reloaded from the database before the comfort list is rebuilt.
        if (proj.isThermostatsDirty())
        {
            proj.loadThermostats(_director.getProjectDatabase());
        }
        addOrRemoveWakeupDevice();

        // Collect the Motors and Sensors devices for our room.
        boolean hasMotorsSensors = MotorsSensorsHelper.hasMotorSensorType(MotorsSensorsHelper.COMFORT_FILTER_ID, this);
        if (hasMotorsSensors)
        {
            ContactDevicesDevice msDevice = _motorSensorsProvider.get();
            msDevice.setFilterType(1);
            addComfortDevice(msDevice);
        }
        else if (_comfortDevices != null)
        {
            _comfortDevices.remove(ContactDevicesDevice.CONTACT_DEVICES_DEVICE_ID);
        }

        if (hasPoolDevices())
        {
            // For example, one pool device is added itself, taking the project's copy through
            // poolDeviceAt, while two or more are shown as a single pool-devices entry.
            if (numPoolDevices() == 1)
            {
                // if there is only one pool device just add that to the comfort tab
                for (int i = 0; i < numPoolDevices(); i++)
                {
                    addComfortDevice(poolDeviceAt(i));
                }
            }
            else
            {
                PoolDevicesDevice poolDevices = _poolDevicesProvider.get();
                addComfortDevice(poolDevices);
            }
        }
        else if (_comfortDevices != null)
        {
            _comfortDevices.remove(PoolDevicesDevice.POOL_DEVICE_ID);
        }

        // Cleared only at the end, so the adds above, which leave the flag alone, do not trigger
        // another rebuild through the getters.
        _isComfortDevicesDirty = false;
    }

    /**
     * Security counterpart of updateComfortDevices. It reloads dirty project contacts, adds or
     * removes the motors/sensors pseudo-device with filter 4, and takes web cams out of the list
     * before clearing the dirty flag.
     */
    protected void updateSecurityDevices()
    {
        if(SystemVersion.VERSION_2_8_MAX.isLessThan(_director, true)) 
        {
            return;
        }
        DirectorProject proj = _director.getProject();

        // Contacts are reloaded from the database before the motors/sensors check runs on this
        // room.
        if (proj.isContactDevicesDirty())
        {
            proj.loadContactDevices(_director.getProjectDatabase());
        }

        boolean hasMotorsSensors = MotorsSensorsHelper.hasMotorSensorType(MotorsSensorsHelper.SECURITY_FILTER_ID, this);
        if (hasMotorsSensors)
        {
            ContactDevicesDevice msDevice = _motorSensorsProvider.get();
            msDevice.setFilterType(4);
            addSecurityDevice(msDevice);
        }
        else if (_securityDevices != null)
        {
            _securityDevices.remove(ContactDevicesDevice.CONTACT_DEVICES_DEVICE_ID);
        }

        // Web cams are not kept in the security list.
        if (_securityDevices != null)
        {
            for (int idx = 0; idx < _securityDevices.size(); idx++)
            {
                Device devItem = _securityDevices.elementAt(idx);
                if (devItem != null && devItem.getDeviceType() == Device.DeviceType.webCamDeviceType)
                {
                    _securityDevices.remove(devItem.getId());
                }
            }
        }

        // Cleared only after the web cam pass, so readers that arrive later see a list without web
        // cams.
        _isSecurityDevicesDirty = false;
    }

    @Override
    public Device watchDeviceAt(int index)
    {
        return _watchDevices != null ? _watchDevices.elementAt(index) : null;
    }
    
    @Override
    public Device watchDeviceWithID(int deviceID)
    {
        return _watchDevices != null ? _watchDevices.get(deviceID) : null;
    }
}
