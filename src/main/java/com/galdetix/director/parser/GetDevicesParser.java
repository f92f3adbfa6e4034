/*
 * Turns a device-list response for one room and one category into room contents. didStartParsing
 * resets per-response state, and didEndTag collects each entry's id, name and version from its
 * child elements. When the entry element closes, it is resolved to a lighting scene, a camera, a
 * synthetic browse device or a project device and added to the current room. didEndParsing then
 * finishes the category as a whole. The category must be set through setDeviceCategory before
 * parsing, because every branch is chosen by it.
 */
package com.galdetix.director.parser;

import android.database.sqlite.SQLiteDatabase;

import com.galdetix.director.Control4;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.LightingScene;
import com.galdetix.director.data.Project;
import com.galdetix.director.device.ContactDevicesDevice;
import com.galdetix.director.device.DeviceFactory;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.DirectorSecurityCamera;
import com.galdetix.director.device.DirectorWakeupControls;
import com.galdetix.director.device.DirectorWebCam;
import com.galdetix.director.device.MyMoviesDevice;
import com.galdetix.director.device.NowPlayingDevice;
import com.galdetix.director.device.PoolDevicesDevice;
import com.galdetix.director.device.RadioStationsDevice;
import com.galdetix.director.device.TVChannelsDevice;
import com.galdetix.director.device.WeatherAppDevice;
import com.galdetix.director.device.WebCamerasDevice;
import com.galdetix.director.device.ZonesDevice;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public class GetDevicesParser extends ResponseParser {
	
	/**
	 * Thirteen consecutive ids above the int range that do not name project devices. In the
	 * listen, watch, comfort or security categories, any entry id at or above the first one is
	 * turned into a device built here rather than looked up.
	 */
	public static final long ORDERED_DEVICE_WATCH_CHANNELS = 4294966295L;
	public static final long ORDERED_DEVICE_WATCH_MOVIES = 4294966296L;
	public static final long ORDERED_DEVICE_LISTEN_BROWSE_CDS = 4294966297L;
	public static final long ORDERED_DEVICE_LISTEN_ZONES = 4294966298L;
	public static final long ORDERED_DEVICE_LISTEN_NOW_PLAYING = 4294966299L;
	public static final long ORDERED_DEVICE_LISTEN_STATIONS = 4294966300L;
	public static final long ORDERED_DEVICE_SECURITY_CAMERAS = 4294966301L;
	public static final long ORDERED_DEVICE_SECURITY_CONTACTS = 4294966302L;
	public static final long ORDERED_DEVICE_COMFORT_POOLS = 4294966303L;
	public static final long ORDERED_DEVICE_COMFORT_WAKEUP = 4294966304L;
	public static final long ORDERED_DEVICE_COMFORT_EXTRAS = 4294966305L;
	public static final long ORDERED_DEVICE_COMFORT_WEATHER= 4294966306L;
	public static final long ORDERED_DEVICE_WATCH_MOTORS = 4294966307L;

    public static final String TAG = "GetDeviceParser";

    /**
     * Hold the last id, name and version read from child elements. They are not cleared after an
     * entry, so each entry relies on its own child elements to replace them; an id of -1 means
     * there is no usable id.
     */
    private long _currentDeviceID;
    private String _currentDeviceName;
    private int _currentVersion;

    /**
     * Devices gathered by the general branch of didEndTag, recreated in didStartParsing;
     * didEndParsing registers them for events in the lights and blinds categories.
     */
    private Vector<DirectorDevice> _devices;
    /**
     * 0 until setDeviceCategory is called; a category that matches no branch sends entries to the
     * general project lookup.
     */
    private int _deviceCategory = 0;
    
    /**
     * Each provider's get() supplies the device object for one synthetic entry id.
     */
    @Inject private Provider<NowPlayingDevice> _nowPlayingProvider;
    @Inject private Provider<DirectorSecurityCamera> _securityCameraProvider;
	@Inject private Provider<WebCamerasDevice> _camerasProvider;
	@Inject private Provider<ContactDevicesDevice> _contactsProvider;
	@Inject private Provider<MyMoviesDevice> _myMoviesProvider;
	@Inject private Provider<ZonesDevice> _zonesProvider;
	@Inject private Provider<RadioStationsDevice> _radioStationsDeviceProvider;
	@Inject private Provider<TVChannelsDevice> _tvChannelsDeviceProvider;
    @Inject private Provider<DirectorWakeupControls> _wakeupProvider;
    @Inject private Provider<WeatherAppDevice> _weatherProvider;
    @Inject private Provider<PoolDevicesDevice> _poolsProvider;
	
	/**
	 * The id is narrowed to int for the project's scene loader; the scene is linked to the room
	 * only when it loaded and a room is known.
	 */
	private void addLightingScene(Project project, DirectorRoom room) {
        SQLiteDatabase db = _director.getProjectDatabase();
		LightingScene ls = project.loadLightingScene((int)_currentDeviceID, _currentDeviceName, _currentVersion, db);
        if(ls != null && room != null) {
            room.addLightingScene(ls.getId());
        }
	}

    @Override
    public void didEndParsing(XmlPullParser p) {
        try{
            // For lights and blinds, every collected device, including placeholders made for
            // unknown ids, is registered for events once and asked for fresh info before the
            // room's lights are recorded on the project.
            if(_deviceCategory == Control4.lightsDeviceCategory || _deviceCategory == Control4.blindDeviceCategory){  //device 1 or 17
                if(_devices != null && _devices.size() > 0){
                	for(DirectorDevice d : _devices){
                		if(d != null) {
                			if(!d.isRegisteredForEvents()) {
                				d.registerForEvents();
                			}
                			d.getUpdatedInfo();
                		}
                	}
                }
                DirectorProject proj = _director.getProject();
                DirectorRoom room = getRoom();
                if(room != null) {
               		proj.addRoomLights(room);
                }
            }else if(_deviceCategory == Control4.lightingScenesDeviceCategory || _deviceCategory == Control4.advancedLightingScenesDeviceCategory){
            	DirectorProject project = _director.getProject();
            	DirectorRoom room = getRoom();
                if(room != null) {
                    project.addRoomLightingScenes(room);
                }
            }else if(_deviceCategory == Control4.securityDeviceCategory){  //device 20
            	// For security, the room is told its device lists are complete.
            	DirectorRoom room = getRoom();
                if(room != null) {
                    room.deviceListsDone();
                }
            }
        } catch(Exception e) {
            logError(GetDevicesParser.class, e);
        }
        // The base class finishes first, then listeners are told the response is complete, even
        // when the category handling above threw.
        super.didEndParsing(p);
        notifyComplete();
    }

    @Override
    public void didEndTag(String name, XmlPullParser p) {
        try{
            if(name.equalsIgnoreCase("source")){
                // An id of -1 from an empty id element makes the entry be skipped.
                if(_currentDeviceID != -1){
                    Project project = _director.getProject();
                    DirectorRoom room = getRoom();
                    
                	if(_deviceCategory == Control4.lightingScenesDeviceCategory || _deviceCategory == Control4.advancedLightingScenesDeviceCategory) {
                		addLightingScene(project, room);
                	} else if(_deviceCategory == Control4.cameraDeviceCategory) {
                        DirectorDevice device = (DirectorDevice) project.deviceWithID((int)_currentDeviceID, true, _director.getProjectDatabase());
                        if(device != null){
                            String control = device.getControl();
                            if(control != null) {
                                if(control.equalsIgnoreCase("camera_ip_http")) {
                                    _director.getProject().loadCapabilities(device, _director.getProjectDatabase());
                                    room.addCamera((DirectorWebCam)device);
                                } else if(control.equalsIgnoreCase("camera")) {
                                    DirectorSecurityCamera cam = _securityCameraProvider.get();
                                    cam.setName(device.getName());
                                    cam.setId(device.getId());
                                	_director.getProject().loadCapabilities(cam, _director.getProjectDatabase());
                                	room.addCamera(cam);
                                }
                            }
                        }
                    } else if((_deviceCategory == Control4.listenDeviceCategory || _deviceCategory == Control4.watchDeviceCategory || _deviceCategory == Control4.comfortDeviceCategory || _deviceCategory == Control4.securityDeviceCategory)
                            && _currentDeviceID >= ORDERED_DEVICE_WATCH_CHANNELS){
                     	// An id in the range that matches none of the constants, or a wakeup entry
                     	// when the project has no wakeup controls, leaves device null and adds
                     	// nothing.
                     	DirectorDevice device = null;
                    	if(_currentDeviceID == ORDERED_DEVICE_WATCH_CHANNELS)
                    		device = _tvChannelsDeviceProvider.get();
                    	else if(_currentDeviceID == ORDERED_DEVICE_WATCH_MOVIES)
                    		device = _myMoviesProvider.get();
                    	else if(_currentDeviceID == ORDERED_DEVICE_LISTEN_STATIONS)
                    		device = _radioStationsDeviceProvider.get();
                    	else if(_currentDeviceID == ORDERED_DEVICE_LISTEN_ZONES)
                    		device = _zonesProvider.get();
                    	else if(_currentDeviceID == ORDERED_DEVICE_LISTEN_NOW_PLAYING) {
                    		device = _nowPlayingProvider.get();
                    	} else if(_currentDeviceID == ORDERED_DEVICE_LISTEN_BROWSE_CDS) {
                    		device = DeviceFactory.createDevice(null, "browse_cds", null, null, null);
						} else if(_currentDeviceID == ORDERED_DEVICE_SECURITY_CAMERAS) {
                    		device = _camerasProvider.get();
                    	} else if(_currentDeviceID == ORDERED_DEVICE_SECURITY_CONTACTS) {
                            // The three contact-based entries share one device type and differ
                            // only in the filter type set on it.
                            ContactDevicesDevice cddevice = _contactsProvider.get();
                            cddevice.setFilterType(4);
                            device = cddevice;
                        } else if(_currentDeviceID == ORDERED_DEVICE_COMFORT_POOLS) {
                            device = _poolsProvider.get();
                        } else if(_currentDeviceID == ORDERED_DEVICE_COMFORT_WAKEUP) {
                            device = (DirectorDevice)project.getWakeupControls();
                            // The agent comes without a name in the project; the entry's name is shown for it.
                            if (device != null && device.getName() == null) {
                                device.setName(_currentDeviceName);
                            }
                        } else if(_currentDeviceID == ORDERED_DEVICE_COMFORT_EXTRAS) {
                            ContactDevicesDevice cddevice = _contactsProvider.get();
                            cddevice.setFilterType(1);
                            device = cddevice;
                        } else if(_currentDeviceID == ORDERED_DEVICE_COMFORT_WEATHER) {
                            device = _weatherProvider.get();
                        } else if(_currentDeviceID == ORDERED_DEVICE_WATCH_MOTORS) {
                            ContactDevicesDevice cddevice = _contactsProvider.get();
                            cddevice.setFilterType(2);
                            device = cddevice;
                        }
                    	if(device != null && room != null) {
                    		room.addDevice(device, _deviceCategory);
                    		// The category mapping is keyed by the built device's own id, not by
                    		// the synthetic entry id.
                    		room.storeDeviceCategoryMapping(device.getId(), _deviceCategory, _director.getProjectDatabase());
                    	}
                    } else {
                        DirectorDevice device = (DirectorDevice) project.deviceWithID((int)_currentDeviceID, true, _director.getProjectDatabase());
                        if(device != null){
                        	if(room != null) {
                        		room.addDevice(device, _deviceCategory);
                        	}
                        }else{
                            device = new DirectorDevice();
                            device.setId((int)_currentDeviceID);
                        }
                        _devices.add(device);
                        if(room != null) {
                        	room.storeDeviceCategoryMapping((int)_currentDeviceID, _deviceCategory, _director.getProjectDatabase());
                        }
                    }
                }
            }else if(name.equalsIgnoreCase("id")){
                String value = _currentTextBuilder.toString();
                if(value != null && value.length() > 0){
                    _currentDeviceID = Long.parseLong(value);
                }else{
                    _currentDeviceID = -1;
                }
            }else if(name.equalsIgnoreCase("name")){
            	String value = _currentTextBuilder.toString();
            	if(value != null && value.length() > 0) {
            		_currentDeviceName = value;
            	} else {
            		_currentDeviceName = null;
            	}
            }else if(name.equalsIgnoreCase("item")){
                if(_currentDeviceID != -1){
                    DirectorProject project = _director.getProject();
                    DirectorRoom room = getRoom();
                	if(_deviceCategory == Control4.lightingScenesDeviceCategory || _deviceCategory == Control4.advancedLightingScenesDeviceCategory) {
                		addLightingScene(project, room);
                    } else {
                        logError(GetDevicesParser.class, "item tag for GetDevices that aren't lighting scenes?");
                    }
                }
            }else if(name.equalsIgnoreCase("version")){
            	String value = _currentTextBuilder.toString();
            	// An empty version element defaults to 1 here, while a response with no version
            	// element at all keeps the 0 set in didStartParsing.
            	if(value != null && value.length() > 0) {
            		_currentVersion = Integer.parseInt(value);
            	} else {
            		_currentVersion = 1;
            	}
            }
        } catch(Exception e) {
            logError(GetDevicesParser.class, e);
        }
        // Exceptions in the branches above are logged, so the base class always sees the end tag.
        super.didEndTag(name, p);
    }

    @Override
    public void didStartParsing(XmlPullParser p){
        try{
            super.didStartParsing(p);
            // A fresh list and a -1 id per response keep entries from an earlier parse from being
            // reused; the name and category keep their values.
            _devices = new Vector<>();
            _currentDeviceID = -1;
            _currentVersion = 0;
        } catch(Exception e) {
            logError(GetDevicesParser.class, e);
        }
    }

    @Override
    public void didStartTag(String name, XmlPullParser p){
        // Only these four elements collect text; item needs none because it reuses the values read
        // inside it.
        super.didStartTag(name, p);
        try{
            if(name.equalsIgnoreCase("source")){
                setParseCurrentTag(true);
            }else if(name.equalsIgnoreCase("id")){
                setParseCurrentTag(true);
            }else if(name.equalsIgnoreCase("name")){
                setParseCurrentTag(true);
            }else if(name.equalsIgnoreCase("version")){
            	setParseCurrentTag(true);
            }
        }catch(Exception e){
            logError(GetDevicesParser.class, e);
        }
    }

	public int getDeviceCategory() {
        return _deviceCategory;
    }

	public void setDeviceCategory(int deviceCategory) {
        this._deviceCategory = deviceCategory;
    }
}
