/*
 * Shared constants for the director client: numeric device category codes, event and response type
 * codes, media type strings, agent and capability identifiers, and service endpoints. As interface
 * fields each is implicitly public static final, and the primitive and string values are
 * compile-time constants, so they may be inlined into classes that read them; a changed value
 * reaches those classes only once they are recompiled. Groups reuse numbers, such as
 * onMediaDeviceAdded_ID at decimal 44 and MediaZoneRemovedResponseType at 0x002C, so a bare
 * integer only means something together with the group it is checked against.
 */
package com.galdetix.director;

/**
 * Device categories run from 0 to 20 without gaps, with 0 as the unknown category; the event IDs
 * after them are decimal and not in numeric order.
 */
public interface Control4 {
	
	/**
	 * A constant true, so code that tests it always takes the logging branch until the value is
	 * changed and its readers are recompiled.
	 */
	boolean DISPLAY_CAMERA_LOGGING = true;


	// Unknown device category
	int unknownDeviceCategory = 0;
	// Lights Device Category
	int lightsDeviceCategory = 1;
	// Comfort Device Category
	int comfortDeviceCategory = 2;
	// House Device Category
	int houseDeviceCategory = 3;
	// Listen Device Category
	int listenDeviceCategory = 4;
	// Watch Device Category
	int watchDeviceCategory = 5;
	// More Device Category
	int moreDeviceCategory = 6;
	// Listen or Watch Device Category
	int watchOrListenDeviceCategory = 7;
	// Music Device Category
	int musicDeviceCategory = 8;
	// Radio Device Category
	int radioDeviceCategory = 9;
	// Lighting Scenes Device Category
	int lightingScenesDeviceCategory = 10;
	// Advanced Lighting Scenes Device Category
	int advancedLightingScenesDeviceCategory = 11;
	// TV Device Category
	int tvDeviceCategory = 12;
	// Movie Device Category
	int movieDeviceCategory = 13;
	// Pool Device Category
	int poolDeviceCategory = 14;
	// Thermostat Device Category
	int thermostatDeviceCategory = 15;
	// Camera Device Category
	int cameraDeviceCategory = 16;
	// Blind Device Category
	int blindDeviceCategory = 17;
	// Contact Relay Device Category
	int contactRelayDeviceCategory = 18;
    // Plugin Module Category
    int moduleDeviceCategory = 19;
    //Security Device Category
    int securityDeviceCategory = 20;

	// OnVariableChangedEvent_ID
	int onVariableChangedEvent_ID = 38;
	// OnDataToUIEvent_ID
	int onDataToUIEvent_ID = 32;
	// OnPIPEvent_ID
	int onPipEvent_ID = 6;
	
	// onAddedToPlaylist
	int onSongAddedToPlaylist_ID = 28;
	// onRemovedFromPlaylist
	int onSongRemovedFromPlaylist_ID = 29;
	
	// onProjectLoadedEvent_ID
	int onProjectLoadedEvent_ID = 5;
	// onProjectNewEvent_ID 
	int onProjectNewEvent_ID = 4;
	
	// Data Model events
	int onMediaInfoAdded_ID = 24;
	/**
	 * The media data events continue onMediaInfoAdded_ID with 25 to 27, while the device and zone
	 * events jump to 44 and 45, then 69, then 66 to 68, so these IDs form no contiguous range.
	 */
	int onMediaInfoModified_ID = 25;
	int onMediaInfoRemovedFrom_ID = 26;
	int onMediaDataRemoved_ID = 27;
    int onMediaDeviceAdded_ID = 44;
    int onMediaDeviceRemoved_ID = 45;
    int onMediaDeviceChanged_ID = 69;
    int onZoneAdded_ID = 66;
    int onZoneRemoved_ID = 67;
    int onZoneChanged_ID = 68;

	// Device media types
	String songMediaType = "SONG";
	/**
	 * Media types are upper-case tokens; the audio and video broadcast types extend BROADCAST with
	 * a suffix, so a prefix test on BROADCAST matches all three.
	 */
	String movieMediaType = "MOVIE";
	String internetMediaType = "INTERNET_MEDIA";
	String iPodSongMediaType = "IPODSONG";
	String mediaServiceType = "GENERIC_MEDIA";
	String broadcastMediaType = "BROADCAST";
	String broadcastAudioMediaType = "BROADCAST_AUDIO";
	String broadcastVideoMediaType = "BROADCAST_VIDEO";
	
