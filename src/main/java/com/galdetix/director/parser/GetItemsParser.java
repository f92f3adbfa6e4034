/*
 * Streams an XML items response through pull-parser callbacks and writes sites, buildings, floors,
 * rooms, devices, proxy devices, system components and per-device capabilities into the project
 * SQLite database. parse opens one transaction around super.parse, and the tag callbacks below
 * write through the shared _database and lazily compiled insert statements, which parse closes in
 * its finally block. didStartTag decides per tag whether its text is collected and pushes a fresh
 * map for each item element, didFindText puts trimmed text into that map under the last started
 * tag name, and didEndTag acts on what was gathered. updateFromCurrentItemType uses each item's
 * numeric type to point a per-kind slot (room, device, proxy device and so on) at the item's map,
 * so an enclosing room or proxy is still reachable while a nested item is handled. didEndParsing
 * adds project-wide values such as name, clock format, zip code, coordinates and temperature scale
 * as capability rows under fixed ids.
 */
package com.galdetix.director.parser;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import intercom.logging.IntercomLogFormat;

import com.galdetix.director.R;
import com.galdetix.director.device.DeviceFactory;
import com.galdetix.util.Ln;
import com.galdetix.util.StringUtil;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * We are going to use this parser for discover more than just the items of a
 * project. We will also look out for devices' capabilities.
 */
@SuppressWarnings("boxing")
public class GetItemsParser extends ResponseParser {

	/**
	 * Log tag used when the closing envelope tag is reached.
	 */
	private static final String TAG = "GetItemsParser";
	private static final boolean TRACE = false;

	/**
	 * Parses the text of each room's state tag; its hidden flag is read when that room's row is
	 * written. It is injected, replaced with a directly built instance by clear(), or set through
	 * setRoomStateParser.
	 */
	@Inject private RoomStateXMLParser _roomStateParser;
	/**
	 * Used only to load string resources for the progress messages.
	 */
	@Inject private Application _context;
	
	/**
	 * Set by parse from the director; while it is null every database block below is skipped. It
	 * is also the lock object for all statement use.
	 */
	private SQLiteDatabase _database = null;

	// keep track of what element we are currently in, that way, when we get the text for an 
	// element, we know what variable to put the text in.  set to NULL once its text was handled.
	private String _currentElementName = null;

	// keep track of an item when parsing.
	private HashMap<String, String> _currentItem = null;
	/**
	 * Mirrors the nesting of item elements: didStartTag pushes a new map and didEndTag pops it,
	 * and the top of the stack is _currentItem.
	 */
	private Stack<HashMap<String, String>> _currentItemsStack = new Stack<HashMap<String,String>>();
	/**
	 * These per-kind slots are assigned from _currentItem in updateFromCurrentItemType, so they
	 * refer to the same map objects that are on the stack. Calling clear() on a slot empties that
	 * shared map.
	 */
	private HashMap<String, String> _currentSite = null;
	private HashMap<String, String> _currentBuilding = null;
	private HashMap<String, String> _currentFloor = null;
	private HashMap<String, String> _currentRoom = null;
	private HashMap<String, String> _currentDevice = null;
	private HashMap<String, String> _currentProxyDevice = null;
	private HashMap<String, String> _currentAgent = null;

	/**
	 * Maps each capability child tag name to its text; it is cleared when a capabilities block
	 * starts and again when it ends.
	 */
	private HashMap<String, String> _currentCapabilities = null;
	/**
	 * Name of the last child tag started inside capabilities, used as the key when that tag's text
	 * arrives at its end tag.
	 */
	private String _currentCapability = null;
	/**
	 * Rebuilt XML of the current capabilities block, starting with "<capabilities>" and growing
	 * with each child's start tag, attributes, text and end tag; it is stored as the "Full
	 * Capabilities" row.
	 */
	private StringBuilder _deviceCapabilitiesXML = null;
	/**
	 * True between the start and end of capabilities. While set, every tag is treated as
	 * cared-about and item tags are neither pushed nor popped.
	 */
	private boolean _parsingCapabilities = false;

	/**
	 * Buffer for the current room's state text, reused across rooms by resetting its length.
	 */
	private StringBuilder _roomStateXML = null;
	private StringBuilder _deviceStateXML = null;
	/**
	 * True between the start and end of navigator_categories; only then are category tags
	 * collected into _navigatorCategories.
	 */
	private boolean _parsingNavigatorCategories = false;
	private Vector<String> _navigatorCategories = null;

	/**
	 * Set when a skipped section (irsection, states and the like) starts. While set, start and
	 * text callbacks return at once and end callbacks return early, until an end tag whose name
	 * equals _parsingIgnoreUntilTag exactly; the first such end tag ends the skip.
	 */
	private boolean _parsingIgnoreCurrent = false;
	private String _parsingIgnoreUntilTag = null;
	/**
	 * Tag names worth handling; a null lookup means the tag is passed straight to the superclass
	 * unless capabilities or categories are being read. It is filled at each didStartParsing.
	 */
	private final HashMap<String, Boolean> _tagsWeCareAbout = new HashMap<String, Boolean>();

	/**
	 * Maps a proxy's name attribute to its text; rebuilt at the start of each proxies block.
	 */
	private HashMap<String, String> _proxies;
	private String _currentProxiesName;
	private String _currentProxiesId;

	// item types
	public static final int ROOT_TYPE = 1;
	/**
	 * Each code is compared with the integer parsed from an item's type text; ROOT_TYPE marks the
	 * project item, whose name becomes _projectName.
	 */
	public static final int SITE_TYPE = 2;
	public static final int BUILDING_TYPE = 3;
	public static final int FLOOR_TYPE = 4;
	public static final int ROOM_TYPE = 5;
	public static final int DEVICE_TYPE = 6;
	public static final int PROXY_DEVICE_TYPE = 7;
	public static final int ROOM_DEVICE_TYPE = 8;
	public static final int SYSTEM_COMPONENT_TYPE = 9;

	// this is the device's driver file name.
	private String _currentDeviceDriver = null;

	// this is the driver file name.  this could be different from the 
	// device name since it's possible to change the driver and add
	// an override.
	private String _currentDeviceDriverName = null;
	/**
	 * Trimmed, newline-free text of the last control tag, written as device_control and reset to
	 * null after each device or proxy device is handled.
	 */
	private String _currentControl = null;

	// name of project.
	private String _projectName = null;

	// 24 hour format for the project
	private boolean _is24HourFormat = false;

	// zip code
	private String _zipCode = null;

	/**
	 * Kept as raw text; didEndParsing turns a missing value into an empty string before writing
	 * it.
	 */
	private String _latitude = null;
	private String _longitude = null;

	// the default temperature scale
	private String _defaultTempScale = null;

	// a content value set incase inserting into a table that doesn't have special insert methods
	private ContentValues _contentValues = new ContentValues();

	// a compiled statement to use when storing new device capabilities into the DB.
	private SQLiteStatement _deviceCapabilityInsertStmt = null;
	/**
	 * Both statements are compiled at first use, reused with clearBindings, and closed and nulled
	 * in parse's finally block.
	 */
	private SQLiteStatement _deviceInsertStmt = null;
	private SQLiteStatement _roomInsertStmt = null;
	
	/**
	 * True inside devicedata, where name, id, type and config_data_file text is not captured, so
	 * nested values cannot overwrite the item's own fields.
	 */
	private boolean _isParsingSubItemInfo = false;
	/**
	 * Request type. A value of 1 skips inserting devices, proxies, floors, buildings and sites and
	 * switches rooms to a hidden-flag update; a value with all four low bits set counts as a
	 * complete parse.
	 */
	private int _filter;
	/**
	 * When false, parse does not show the final progress message or call didParseProjectItems on
	 * the director.
	 */
	private boolean _isFinalProjectParser = true;
	/**
	 * True between the start and end of proxies; it also stops didFindText from writing text into
	 * the current item.
	 */
	private boolean _isParsingProxies = false;

