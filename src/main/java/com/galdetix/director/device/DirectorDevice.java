/*
 * Models one device of a director project: it keeps identity and metadata fields, sends commands
 * to the device through the injected director, reads capabilities from the project SQLite
 * database, resolves display icons and translates driver text. A "translation_url" capability
 * makes loadDriverLocale look up or download region and language PO files; a LoadDriverPORunnable
 * thread stores their entries in driver_localization_values and sets _localeRegionId or _localeId.
 * gettext and localizeText then read those tables. Every database access locks on the database
 * object. setChanged runs a ten-second timer that flush cancels.
 */
package com.galdetix.director.device;

import android.app.Application;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.galdetix.connection.ConnectionBroker;
import com.galdetix.director.Control4;
import com.galdetix.director.Control4Director;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetBoundProtocolDeviceIdCommand;
import com.galdetix.director.command.GetVariableCommand;
import com.galdetix.director.command.RegisterEventListenerCommand;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.command.UnregisterEventListenerCommand;
import com.galdetix.director.data.DeviceBinding;
import com.galdetix.director.data.Flushable;
import com.galdetix.director.data.Variable;
import com.galdetix.director.parser.ResponseParser;
import com.galdetix.util.DeviceInfoUtil;
import com.galdetix.util.Ln;
import com.galdetix.util.MutableInt;
import com.galdetix.util.StringUtil;
import com.galdetix.util.XmlParserUtils;
import com.google.inject.Inject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Subclasses override the empty hooks, getDeviceType and getDefaultDisplayIconName; the base class
 * only forwards onGetVariable to onVariableChanged and clears the dirty flag in getUpdatedInfo.
 */
public class DirectorDevice implements Device, Flushable {
    private static final String TAG = "Device";

    /**
     * Stays -1 until setId; it is sent as the device id in every command and used as device_id in
     * the driver_locale rows and the translation queries.
     */
    protected int _id = -1;
    protected String _name = null;
    protected int _roomId;
    protected String _type;
    protected String _control;
    protected String _driver;
    protected int _proxyDeviceId;
	protected String _navigatorDisplayIcon = null;
	/**
	 * -1 means no localization row is known for the plain language (and, on the next field, for
	 * language plus region); gettext touches the database only when at least one of them is set.
	 */
	protected int _localeId = -1;
	protected int _localeRegionId = -1;
    /**
     * -1 means unknown; retrieveProtocolId sends its request only while the value is still -1.
     */
    protected int _protocolDeviceId = -1;
    /**
     * Created lazily by addBinding and keyed by binding id.
     */
    private HashMap<String, DeviceBinding> _deviceBindings;

    private boolean _changed = false;
    /**
     * Holds the last non-empty translation URL passed to loadDriverLocale, so refreshLocale can
     * rerun the lookup, for example after the device locale changes.
     */
    private String _translationUrl = "";

	protected DeviceIconGroup _deviceIcons = null;
	/**
	 * Starts true and is cleared by getUpdatedInfo.
	 */
	protected boolean _dirty = true;

	protected String _c4i;
	/**
	 * Filled by the first getCapabilities call that finds a database and returned unchanged
	 * afterwards.
	 */
	private HashMap<String, String> _capabilities;
    private HashMap<String, String> _configProperties;
	/**
	 * The timer is created on demand by setChanged and cancelled when the changed flag is cleared
	 * or on flush.
	 */
	private Timer _changedTimer;
	private TimerTask _changedTimerTask;

	@Inject
	protected Application _applicationContext;
	@Inject
	private ConnectionBroker mBroker;

	@Inject
	protected Control4Director _director;
    /**
     * Volatile because the listener can be set or cleared on one thread and read on another, such
     * as the timer thread.
     */
    protected volatile Device.OnDeviceUpdateListener _onUpdateListener;

    protected boolean _registeredForEvents = false;

	@Override
	public boolean registerForEvents() {
		try {
			if (_director == null) {
				return false;
			}

			if(_registeredForEvents) {
			    return true;
            }

			RegisterEventListenerCommand command = CommandFactory.RegisterEventListenerProvider.get();
			command.setDeviceID(getId());
			command.setVariableID(38);
			boolean success = _director.sendCommand(command);

			RegisterEventListenerCommand command2 = CommandFactory.RegisterEventListenerProvider.get();
			command2.setDeviceID(getId());
			command2.setVariableID(32);
			// The non-short-circuit |= always sends the second command and yields true if at least
			// one send succeeded.
			success |= _director.sendCommand(command2);
			_registeredForEvents = true;
			return success;
		} catch (Exception e) {
			e.printStackTrace();
			Ln.e(TAG, "Unable to register for events for device " + getName()	+ "(" + getId() + ")");
		}
		return false;
	}

    @Override
    public boolean unRegisterForEvents() {
        boolean success = false;
        try {
            if (_director == null) {
                return false;
            }

            UnregisterEventListenerCommand command = CommandFactory.UnregisterEventListenerProvider.get();
            command.setDeviceID(getId());
            command.setVariableID(38);
            success = _director.sendCommand(command);

            UnregisterEventListenerCommand command2 = CommandFactory.UnregisterEventListenerProvider.get();
            command2.setDeviceID(getId());
            command2.setVariableID(32);
            success |= _director.sendCommand(command2);
        } catch (Exception e) {
            Ln.e(TAG, e);
            Ln.e(TAG, "Unable to register for events for device " + getName()	+ "(" + getId() + ")");
            success = false;
        }
        _registeredForEvents = false;
        return success;
    }

    @Override
    public boolean isRegisteredForEvents() {
        return _registeredForEvents;
    }