	/**
	 * Decimal 77 equals 0x004D, a value the hexadecimal response codes below leave unassigned.
	 */
	int OnSystemUpdateStartedType = 77;
	
	/**
	 * Agent identifiers lie in the 100000s, above every category, event and response code in this
	 * interface, so they cannot coincide with those groups.
	 */
	int TimerAgent_ID = 100120;
	int Scheduler_ID = 100100;
	int WakeUpAgent_ID = 100104;
	int LightingScenes_ID = 100102;
	int CustomButtons_ID = 100111;
	int DigitalAudioPlayer_ID = 100002;
	
	/**
	 * Device ID paired with the Project-* capability names below; the database version uses the
	 * neighbouring ID 34347711 with its own name.
	 */
	int ProjectInfoCapabilityDeviceID = 34347712;
	String ProjectZipCapability = "Project-Zip";
	String ProjectDefaultTempScaleCapability = "Project-TemperatureScale";
	String ProjectLatitudeCapability = "Project-Latitude";
	String ProjectLongitudeCapability = "Project-Longitude";
	String ProjectNameCapability = "Project-Name";
	String Project24HourFormat = "Project-24HourFormat";
	
	int DatabaseVersionCapabilityDeviceID = 34347711;
	String DatabaseVersionCapabilityName = "Database-Version";
	/**
	 * A string, whereas CompatibleDBVersion is the int 4, so a numeric comparison needs the text
	 * parsed first, and Integer.parseInt rejects Unknown with a NumberFormatException.
	 */
	String UnknownDBVersion = "Unknown";
	int CompatibleDBVersion = 4;
	
	int RemoteAccessAgent_ID = 100117;
	
	/**
	 * Capability names mix spaced forms such as Device State with hyphenated ones such as
	 * Device-Driver, so each must be matched exactly as written.
	 */
	String DeviceCapabilityXML = "Full Capabilities";
	String NavigatorCategoryCapability = "Navigator-Category";
	String DeviceStateCapability = "Device State";
	String DeviceDriverCapability = "Device-Driver";
	String DeviceDriverNameCapability = "Device-Driver-Name";
	
	String ManufactureId = "YOUR_MANUFACTURE_ID";
	
	/** Client registration **/
	boolean ShouldAuthenticateDevice = false;
	String RegDeviceRequestWebService = "https://mobile.vendor.example/app/device.php";

	String GetIntroVideoURLWebService = "http://mobile.vendor.example/app/app.php";
	String licensingWebServiceURL = "https://services.vendor.example/Security/v1_0/Reporting.asmx?wsdl";
	
	/** All songs **/
	String AllSongsId = "12341234";
	
	
	/**
	 * Response and event type codes are hexadecimal and listed out of numeric order, for example
	 * ProjectUpdatedEventType 0x0003 after GetVariableResponseType 0x0004; within this block each
	 * value from 0x0000 to 0x004f appears at most once, with zero as the unknown type.
	 */
	int UnknownResponseType = 0x0000;
	int GetDirectorVersionResponseType = 0x0001;
	int GetProjectResponseType = 0x0002;
	int GetVariableResponseType = 0x0004;
	int ProjectUpdatedEventType = 0x0003;
	