	// indicates the project version number.
	private int projectVersionNumber = -1;
	// set once the whole response was parsed with all item types;
	// only then is the project version stored.
	private boolean _parsingCompleted = false;

	// a helper to strip the file extension (.c4z, .c4i, etc.)
	// from the string
	private String StripFileExtension(String configString) {

		// Null becomes an empty string because the result is passed to SQLiteStatement.bindString,
		// which rejects null.
		if (configString == null) {
			return "";
		}
		
		// Only the last dot counts: "lights.c4z" gives "lights", "a.b.c4i" gives "a.b", "noext" is
		// returned unchanged and ".hidden" gives an empty string.
		int extensionOffset = configString.lastIndexOf('.');
		if (extensionOffset < 0){
			return configString;
		}
		
		return configString.substring(0, extensionOffset);
	}
	
	/**
	 * Fills _tagsWeCareAbout; since put only overwrites the same key with the same value, calling
	 * it once per parse causes no duplicates.
	 */
	private void setupTagsWeCareAbout()
	{
		try {
			_tagsWeCareAbout.put("capabilities", true);
			_tagsWeCareAbout.put("state", true);
			_tagsWeCareAbout.put("name", true);
			_tagsWeCareAbout.put("id", true);
			_tagsWeCareAbout.put("type", true);
			_tagsWeCareAbout.put("proxy", true);
			_tagsWeCareAbout.put("navigator_categories", true);
			_tagsWeCareAbout.put("category", true);
			_tagsWeCareAbout.put("driver", true);
			_tagsWeCareAbout.put("control", true);
			_tagsWeCareAbout.put("use_24hour_clock", true);
			_tagsWeCareAbout.put("zipcode", true);
			_tagsWeCareAbout.put("latitude", true);
			_tagsWeCareAbout.put("longitude", true);
			_tagsWeCareAbout.put("scale", true);
			_tagsWeCareAbout.put("item", true);
			_tagsWeCareAbout.put("irsection", true);
			_tagsWeCareAbout.put("search_types", true);
			_tagsWeCareAbout.put("states", true);
			_tagsWeCareAbout.put("serialsection", true);
			_tagsWeCareAbout.put("devicedata", true);
			_tagsWeCareAbout.put("connections", true);
			_tagsWeCareAbout.put("config_data_file", true);
			_tagsWeCareAbout.put("proxies", true);
			_tagsWeCareAbout.put("LicensedDeviceGuid", true);
			_tagsWeCareAbout.put("project_version", true);
		}
		catch (Exception e) {
			logError(GetItemsParser.class, e, "setupTabsWeCareAbout()");
		}
	}

	/**
	 * Resets item, capability, state and ignore tracking and swaps in a new room state parser so
	 * no hidden flag carries over. Project values such as name, zip code, coordinates, scale and
	 * version, and _filter, are left as they are.
	 */
	public void clear()
	{
		_currentItem = null;
		_currentItemsStack = new Stack<HashMap<String,String>>();
		_currentSite = null;
		_currentBuilding = null;
		_currentFloor = null;
		_currentDevice = null;
		_currentProxyDevice = null;
		_currentAgent = null;
		_currentCapabilities = null;
		_currentCapability = null;
		_deviceCapabilitiesXML = null;
		_roomStateXML = null;
		_roomStateParser = new RoomStateXMLParser();
		_deviceStateXML = null;
		_currentCapability = null;
		_navigatorCategories = null;
		_currentDeviceDriver = null;
		_currentDeviceDriverName = null;
		_currentControl = null;
		setParseCurrentTag(false);
		_parsingIgnoreCurrent = false;
		_parsingIgnoreUntilTag = null;
		_contentValues = new ContentValues();        
	}

	/**
	 * Returns the current item's type as an int, or -1 when there is no current item, a section is
	 * being skipped, the type text is missing or empty, or it is not numeric. For example "6"
	 * gives 6, while "x" gives -1 and is logged.
	 */
	protected int currentParsingType() 
	{
		int result = -1;

		if (_currentItem != null && !_parsingIgnoreCurrent) 
		{
			String typeString = _currentItem.get("type");
			
			if (typeString != null && typeString.length() > 0) 
			{
				try {
					result = Integer.parseInt(typeString);
				}
				catch (NumberFormatException nfe) {
					logError(GetItemsParser.class, nfe);
				}
			}
		}

		return result;
	}

	/**
	 * Writes the project-level values gathered during the parse into the capabilities table after
	 * the superclass finishes its own end handling.
	 */
	@Override
	public void didEndParsing(XmlPullParser parser) 
	{
		super.didEndParsing(parser);
		
		// Nothing is written without a database; every row below goes through the shared
		// capability statement under the database lock.
		if (_database != null) {
			synchronized (_database) {
				// whack in some misc values to the capabilities table. First we add the database 
				// version to the DB.  The id of the device is 34347711, the project values use 
				// 34347712, so they can be told apart from real device ids.
				if (_deviceCapabilityInsertStmt == null) {
					// Compiled here if no device capability was inserted earlier in this parse.
					_deviceCapabilityInsertStmt = _database.compileStatement(
							"insert into capabilities (device_id, capability, capability_value) values (?,?,?)");
				}
				else {
					_deviceCapabilityInsertStmt.clearBindings();
				}

				_deviceCapabilityInsertStmt.bindLong(1, 34347711L);
				_deviceCapabilityInsertStmt.bindString(2, "Database-Version");
				_deviceCapabilityInsertStmt.bindLong(3, 4L);

				long insertValue = _deviceCapabilityInsertStmt.executeInsert();
				if (insertValue < 0) {
					logError(GetItemsParser.class, "Unable to insert Database Version capability into the DB.  " + insertValue);
				}
				
				// add the project name
				String projectString = (_projectName == null) ? "" : _projectName.replaceAll("\n", "");
				// No clearBindings is needed between these project rows, because all three
				// parameters are bound again before each executeInsert and replace the earlier
				// values.
				_deviceCapabilityInsertStmt.bindLong(1, 34347712L);
				_deviceCapabilityInsertStmt.bindString(2, "Project-Name");
				_deviceCapabilityInsertStmt.bindString(3, projectString);

				insertValue = _deviceCapabilityInsertStmt.executeInsert();
				if (insertValue < 0) {
					logError(GetItemsParser.class, "Unable to insert the project name into the DB.  " + insertValue);
				}
				
				// add the 24hour format 
				boolean is24HourFormat = _is24HourFormat;
				// The flag is stored as text, so the row holds "true" or "false".
				_deviceCapabilityInsertStmt.bindLong(1, 34347712L);
				_deviceCapabilityInsertStmt.bindString(2, "Project-24HourFormat");
				_deviceCapabilityInsertStmt.bindString(3, Boolean.toString(is24HourFormat));
				
				insertValue = _deviceCapabilityInsertStmt.executeInsert();
				if (insertValue < 0) {
					logError(GetItemsParser.class, "Unable to insert the project 24 hour clock setting into the DB.  " + insertValue);
				}
				
				// now set the zip code 
				String zipCode = (_zipCode == null) ? "" : _zipCode;
				// A missing zip code is written as an empty string.
				_deviceCapabilityInsertStmt.bindLong(1, 34347712L);
				_deviceCapabilityInsertStmt.bindString(2, "Project-Zip");
				_deviceCapabilityInsertStmt.bindString(3, zipCode);

				insertValue = _deviceCapabilityInsertStmt.executeInsert();
				if (insertValue < 0) {
					logError(GetItemsParser.class, "Unable to insert the project zip code into the DB.  " + insertValue);
				}

				// The field itself is overwritten with an empty string, so later reads also see ""
				// instead of null.
				if (_latitude == null) {
					_latitude = "";
				}
				// and set the latitude
				_deviceCapabilityInsertStmt.bindLong(1, 34347712L);
				_deviceCapabilityInsertStmt.bindString(2, "Project-Latitude");
				_deviceCapabilityInsertStmt.bindString(3, _latitude);

				insertValue = _deviceCapabilityInsertStmt.executeInsert();
				if (insertValue < 0) {
					logError(GetItemsParser.class, "Unable to insert the project latitude into the DB.  " + insertValue);
				}

				if (_longitude == null) {
					_longitude = "";
				}
				// and set the longitude
				_deviceCapabilityInsertStmt.bindLong(1, 34347712L);
				_deviceCapabilityInsertStmt.bindString(2, "Project-Longitude");
				_deviceCapabilityInsertStmt.bindString(3, _longitude);

				insertValue = _deviceCapabilityInsertStmt.executeInsert();
				if (insertValue < 0) {
					logError(GetItemsParser.class, "Unable to insert the project longitude into the DB.  " + insertValue);
				}

				// A project with no scale tag is written with the default "F".
				if (_defaultTempScale == null) {
					_defaultTempScale = "F";
				}
				// and the temperature scale
				_deviceCapabilityInsertStmt.bindLong(1, 34347712L);
				_deviceCapabilityInsertStmt.bindString(2, "Project-TemperatureScale");
				_deviceCapabilityInsertStmt.bindString(3, _defaultTempScale);

				insertValue = _deviceCapabilityInsertStmt.executeInsert();
				if (insertValue < 0) {
					logError(GetItemsParser.class, "Unable to insert the project temperature scale into the DB.  " + insertValue);
				}				
			}
		}
	}