	/**
	 * Each call cancels any pending task. Passing true reuses or creates the timer and schedules a
	 * one-shot reset. Passing false cancels the whole timer. Because the task itself calls
	 * setChanged(false), its timer is cancelled from its own thread. The next true call then
	 * creates a fresh Timer.
	 */
	public void setChanged(final boolean changed) {
		_changed = changed;
		
		if (_changedTimerTask != null) {
			_changedTimerTask.cancel();
		}
		
		if (changed) {
			// Device has changed, reset its state after a delay so the latest value is fetched
			if (_changedTimer == null) {
				_changedTimer = new Timer();
			}
			_changedTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					// Time has expired, reset state.
					setChanged(false);
					getUpdatedInfo();
				}
			};
			
			// 10000 ms is a ten-second delay. Calling setChanged(true) again within that time
			// restarts the countdown, because the old task was cancelled above.
			_changedTimer.schedule(_changedTimerTask, 10000);
		} else if (_changedTimer != null) {
			_changedTimer.cancel();
			_changedTimer = null;
		}
	}

	public boolean isChanged() {
		return _changed;
	}
	
	public void setIsDirty(boolean isDirty) {
		_dirty = isDirty;
	}

	/**
	 * Called when a variable of this device changes.
	 */
	public void onVariableChanged(Variable variable, boolean isValRetrieval) {
	    // Nothing to do, override to use this.
	}

	public void onGetVariable(Variable variable, boolean isValRetrieval) {
		onVariableChanged(variable, isValRetrieval);
	}

	/**
	 * Called when new data should be displayed in the UI.
	 */
	public void onDataToUI(Variable variable, boolean isValRetrieval) {
	    // Nothing to do, override to use this.
	}

	public void onDeviceCommandResult(XmlPullParser parser, Command command) {
	    // Nothing to do, override to use this.
	}
	
	@Override // from Flushable
    public void flush() {
        _onUpdateListener = null;

        if (_changedTimerTask != null) {
            _changedTimerTask.cancel();
            _changedTimerTask = null;
        }

        if (_changedTimer != null) {
            _changedTimer.cancel();
            _changedTimer = null;
        }
    }

	@Override
	public int getId() {
		return _id;
	}

	public void setId(int _id) {
		this._id = _id;
	}
	
	@Override
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getDriver() {
		return _driver;
	}

	public void setDriver(String driver) {
		_driver = driver;
	}

	public void setRoomId(int roomId) {
		_roomId = roomId;
	}

	@Override
	public int getRoomId() {
		return _roomId;
	}

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
	}

	public String getControl() {
		return _control;
	}

	public void setControl(String control) {
		_control = control;
	}

	public int getProxyDeviceId() {
		return _proxyDeviceId;
	}

	public void setProxyDeviceId(int proxyDeviceId) {
		_proxyDeviceId = proxyDeviceId;
	}
	
	@Override
	public Device.DeviceType getDeviceType() {
		return Device.DeviceType.unknownDeviceType;
	}

	@Override
	public OnDeviceUpdateListener getOnUpdateListener() {
		return _onUpdateListener;
	}

	@Override
	public void setOnUpdateListener(OnDeviceUpdateListener onUpdateListener) {
		_onUpdateListener = onUpdateListener;
	}

	/**
	 * Requests the value of a variable of this device from the director.
	 */
	public boolean getVariable(int varID) {
		boolean success = false;
		try {
			if (_director == null) {
				return false;
			}

			GetVariableCommand command = CommandFactory.GetVariableProvider.get();
			command.setVariableID(varID);
			command.setDeviceID(getId());
			success = _director.sendCommand(command);
		} catch (Exception e) {
			Ln.e(TAG, e);
			Ln.e(TAG, "Unable to get variable " + varID + " for device " + this);
		}

		return success;
	}

	/**
	 * Defaults: asynchronous, addressed with the room id for the inner command, and no extra
	 * parameters.
	 */
	public boolean sendCommand(String command) {
		return sendCommand(command, true, true, null);
	}
	
	public boolean sendCommand(String command, boolean async, boolean needsRoomLock) {
		return sendCommand(command, async, needsRoomLock, null);
	}

	/**
	 * A null command or a missing director returns false without sending. needsRoomLock only
	 * decides whether the room id is set on the inner command.
	 */
	public boolean sendCommand(String command, boolean async, boolean needsRoomLock, String extraParameters) {
		boolean success = false;
	    if (command != null) {
	    	try {
	    		if (_director != null) {
	    			SendToDeviceCommand sendCommand = CommandFactory.SendToDeviceProvider.get();
	    			sendCommand.setCommand(command);
	    			sendCommand.setExtraParameters(extraParameters);
	    			sendCommand.setDeviceOrRoomID(getId());
	    			sendCommand.setAsync(async);
	    			if (needsRoomLock) {
	    			    sendCommand.setRoomIDForInnerCommand(getRoomId());
	    			}
	    			success = _director.sendCommand(sendCommand);
	    		}
	    	} 
	    	catch (Exception e)
	    	{
	    		Ln.e(TAG, e);
	    		Ln.e(TAG, "Unable to send command " + command + " to device " + this);
	    	}
	    }
		
		return success;
	}
	
	/**
	 * Sends a command that expects a response; {@code head} sets its priority.
	 */
	public boolean sendCommandWithResponse(String command, boolean head, boolean longWaitTimeout) {
	    boolean success = false;
	    if (command != null) {
	    	try {
	    		if (_director != null) {
	    			SendToDeviceCommand sendCommand = CommandFactory.SendToDeviceProvider.get();
	    			sendCommand.setCommand(command);
	    			sendCommand.setDeviceOrRoomID(getId());
	    			sendCommand.setAsync(false);
	    			sendCommand.setRoomIDForInnerCommand(getRoomId());
	    			sendCommand.addMetaData("device", this);
	    			sendCommand.addMetaData("device command", command);
	    			sendCommand.setPriority(head);
	    			sendCommand.setIsForAuthentication(longWaitTimeout);
	    			sendCommand.setExpectsResponse(true);
	    			success = _director.sendCommand(sendCommand);
	    		}
	    	} 
	    	catch (Exception e)
	    	{
	    		Ln.e(TAG, e);
	    		Ln.e(TAG, "Unable to send command with response " + command + " to device " + this);
	    	}
	    }
		
	    return success;
	}

	public boolean sendCommandWithResponse(String command) {
		return sendCommandWithResponse(command, null);
	}

	/**
	 * Unlike the three-argument form, this one sets no room id and no priority. It also sets a
	 * fixed response type and attaches only the device as metadata. A missing director or an
	 * exception returns false.
	 */
	public boolean sendCommandWithResponse(String command, String extraParameters) {
		try {
			if (_director == null) {
				return false;
			}

			SendToDeviceCommand sendCommand = CommandFactory.SendToDeviceProvider.get();
			sendCommand.setAsync(false);
			sendCommand.setDeviceOrRoomID(getId());
			sendCommand.setCommand(command);
			sendCommand.setExtraParameters(extraParameters);
			sendCommand.setExpectsResponse(true);
			sendCommand.setResponseType(Control4.SendToDeviceResponseType);
			sendCommand.addMetaData("device", this);
			return _director.sendCommand(sendCommand);
		} catch (Exception e) {
			Ln.e(e);
			return false;
		}
	}
	
    /**
     * Requests the protocol device ID, unless it is already known.
     */
	public void retrieveProtocolId() {
		// Check to see if we've already retrieved it.
		if (_protocolDeviceId != -1) {
			return;
		}
        try {
            if (_director == null) {
                return;
            }

            GetBoundProtocolDeviceIdCommand command = CommandFactory.GetBoundProtocolDeviceIdProvider.get();
            command.setDeviceOrRoomID(getId());
            _director.sendCommand(command);
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            Ln.e(TAG, "Unable to get Protocol Id for device " + this);
        }
	}
	
	public int getProtocolDeviceId() {
	    return _protocolDeviceId;
	}

	public void setProtocolDeviceId(int protocolDeviceId) {
	    _protocolDeviceId = protocolDeviceId;
	}
	
	public String getC4i() {
		return _c4i;
	}
	
	public void setC4i(String c4i) {
		_c4i = c4i;
	}
	
	/**
	 * The first binding stored under an id wins; later bindings with the same id are ignored.
	 */
	public void addBinding(DeviceBinding binding) {
	    if (_deviceBindings ==null) {
            _deviceBindings = new HashMap<String, DeviceBinding>();
        }
	    if (!_deviceBindings.containsKey(binding.getId())) {
            _deviceBindings.put(binding.getId(), binding);
        }
	}
	
	/**
	 * Compares binding class names without regard to case and returns the id of the first binding
	 * that matches. If several bindings match, HashMap iteration order decides which one is
	 * returned. Returns "" when none match.
	 */
	public String getBindingIdForClass(String bindingClass) {
	    for (DeviceBinding bind:_deviceBindings.values()) {
	        for (int x = 0, len = bind.getBindingClasses().size(); x < len; ++x) {
                if (bindingClass.equalsIgnoreCase(bind.getBindingClasses().get(x).getName())) {
                    return bind.getId();
                }
            }
	    }
	    return "";
	}
	
	/**
	 * With no database it returns null and caches nothing, so a later call tries again. Otherwise
	 * the rows for this device id are read once and kept.
	 */
	public HashMap<String, String> getCapabilities() {
		
		if (_capabilities != null) {
			return _capabilities;
		}
		
		SQLiteDatabase db = _director.getProjectDatabase();
		if (db == null) return null;

		String[] columns = { "device_id", "capability", "capability_value" }; 
		String[] params =  { String.valueOf(getId()) };  
		
		_capabilities = new HashMap<String, String>();
		
		synchronized (db) {
			Cursor cursor = db.query("capabilities", columns, "device_id=?", params, null, null, null);
			try {
				int capabilityColumn = cursor.getColumnIndexOrThrow("capability"); 
				int capabilityValueColumn = cursor.getColumnIndexOrThrow ("capability_value");
			
				if (cursor.moveToFirst())
				{
					do
					{
						String capability = cursor.getString(capabilityColumn);
						String capabilityValue = cursor.getString(capabilityValueColumn);
						// If a capability name appears in more than one row, the last row read
						// overwrites the earlier ones.
						_capabilities.put(capability, capabilityValue);
					}
					while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	
		return _capabilities;
	}
	
	public String getCapability(String capability) {
		HashMap<String, String> capabilities = getCapabilities();
		
		// Returns null both when the database is missing and when the capability is absent.
		return capabilities != null ? capabilities.get(capability) : null;
	}
	
	/**
	 * Keeps at most the language and the first sub-part and maps the old codes iw and in to he and
	 * id. For example, "iw_IL" becomes "he_IL", "in" becomes "id", and null or "" returns "".
	 */
	private String convertLocale(String locale) {
	    if (locale == null || locale.isEmpty())
                        return "";
	    // turn e.g. zh_CN_#Hant into zh_CN
	    String[] splitLocale = locale.split("_");
	    switch (splitLocale[0]) {
	    // map old ISO 639 language codes to the current ones
	        case "iw":
	            splitLocale[0] = "he";
	            break;
	        case "in":
	            splitLocale[0] = "id";
	            break;
            default:
                break;
	    }
	    locale = splitLocale[0];
	    // An empty second part is dropped, so "en__US" splits into "en", "", "US" and becomes just
	    // "en".
	    if (splitLocale.length > 1 && !splitLocale[1].isEmpty()) {
	        locale += ("_" + splitLocale[1]);
	    }
	    return locale;
	}
	
	/**
	 * Callers pass the locale key (translation URL plus locale), not the download URL. Returns the
	 * _id of the last matching row. Returns -1 when no row matches, when there is no database, or
	 * when an exception is thrown.
	 */
	private int getLocalizationIdFromDatabase(String localeUrl) {
	    int localId = -1;
	    try {
                SQLiteDatabase db = _director.getProjectDatabase();
                if (db == null) {
                    Ln.d(TAG, "Unable to get locale id for localization");
                    return localId;
                }
                synchronized (db) {
                    String query = "SELECT _id FROM driver_localization_urls where url = ?";
                    Cursor cursor = db.rawQuery(query, new String[]{ localeUrl });
                    try {
                        int idColumn = cursor.getColumnIndexOrThrow("_id");
                        if (cursor.moveToFirst()) {
                            do {
                                // a row for this URL exists, so its PO file was downloaded before
                                localId = cursor.getInt(idColumn);

                            } while (cursor.moveToNext());
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } catch (Exception e) {
                 Ln.e(TAG, e);
            }
            return localId;
	}
	
	/**
	 * True when any driver_locale row pairs this device id with localeId; false when there is no
	 * database or the query throws.
	 */
	private boolean isDeviceLinkedToLocaleUrl(int localeId) {
	    SQLiteDatabase db = _director.getProjectDatabase();
            if (db == null) {
                Ln.e(TAG, "Unable to check if driver linked to URL. No database.");
                return false;
            }

            synchronized (db) {
                boolean isLinked = false;
                String[] args = { String.valueOf(_id), String.valueOf(localeId) };
                Cursor c = null;
                try {
                    c = db.rawQuery("SELECT device_id FROM driver_locale where device_id = ? and locale_url_id = ?", args);
                    isLinked = c.moveToFirst();
                } catch (SQLException e) {
                    Ln.e(TAG, "Failed to check if driver is linked to URL.", e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

                return isLinked;
            }
	}
	
	/**
	 * SQL errors are logged and swallowed, so a caller cannot tell whether the row was added.
	 */
	private void linkDevice(int localeId) {
	    try {
	            SQLiteDatabase db = _director.getProjectDatabase();
	            if (db == null) {
	                Ln.e(TAG, "Unable to link driver to URL. No database.");
	                return;
	            }

	            synchronized (db) {
	                db.execSQL("insert into driver_locale (device_id, locale_url_id) values (?,?)", new String[]{ String.valueOf(_id), String.valueOf(localeId) });
	            }
	        } catch (SQLException e) {
	            Ln.e(TAG, "Failed to link driver", e);	
	    }
	}
	
	/**
	 * -1 is rejected with an exception because it marks a missing localization row. The check and
	 * the insert take the database lock separately.
	 */
	private void linkDeviceToUrlIfNeeded(int localeId) {
	    if (localeId == -1) {
                throw new IllegalArgumentException("Bad locale id");
            }
	    
	    if (!isDeviceLinkedToLocaleUrl(localeId)) {
	        linkDevice(localeId);
	    }
	}
	
	/**
	 * Runs on its own thread and downloads one PO file from _localeUrl. It stores the file's
	 * msgid/msgstr pairs under the driver_localization_urls row for _localeKey. It then records
	 * that row's id in _localeRegionId or _localeId, depending on _isRegion, and links the device
	 * to the row.
	 */
	private class LoadDriverPORunnable implements Runnable {

		private boolean _isDownloadingPOFile = false;
		private boolean _hasDownloadedPOFile = false;
		private int _loadPOAttempts;
		private boolean _extraTryForReset = false;
		private String _localeUrl;
		private String _locale;
		private String _localeKey;
		private boolean _isRegion;
        final int MAX_LOAD_ATTEMPTS = 2;

		public LoadDriverPORunnable(String localeUrl, String locKey, String locale, boolean isRegion) {
			_localeUrl = localeUrl;
			_locale = locale;
			_localeKey = locKey;
			_isRegion = isRegion;
		}

		/**
		 * An empty URL does nothing. Otherwise the loop runs until one file is stored or the
		 * attempts run out.
		 */
		@Override public void run() {
		    if (_localeUrl.isEmpty()) {
		        return;
		    }
			_isDownloadingPOFile = true;
			_loadPOAttempts = 0;
			_hasDownloadedPOFile = false;
			
	        while (!_hasDownloadedPOFile && _loadPOAttempts < MAX_LOAD_ATTEMPTS) {
	        	HttpURLConnection connection = null;
	        	InputStream data = null;
				try {
		            Ln.i(TAG, "Attempt # " + (_loadPOAttempts + 1) + " to load language for " + getName());

	                URL url = new URL(_localeUrl);
	                connection = mBroker.getLocaleHttpConnection(url);
		            
	                // getContentLength returns -1 when the server does not report a length. That
	                // case is handled as a failed attempt and the body is not read.
	                int contentLength = connection.getContentLength();
					
					if (contentLength > -1) {
		                data = connection.getInputStream();
					}
					else {
				        Ln.e(TAG, "** Unable to download PO file for " + getName() + " from URL: " + connection.getURL() + ".  Content Length was " + contentLength);
				        
				        // On the last regular attempt, once per runnable, the count is stepped
				        // back and the shared connection is reset. Trace with a length of -1 each
				        // time: pass 1 takes the count to 1; pass 2 takes it to 0 and then to 1;
				        // pass 3 takes it to 2, and the loop stops. That makes three requests in
				        // all.
				        if (_loadPOAttempts + 1 == MAX_LOAD_ATTEMPTS && !_extraTryForReset) {
				        	_extraTryForReset = true;
				        	_loadPOAttempts--; //reset attempts count
					        ConnectionBroker.resetSharedLocaleConnection();				        	
				        }
					}

					// Read the PO file if the URL returned a stream.
					if (data != null) {
						Ln.v("Localization URL has content length for: " + getName() + ".  Entering synchronized block.");
						// Locking on the outer device serializes the region and language downloads
						// of the same device. The database lock below then serializes all database
						// users.
						synchronized (DirectorDevice.this) {
							Ln.v("* Downloading PO for: " + getName() + " from URL: " + _localeUrl);
							String locPO = StringUtil.convertStreamToString(data);
							SQLiteDatabase db = _director.getProjectDatabase();
                            if (db == null) {
                                Ln.d(TAG, "Unable to get project database for localization");
                                return;
                            }
                            synchronized (db) {
                                boolean isAlreadyDownloaded = false;
                                try {
                                    // Checked again under the lock, because another thread may
                                    // have inserted this key since loadDriverLocale looked. If the
                                    // row exists, no values are inserted, but the id is still
                                    // recorded and the device linked.
                                    int localeId = getLocalizationIdFromDatabase(_localeKey);

                                    if (localeId != -1) {
                                        isAlreadyDownloaded= true;
                                    } else {
                                        // The URL row is inserted and its new _id is read back by
                                        // key.
                                        db.execSQL("insert into driver_localization_urls (url) values (?)", new String[]{_localeKey});
                                        localeId= getLocalizationIdFromDatabase(_localeKey);
                                    }

                                    if (localeId != -1) {
                                        if (_isRegion) {
                                            _localeRegionId = localeId;
                                        } else {
                                            _localeId = localeId;
                                        }
                                        linkDeviceToUrlIfNeeded(localeId);
                                        if (!isAlreadyDownloaded) {

                                            SQLiteStatement stmt =  db.compileStatement("insert into driver_localization_values (key, value, url_id) values (?,?,?)");
                                            if (stmt == null) {
                                                return;
                                            }

                                            // quotedFormat matches one double-quoted string that
                                            // may contain backslash escapes. quotedString allows
                                            // several such strings separated by whitespace, which
                                            // covers PO continuation lines. For example, "msgid
                                            // \"Play\"" then a line break and "msgstr \"Lecture\""
                                            // gives group 1 "\"Play\"" and group 2 "\"Lecture\"".
                                            // A line break must follow the msgstr for the entry to
                                            // match.
                                            String quotedFormat = "\"[^\\\\\\\"]*(?:\\\\.[^\\\\\\\"]*)*\"";
                                            String quotedString = quotedFormat + "(?:\\s+" + quotedFormat + ")*";
                                            String matchPattern = "^msgid\\s+("+quotedString+")\\s*[\\r\\n]msgstr\\s+("+quotedString+")\\s*[\\r\\n]";
                                            Pattern p = Pattern.compile(matchPattern, Pattern.MULTILINE);
                                            Matcher m = p.matcher(locPO);
                                            // The whole file is inserted in one transaction, which
                                            // is committed only if the loop finishes.
                                            db.beginTransaction();
                                            try {
                                                while (m.find()) {
                                                    String msgId = m.group(1);
                                                    String msgString = m.group(2);
                                                    msgId = stripExtraQuotes(msgId);
                                                    msgString = stripExtraQuotes(msgString);
                                                    stmt.clearBindings();
                                                    stmt.bindString(1, msgId);
                                                    stmt.bindString(2, msgString);
                                                    stmt.bindLong(3, localeId);
                                                    try {
                                                        // executeInsert returns -1 when the row cannot be
                                                        // inserted. Returning leaves run without committing;
                                                        // the finally block below then closes the statement
                                                        // and ends the transaction, and the inserted values
                                                        // are rolled back.
                                                        long rc = stmt.executeInsert();
                                                        if (rc < 0) {
                                                            Ln.e(TAG, "Unable to insert Device locale statement for " + getName() + " into the DB.  " + rc);
                                                            // give up without committing the transaction
                                                            return;
                                                        }
                                                    } catch (SQLiteConstraintException e) {
                                                        // A constraint violation skips only that entry, for
                                                        // example a repeated msgid, and the loop continues.
                                                        Ln.w(TAG, "Unable to insert Device locale statement for " + getName()
                                                                + " into the DB. Possible duplicate msgid: " + msgId);
                                                    }
                                                }
                                                db.setTransactionSuccessful();
                                            } catch (SQLException e) {
                                                Ln.e(TAG, e);
                                            } finally {
                                                stmt.close();
                                                db.endTransaction();
                                            }
                                        }
                                    } else {
                                            // Reached when the id is still -1 after the insert;
                                            // the exception is caught just below and only logged.
                                            throw new IllegalArgumentException("Invalid locale id: " + localeId);
                                    }
                                } catch (SQLException e) {
                                    Ln.e(TAG, e);
                                } catch (Exception e) {
                                    Ln.e(TAG, e);
                                }
                                // Set even when an error was logged above, so a database failure
                                // ends the loop instead of downloading again.
                                _hasDownloadedPOFile = true;
                            }
                        } // end synchronized block
		                }
				}
				catch (FileNotFoundException e) {
	                // HttpURLConnection.getInputStream throws FileNotFoundException for a missing
	                // resource. Forcing the count to the maximum stops retries; a driver may
	                // simply have no file for this locale.
	                Ln.w(TAG, "No translations found for: " + _localeUrl + " (may not be required)." );
					_loadPOAttempts = MAX_LOAD_ATTEMPTS;
				}
				catch (IOException e) {
				    // Other I/O errors leave the count alone, so the loop tries again while
				    // attempts remain.
				    Ln.e(TAG, e, new Object[] { "Failed to download PO file: " + _localeUrl });
				}
				catch (Exception e) {
				    Ln.e(TAG, e, new Object[] { "Failed to download PO file: " + _localeUrl });
				} finally {
				    if (data != null) {
				        try {
				            data.close();
				        } catch (FileNotFoundException e) {
	                        Ln.w(TAG, "No translations found for: " + _localeUrl + " (may not be required)." );
	                        _loadPOAttempts = MAX_LOAD_ATTEMPTS;
				        } catch (IOException e) {
				            Ln.e(TAG, e, new Object[] { "Failed to download PO file: " + _localeUrl });
		                } catch (Exception e) {
		                    Ln.e(TAG, e, new Object[] { "Failed to download PO file: " + _localeUrl });
		                }
				    }
				    if (connection != null) {
	                    connection.disconnect();
	                }
				}
		        _loadPOAttempts++;
		    }
			_isDownloadingPOFile = false;
		}
	}
	
	private void loadDriverLocale(String tranlationUrl) {
		String locale = DeviceInfoUtil.getLocale();
		if (!tranlationUrl.isEmpty() && !locale.isEmpty()) {
			_translationUrl = tranlationUrl;
			String lowerLocale = convertLocale(locale);
			String localeKey = tranlationUrl;
			localeKey = localeKey.charAt(localeKey.length()-1) == '/' ? localeKey : localeKey + "/";
			localeKey = localeKey + lowerLocale;
			String url = tranlationUrl;
			if (tranlationUrl.startsWith("controller://")) {
				url = new StringBuilder().append("http://").append(_director.getIPAddress()).append("/")
						.append(tranlationUrl.substring(13, tranlationUrl
						.length())).toString();
			}
				
			url = url.charAt(url.length() - 1) != '/' ? url + "/" : url;
            // Lookups use the key built from the original translation URL, not the resolved http
            // URL, so a change of director address does not change the key.
            int localRegionId = getLocalizationIdFromDatabase(localeKey);

            // Set right away, so it stays -1 while a download thread is running; that thread sets
            // it when it finishes.
            _localeRegionId = localRegionId;
            if (localRegionId == -1) {
                Ln.v("Found the translation_url: " + lowerLocale);
                (new Thread(new LoadDriverPORunnable(url + lowerLocale + ".po", localeKey, lowerLocale, true)))
                        .start();
            } else {
                // make the driver-locale mapping if needed
                linkDeviceToUrlIfNeeded(localRegionId);
            }

            String[] splitLocale = lowerLocale.split("_");
            // For a locale with no region, such as "en", the language key equals the region key.
            // Both threads may then run for the same key, but the recheck under the locks makes
            // the second one only link the device.
            if (splitLocale.length == 0 || splitLocale[0].isEmpty()) {
                return;
            }
            localeKey = tranlationUrl;
            localeKey = localeKey.charAt(localeKey.length()-1) == '/' ? localeKey : localeKey + "/";
            localeKey = localeKey + splitLocale[0];
            int localLangId = getLocalizationIdFromDatabase(localeKey);
			_localeId = localLangId;
			if (localLangId == -1) {
				Ln.v(new StringBuilder().append("Found the translation_url: ").append(splitLocale[0]).toString());
				(new Thread(new LoadDriverPORunnable(url + splitLocale[0] + ".po", localeKey, splitLocale[0], false))).start();
			} else {
                // make the driver-locale mapping if needed
                linkDeviceToUrlIfNeeded(localLangId);
            }
		}
	}
	
	public void refreshLocale() {
		// Does nothing until loadDriverLocale has seen a non-empty translation URL.
		if (!TextUtils.isEmpty(_translationUrl)) {
			loadDriverLocale(_translationUrl);
		}
	}
		
	/**
	 * Keys are compared without regard to case. Keys other than the icon, translation URL and
	 * "Full Capabilities" keys are ignored and not stored. For the icon keys, the later one
	 * overwrites the earlier.
	 */
	public void addCapability(String key, String value) {
		if (key == null || key.length() == 0) {
			return;
		} else if (key.equalsIgnoreCase("navigator_display_icon") || key.equalsIgnoreCase("display_icon")) {
			_navigatorDisplayIcon = value;
		} else if (key.equalsIgnoreCase("translation_url")) {
			loadDriverLocale(value);
		} else if ("Full Capabilities".equalsIgnoreCase(key)) {
			ResponseParser cPullParser = new CapabilitiesParser();
			try {
				cPullParser.setDirector(_director);
				// The "Full Capabilities" value is parsed as an XML document; CapabilitiesParser
				// reacts to its display_icons element.
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser pullParser = factory.newPullParser();
				pullParser.setInput(new StringReader(value));
				cPullParser.parse(pullParser);
			}
			catch (IOException e)
			{
				Ln.e(TAG, "IOException: " + e);
			}
			catch (XmlPullParserException e)
			{
				Ln.e(TAG, "Unable to parse the Device Icon XML data: " + e);
			}
		}

	}

    @Override
    public String getDefaultDisplayIconName() {
    	return "listen_btnico_generalmedia";
	}

    /*
     * Get the device image for the given size resource.
     * The value returned is a string, which is either a URL to an image, or a name of a drawable.
     * For custom URL to an image, the image is provided by the driver. 
     */
    @Override
    public String getDeviceImage(int sizeResId) {
        String sDisplayIcon;

        // start with a default, in case nothing else works
        sDisplayIcon = getDefaultDisplayIconName();
        
        if (_deviceIcons != null) {
        	try {
        		int iconSize = (int) _applicationContext.getResources().getDimension(sizeResId);
        		Icon icon = _deviceIcons.findBestFit(iconSize);
        		
        		if (icon != null) {
        			return icon.getURL();
        		}
        	} catch (java.lang.Error e) {
        		Ln.d(TAG, "Unable to get device icon: " + e);
        	}
		}
        if (_navigatorDisplayIcon != null) {
            // If no device icon, default to the navigator display icon!
            sDisplayIcon = _navigatorDisplayIcon;
            
            if ( sDisplayIcon.contains(".") ) {
                sDisplayIcon = sDisplayIcon.substring(0, sDisplayIcon.indexOf("."));      
            }
        }
        return sDisplayIcon;
    }
	
	/**
	 * @return the drawable (device image) for this device
	 */
	@Override
	public Drawable getDeviceImageDrawable() {
		Drawable deviceImage = null;
		// give priority to the navigator display icon if it exists.
		if (_navigatorDisplayIcon != null) {
			deviceImage = loadDeviceImage(_navigatorDisplayIcon);
		}
		
		if (deviceImage == null) {
			// load the default image if there is one.
			deviceImage = loadDeviceImage(getDefaultDisplayIconName());
		}
		
		return deviceImage;
	}
	
	/**
	 * Attempt to load the image specified from the drawables 
	 * @param imageName - the resource name for the image
	 * @return the drawable corresponding to imageName (null if it cannot be found)
	 */
	private Drawable loadDeviceImage(String imageName) {
		Drawable deviceImage = null;
		// remove the extension, if it exists (ie - "global_amsico_denon.png" -> "global_amsico_denon")
		//		(otherwise the references to the Resources will not be found)
		String resourceName = imageName;
	    if ( resourceName.contains(".") ) {
	    	resourceName = resourceName.substring(0, resourceName.indexOf("."));
	    }
		Resources resources = _applicationContext.getResources();
	    int resId = resources.getIdentifier(resourceName, "drawable", "com.galdetix.app");
	    // if there is a valid resource, load the image
	    if (resId > 0) {
	    	deviceImage = resources.getDrawable(resId);
	    }
	    
	    return deviceImage;
	}
	
    
	public boolean hasIconGroup() {
		return _deviceIcons != null;
	}

	@Override
	public void getUpdatedInfo() {
		_dirty = false;
	}

	@Override
	public boolean isDirty() {
		return _dirty;
	}

	@Override
	public String toString() {
		return "Device [_id=" + _id + ", _name=" + _name + ", _roomId=" + _roomId + ", _type=" + _type + ", _control=" + _control + ", _proxyDeviceId=" + _proxyDeviceId + "]";
	}

	/**
	 * Handles the form #!"text";name="value";.... The text is translated first, then each {name}
	 * is replaced by its value. Trace for #!"Volume {v}";v="5": reading from index 3 yields
	 * "Volume {v}" and leaves idx on the ';'. The pair loop stores v -> "5", and with no
	 * translation stored the result is "Volume 5". Text without the prefix is passed straight to
	 * gettext.
	 */
	public String localizeText(String text) {
    	if (TextUtils.isEmpty(text)) {
    		return "";
    	}

    	if (text.startsWith("#!\"")) {
    		MutableInt idx = new MutableInt();
    		
    		String localizedText = readEscapedString(text, 3, idx);
    		// A missing closing quote makes the whole result "".
    		if (localizedText == null) {
    			return "";
    		}
    		
    		localizedText = gettext(localizedText);
    		
			// read the vars.
    	    Map<String, String> vars = new HashMap<String, String>();
    	    // Stops at the end of the text, at a character other than ';', or when the last value
    	    // had no closing quote (idx -1). If the same name appears twice, the later value
    	    // replaces the earlier one.
    	    while (idx.getValue() >= 0 && idx.getValue() < text.length() && text.charAt(idx.getValue()) == ';') {
    	        int nextQuote = text.indexOf("=\"", idx.getValue() + 1);
    	        // A missing =" or an empty name, as in ;="x", ends the pair loop.
    	        if (nextQuote <= idx.getValue() + 1) {
    	            break;
    	        }
    	        
    	        String varName = text.substring(idx.getValue() + 1, nextQuote);
    	        String val = readEscapedString(text, nextQuote + 2, idx);
    	        if (val != null) {
    	            vars.put(varName, val);
    	        }
    	    }
    
            StringBuilder completeText = new StringBuilder();
    	    int firstIdx = 0, secondIdx = 0;
    	    char c;
    	    
    	    while (firstIdx < localizedText.length()) {
    	        // Jumps to whichever comes first, a backslash or an opening brace; text before it
    	        // is copied unchanged.
    	        secondIdx = localizedText.indexOf("\\", firstIdx);
    	        int v = localizedText.indexOf("{", firstIdx);
    	        if ((secondIdx == -1) || (v != -1 && v < secondIdx)) {
    	            secondIdx = v;
    	        }
    	        
    			// no more to the string.
    	        if (secondIdx < 0) {
    	        	completeText.append(localizedText.substring(firstIdx));
    	            break;
    	        }

    	        c = localizedText.charAt(secondIdx);
    	        if (c == '\\') {
    	            if (secondIdx > firstIdx) {
    	            	completeText.append(localizedText.substring(firstIdx, secondIdx));
    	            }
    	            
    	            // A backslash makes the next character literal, so \{ outputs { with no
    	            // substitution; a trailing backslash is dropped.
    	            if (secondIdx + 1  < localizedText.length()) {
    	            	completeText.append(localizedText.charAt(secondIdx + 1));
    	            }
    	            firstIdx = secondIdx + 2;
    	        }
    	        else if (c == '{') {
    	            // found a '{', try and find the closing '}'
    	            v = localizedText.indexOf('}', secondIdx + 1);
    	            if (v >= 0) {
    	            	completeText.append(localizedText.substring(firstIdx, secondIdx));
    	                String varName = localizedText.substring(secondIdx + 1, v);
    	                if (vars.containsKey(varName)) {
    	                	completeText.append(vars.get(varName));
    	                }
    	                else {
    	                	// An unknown name is kept with its braces, so {x} stays "{x}".
    	                	completeText.append(localizedText.substring(secondIdx, v + 1));
    	                }
    	                firstIdx = v + 1;
    	            }
    	            else {
    	                // just echo the '{'
    	            	completeText.append(localizedText.substring(firstIdx, secondIdx + 1));
    	                firstIdx = secondIdx + 1;
    	            }
    	        }
    	    }
    	    return completeText.toString();
    	}
    	
    	// Without the prefix, no braces or escapes are processed.
    	return gettext(text);
	}
	
	
    /**
     * Tries the region translation first and uses the language translation only when the region
     * gave no non-empty value. Both queries match only rows whose URL is linked to this device in
     * driver_locale, so an unlinked download does not take effect. The input comes back unchanged
     * when there is no match, no database, or an exception.
     */
    public String gettext(String localizedString) {
    	/* check that the string isn't empty */
    	if (TextUtils.isEmpty(localizedString)) {
    		return "";
    	}
    	
    	// check if it contains any of the language ids (ie - translation URL was parsed properly)
    	if (!TextUtils.isEmpty(localizedString) && (_localeRegionId != -1 || _localeId != -1)) {
    		try {
    		//find the locale which is for the given device id	
    		SQLiteDatabase db = _director.getProjectDatabase();
            if (db == null) {
                Ln.d(TAG, "Unable to get project database for localization");
                return localizedString;
            }

            synchronized (db) {
    			boolean isParsed = false;
    			// try the region localization first
    			if (_localeRegionId != -1) {
                    String country = "SELECT dlv.value FROM driver_localization_values AS dlv JOIN driver_localization_urls AS dlu ON dlv.url_id = dlu._id JOIN driver_locale AS dl ON dl.locale_url_id = dlu._id WHERE dl.device_id = ? AND dlv.key = ? AND dl.locale_url_id = ?";
                    String[] countryParams = { (new Integer(_id)).toString(), localizedString, (new Integer(_localeRegionId)).toString() };
                    Cursor c = db.rawQuery(country, countryParams);
                    try {
                        int columnValue = c.getColumnIndexOrThrow("value");
                        if (c.moveToFirst()) {
                            do {
                                String regionValue = c.getString(columnValue);
                                // Empty translations are skipped; if several rows match, the last
                                // non-empty one wins.
                                if (!regionValue.isEmpty()) {
                                    localizedString = regionValue;
                                    isParsed = true;
                                }
                            } while (c.moveToNext());
                        }
                    } finally {
                        c.close();
                        c = null;
                    }
    			}

    			if (!isParsed && _localeId != -1) {
                    String q = "SELECT dlv.value FROM driver_localization_values AS dlv JOIN driver_localization_urls AS dlu ON dlv.url_id = dlu._id JOIN driver_locale AS dl ON dl.locale_url_id = dlu._id WHERE dl.device_id = ? AND dlv.key = ? AND dl.locale_url_id = ?";
                    String[] params = { (new Integer(_id)).toString(), localizedString, (new Integer(_localeId)).toString() };
                    Cursor c = db.rawQuery(q, params);
                    try {
                        int val = c.getColumnIndexOrThrow("value");
                        if (c.moveToFirst()) {
                            do {
                                String onlyLang = c.getString(val);
                                if (!onlyLang.isEmpty()) {
                                    localizedString = onlyLang;
                                }
                            } while (c.moveToNext());
                        }
                    } finally {
                        c.close();
                        c = null;
                    }
                }
    		}
    		} catch (Exception e) {
                Ln.e(TAG, e);
            }
    	}
    	return localizedString;
    }

    /**
     * Copies characters from idx until an unescaped double quote. A backslash makes the next
     * character literal and is itself dropped. Example: for a\"b" from index 0, the result is a"b
     * and endPos becomes 5, just past the closing quote. Without a closing quote, endPos is -1 and
     * null is returned.
     */
    private static String readEscapedString(String str, int idx, MutableInt endPos) {
    	 boolean lastSlash = false;
        StringBuilder ret = new StringBuilder();
        char c;
        
        while (idx < str.length()) {
            c = str.charAt(idx);
            if (lastSlash) {
                lastSlash = false;
            }
            else {
                if (c == '\\') {
                    lastSlash = true;
                    ++idx;
                    continue;
                }
                else if (c == '"') {
                    endPos.setValue(idx + 1);
                    return ret.toString();
                }
            }

            ret.append(c);
            ++idx;
        }
        
        endPos.setValue(-1);
        return null;
    }
    
    
    
    private  String stripExtraQuotes(String input) {
        // ".*" does not cross line breaks, so each line's outermost quoted part is joined. For
        // example, "" then "Hello " then "world" on three lines becomes "Hello world". The
        // replacements below then turn escaped quote, n, r, t and apostrophe sequences into real
        // characters. If anything throws, the raw input is returned.
        Pattern p = Pattern.compile("\"(.*)\"");
        Matcher m;
        String finalStr = "";
        try {
            m = p.matcher(input);
            while (m.find()) {
                finalStr += m.group(1);
            }
            // need to replace escaped quotes with actual quotes
            finalStr = finalStr.replace("\\\"", "\"");
            finalStr = finalStr.replace("\\n", "\n");
            finalStr = finalStr.replace("\\r", "\r");
            finalStr = finalStr.replace("\\t", "\t");
            finalStr = finalStr.replace("\\'", "'");
        } catch (Exception e1) {
            Ln.e(TAG, e1);
            finalStr = input;
        }
        return finalStr;
    }

    /**
     * Parses the "Full Capabilities" XML. Each display_icons start tag replaces _deviceIcons with
     * a new group that reads its icons from the same pull parser, using the director's base URL. A
     * parse error sets the group back to null, so getDeviceImage falls back to names.
     */
    private class CapabilitiesParser extends ResponseParser {
    	
		private static final String ICONS_TAG = "display_icons";

		@Override
		public void didStartTag(String tagName, XmlPullParser pullParser) {
			super.didStartTag(tagName, pullParser);
			try
			{
				if ( XmlParserUtils.isCorrectTag(ICONS_TAG, tagName) ) {
					_deviceIcons = new DeviceIconGroup(ICONS_TAG);
					_deviceIcons.parse(pullParser, _director.getBaseDirectorURL());
				}
			}
			catch (IOException e)
			{
				Ln.e(TAG, "IOException: " + e);
				_deviceIcons = null;
			}
			catch (XmlPullParserException e)
			{
				Ln.e(TAG, "Unable to parse the XML data: " + e);
				_deviceIcons = null;
			}
		}
		
	}
    
    public void onFinishedLoadingCapabilities() {
    	// nothing to do, subclasses override if they want to
    }
}