	int OnVariableChangedEventType = 0x0005;
	int  GetBindingsByDeviceResponseType= 0x0009 ;
	int  GetThermostatDevicesResponseType= 0x000A ;  
	int  GetNetworkBindingsResponseType= 0x000B ;  
	int  GetListenDevicesResponseType= 0x000D ;  
	int  GetWatchDevicesResponseType= 0x000E ;  
	int  GetPlaylistsResponseType= 0x000F ;  
	int  GetPlaylistResponseType= 0x0010 ;  
	int  GetTracksResponseType= 0x0011 ;  
	int  GetSongResponseType= 0x0012 ;  
	int  GetArtistsResponseType= 0x0013 ;  
	int  GetArtistAlbumsResponseType= 0x0014;  
	int  GetAlbumLookupMapResponseType= 0x0015 ;  
	int  GetAlbumsResponseType= 0x0016 ;  
	int  GetDetailedAlbumsResponseType= 0x0017 ;  
	int  GetAlbumResponseType= 0x0018 ;  
	int  GetGenresResponseType= 0x0019 ;  
	int  GetGenreArtistsResponseType= 0x001A ;  
	int  GetGenreArtistAlbumsResponseType= 0x001B ;  
	int  AddSongListResponseType= 0x001C ;  
	int  GetQueueInfoResponseType= 0x001D ;  
	int  GetMoviesResponseType= 0x001E ;  
	int  GetMovieResponseType= 0x001F ;  
	int  GetMovieRatingsResponseType= 0x0020 ;  
	int  GetMovieGenresResponseType= 0x0021;  
	int  GetMovieActorsResponseType= 0x0022 ;  
	int  GetMovieDirectorsResponseType= 0x0023 ;  
	int  GetRadioStationsResponseType= 0x0026 ;  
	/**
	 * The three media list codes run 0x0026, 0x0025, 0x0024 from top to bottom, the reverse of
	 * their numeric order.
	 */
	int  GetTVChannelsResponseType= 0x0025 ;  
	int  GetMediaAvailableResponseType= 0x0024 ;  
	int  GetWakeupScenesResponseType= 0x0027;  
	int  GetRoomWakeupSettingsResponseType= 0x0028 ;
	int  GetZonesResponseType= 0x0029 ;
	int  MediaZoneAddedResponseType= 0x002A ;
	int  MediaZoneChangedResponseType= 0x002B ;
	int  MediaZoneRemovedResponseType= 0x002C ;
	/**
	 * The licensing pair is reversed as well: identify is 0x002E and authenticate 0x002D.
	 */
	int  IdentifyLicensedDeviceResponseType= 0x002E ;
	int  AuthenticateLicensedDeviceResponseType= 0x002D ;
	
	int  GetCommonNameResponseType= 0x002f ;
	int  GetThermostatsResponseType= 0x0030 ;
	int  GetMusicDevicesResponseType= 0x0031 ;
	int  GetRadioDevicesResponseType= 0x0032 ;
	int  GetTVDevicesResponseType= 0x0033 ;
	int  GetMovieDevicesResponseType= 0x0034 ;
	int  GetPoolDevicesResponseType= 0x0035 ;
	int  GetBlindDevicesResponseType= 0x0036 ;
	int  GetContactRelayDevicesResponseType= 0x0037 ;
	
	int  GetLightDevicesResponseType= 0x0038 ;
	
	int  GetLightingScenesResponseType= 0x0039 ;
	int  GetAllLightingScenesResponseType= 0x003a ;
	int  GetAdvancedLightingScenesResponseType= 0x003b ;
	
	/**
	 * Codes resume at 0x0049 after 0x003b; the range 0x003c to 0x0048 is assigned further down.
	 */
	int GetAccessInfoResponseType= 0x0049;
	int GetOnPipResponseType= 0x004a;
	int GetOnProjectVersionChangeResponseType= 0x004b;
	
	int GetDeviceIdResponseType= 0x004c;
	
	int GetComfortDevicesResponseType= 0x004e;
	
	int GetSecurityDevicesResponseType = 0x004f;
	
	/**
	 * These fill gaps left in the first part of the block: 0x0006 to 0x0008 and 0x000C.
	 */
	int  SendToDeviceResponseType= 0x000C ;
	int  OnDataToUIEventType= 0x0006 ;
	int  OnAliveEventType= 0x0007 ;
	int  OnDeviceOfflineEventType= 0x0008 ;
	
	int  GetLocalAddressResponseType= 0x003c ;
	
	int  GetBoundProtocolDeviceIdResponseType= 0x003d ;
	
	int GetMediaInfoAddedResponseType = 0x003e;
	int GetMediaInfoModifiedResponseType = 0x003f;
	int GetMediaDataRemovedResponseType = 0x0040;
	int GetMediaRemovedFromDeviceResponseType = 0x0041;
	int GetSongLinkedToAlbumResponseType = 0x0042;
	int GetSongRemovedFromAlbumResponseType = 0x0043;
	
	int GetMediaDeviceAddedResponseType = 0x0044;
	int GetMediaDeviceRemovedResponseType = 0x0045;
	int GetMediaDeviceChangedResponseType = 0x0046;

	int GetSongAddedToPlaylistResponseType = 0x0047;
	int GetSongRemovedFromPlaylistResponseType = 0x0048;

	
}