	/**
	 * Dispatches on the closing tag name: a capabilities end writes the device's capability rows,
	 * an item end writes that item's row and pops the stack, and simple tags copy their text into
	 * fields. Any exception is logged and the superclass is still called at the end.
	 */
	@Override
	public void didEndTag(String tagName, XmlPullParser parser) 
	{ 
		try 
		{
			// end of the whole response
			if (tagName.equalsIgnoreCase("c4soap"))
			{
				// This check comes before the skip test, so the end of the response is noticed
				// even while a section is being skipped.
				Ln.w(TAG, "Project parsing complete with filter: " + _filter);
				// parsing is only complete when all item types were requested.
				if ((_filter & 0xf) == 15) {
					_parsingCompleted = true;
				}
			}

			// if we are ignoring something, don't bother with this.
			if (_parsingIgnoreCurrent) 
			{
				// This compare is case-sensitive, unlike the equalsIgnoreCase checks elsewhere.
				if (tagName.equals(_parsingIgnoreUntilTag)) {
					_parsingIgnoreCurrent = false;
				}
				// Returning here also skips the final super.didEndTag for tags inside a skipped
				// section.
				return;
			}

			// Ignore tags we don't care about anywhere.
			if (!_parsingCapabilities && !_parsingNavigatorCategories && _tagsWeCareAbout.get(tagName) == null) 
			{
				// Returns early so the superclass is called only once for this tag.
				super.didEndTag(tagName, parser);
				return;
			}

			// capabilities
			if (tagName.equalsIgnoreCase("capabilities")) 
			{
				// if we are parsing a device, then store its capabilities in the DB.
				boolean isParsingDevice = isParsingDevice();
				// Only device and proxy device items get capability rows; a capabilities block
				// inside any other item is just reset below.
				boolean isParsingProxyDevice = isParsingProxyDevice();

				if (isParsingDevice || isParsingProxyDevice) 
				{
					String deviceID = null;
					
					// The device's own id is preferred; the proxy device id is used when the
					// current item is a proxy device or the device has no id. For example, a type
					// 6 item with id "120" stores rows under 120.
					if (isParsingDevice && _currentDevice != null) {
						deviceID = _currentDevice.get("id");
					}

					if ((isParsingProxyDevice || deviceID == null) && _currentProxyDevice != null) {
						deviceID = _currentProxyDevice.get("id");
					}

					if (deviceID != null && deviceID.length() > 0) 
					{ 
						// _currentCapabilities is non-null here because the capabilities start tag
						// created it.
						for (String capability : _currentCapabilities.keySet()) 
						{
							String value = _currentCapabilities.get(capability);

							// skip capabilities with no value
							if ((value != null) && (value.length() != 0) && (_database != null))
							{										
								// save off the capabilities as we go.
								synchronized (_database) {
									if (_deviceCapabilityInsertStmt == null) {
										_deviceCapabilityInsertStmt = _database.compileStatement(
												"insert into capabilities (device_id, capability, capability_value) values (?,?,?)");
									}
									else {
										_deviceCapabilityInsertStmt.clearBindings();
									}
									
									// A non-numeric id throws NumberFormatException, which the
									// catch at the end of this method logs; the rest of this
									// branch is then skipped.
									_deviceCapabilityInsertStmt.bindLong(1, Integer.parseInt(deviceID));
									_deviceCapabilityInsertStmt.bindString(2, capability);
									_deviceCapabilityInsertStmt.bindString(3, value);
									
									long insertValue = _deviceCapabilityInsertStmt.executeInsert();
									if (insertValue < 0) {
										logError(GetItemsParser.class, "Unable to insert capability " + capability + " into the DB.  " + insertValue);
									}
								}
							}
						}

						//	Add the full capabilities to the database (as XML).
						if (_deviceCapabilitiesXML.length() != 0) 
						{
							// add the capabilities tag as well.
							_deviceCapabilitiesXML.append("</capabilities>");

							// The closing tag is added only now, so the stored text is one
							// complete capabilities element.
							if (_database != null) {
								synchronized (_database) {
									if (_deviceCapabilityInsertStmt == null) {
										_deviceCapabilityInsertStmt = _database.compileStatement(
												"insert into capabilities (device_id, capability, capability_value) values (?,?,?)");
									}
									else {
										_deviceCapabilityInsertStmt.clearBindings();
									}
									
									_deviceCapabilityInsertStmt.bindLong(1, Integer.parseInt(deviceID));
									_deviceCapabilityInsertStmt.bindString(2, "Full Capabilities");
									_deviceCapabilityInsertStmt.bindString(3, _deviceCapabilitiesXML.toString());
									
									long insertValue = _deviceCapabilityInsertStmt.executeInsert();
									if (insertValue < 0) {
										logError(GetItemsParser.class, "Unable to insert full device capabilities XML into the DB.  " + insertValue);
									}
								}
							}
						}

						// and Navigator Categories too.
						if ((_navigatorCategories != null) && !_navigatorCategories.isEmpty() && (_database != null)) 
						{
							// One row per category, so a device listed under two categories gets
							// two "Navigator-Category" rows.
							for (String category : _navigatorCategories) 
							{
								// if we are storing the capabilities, then add the category capability too.
								synchronized (_database) {
									if (_deviceCapabilityInsertStmt == null) {
										_deviceCapabilityInsertStmt = _database.compileStatement(
												"insert into capabilities (device_id, capability, capability_value) values (?,?,?)");
									}
									else {
										_deviceCapabilityInsertStmt.clearBindings();
									}
									
									_deviceCapabilityInsertStmt.bindLong(1, Integer.parseInt(deviceID));
									_deviceCapabilityInsertStmt.bindString(2, "Navigator-Category");
									_deviceCapabilityInsertStmt.bindString(3, category);

									long insertValue = _deviceCapabilityInsertStmt.executeInsert();
									if (insertValue < 0){
										logError(GetItemsParser.class, "Unable to insert navigator capability " + category + " for device " + deviceID + " into the DB.  " + insertValue);
									}
								}
							}
						}

						// and the driver.
						if ((_currentDeviceDriver != null) && (_currentDeviceDriver.length() != 0) && (_database != null))
						{
							// if we are storing the capabilities, then add the driver file name too.
							synchronized (_database) {
								// The driver file name comes from the text of the last driver tag.
								if (_deviceCapabilityInsertStmt == null) {
									_deviceCapabilityInsertStmt = _database.compileStatement(
											"insert into capabilities (device_id, capability, capability_value) values (?,?,?)");
								}
								else {
									_deviceCapabilityInsertStmt.clearBindings();
								}
								
								_deviceCapabilityInsertStmt.bindLong(1, Integer.parseInt(deviceID));
								_deviceCapabilityInsertStmt.bindString(2, "Device-Driver");
								_deviceCapabilityInsertStmt.bindString(3, _currentDeviceDriver);
								
								long insertValue = _deviceCapabilityInsertStmt.executeInsert();
								if (insertValue < 0) {
									logError(GetItemsParser.class, "Unable to insert device driver capability into the DB.  " + insertValue);
								}
							}
						}

						// as well as the driver name.
						if ((_currentDeviceDriverName != null) && (_currentDeviceDriverName.length() != 0) && (_database != null))
						{
							// if we are storing the capabilities, then add the driver name too.
							synchronized (_database) {
								// The driver name comes from the name attribute recorded when the
								// driver tag started.
								if (_deviceCapabilityInsertStmt == null) {
									_deviceCapabilityInsertStmt = _database.compileStatement(
											"insert into capabilities (device_id, capability, capability_value) values (?,?,?)");
								}
								else {
									_deviceCapabilityInsertStmt.clearBindings();
								}
								
								_deviceCapabilityInsertStmt.bindLong(1, Integer.parseInt(deviceID));
								_deviceCapabilityInsertStmt.bindString(2, "Device-Driver-Name");
								_deviceCapabilityInsertStmt.bindString(3, _currentDeviceDriverName);
								
								long insertValue = _deviceCapabilityInsertStmt.executeInsert();
								if (insertValue < 0) {
									logError(GetItemsParser.class, "Unable to insert device driver name capability into the DB.  " + insertValue);
								}
							}
						}
					}
				}
				// We no longer care about parsing capabilities. That way when 
				// we start parsing a new capability, we replace the old one.
				_currentCapabilities.clear();

				// Clearing the flag lets tags after the block be filtered and handled normally
				// again.
				_parsingCapabilities = false;
				_deviceCapabilitiesXML = null;
			}
			// we are in the middle of a capabilities tag, so keep track of the capabilities of the device.
			else if (_parsingCapabilities)
			{ 
				// Text is taken only when capture was enabled for this tag; a child with no
				// captured text still gets its closing tag in the XML but no map entry.
				String value = null;
				if (_parseCurrentTagText) {
					// The text is passed through StringUtil.addEncodedXMLCharacters, and that
					// result is both appended to the rebuilt XML and stored in the map.
					value = StringUtil.addEncodedXMLCharacters(_currentTextBuilder.toString());
				}

				if (_deviceCapabilitiesXML != null)
				{
					if (value != null) {
						// For a child like can_dim with text True, the start tag already appended
						// "<can_dim>", so this adds "True</can_dim>".
						_deviceCapabilitiesXML.append(value + "</" + tagName + ">");
					}
					else {
						_deviceCapabilitiesXML.append("</" + tagName + ">");
					}
				}

				if (value != null) {
					// Keyed by the last started child name, so a repeated capability name keeps
					// the later value.
					_currentCapabilities.put(_currentCapability, value);
					setParseCurrentTag(false);
				}
			}
			else if (tagName.equalsIgnoreCase("state") && !_parsingIgnoreCurrent) {
				// Room state text is handed to the room state parser only when a room id is known
				// and the current item is a room or room device.
				String roomID = null;
				
				if (_currentRoom != null) {
					roomID = _currentRoom.get("id");
				}

				// Add this to the current state XML
				String text = null;
				if (_parseCurrentTagText) {
					text = _currentTextBuilder.toString();
				}

				if (roomID != null) {
					int type = currentParsingType();
					if (type == ROOM_TYPE || type == ROOM_DEVICE_TYPE) {
						if (_roomStateXML == null) {
							_roomStateXML = new StringBuilder(text);
						} else {
							_roomStateXML.setLength(0);
							_roomStateXML.append(text);
						}

						if (_roomStateParser != null) {

							// Falls back to a label such as "Room (12)" when the room's name is
							// missing or empty.
							String roomName = "Room (" + roomID + ")";
							if (_currentRoom != null) {
								String fetchedroomname = _currentRoom.get("name");
								if (fetchedroomname != null && fetchedroomname.length() != 0) {
									roomName = fetchedroomname;
								}
							}

							if (roomName == null) {
								roomName = _context.getString(R.string.dir_room);
							}

							showProgress(String.format(
									_context.getString(R.string.dir_updating_room_info),
									roomName));
							try {
								// parse the room state with a separate parser.
								XmlPullParser parserCopy = XmlPullParserFactory.newInstance().newPullParser();
								parserCopy.setInput(new StringReader(_roomStateXML.toString()));

								// The room id is set before parsing so the results belong to this
								// room.
								_roomStateParser.setRoomID(roomID);
								_roomStateParser.parse(parserCopy);
							} catch (XmlPullParserException e) {
								logError(GetItemsParser.class, e, "Unable to parse the room state XML data for room " + roomName);
							}
						}
					}
				}
			}

			// if we are parsing capabilities, then we don't care about items.
			if (tagName.equalsIgnoreCase("item") && !_parsingCapabilities) 
			{
				// if we are ignoring the current tag, then we don't care 
				if (!_parsingIgnoreCurrent) 
				{
					// Points the slot for this item's type at the map being closed before the
					// switch below reads that slot.
					updateFromCurrentItemType();

					// Each case builds and inserts the row for the kind of item that just ended,
					// then empties that kind's map.
					switch (currentParsingType())
					{
					case PROXY_DEVICE_TYPE:
						// A filter of 1 skips proxy device rows entirely.
						if (_filter != 1) {
							String proxyDeviceID = _currentProxyDevice.get("id");
							String proxyDeviceName = _currentProxyDevice.get("name");
							String proxyDeviceProxy = null;
							String proxyDeviceDriver = null;

							if (_currentDevice != null) {
								proxyDeviceProxy = _currentDevice.get("proxy");
								proxyDeviceDriver = _currentDevice.get("driver");
							}
							// The proxy column falls back in order: enclosing device proxy, this
							// item's proxy, this item's driver, then the enclosing device's
							// driver. For example, with no proxy tags and a proxy item driver
							// "x.c4z", the column gets "x.c4z".
							if (proxyDeviceProxy == null && _currentProxyDevice != null) {
								proxyDeviceProxy = _currentProxyDevice.get("proxy");
								if (proxyDeviceProxy == null) {
									proxyDeviceProxy = _currentProxyDevice.get("driver");
									if (proxyDeviceProxy == null && _currentDevice != null) {
										proxyDeviceProxy = _currentDevice.get("driver");
									}
								}
							}

							// A driver on the proxy item itself wins over the enclosing device's
							// driver.
							if (_currentProxyDevice.get("driver") != null) {
								proxyDeviceDriver = _currentProxyDevice.get("driver");
							}
							String proxyRoomID = null;
							if (_currentRoom != null) {
								proxyRoomID = _currentRoom.get("id");
							}
							// Starts as the proxy type and is replaced by the item's own type
							// text; non-numeric text throws and is logged by the outer catch.
							int proxyDeviceType = PROXY_DEVICE_TYPE;
							String proxyDeviceTypeString = _currentProxyDevice.get("type");
							if (proxyDeviceTypeString != null) {
								proxyDeviceType = Integer.parseInt(proxyDeviceTypeString);
							}
							String proxyDeviceConfigFile = StripFileExtension(_currentProxyDevice.get("config_data_file"));

							// The id, name and type text must all be present; a missing room id is
							// logged and no row is written.
							if (proxyDeviceID != null && proxyDeviceName != null && proxyDeviceTypeString != null) {
								// Does this proxy device have a room?
								if (proxyRoomID == null) {
									logError(GetItemsParser.class, "Proxy Device doesn't have a room ID.");
								} else {
									if (_database != null) {
										synchronized (_database) {
											String controlValue = _currentControl;
											if (controlValue == null) {
												controlValue = "";
											}
											if (proxyDeviceDriver == null) {
												proxyDeviceDriver = "";
											}

											if (_deviceInsertStmt == null) {
												_deviceInsertStmt = _database.compileStatement(
														"insert into devices (device_id, name, device_proxy, room_id, type, device_control, device_proxy_device_id, driver, c4i) values (?,?,?,?,?,?,?,?,?)");
											}
											else {
												_deviceInsertStmt.clearBindings();
											}
												
											// bind the values.
											_deviceInsertStmt.bindLong(1, Integer.parseInt(proxyDeviceID));
											_deviceInsertStmt.bindString(2, proxyDeviceName);
											_deviceInsertStmt.bindString(3, proxyDeviceProxy == null ? "" : proxyDeviceProxy);
											_deviceInsertStmt.bindLong(4, Integer.parseInt(proxyRoomID));
											_deviceInsertStmt.bindLong(5, proxyDeviceType);
											_deviceInsertStmt.bindString(6, controlValue);
											
											// a proxy device has no proxy device id.
											_deviceInsertStmt.bindString(7, "");

											// Driver and control are replaced by empty strings
											// above because bindString rejects null.
											_deviceInsertStmt.bindString(8, proxyDeviceDriver);
											_deviceInsertStmt.bindString(9, proxyDeviceConfigFile);


											long insertValue = _deviceInsertStmt.executeInsert();
											if (insertValue < 0) {
												logError(GetItemsParser.class, "Unable to insert Proxy Device " + proxyDeviceName + " into the DB.  " + insertValue);
											}
										}
									}
								}
							} else {
								String logString = "Proxy Device Node Missing Information: " + String.valueOf(_currentProxyDevice);
								logError(GetItemsParser.class, logString);
							}

							// Reset so the next device does not inherit this one's control value
							// or driver name.
							_currentDeviceDriverName = null;
							_currentControl = null;
						}
						break;
						
					case DEVICE_TYPE:
						if (_filter != 1) {
							String deviceProxyDeviceID = null;

							// A device nested in a proxy device records that proxy's id in
							// device_proxy_device_id.
							if (_currentProxyDevice != null) {
								deviceProxyDeviceID = _currentProxyDevice.get("id");
							}

							String deviceID = _currentDevice.get("id");
							String deviceName = _currentDevice.get("name");
							String deviceProxy = _currentDevice.get("proxy");
							String deviceDriver = _currentDevice.get("driver");
							String deviceConfigFileName = StripFileExtension(_currentDevice.get("config_data_file"));

							// We need a proxy or driver to show up in the proxy field
							if (deviceProxy == null) {
								deviceProxy = deviceDriver;
							}
							String deviceRoomID = _currentRoom.get("id");
							String deviceTypeString = _currentDevice.get("type");
							int deviceType = -1;
							if (deviceTypeString != null) {
								deviceType = Integer.parseInt(deviceTypeString);
							}

							// Does this device have all its information and a room?
							if (deviceID == null || deviceName == null || deviceTypeString == null) {
								String logString = "Device Node Missing Information: " + String.valueOf(_currentDevice);
								logError(GetItemsParser.class, logString);
							} else if (deviceRoomID == null) {
								logError(GetItemsParser.class, "Device doesn't have a ROOM ID.");
							} else {
								// If it's a device we will care about it
								if (deviceType == DEVICE_TYPE || deviceType == PROXY_DEVICE_TYPE) {
									String controlValue = _currentControl;
									if (controlValue == null) {
										controlValue = "";
									}
									if (deviceDriver == null) {
										deviceDriver = "";
									}

									// Insert this device
									if (_database != null) {
										synchronized (_database) {
											if (_deviceInsertStmt == null) {
												_deviceInsertStmt = _database.compileStatement(
														"insert into devices (device_id, name, device_proxy, room_id, type, device_control, device_proxy_device_id, driver, c4i) values (?,?,?,?,?,?,?,?,?)");
											}
											else {
												_deviceInsertStmt.clearBindings();
											}
												
											// bind the values.
											_deviceInsertStmt.bindLong(1, Integer.parseInt(deviceID));
											_deviceInsertStmt.bindString(2, deviceName);
											_deviceInsertStmt.bindString(3, deviceProxy == null ? "" : deviceProxy);
											_deviceInsertStmt.bindLong(4, Integer.parseInt(deviceRoomID));
											_deviceInsertStmt.bindLong(5, deviceType);
											_deviceInsertStmt.bindString(6, controlValue);
											// An empty string marks a device with no enclosing
											// proxy device.
											if (deviceProxyDeviceID != null) {
												_deviceInsertStmt.bindLong(7, Integer.parseInt(deviceProxyDeviceID));
											} else {
												_deviceInsertStmt.bindString(7, "");
											}
											_deviceInsertStmt.bindString(8, deviceDriver);
											_deviceInsertStmt.bindString(9, deviceConfigFileName);


											long insertValue = _deviceInsertStmt.executeInsert();
											if (insertValue < 0) {
												logError(GetItemsParser.class, "Unable to insert Device " + deviceName + " into the DB.  " + insertValue);
											}
										}
									}
								} 
							}

							// clear() empties the maps themselves, which are the same objects held
							// on the item stack.
							_currentDevice.clear();
							_currentProxyDevice.clear();
							_currentDeviceDriverName = null;
							_currentControl = null;
						}
						break;
					// Both room kinds are written to the rooms table using the enclosing floor's
					// id.
					case ROOM_TYPE:
					case ROOM_DEVICE_TYPE:
						// Add to the room DB
						String roomID = _currentRoom.get("id");
						String roomName = _currentRoom.get("name");
						String floorID = _currentFloor.get("id");
						if (roomID == null || roomName == null) {
							String logString = "Room node missing information: " + String.valueOf(_currentRoom);
							logError(GetItemsParser.class, logString);
						} else {
							if (floorID == null) {
								logError(GetItemsParser.class, "Room node doesn't have a floor ID.");
							} else {
								if (_database != null) {
									// determine if we have shown this room.
									boolean isHidden = false;

									// The hidden flag comes from the last room state parsed by the
									// room state parser.
									if (_roomStateParser != null) {
										isHidden = _roomStateParser.getIsRoomHidden();
									}

									synchronized (_database) {
										// insert the room unless we are only parsing the project,
										// then only its hidden state is updated.
										if (_filter != 1) 
										{
											// The full room row is inserted for every filter other
											// than 1.
											if (_roomInsertStmt == null) {
												_roomInsertStmt = _database.compileStatement(
														"insert into rooms (location_id, floor_id, name, hidden) values (?,?,?,?)");
											}
											else {
												_roomInsertStmt.clearBindings();
											}
											
											_roomInsertStmt.bindLong(1, Integer.parseInt(roomID));
											_roomInsertStmt.bindLong(2, Integer.parseInt(floorID));
											_roomInsertStmt.bindString(3, roomName);
											_roomInsertStmt.bindLong(4, isHidden ? 1 : 0);

											long insertValue = _roomInsertStmt.executeInsert();
											if (insertValue < 0) {
												logError(GetItemsParser.class, "Unable to insert Room " + roomName + " into the DB.  " + insertValue);
											}
										}
										else {
											//update the room with its hidden value.
											ContentValues cvs = new ContentValues(1);
											// With filter 1 only the hidden column of the existing
											// row with this location_id is updated.
											cvs.put("hidden", isHidden ? 1 : 0);
											String[] args = {roomID};
											String whereClause = new String("location_id=?");

											long updateValue = _database.update("rooms", cvs, whereClause, args);
											if (updateValue < 0) {
												logError(GetItemsParser.class, "Unable to update Room " + roomName + "'s hidden state in the DB.  " + updateValue);
											}
										}
									}
								}
							}
						}
						_currentRoom.clear();
						break;

					case FLOOR_TYPE:
						// A filter of 1 skips floors, like buildings and sites below.
						if (_filter == 1) {
							break;
						}

						// Add to the floor DB
						String floorId = _currentFloor.get("id");
						String floorName = _currentFloor.get("name");
						String floorBuildingID = _currentBuilding.get("id");

						if (floorId == null || floorName == null || _currentBuilding.get("id") == null) {
							String logString = "Floor xml missing information: " + floorName;
							logError(GetItemsParser.class, logString);
						} else {
							if (_database != null) {
								synchronized (_database) {
									// The shared values are cleared first so columns from an
									// earlier row, such as a building's site_id, do not leak into
									// this insert.
									_contentValues.clear();
									_contentValues.put("location_id", Integer.parseInt(floorId));
									_contentValues.put("building_id", Integer.parseInt(floorBuildingID));
									_contentValues.put("name", floorName);

									long insertValue = _database.insert("floors", null, _contentValues);
									if (insertValue < 0) {
										logError(GetItemsParser.class, "Unable to insert Floor " + floorName + " into the DB.  " + insertValue);
									}
								}
							}
						}
						_currentFloor.clear();
						break;

					case BUILDING_TYPE:
						if (_filter == 1) {
							break;
						}
						// if this is a building xml tag, then lets parse it, 
						// but wait until the end.  Add to the building DB
						String buildingId = _currentBuilding.get("id");
						String buildingName = _currentBuilding.get("name");
						String buildingSiteID = _currentSite.get("id");

						if (buildingId == null || buildingName == null || buildingSiteID == null) {
							String logString = "Building xml missing information: " + buildingName;
							logError(GetItemsParser.class, logString);
						} else {
							if (_database != null) {
								synchronized (_database) {
									_contentValues.clear();
									_contentValues.put("location_id", Integer.parseInt(buildingId));
									_contentValues.put("site_id", Integer.parseInt(buildingSiteID));
									_contentValues.put("name", buildingName);

									long insertValue = _database.insert("buildings", null, _contentValues);

									if (insertValue < 0) {
										logError(GetItemsParser.class, "Unable to insert Building " + buildingName + " into the DB.  " + insertValue);
									}
								}
							}
						}
						_currentBuilding.clear();
						break;

						// if this is a site xml tag, then lets parse it, but wait until the end.  Add to the site DB
					case SITE_TYPE:
						if (_filter == 1) {
							break;
						}
						// Add to the site DB
						String siteId = _currentSite.get("id");
						String siteName = _currentSite.get("name");

						if (siteId == null || siteName == null) {
							String logString = "Site xml missing information, " + siteName;
							logError(GetItemsParser.class, logString);
						} else {
							if (_database != null) {
								synchronized (_database) {
									_contentValues.clear();
									_contentValues.put("location_id", Integer.parseInt(siteId));
									_contentValues.put("name", siteName);

									long insertValue = _database.insert("sites", null, _contentValues);
									if (insertValue < 0) {
										logError(GetItemsParser.class, "Unable to insert Site " + siteId + " (" + siteName + ") into the DB.  " + insertValue);
									}
								}
							}
						}
						_currentSite.clear();
						break;
					case SYSTEM_COMPONENT_TYPE:
						if (_database != null) {
							synchronized(_database){
								ContentValues cvs = new ContentValues();
								// The component's control is taken from its control text, or
								// looked up from its id with DeviceFactory when that text is
								// empty.
								String component_control = _currentAgent.get("control");
								String component_id = _currentAgent.get("id");
								if(TextUtils.isEmpty(component_control))
									component_control = DeviceFactory.getControlFromDeviceId(component_id);
								cvs.put("component_id", component_id);
								cvs.put("control", component_control);
								// This insert's result is not checked.
								_database.insert("system_components", null, cvs);
							}
						}
						_currentAgent.clear();
						break;
					// The project root item writes no row; its name was captured when its type
					// ended.
					case ROOT_TYPE:
						break;
					}

					// finish off this item node
					_currentItemsStack.pop();
					// After the pop the enclosing item becomes current again and its slot is
					// refreshed; an empty stack leaves no current item.
					if (!_currentItemsStack.isEmpty()) {
						// back up the stack to get the last item
						_currentItem = _currentItemsStack.peek();
						updateFromCurrentItemType();
					} else {
						_currentItem = null;
					}
				}
			}
			else if (tagName.equalsIgnoreCase("devicedata")) 
			{
				// Leaving devicedata turns capture of name, id, type and config_data_file back on.
				_isParsingSubItemInfo = false;
			}
			else if (tagName.equalsIgnoreCase("type")) 
			{
				// The type text has just been put into the item map, so the item is now routed to
				// its slot, before any nested items start.
				if(!_parsingIgnoreCurrent)
				{
					updateFromCurrentItemType();
					// The project name is taken from the root item's name, with newlines removed,
					// or set to empty if it has none.
					if (isParsingProject()) {
						String name = _currentItem.get("name");
						if (name != null) {
							_projectName = name.replaceAll("\n", "");
						}
						else {
							_projectName = "";
						}
					}
					else if (isParsingRoom()) {
						String roomName = null;
						if (_currentRoom != null) {
							roomName = _currentRoom.get("name");
						}
						
						if (roomName == null) {
							roomName = _context.getString(R.string.dir_rooms);
						}
						
						// name is the room name.
						showProgress(_context.getString(R.string.dir_updating_room_info, roomName));
					}
				}
			}
			else if (tagName.equalsIgnoreCase("category")) 
			{ 
				// only parse the category if we are parsing the navigator categories
				if (_parsingNavigatorCategories) {
					// A list is made here if a category appears before any navigator_categories
					// start was seen.
					if (_navigatorCategories == null) {
						_navigatorCategories = new Vector<String>();
					}

					// add to the list of navigator categories
					if (_parseCurrentTagText) {
						// Category text is stored as captured, without the trimming applied to
						// item text.
						_navigatorCategories.add(_currentTextBuilder.toString());
					}
				}
			}
			else if (tagName.equalsIgnoreCase("navigator_categories")) 
			{ 
				// Further category tags are ignored until the next navigator_categories block.
				_parsingNavigatorCategories = false;
			}
			else if (tagName.equalsIgnoreCase("driver")) 
			{
				// A driver tag with no captured text resets the driver to null.
				if (_parseCurrentTagText) {
					_currentDeviceDriver = _currentTextBuilder.toString();
				}
				else {
					_currentDeviceDriver = null;
				}
			}
			else if (tagName.equalsIgnoreCase("control")) 
			{
				if (_parseCurrentTagText) {
					// Control text is trimmed and has newlines removed, so "\n cover \n" becomes
					// "cover".
					_currentControl = _currentTextBuilder.toString().trim();
					_currentControl = _currentControl.replaceAll("\n", "");
				}
			}
			else if (tagName.equalsIgnoreCase("proxy")) {
				// The proxy name comes from the start tag's attribute and the id from the
				// element's text; entries missing either are skipped, and a repeated name keeps
				// the later id.
				if (_isParsingProxies) {
					String proxyName = _currentProxiesName;
					String proxyID = getCurrentText();

					if (proxyID != null && proxyID.length() > 0 && proxyName != null && proxyName.length() > 0) {
						_proxies.put(proxyName, proxyID);
					}
				}
			}
			else if (tagName.equalsIgnoreCase("proxies")) {
				_isParsingProxies = false;
			}
			else if (tagName.equalsIgnoreCase("use_24hour_clock")) 
			{
				if (_parseCurrentTagText) {
					String is24HourFormat = _currentTextBuilder.toString();
					// Boolean.parseBoolean gives true only for "true" in any case, so "1" or "yes"
					// give false.
					_is24HourFormat = Boolean.parseBoolean(is24HourFormat);
				}
			}
			else if (tagName.equalsIgnoreCase("zipcode")) 
			{
				if (_parseCurrentTagText) {
					_zipCode = _currentTextBuilder.toString();
				}
			}
			else if (tagName.equalsIgnoreCase("latitude")) 
			{
				if (_parseCurrentTagText) {
					_latitude = _currentTextBuilder.toString();
				}
			}
			else if (tagName.equalsIgnoreCase("longitude")) 
			{
				if (_parseCurrentTagText) {
					_longitude = _currentTextBuilder.toString();
				}
			}
			else if (tagName.equalsIgnoreCase("scale")) 
			{
				if (_parseCurrentTagText) {
					_defaultTempScale = _currentTextBuilder.toString();
				}
			}
			else if (tagName.equalsIgnoreCase("name")) 
			{
				// Outside a skipped section, the root item's name text becomes the project name.
				if (!_parsingIgnoreCurrent && isParsingProject() && _parseCurrentTagText) {
					_projectName = _currentTextBuilder.toString().replaceAll("\n", "");
				}
				// Entering a room's name triggers a progress message naming the room, or the
				// generic rooms label if none is known yet.
				if (isParsingRoom()) {
					String roomName = null;
					if (_currentRoom != null) {
						roomName = _currentRoom.get("name");
					}

					if (roomName == null) {
						roomName = _context.getString(R.string.dir_rooms);
					}
					// name is the room name.
					showProgress(_context.getString(R.string.dir_updating_room_info, roomName));
				}
			} else if (tagName.equalsIgnoreCase("LicensedDeviceGuid")) {
				// nothing to store for this tag
			} else if (tagName.equalsIgnoreCase("project_version")) {
				// Empty text leaves the version at -1; non-numeric text throws and is logged by
				// the catch below.
				String pVersion = getCurrentText();
				if (!TextUtils.isEmpty(pVersion)) {
					projectVersionNumber = Integer.parseInt(pVersion);
				}
			}
		}
		catch (Exception ex) {
			// Exceptions are logged and swallowed so one bad element does not stop the parse; the
			// superclass end handling still runs.
			logError(GetItemsParser.class, ex, "didEndTag()");
		}

		super.didEndTag(tagName, parser);
	}

	/**
	 * Stores the text of the tag that just started into the current item, keyed by that tag's
	 * name.
	 */
	@Override
	public void didFindText(XmlPullParser parser) 
	{
		super.didFindText(parser);

		// Text inside a skipped section is ignored entirely and _currentElementName keeps its
		// value.
		if (_parsingIgnoreCurrent) {
			return;
		}

		// Store the text of a tag we care about in the current item, unless we are 
		// parsing capabilities or proxies (CURRENT_ELEMENT will not be null)
		if (!_parsingCapabilities && !_isParsingProxies && _parseCurrentTagText && _currentElementName != null) {
			// Newlines are removed and the text trimmed, so "\n  Kitchen \n" becomes "Kitchen";
			// whitespace-only text is dropped.
			String currentText = parser.getText().replaceAll("\n", "");
			currentText = currentText.trim();
			if (currentText.length() > 0) {
				if (_currentItem != null) {
					_currentItem.put(_currentElementName, currentText);
				}
			}
		}

		// Reset so later text, such as whitespace between tags, is not stored under this tag's
		// name.
		_currentElementName = null;
	}

	@Override
	public void didStartParsing(XmlPullParser parser) 
	{
		super.didStartParsing(parser);
		// Completion is reset for each new parse; only the closing envelope tag with a full filter
		// sets it again.
		_parsingCompleted = false;
		// Setup the tags we care about.
		setupTagsWeCareAbout();

		// notify that it started.
		notifyStart();
	}

	// did start tag.  Decide whether the text of this tag is parsed.
	@Override
	public void didStartTag(String tagName, XmlPullParser parser) 
	{
		// Decides per tag whether its text is captured and sets the flags that the end tag and
		// text callbacks rely on.
		super.didStartTag(tagName, parser);

		// Capture is off by default; only the branches below turn it on.
		setParseCurrentTag(false);
		
		if (_parsingIgnoreCurrent) {
			return;
		}

		// Remembered so didFindText knows which item key the coming text belongs to.
		_currentElementName = tagName;

		// Only bother to parse the tags we care about.
		if (!_parsingCapabilities && !_parsingNavigatorCategories && _tagsWeCareAbout.get(tagName) == null)  {
			setParseCurrentTag(false);
		}
		else {
			// Inside capabilities or navigator categories every tag reaches these branches, not
			// only cared-about ones.
			if (tagName.equalsIgnoreCase("capabilities")) 
			{
				// create a new map for capabilities if there isn't one.
				if (_currentCapabilities == null) {
					// One map is created and then reused for each later capabilities block.
					_currentCapabilities = new HashMap<String, String>();
				}
				else {
					_currentCapabilities.clear();
				}

				_parsingCapabilities = true;

				// Create the capabilities descriptor for full capabilities desired
				if (_deviceCapabilitiesXML == null) {
					_deviceCapabilitiesXML = new StringBuilder("<capabilities>");
				}
				else {
					_deviceCapabilitiesXML.setLength(0);
					_deviceCapabilitiesXML.append("<capabilities>");
				}

				setParseCurrentTag(true);
			}
			// This device has capabilities
			else if (_currentCapabilities != null && _parsingCapabilities) 
			{
				// Every start tag inside capabilities is a capability, whatever its name.
				_currentCapability = tagName;

				//Add XML as well
				if (_deviceCapabilitiesXML != null)
				{
					_deviceCapabilitiesXML.append("<" + tagName);

					// append its arguments
					int count = parser.getAttributeCount();
					for (int argLoop = 0; argLoop < count; ++argLoop) 
					{
						// Each attribute is written as a space, then name="value", for example `
						// level="5"`.
						_deviceCapabilitiesXML.append(IntercomLogFormat.newBuilder(" ").append(parser.getAttributeName(argLoop)).append("=\"").append(parser.getAttributeValue(argLoop)).append("\"").toString());
					}

					_deviceCapabilitiesXML.append(">");
				}

				setParseCurrentTag(true);
			}
			// this is probably a state tag
			else if (tagName.equalsIgnoreCase("state")) 
			{
				if (_parsingIgnoreCurrent) {
					setParseCurrentTag(false);
				}
				else {
					String roomID = null;
					String deviceID = null;

					if (_currentRoom != null) {
						roomID = _currentRoom.get("id");
					}
					if (_currentDevice != null) {
						deviceID = _currentDevice.get("id");
					}
					if ((deviceID == null || deviceID.length() == 0) && _currentProxyDevice != null) {
						deviceID = _currentProxyDevice.get("id");
					}
					// Don't parse the state tag unless we are parsing room or device
					if (roomID != null || deviceID != null) {
						// State text is captured only when a room or device id is known.
						setParseCurrentTag(true);
					}

				}
			}
			// For devices, we store the ID as well.
			else if (tagName.equalsIgnoreCase("name")
					|| tagName.equalsIgnoreCase("id")
					|| tagName.equalsIgnoreCase("type")
					|| tagName.equalsIgnoreCase("config_data_file")) 
			{
				// Inside devicedata these tags belong to nested data, so their text is not
				// captured.
				if (!_isParsingSubItemInfo) {
					setParseCurrentTag(true);
				}				
			}
			else if (tagName.equalsIgnoreCase("proxies")) 
			{
				_isParsingProxies = true;
				// A fresh map per proxies block replaces any earlier one.
				_proxies = new HashMap<String, String>();
				setParseCurrentTag(true);
			}
			else if (tagName.equalsIgnoreCase("proxy")) {
				setParseCurrentTag(true);
				if (_isParsingProxies) {
					// Attributes are read with a null namespace, so only unprefixed name and
					// proxybindingid attributes are found.
					String nameValue = parser.getAttributeValue(null, "name");
					String idValue = parser.getAttributeValue(null, "proxybindingid");
					_currentProxiesName = nameValue;
					_currentProxiesId = idValue;
				}
			}
			else if (tagName.equalsIgnoreCase("devicedata")) {
				// Suppresses capture of item fields until devicedata ends.
				_isParsingSubItemInfo = true;
			}
			else if (tagName.equalsIgnoreCase("navigator_categories")) 
			{
				_parsingNavigatorCategories = true;
				setParseCurrentTag(true);
				// A fresh list per block, so categories from an earlier device are dropped.
				_navigatorCategories = new Vector<String>();
			}
			else if (tagName.equalsIgnoreCase("category")) 
			{ 
				// only parse the category if we are parsing the navigator categories
				if (_parsingNavigatorCategories) {
					setParseCurrentTag(true);
				}
			}
			else if (tagName.equalsIgnoreCase("driver")) 
			{
				setParseCurrentTag(true);
				// The driver's name attribute is kept separately from its text, which is the
				// driver file name.
				_currentDeviceDriverName = parser.getAttributeValue(null, "name");
			}
			else if (tagName.equalsIgnoreCase("control")) {
				setParseCurrentTag(true);
			}
			else if (tagName.equalsIgnoreCase("use_24hour_clock")) {
				setParseCurrentTag(true);
			}
			else if (tagName.equalsIgnoreCase("zipcode") || tagName.equalsIgnoreCase("latitude") || tagName.equalsIgnoreCase("longitude")) {
				setParseCurrentTag(true);
			}
			else if (tagName.equalsIgnoreCase("scale")) {
				setParseCurrentTag(true);
			}
			else if (tagName.equals("LicensedDeviceGuid")) {
				// This match is case-sensitive, unlike the others.
				setParseCurrentTag(true);
			}
			else if (tagName.equalsIgnoreCase("item")) 
			{ 
				// if we are parsing the capabilities, then don't bother with all of the items.
				if (!_parsingCapabilities) {
					// The new map is pushed, but no slot points at it until its type text is
					// known.
					_currentItem = new HashMap<String, String>();
					_currentItemsStack.push(_currentItem);
				}	    
			}
			// These are sections we want to ignore
			else if (tagName.equalsIgnoreCase("irsection") 
					|| tagName.equalsIgnoreCase("search_types")
					|| tagName.equalsIgnoreCase("states")
					|| tagName.equalsIgnoreCase("serialsection")
					|| tagName.equalsIgnoreCase("connections")) {
				// Starts skipping until an end tag with exactly this name.
				_parsingIgnoreCurrent = true;
				_parsingIgnoreUntilTag = tagName;
			}else if(tagName.equalsIgnoreCase("project_version")) {
				setParseCurrentTag(true);
			} else {
				setParseCurrentTag(false);
			}
		}

		// A skip started by this tag also turns capture off.
		if (_parsingIgnoreCurrent) {
			setParseCurrentTag(false);
		}
	}

	public RoomStateXMLParser getRoomStateParser() {
		return _roomStateParser;
	}

	protected boolean isParsingAgent() {
		return isParsingType(SYSTEM_COMPONENT_TYPE);
	}
	
	protected boolean isParsingBuilding() {
		return isParsingType(BUILDING_TYPE);
	}

	protected boolean isParsingDevice() {
		return isParsingType(DEVICE_TYPE);
	}

	protected boolean isParsingFloor() {
		return isParsingType(FLOOR_TYPE);
	}

	protected boolean isParsingProject() {
		return isParsingType(ROOT_TYPE);
	}

	protected boolean isParsingProxyDevice() {
		return isParsingType(PROXY_DEVICE_TYPE);
	}

	protected boolean isParsingRoom() {
		return (isParsingType(ROOM_DEVICE_TYPE) || isParsingType(ROOM_TYPE));
	}

	protected boolean isParsingSite() {
		return isParsingType(SITE_TYPE);
	}

	/**
	 * Because currentParsingType returns -1 while a section is skipped or no item is current,
	 * every isParsing check is false in those cases.
	 */
	protected boolean isParsingType(int type) {
		return currentParsingType() == type;
	}

	/**
	 * Loads the project database, runs the whole parse inside one transaction, then closes the
	 * statements, saves the project version when the parse completed, and notifies the director
	 * and listeners.
	 */
	@Override
	public void parse(XmlPullParser parser) throws IOException
	{
		// start the parsing of the project.
		showProgress(_context.getString(R.string.dir_updating_project_info));

		// get the database, return if none
		_database = _director.getProjectDatabase();
		// Without a database nothing is parsed, and no completion or director notification is
		// sent.
		if (_database == null) {
			return;
		}

		// parse everything within a single transaction
		synchronized (_database) {
			// Statements and transaction use the same lock that the callbacks take, so other users
			// of the database wait for the whole parse.
			try {
				_database.beginTransaction();

				// All rows written by the tag callbacks belong to this transaction.
				super.parse(parser);

				// Reached only if super.parse returns normally; an exception leaves the
				// transaction unmarked, so endTransaction rolls it back.
				_database.setTransactionSuccessful();
			} finally 
			{
				// Statements are closed and nulled so a later parse compiles fresh ones.
				if (_deviceCapabilityInsertStmt != null) {
					_deviceCapabilityInsertStmt.close();
					_deviceCapabilityInsertStmt = null;
				}
				if (_deviceInsertStmt != null) {
					_deviceInsertStmt.close();
					_deviceInsertStmt = null;
				}
				if (_roomInsertStmt != null) {
					_roomInsertStmt.close();
					_roomInsertStmt = null;
				}

				// Commits only if setTransactionSuccessful was called; otherwise every row from
				// this parse is discarded.
				_database.endTransaction();
				// The version is saved only when a number was read and the parse covered all item
				// types.
				if (projectVersionNumber != -1 && _parsingCompleted) {
					getDirector().setProjectVersion(projectVersionNumber);
				}
			}
		}

		// Only the final parser of a sequence tells the director that project items were parsed.
		if (_isFinalProjectParser) {
			// Finished with project.
			showProgress(_context.getString(R.string.dir_loading_new_project));
			_director.didParseProjectItems();
		}

		// notify that it is complete.
		notifyComplete();
	}

	/**
	 * Set the filter type for the request
	 * This is just the get items type.
	 */
	public void setFilter(int filter) {
		// Read while tags end; a value of 1 limits writes to room hidden flags and system
		// components, and 15 or any value with all four low bits set marks the parse complete.
		_filter = filter;
	}
	
	/**
	 * Indicate if this is the final parser being used for the parsing
	 * If it is false the Director is not told that the project items were parsed
	 */
	public void setIsFinalProjectParser(boolean isFinal) {
		_isFinalProjectParser = isFinal;
	}

	public void setRoomStateParser(RoomStateXMLParser roomStateParser) {
		_roomStateParser = roomStateParser;
	}

	/**
	 * Sends the message both to this parser's listeners and to the director.
	 */
	public void showProgress(String progress) {

		notifyUpdate(progress);

		_director.notifyProgress(progress);
	}

	/**
	 * Points the slot for _currentItem's type at that map so nested items and end handling can
	 * reach it.
	 */
	protected void updateFromCurrentItemType() 
	{
		if (_parsingIgnoreCurrent) {
			return;
		}

		if (_currentItem != null) 
		{ 
			int type = -1;
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so a missing type also stays -1.
			try{
				type = Integer.parseInt(_currentItem.get("type"));
			}catch (NumberFormatException ex){
				// not a number, the type stays -1.
			}

			// Unknown types and the root type leave every slot unchanged.
			switch (type) 
			{ 
			case PROXY_DEVICE_TYPE:
				_currentProxyDevice = _currentItem;
				break;

			case DEVICE_TYPE:
				_currentDevice = _currentItem;
				break;

			case FLOOR_TYPE:
				_currentFloor = _currentItem;
				break;

			case SITE_TYPE:
				_currentSite = _currentItem;
				break;

			case BUILDING_TYPE:
				_currentBuilding = _currentItem;
				break;

			case ROOM_TYPE:
				// fall through
			case ROOM_DEVICE_TYPE:
				_currentRoom = _currentItem;
				break;
				
			case SYSTEM_COMPONENT_TYPE:
				_currentAgent = _currentItem;
				break;
			}
		}
	}
}
