/*
 * Mirrors the state of a pool and spa controller: water and air temperatures, setpoints, pump
 * modes, heater modes and auxiliary circuits, and sends commands that change them. Reply XML given
 * to onDeviceCommandResult is walked once. Simple elements are stored directly, and list-like
 * elements are captured as text and handed to one of the nested parser classes. Pushed variables
 * reach onDataToUI, which runs the same nested parsers over the variable's whole value. The
 * parsers write into the outer indexes and pump fields through addHeatMode, addAuxButton and
 * addAuxType. Aux types must be loaded before aux items are parsed, and heat modes must exist
 * before heat states can be applied.
 */
package com.galdetix.director.device;

import android.text.TextUtils;

import com.galdetix.director.Control4;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.HashIndex;
import com.galdetix.director.data.Variable;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.Ln;
import com.galdetix.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PoolControl extends DirectorDevice
{
	/**
	 * Pool heat modes keyed by mode id. addHeatMode creates this index the first time a mode is
	 * parsed, so until then it is null and getPoolHeaters returns null.
	 */
	private HashIndex<Integer,HeatMode> _poolHeatModes;
	/**
	 * Spa heat modes, with the same lazy creation and null-until-parsed rule as the pool index;
	 * the spa flag passed to addHeatMode picks which index a parsed mode lands in.
	 */
	private HashIndex<Integer,HeatMode> _spaHeatModes;
	/**
	 * Auxiliary circuit buttons keyed by button id. They are created lazily by addAuxButton or
	 * getAuxCircuits, and cleared and rebuilt whenever an aux_list element arrives in a reply.
	 */
	private HashIndex<Integer,PoolAuxButton> _auxButtons;
	/**
	 * Aux type definitions keyed by type name. PoolAuxButton.setType resolves a button's type
	 * against this index while the button is being parsed, so it must be filled first.
	 */
	private HashIndex<String,AuxTypeEntry> _auxTypeEntries;
	/**
	 * Capability flags, changed only through the _setHas* setters so callers can tell whether a
	 * report actually differed from the stored value.
	 */
	private boolean _hasSpaHeat = false;
	private boolean _hasAirTemp = false;
	private boolean _hasPoolHeat = false;
	/**
	 * Temperatures and setpoints stay 0 until the device first reports them; the value 0 does not
	 * tell "not yet known" apart from a real reading of 0.
	 */
	private int _poolTemp = 0;
	private int _spaTemp = 0;
	private int _airTemp = 0;
	private int _poolSetpoint = 0;
	private int _spaSetpoint = 0;
	/**
	 * Default setpoint bounds, checked inclusively by setPoolSetpoint and setSpaSetpoint. They are
	 * replaced directly by temp_min and temp_max text in a reply, and those replacements do not
	 * trigger listeners.
	 */
	private int _tempMax = 106;
	private int _tempMin = 40;
	/**
	 * The current pool pump mode as reported. It starts empty, and isPoolPumpOn treats any value
	 * other than "OFF" as on, the empty start value included.
	 */
	private String _poolPumpMode = "";
	/**
	 * Pump mode choices, null until the first pool_pumpmodes element arrives. After that the same
	 * list object is cleared and refilled in place on every later report.
	 */
	private ArrayList<String> _poolPumpModes;
	private String _spaPumpMode = "";
	private ArrayList<String> _spaPumpModes;
	/**
	 * Summary heater states computed by updatePoolHeaterState and updateSpaHeaterState from the
	 * individual heat modes. They are never set directly from XML.
	 */
	private PoolHeatState _poolHeaterState = PoolHeatState.OFF;
	private PoolHeatState _spaHeaterState = PoolHeatState.OFF;
	/**
	 * Pump availability and its explanation text, written only by PumpStateParser. While the pump
	 * is unavailable, getPoolPumpMode returns the explanation instead of the mode.
	 */
	private Boolean _pumpIsAvailable = true;
	private String _pumpUnavailableExplanation = "";
	private Boolean ignoreSelectionChange = false;
	private ArrayList<OnDeviceUpdateListener> _onUpdateListeners = new ArrayList<OnDeviceUpdateListener>();
	private ArrayList<OnPoolCapabilityChangeListener> _onPoolCapabilityChangeListeners = new ArrayList<OnPoolCapabilityChangeListener>();
	/**
	 * Temperature scale string. It defaults to "F" and is replaced whenever a scale element
	 * differs from it, ignoring case.
	 */
	private String _scale = "F";
	
	/**
	 * UNKNOWN is what HeatMode.setState(String) stores for any text other than OFF, ON or ENABLED.
	 * The summary state treats UNKNOWN like OFF.
	 */
	public enum PoolHeatState {UNKNOWN, OFF, ON, ENABLED};
	/**
	 * Kind of an auxiliary circuit, taken from its aux type entry. toggle() only sends for TOGGLE,
	 * while LIST circuits change through setSelection.
	 */
	public enum PoolAuxTypes {UNKNOWN, TOGGLE, LIST};
	public enum PoolAuxModeState {OFF,ON};
	
	/**
	 * Callback for changes to the hasair, haspool or hasspa capabilities. onDataToUI fires it
	 * whenever any of those tags is present in a pushed variable, even if the value did not
	 * change.
	 */
	public interface OnPoolCapabilityChangeListener
	{
		public void onPoolCapabilityChanged(Device device);
	}	
	
	/**
	 * Change-reporting setter: it assigns only when the new value differs and returns true in that
	 * case, so a parse loop can OR many results into one changed flag and notify listeners once.
	 * The setters below follow the same pattern.
	 */
	private boolean _setAirTemp(int toTemp)
	{
		boolean changed = false;
		if (toTemp != _airTemp)
		{
			changed = true;
			_airTemp = toTemp;
		}
		return changed;
		
	}
	
	/**
	 * onDeviceCommandResult uses the return value of the capability setters. onDataToUI ignores it
	 * and counts the mere presence of the tag as a change.
	 */
	private boolean _setHasAirTemp(boolean state)
	{
		boolean changed = false;
		if (state != _hasAirTemp)
		{
			changed = true;
			_hasAirTemp = state;
		}
		return changed;
	}

	private boolean _setHasPoolHeat(boolean state)
	{
		boolean changed = false;
		if (state != _hasPoolHeat)
		{
			changed = true;
			_hasPoolHeat = state;
		}
		return changed;
	}	

	private boolean _setHasSpaHeat(boolean state)
	{
		boolean changed = false;
		if (state != _hasSpaHeat)
		{
			changed = true;
			_hasSpaHeat = state;
		}
		return changed;
	}	

	
	private boolean _setPoolSetpoint(int setpoint)
	{
		boolean changed = false;
		if (setpoint != _poolSetpoint)
		{
			changed = true;
			_poolSetpoint = setpoint;
		}
		return changed;
	}

	private boolean _setPoolTemp(int temp)
	{
		boolean changed = false;
		if (temp != _poolTemp)
		{
			changed = true;
			_poolTemp = temp;
		}
		return changed;
	}

	private boolean _setSpaSetpoint(int setpoint)
	{
		boolean changed = false;
		if (setpoint != _spaSetpoint)
		{
			changed = true;
			_spaSetpoint = setpoint;
		}
		return changed;
	}
	
	private boolean _setSpaTemp(int temp)
	{
		boolean changed = false;
		if (temp != _spaTemp)
		{
			changed = true;
			_spaTemp = temp;
		}
		return changed;
	}
	
	/**
	 * Listeners are called in the order they were registered. A listener must not add or remove
	 * listeners during the callback, because the for-each iterator over the ArrayList would then
	 * throw ConcurrentModificationException.
	 */
	private void notifyDeviceUpdateListeners()
	{
		for (OnDeviceUpdateListener listener : _onUpdateListeners)
		{
			listener.onDeviceUpdated(this);
		}
	}

	/**
	 * Builds a synchronous GET_STATE request addressed to this device's id that expects a reply,
	 * and attaches this object as "device" metadata so the reply can be tied back to it. Returns
	 * the director's send result, or false when there is no director or any step throws.
	 */
	private boolean sendGetCurrentSettingsCommand()
	{
		boolean result = false;
		SendToDeviceCommand command;
		try
		{
			if (_director == null)
				return false;

		    command = CommandFactory.SendToDeviceProvider.get();
		    command.setAsync(false);
		    command.setDeviceOrRoomID(this.getId());		    
		    command.setCommand("GET_STATE");
		    command.setExpectsResponse(true);
		    command.setResponseType(Control4.SendToDeviceResponseType);
		    command.addMetaData("device", this);		    
		    result = _director.sendCommand(command);
		    command = null;
		}
		catch (Exception e)
		{
			Ln.e(e);
		}
		return result;
		
	}
	
	/**
	 * Identical to sendGetCurrentSettingsCommand apart from the command name GET_PROPERTIES.
	 * getUpdatedInfo and setId both call it.
	 */
	private boolean sendGetPropertiesCommand()
	{
		boolean result = false;
		SendToDeviceCommand command;
		try
		{
			if (_director == null)
				return false;

		    command = CommandFactory.SendToDeviceProvider.get();
		    command.setAsync(false);
		    command.setDeviceOrRoomID(this.getId());		    
		    command.setCommand("GET_PROPERTIES");
		    command.setExpectsResponse(true);
		    command.setResponseType(Control4.SendToDeviceResponseType);
		    command.addMetaData("device", this);
		    result = _director.sendCommand(command);
		    command = null;
		}
		catch (Exception e)
		{
			Ln.e(e);
		}
		return result;
		
	}	

	/**
	 * Same request shape with the command GET_SETUP. Only setId sends it, right after the id is
	 * assigned, so the request carries the new id.
	 */
	private boolean sendGetSetupCommand()
	{
		boolean result = false;
		SendToDeviceCommand command;
		try
		{
			if (_director == null)
				return false;

		    command = CommandFactory.SendToDeviceProvider.get();
		    command.setAsync(false);
		    command.setDeviceOrRoomID(this.getId());
		    command.setCommand("GET_SETUP");
		    command.setExpectsResponse(true);
		    command.setResponseType(Control4.SendToDeviceResponseType);
		    command.addMetaData("device", this);
		    result = _director.sendCommand(command);
		    command = null;
		}
		catch (Exception e)
		{
			Ln.e(e);
		}
		return result;
		
	}

	/**
	 * Reduces all pool heat modes to one state: ON wins at once, otherwise ENABLED if any mode is
	 * enabled, otherwise OFF. For [OFF, ENABLED, ON] the loop records ENABLED and then returns ON.
	 * For [OFF, UNKNOWN] the result stays OFF. Resetting to OFF first clears a stale ON when the
	 * modes change.
	 */
	private void updatePoolHeaterState()
	{
		_poolHeaterState = PoolHeatState.OFF;
		if (_poolHeatModes != null)
		{
			HeatMode mode;
			for (int i=0; i<_poolHeatModes.size(); i++)
			{
				mode = _poolHeatModes.elementAt(i);
				if (mode.getState() == PoolHeatState.ON)
				{
					_poolHeaterState = PoolHeatState.ON;
					return;
				}
				else if (mode.getState() == PoolHeatState.ENABLED)
				{
					_poolHeaterState = PoolHeatState.ENABLED;
				}
			}			
		}
	}

	/**
	 * Same reduction over the spa heat modes. For example, [ENABLED, OFF] leaves the summary at
	 * ENABLED, and a null or empty index leaves it at OFF.
	 */
	private void updateSpaHeaterState()
	{
		_spaHeaterState = PoolHeatState.OFF;
		if (_spaHeatModes != null)
		{
			HeatMode mode;
			for (int i=0; i<_spaHeatModes.size(); i++)
			{
				mode = _spaHeatModes.elementAt(i);
				if (mode.getState() == PoolHeatState.ON)
				{
					_spaHeaterState = PoolHeatState.ON;
					return;
				}
				else if (mode.getState() == PoolHeatState.ENABLED)
				{
					_spaHeaterState = PoolHeatState.ENABLED;
				}
			}
		}
	}	
	
	/**
	 * Adds or replaces the button stored under its id; a second button with the same id replaces
	 * the first. A null button is ignored. A button whose id element was missing or not numeric
	 * keeps id -1, so all such buttons share one slot.
	 */
	protected void addAuxButton(PoolAuxButton auxButton)
	{
		if (auxButton == null)
		{
			return;
		}
		
		try
		{
			if (_auxButtons == null)
			{
				_auxButtons = new HashIndex<Integer,PoolAuxButton>();
			}
			int id = auxButton.getId();
			if (_auxButtons.get(id) != null)
			{
				_auxButtons.remove(id);
			}
			_auxButtons.put(id, auxButton);
		}
		catch (Exception ex)
		{
			Ln.e(ex);
		}
	}
	
	/**
	 * Adds or replaces an aux type under its name. A type parsed without a name element keeps the
	 * empty name, so all such types collapse into one entry.
	 */
	protected void addAuxType(AuxTypeEntry auxType)
	{
		if (auxType == null)
		{
			return;
		}
		
		try
		{
			if (_auxTypeEntries == null)
			{
				_auxTypeEntries = new HashIndex<String,AuxTypeEntry>();
			}
			String name = auxType.getName();
			if (_auxTypeEntries.get(name) != null)
			{
				_auxTypeEntries.remove(name);
			}
			_auxTypeEntries.put(name, auxType);
		}
		catch (Exception ex)
		{
			Ln.e(ex);
		}
	}
	
	@Override
	public void addCapability(String name, String type)
	{
		super.addCapability(name, type);
	}
	
	/**
	 * Routes a parsed heat mode to the spa or pool index and replaces any mode already stored
	 * under the same id. Each index is created on first use.
	 */
	protected void addHeatMode(boolean isSpaButton, HeatMode mode)
	{
		if (mode == null)
		{
			return;
		}
		
		try
		{
			if (isSpaButton)
			{
				if (_spaHeatModes == null)
				{
					_spaHeatModes = new HashIndex<Integer,HeatMode>();
				}
				int id = mode.getId();
				if (_spaHeatModes.get(id) != null)
				{
					_spaHeatModes.remove(id);
				}
				_spaHeatModes.put(id, mode);
			}
			else
			{
				if (_poolHeatModes == null)
				{
					_poolHeatModes = new HashIndex<Integer,HeatMode>();
				}
				int id = mode.getId();
				if (_poolHeatModes.get(id) != null)
				{
					_poolHeatModes.remove(id);
				}
				_poolHeatModes.put(id, mode);
			}
		}
		catch (Exception ex)
		{
			Ln.e(ex);
		}
	}
	
	/**
	 * Registration ignores a listener that is already present, as judged by contains, so one
	 * listener is never called twice for a single update.
	 */
	public void addOnDeviceUpdateListener(OnDeviceUpdateListener listener)
	{
		if (!_onUpdateListeners.contains(listener))
		{
			_onUpdateListeners.add(listener);
		}
	}

	/**
	 * Same duplicate guard as addOnDeviceUpdateListener, applied to capability listeners.
	 */
	public void addOnPoolCapabilityChangeListener(OnPoolCapabilityChangeListener listener)
	{
		if (!_onPoolCapabilityChangeListeners.contains(listener))
		{
			_onPoolCapabilityChangeListeners.add(listener);
		}
	}
	
	public int getAirTemp()
	{
		return _airTemp;
	}
	
	/**
	 * Unlike getPoolHeaters and getSpaHeaters, this getter creates an empty index when none
	 * exists, so callers always get a non-null collection.
	 */
	public HashIndex<Integer,PoolAuxButton> getAuxCircuits()
	{
		if (_auxButtons == null)
		{
			_auxButtons = new HashIndex<Integer, PoolAuxButton>();
		}
		
		return _auxButtons;
	}
	
	@Override
	public DeviceType getDeviceType() { return DeviceType.poolControlDeviceType; }
	
	public PoolHeatState getPoolHeaterState()
	{
		return _poolHeaterState;
	}

	public HashIndex<Integer,HeatMode> getPoolHeaters()
	{
		return _poolHeatModes;
	}
	
	/**
	 * When the pump has been reported unavailable, the explanation text from the pump state
	 * replaces the mode, so a display shows the reason instead of a stale mode. For example, with
	 * availability false it returns _pumpUnavailableExplanation even if _poolPumpMode is "OFF".
	 */
	public String getPoolPumpMode()
	{
		String result = _poolPumpMode;
		if (_pumpIsAvailable == false)
		{
			result = _pumpUnavailableExplanation;
		}
		return result;
	}
	
	public ArrayList<String> getPoolPumpModes()
	{
		return _poolPumpModes;
	}

	public int getPoolSetpoint()
	{
		return _poolSetpoint;
	}

	public int getPoolTemp()
	{
		return _poolTemp;
	}

	/**
	 * Returns the explanation text whether or not the pump is currently available; it is empty
	 * until a pump_button_state report supplies text.
	 */
	public String getPumpStatusText()
	{
		return _pumpUnavailableExplanation;
	}
	
	public String getScale()
	{
		return _scale;
	}
	
	public PoolHeatState getSpaHeaterState()
	{
		return _spaHeaterState;
	}
	
	public HashIndex<Integer,HeatMode> getSpaHeaters()
	{
		return _spaHeatModes;
	}
	
	public String getSpaPumpMode()
	{
		return _spaPumpMode;
	}
	
	public ArrayList<String> getSpaPumpModes()
	{
			
		return _spaPumpModes;
	}

	public int getSpaSetpoint()
	{
		return _spaSetpoint;
	}
	
	public int getSpaTemp()
	{
		return _spaTemp;
	}
	
	public int getTempMax()
	{
		return _tempMax;
	}

	public int getTempMin()
	{
		return _tempMin;
	}
	
	/**
	 * Re-syncs after the superclass refresh. It registers for events if needed, then requests
	 * properties and then current state. A missing director is only reported here; the two send
	 * helpers then return false themselves without sending.
	 */
	@Override
	public void getUpdatedInfo()
	{
		super.getUpdatedInfo();
		try
		{
			if (_director == null)
			{
				Ln.e("No Director!  Unable to get updated information on this pool device");
			}
			if (this.isRegisteredForEvents() == false)
			{
				this.registerForEvents();
			}
			this.sendGetPropertiesCommand();
			this.sendGetCurrentSettingsCommand();
		}
		catch (Exception ex)
		{
			Ln.e(ex);
		}

	}
	
	public boolean hasAirTemp()
	{
		return _hasAirTemp;
	}
	
	public boolean hasPoolHeat()
	{
		return _hasPoolHeat;
	}
	
	public boolean hasSpaHeat()
	{
		return _hasSpaHeat;
	}

	/**
	 * True when any pool heat mode is ENABLED or ON. isPoolHeaterHeating below is stricter and
	 * counts only ON. With modes [ENABLED, OFF] this returns true and isPoolHeaterHeating returns
	 * false.
	 */
	public boolean isPoolHeatEnabled()
	{
		boolean result = false;

		if (_poolHeatModes != null)
		{
			int length = _poolHeatModes.size();
			for (int i=0; i<length; i++)
			{
				if (_poolHeatModes.elementAt(i).getState() == PoolHeatState.ENABLED ||
					_poolHeatModes.elementAt(i).getState() == PoolHeatState.ON)
				{
					return true;
				}
			}
		}
		return result;
	}
	
	public boolean isPoolHeaterHeating()
	{
		boolean result = false;
		
		if (_poolHeatModes != null)
		{
			int length = _poolHeatModes.size();
			for (int i=0; i<length; i++)
			{
				if (_poolHeatModes.elementAt(i).getState() == PoolHeatState.ON)
				{
					return true;
				}
			}
		}
		return result;
	}

	public boolean isPoolPumpAvailable()
	{
		return _pumpIsAvailable;
	}
	
	
	/**
	 * Compares against "OFF" ignoring case, so any other text counts as on, including the initial
	 * empty string and modes like "Low".
	 */
	public boolean isPoolPumpOn()
	{
		return !_poolPumpMode.equalsIgnoreCase("OFF");
	}

	/**
	 * Setting length to 0 when the spa index is null skips the loop, so a device without spa heat
	 * modes reports false.
	 */
	public boolean isSpaHeatEnabled()
	{
		boolean result = false;
		int length = 0;
		if (_spaHeatModes != null)
		{
			length = _spaHeatModes.size();
		}
		
		for (int i=0; i<length; i++)
		{
			if (_spaHeatModes.elementAt(i).getState() == PoolHeatState.ENABLED ||
				_spaHeatModes.elementAt(i).getState() == PoolHeatState.ON)
			{
				return true;
			}
		}
		return result;
	}
	
	public boolean isSpaHeaterHeating()
	{
		boolean result = false;
		int length = 0;
		if (_spaHeatModes != null)
		{
			length = _spaHeatModes.size();
		}
		
		for (int i=0; i<length; i++)
		{
			if (_spaHeatModes.elementAt(i).getState() == PoolHeatState.ON)
			{
				return true;
			}
		}
		return result;
	}
	
	public boolean isSpaPumpOn()
	{
		return !_spaPumpMode.equalsIgnoreCase("OFF");
	}
	
	/**
	 * Public so outside callers can fire capability listeners too; onDataToUI calls it once per
	 * variable, before the update listeners.
	 */
	public void notifyPoolCapabilityChangeListeners()
	{
		for (OnPoolCapabilityChangeListener listener : _onPoolCapabilityChangeListeners)
		{
			listener.onPoolCapabilityChanged(this);
		}
	}	
	
	/**
	 * Handles one pushed variable whose value is an XML fragment. Each getXMLTagValue probe checks
	 * for a tag. List-like tags re-parse the entire value string with a fresh pull parser and the
	 * matching nested parser, while simple tags are compared and stored. A null or empty value is
	 * ignored. Any exception, for example a non-numeric temperature, abandons the remaining tags
	 * and skips all notification.
	 */
	@Override
	public void onDataToUI(Variable variable, boolean isCommandReturn)
	{
		boolean changed = false;
		if (variable == null)
		{
			return;
		}
		try
		{
			String value = variable.getValue();
			Ln.v("Pool OnDataToUI: " + variable.getId() + ": " + variable.getValue());
			if (value != null && value.length() > 0)
			{
				// Pump modes are compared ignoring case, so a report that differs only in letter
				// case neither replaces the stored text nor counts as a change.
				String tagValue = variable.getXMLTagValue("spamode");
				if (!TextUtils.isEmpty(tagValue) && !_spaPumpMode.equalsIgnoreCase(tagValue))
				{
					changed = true;
					_spaPumpMode = tagValue;
				}
				
				tagValue = variable.getXMLTagValue("pumpmode");
				if (!TextUtils.isEmpty(tagValue) && !_poolPumpMode.equalsIgnoreCase(tagValue))
				{
					changed = true;
					_poolPumpMode = tagValue;

				}
				
				// The heat state parser finds its item elements anywhere in the value, so the
				// whole value is parsed. The summary is then recomputed and a change is always
				// reported, whether or not any mode changed.
				if (variable.getXMLTagValue("pool_heatstate") != null)
				{
					HeatStateParser saxparser = new HeatStateParser();
					XmlPullParserFactory spf = XmlPullParserFactory.newInstance();
					XmlPullParser xmlParser = spf.newPullParser();
					xmlParser.setInput(new StringReader(value));
					saxparser.parse(xmlParser);
					updatePoolHeaterState();
					changed = true;
				}
				
				if (variable.getXMLTagValue("spa_heatstate") != null)
				{
					HeatStateParser saxparser = new HeatStateParser();
					saxparser.setIsSpaParser(true);
					XmlPullParserFactory spf = XmlPullParserFactory.newInstance();
					XmlPullParser xmlParser = spf.newPullParser();
					xmlParser.setInput(new StringReader(value));
					saxparser.parse(xmlParser);
					updateSpaHeaterState();
					changed = true;
				}
				
				// A change is reported whenever an aux_state tag is present, even when no stored
				// button matched an item id.
				if (variable.getXMLTagValue("aux_state") != null)
				{
					AuxStateParser saxparser = new AuxStateParser();
					XmlPullParserFactory spf = XmlPullParserFactory.newInstance();
					XmlPullParser xmlParser = spf.newPullParser();
					xmlParser.setInput(new StringReader(value));
					saxparser.parse(xmlParser);
					changed = true;
				}
				
				// Clearing first makes the parse a full replacement: modes missing from the new
				// list disappear. This branch does not mark a change and does not recompute the
				// summary heater state.
				if (variable.getXMLTagValue("pool_heat_modes") != null)
				{
					if (_poolHeatModes != null)
					{
						_poolHeatModes.clear();
					}
					HeatModesParser saxparser = new HeatModesParser();
					XmlPullParserFactory spf = XmlPullParserFactory.newInstance();
					XmlPullParser xmlParser = spf.newPullParser();
					xmlParser.setInput(new StringReader(value));
					saxparser.parse(xmlParser);
				}
				
				// The spa heat mode list is replaced in the same way, with the parser flagged as
				// spa so new modes go to the spa index.
				if (variable.getXMLTagValue("spa_heat_modes") != null)
				{
					if (_spaHeatModes != null)
					{
						_spaHeatModes.clear();
					}
					HeatModesParser saxparser = new HeatModesParser();
					saxparser.setIsSpaParser(true);
					XmlPullParserFactory spf = XmlPullParserFactory.newInstance();
					XmlPullParser xmlParser = spf.newPullParser();
					xmlParser.setInput(new StringReader(value));
					saxparser.parse(xmlParser);
				}
				
				// PumpStateParser writes availability and explanation straight into the outer
				// fields; a change is always reported afterwards.
				if (variable.getXMLTagValue("pump_button_state") != null)
				{
					PumpStateParser saxparser = new PumpStateParser();
					XmlPullParserFactory spf = XmlPullParserFactory.newInstance();
					XmlPullParser xmlParser = spf.newPullParser();
					xmlParser.setInput(new StringReader(value));
					saxparser.parse(xmlParser);
					changed = true;
				}				
				
				// Integer.parseInt throws on text that is not a whole number, such as "78.5". That
				// jumps to the outer catch and skips every later tag and every notification for
				// this variable.
				tagValue = variable.getXMLTagValue("air_temp");
				if (!TextUtils.isEmpty(tagValue))
				{
					if (_setAirTemp(Integer.parseInt(tagValue)))
					{
						changed = true;
					}
				}
				
				tagValue = variable.getXMLTagValue("pool_temp");
				if (!TextUtils.isEmpty(tagValue))
				{
					if (_setPoolTemp(Integer.parseInt(tagValue)))
					{
						changed = true;
					}
				}
				
				tagValue = variable.getXMLTagValue("spa_temp");
				if (!TextUtils.isEmpty(tagValue))
				{
					if (_setSpaTemp(Integer.parseInt(tagValue)))
					{
						changed = true;
					}
				}
				
				tagValue = variable.getXMLTagValue("pool_setpoint");
				if (!TextUtils.isEmpty(tagValue))
				{
					if (_setPoolSetpoint(Integer.parseInt(tagValue)))
					{
						changed = true;
					}
				}
				
				tagValue = variable.getXMLTagValue("spa_setpoint");
				if (!TextUtils.isEmpty(tagValue))
				{
					if (_setSpaSetpoint(Integer.parseInt(tagValue)))
					{
						changed = true;
					}
				}
				
				// The scale is stored only when it differs ignoring case; "f" does not replace
				// "F".
				tagValue = variable.getXMLTagValue("scale");
				if (!TextUtils.isEmpty(tagValue) && !_scale.equalsIgnoreCase(tagValue))
				{
					changed = true;
					_scale = tagValue;
				}

				// Capability tags count as a change whenever present, whatever the setter reports.
				// Boolean.parseBoolean yields true only for "true" in any letter case, so "1" or
				// "yes" store false.
				boolean notifyPoolCapabilityListeners = false;
				tagValue = variable.getXMLTagValue("hasair");
				if (!TextUtils.isEmpty(tagValue))
				{
					notifyPoolCapabilityListeners = true;
					changed = true;
					_setHasAirTemp(Boolean.parseBoolean(tagValue));
				}
				
				tagValue = variable.getXMLTagValue("haspool");
				if (!TextUtils.isEmpty(tagValue))
				{
					notifyPoolCapabilityListeners = true;
					changed = true;
					_setHasPoolHeat(Boolean.parseBoolean(tagValue));
				}
				
				tagValue = variable.getXMLTagValue("hasspa");
				if (!TextUtils.isEmpty(tagValue))
				{
					notifyPoolCapabilityListeners = true;
					changed = true;
					_setHasSpaHeat(Boolean.parseBoolean(tagValue));
				}
				
				// Capability listeners run first, so by the time update listeners run, listeners
				// that rebuild their layout have already seen the new capabilities.
				if (notifyPoolCapabilityListeners == true)
				{
					this.notifyPoolCapabilityChangeListeners();
				}
				if (changed == true)
				{
					this.notifyDeviceUpdateListeners();
				}		
			}
		}
		catch (Exception ex)
		{
			Ln.e(ex);
		}			

	}
	
	/**
	 * Walks a command response with a single pull parser. Simple elements are handled on their
	 * text event, keyed by eventName, which holds the name of the most recent start tag and is
	 * cleared at each end tag.
	 * The elements listed in the START_TAG branch are instead rebuilt as XML text and passed whole
	 * to a dedicated parser when their end tag arrives. The loop stops at the end of the document
	 * or at the closing c4soap tag. Update listeners are notified at most once, after the loop.
	 */
	@Override
	public void onDeviceCommandResult(XmlPullParser xmlParser, Command command)
	{
		// eventName holds the last start tag's name and is emptied at each end tag. complexTagName
		// and currentComplexTagText track the one list-like element being captured; a non-null
		// builder means capture is in progress.
		String eventName = null;
		boolean changed = false;
		String complexTagName = "";
		StringBuilder currentComplexTagText = null;
		try
		{
			// The parser is advanced once before the loop, so whatever event it is positioned on
			// when handed in is not examined.
			int eventType = xmlParser.next(); //get the first event
			
            parsingLoop:
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
	                case XmlPullParser.TEXT:
	                    try
	                    {
	                    	String value = xmlParser.getText();
	                    	Ln.v(value);
	                    	// While capturing, text goes into the rebuilt fragment instead of the
	                    	// fields below. It is passed through
	                    	// StringUtil.addEncodedXMLCharacters first because the fragment is
	                    	// parsed again by a second parser.
	                    	if (currentComplexTagText != null)
	                    	{
	                    		currentComplexTagText.append(StringUtil.addEncodedXMLCharacters(value));
	                    	}
	                    	else
	                    	{
		                    	// Text following an end tag meets an empty eventName and matches
		                    	// none of the names below, so whitespace between elements changes
		                    	// nothing.
		                    	if (eventName.equalsIgnoreCase("hasspa"))
		                    	{
		                    		if (!TextUtils.isEmpty(value))
		                    		{
			    						if (_setHasSpaHeat(Boolean.valueOf(value)) == true)
			    						{
			    							changed = true;
			    						}
		                    		}
		                    	}
		                    	else if (eventName.equalsIgnoreCase("haspool"))
		                    	{
		                    		if (!TextUtils.isEmpty(value))
		                    		{
			    						if (_setHasPoolHeat(Boolean.valueOf(value)) == true)
			    						{
			    							changed = true;
			    						}
		                    		}
		                    	}
		                    	else if (eventName.equalsIgnoreCase("hasair"))
		                    	{
		                    		if (!TextUtils.isEmpty(value))
		                    		{
			    						if (_setHasAirTemp(Boolean.valueOf(value)) == true)
			    						{
			    							changed = true;
			    						}
		                    		}
		                    	}
		                    	else if (eventName.equalsIgnoreCase("temp_min"))
			                    {
		                    		if (!TextUtils.isEmpty(value))
		                    		{
		                    			_tempMin = Integer.parseInt(value);
		                    		}
			                    }
			                    else if (eventName.equalsIgnoreCase("temp_max"))
			                    {
		                    		if (!TextUtils.isEmpty(value))
		                    		{
		                    			_tempMax = Integer.parseInt(value);
		                    		}
			                    }	                    	
	                    		else if (eventName.equalsIgnoreCase("pool_pumpmodes"))
		                    	{
		                    		Ln.v("Pool pump modes: " + value);
		                    		if (_poolPumpModes == null)
		                    		{
		                    			_poolPumpModes = new ArrayList<String>();
		                    		}
		                    		else
		                    		{
		                    			_poolPumpModes.clear();
		                    		}
		                    		if (!TextUtils.isEmpty(value))
		                    		{
			                    		String[] items = value.split(",");
			                    		for (int i=0; i<items.length; i++)
			                    		{
			                    			_poolPumpModes.add(items[i].trim());
			                    		}
		                    		}
		                    	}
		                    	else if (eventName.equalsIgnoreCase("spa_pumpmodes"))
				                {
		                    		Ln.v("Spa pump modes: " + value);
		                    		if (_spaPumpModes == null)
		                    		{
		                    			_spaPumpModes = new ArrayList<String>();
		                    		}
		                    		else
		                    		{
		                    			_spaPumpModes.clear();
		                    		}
		                    		if (!TextUtils.isEmpty(value))
		                    		{
			                    		String[] items = value.split(",");
			                    		for (int i=0; i<items.length; i++)
			                    		{
			                    			_spaPumpModes.add(items[i].trim());
			                    		}
		                    		}
	                    		}
		                    	else if (eventName.equalsIgnoreCase("air_temp"))
			                    {
		                    		if (!TextUtils.isEmpty(value))
		                    		{
			    						if (_setAirTemp(Integer.parseInt(value)) == true)
			    						{
			    							changed = true;
			    						}
		                    		}
			                    }
		                    	else if (eventName.equalsIgnoreCase("pool_temp"))
			                    {
		                    		if (!TextUtils.isEmpty(value))
		                    		{
										if (_setPoolTemp(Integer.parseInt(value)) == true)
										{
											changed = true;
										}
		                    		}
			                    }
		                    	else if (eventName.equalsIgnoreCase("spa_temp"))
			                    {
		                    		if (!TextUtils.isEmpty(value))
		                    		{
										if (_setSpaTemp(Integer.parseInt(value)) == true)
										{
											changed = true;
										}
		                    		}
			                    }
		                    	else if (eventName.equalsIgnoreCase("pool_setpoint"))
			                    {
		                    		if (!TextUtils.isEmpty(value))
		                    		{
				                    	if (_setPoolSetpoint(Integer.parseInt(value)) == true)
				                    	{
				                    		changed = true;
				                    	}
				                    }
			                    }
		                    	else if (eventName.equalsIgnoreCase("spa_setpoint"))
			                    {
		                    		if (!TextUtils.isEmpty(value))
		                    		{
				                    	if (_setSpaSetpoint(Integer.parseInt(value)) == true)
				                    	{
				                    		changed = true;
				                    	}
		                    		}
			                    }
		                    	else if (eventName.equalsIgnoreCase("scale"))
			                    {
		                    		if (!TextUtils.isEmpty(value) && !_scale.equalsIgnoreCase(value))
		                    		{
				                    	changed = true;
		                    			_scale = value;
		                    		}
			                    }
		                    	else if (eventName.equalsIgnoreCase("spamode"))
			                    {
		                    		if (!TextUtils.isEmpty(value) && !_spaPumpMode.equalsIgnoreCase(value))
		                    		{
				                    	changed = true;
		                    			_spaPumpMode = value;
		                    		}
			                    }
		                    	else if (eventName.equalsIgnoreCase("pumpmode"))
			                    {
		                    		if (!TextUtils.isEmpty(value) && !_poolPumpMode.equalsIgnoreCase(value))
		                    		{
				                    	changed = true;
		                    			_poolPumpMode = value;
		                    		}
			                    }
	                    	}
	                    }
	                    catch (Exception e)
	                    {
	                        // Returning here abandons the rest of the reply, including the final
	                        // notification, so changes already applied by earlier elements are not
	                        // announced.
	                        Ln.e(e);
	                        return;
	                    }
	                    break;
	                // On an end tag the loop stops at the closing c4soap element. When the closing
	                // name matches the captured element, the fragment is finished and dispatched
	                // by name to its parser.
	                case XmlPullParser.END_TAG:
	                	eventName = xmlParser.getName();
	                    if (eventName.equalsIgnoreCase("c4soap"))
	                    {
	                        break parsingLoop;
	                    }
	                    else if(eventName.equals(complexTagName))
	                    {
	                    	currentComplexTagText.append("</" + eventName + ">");
	                    	// Clearing first makes each heat mode element a full replacement of
	                    	// the stored modes. These dispatches do not set changed; only simple
	                    	// elements above do.
	                    	if (eventName.equalsIgnoreCase("pool_heat_modes"))
		                    {
		                    	Ln.v("Pool heat modes: " + currentComplexTagText.toString());
		                    	if (_poolHeatModes != null)
		                    	{
		                    		_poolHeatModes.clear();
		                    	}
				    			HeatModesParser saxparser = new HeatModesParser();
				    			XmlPullParserFactory spf = XmlPullParserFactory.newInstance();
				    			XmlPullParser xmlParser2 = spf.newPullParser();
				    			xmlParser2.setInput(new StringReader(currentComplexTagText.toString()));
				    			saxparser.parse(xmlParser2);
		                    }
		                    else if (eventName.equalsIgnoreCase("spa_heat_modes"))
		                    {
		                    	Ln.v("Pool spa modes: " + currentComplexTagText.toString());
		                    	if (_spaHeatModes != null)
		                    	{
		                    		_spaHeatModes.clear();
		                    	}		                    	
				    			HeatModesParser saxparser = new HeatModesParser();
				    			saxparser.setIsSpaParser(true);
				    			XmlPullParserFactory spf = XmlPullParserFactory.newInstance();
				    			XmlPullParser xmlParser2 = spf.newPullParser();
				    			xmlParser2.setInput(new StringReader(currentComplexTagText.toString()));
				    			saxparser.parse(xmlParser2);
		                    }
		                    else if (eventName.equalsIgnoreCase("aux_types"))
		                    {
		                    	Ln.v("Pool aux-types modes: " + currentComplexTagText.toString());
		                    	if (_auxTypeEntries != null)
		                    	{
		                    		_auxTypeEntries.clear();
		                    	}		                    	
				    			AuxTypesParser saxparser = new AuxTypesParser();
				    			XmlPullParserFactory spf = XmlPullParserFactory.newInstance();
				    			XmlPullParser xmlParser2 = spf.newPullParser();
				    			xmlParser2.setInput(new StringReader(currentComplexTagText.toString()));
				    			saxparser.parse(xmlParser2);
		                    }
		                    else if (eventName.equalsIgnoreCase("aux_list"))
		                    {
		                    	if (_auxButtons != null)
		                    	{
		                    		_auxButtons.clear();
		                    	}
		                    	AuxButtonParser saxparser = new AuxButtonParser();
				    			XmlPullParserFactory spf = XmlPullParserFactory.newInstance();
				    			XmlPullParser xmlParser2 = spf.newPullParser();
				    			xmlParser2.setInput(new StringReader(currentComplexTagText.toString()));
				    			saxparser.parse(xmlParser2);
		                    }
		                    else if (eventName.equalsIgnoreCase("aux_state"))
		                    {
		                    	if (_auxButtons != null)
		                    	{
		                    		AuxStateParser saxparser = new AuxStateParser();
					    			XmlPullParserFactory spf = XmlPullParserFactory.newInstance();
					    			XmlPullParser xmlParser2 = spf.newPullParser();
					    			xmlParser2.setInput(new StringReader(currentComplexTagText.toString()));
					    			saxparser.parse(xmlParser2);
		                    	}
		                    }
		                    else if (eventName.equalsIgnoreCase("pool_heatstate"))
		                    {
		                    	if (_poolHeatModes != null)
		                    	{
		                    		HeatStateParser saxparser = new HeatStateParser();
					    			XmlPullParserFactory spf = XmlPullParserFactory.newInstance();
					    			XmlPullParser xmlParser2 = spf.newPullParser();
					    			xmlParser2.setInput(new StringReader(currentComplexTagText.toString()));
					    			saxparser.parse(xmlParser2);
					    			updatePoolHeaterState();
		                    	}
		                    }
		                    else if (eventName.equalsIgnoreCase("spa_heatstate"))
		                    {
		                    	if (_spaHeatModes != null)
		                    	{
		                    		HeatStateParser saxparser = new HeatStateParser();
					    			saxparser.setIsSpaParser(true);
					    			XmlPullParserFactory spf = XmlPullParserFactory.newInstance();
					    			XmlPullParser xmlParser2 = spf.newPullParser();
					    			xmlParser2.setInput(new StringReader(currentComplexTagText.toString()));
					    			saxparser.parse(xmlParser2);
					    			updateSpaHeaterState();
		                    	}
		                    }
		                    else if (eventName.equalsIgnoreCase("pump_button_state"))
		                    {
					    		PumpStateParser saxparser = new PumpStateParser();
					    		XmlPullParserFactory spf = XmlPullParserFactory.newInstance();
					    		XmlPullParser xmlParser2 = spf.newPullParser();
					    		xmlParser2.setInput(new StringReader(currentComplexTagText.toString()));
					    		saxparser.parse(xmlParser2);
		                    }
	                    	// Dropping the builder ends capture, so text handling returns to
	                    	// matching simple elements by eventName.
	                    	currentComplexTagText = null;
	                    }
	                    else if (currentComplexTagText != null)
	                    {
	                    	eventName = xmlParser.getName();
	                    	currentComplexTagText.append("</" + eventName + ">");
	                    }
	                    // Emptying eventName stops text that follows an end tag from being taken
	                    // as the value of the element just closed.
	                    eventName = "";
	                    break;
	                // While capturing, each nested start tag is rebuilt with its attributes in
	                // parser order: an item with id 3 becomes <item id="3">. Attribute values are
	                // inserted as returned by getAttributeValue.
	                case XmlPullParser.START_TAG:
	                    eventName = xmlParser.getName();
	                    Ln.v(eventName);
	                    if(currentComplexTagText != null)
	                    {
	                    	currentComplexTagText.append("<" + eventName);
	                    	int len = xmlParser.getAttributeCount();
	                    	for (int i=0; i<len; i++)
	                    	{
	                    		currentComplexTagText.append(" " + xmlParser.getAttributeName(i) + "=\"" + xmlParser.getAttributeValue(i) + "\"");
	                    	}
	                    	currentComplexTagText.append(">");
	                    }
	                    else if (eventName.equalsIgnoreCase("aux_state") || 
	                    		 eventName.equalsIgnoreCase("pool_heatstate") ||
	                    		 eventName.equalsIgnoreCase("spa_heatstate") ||
	                    		 eventName.equalsIgnoreCase("aux_list") ||
	                    		 eventName.equalsIgnoreCase("aux_list") ||
	                    		 eventName.equalsIgnoreCase("pool_heat_modes") ||
	                    		 eventName.equalsIgnoreCase("spa_heat_modes") ||
	                    		 eventName.equalsIgnoreCase("aux_types") ||
	                    		 eventName.equalsIgnoreCase("pump_button_state"))
	                    {
	                    	if (currentComplexTagText != null)
	                    	{
	                    		currentComplexTagText.setLength(0);
	                    		currentComplexTagText.append("<" + eventName + ">");
	                		}
	                    	else
	                    	{
	                    		// Capture starts here and remembers which closing tag ends it;
	                    		// nested elements with other names are simply copied.
	                    		currentComplexTagText = new StringBuilder("<" + eventName + ">");
	                    		complexTagName = eventName;
	                    	}
	                    }
	                    break;
                }

                eventType = xmlParser.next();
           }

			// All field changes from the whole reply lead to at most one update notification,
			// after parsing ends normally.
			if (changed)
			{
				this.notifyDeviceUpdateListeners();
			}
		}
		catch (XmlPullParserException e)
		{
			Ln.e(e, "Problem with pull parser");
		}
		catch (Exception innerEx)
		{
			Ln.e(innerEx);
		}
	}

	public void removeOnDeviceUpdateListener(OnDeviceUpdateListener listener)
	{
		_onUpdateListeners.remove(listener);
	}

	public void removeOnPoolCapabilityChangeListener(OnPoolCapabilityChangeListener listener)
	{
		_onPoolCapabilityChangeListeners.remove(listener);
	}

	/**
	 * The setup and properties requests are sent after super.setId so they are addressed with the
	 * new id, and setup is requested before properties.
	 */
	@Override
	public void setId(int id)
	{
		super.setId(id);
		this.sendGetSetupCommand();
		this.sendGetPropertiesCommand();
	}

	/**
	 * Sends a single PUMPMODE string parameter. The mode text is embedded in the XML without
	 * escaping, and _poolPumpMode is not updated locally; it changes only when the device reports
	 * pumpmode. Returns the send result, or false without a director or on any exception.
	 */
	public boolean setPoolPumpMode(String mode)
	{
		try
		{
			if (_director == null)
			{
				Ln.e("No Director - unable to change pump.");
				return false;
			}
			return this.sendCommand("SET_POOL_PUMPMODE", true, false,
					"<param><name>PUMPMODE</name><value  type=\"STRING\"><static>" + mode + "</static></value></param>");
		}
		catch (Exception ex)
		{
			Ln.e(ex);
			return false;
		}
	}

	/**
	 * The bounds are inclusive: with the defaults 40 and 106, a setpoint of 106 or 40 is sent,
	 * while 107 or 39 returns false without sending. The stored setpoint is left alone until the
	 * device reports pool_setpoint.
	 */
	public boolean setPoolSetpoint(int setpoint)
	{
		try
		{
			if (_director == null)
			{
				Ln.e("No Director - unable to change the pool set point.");
				return false;
			}
			if (setpoint > getTempMax())
			{
				Ln.v("Unable to change pool set point to be: " + setpoint
						+ ".  That is greater than the max set point temperature of: " + getTempMax());
				return false;
			}
			if (setpoint < getTempMin())
			{
				Ln.v("Unable to change pool set point to be: " + setpoint
						+ ".  That is less than the min set point temperature of: " + getTempMin());
				return false;
			}
			return this.sendCommand("SET_POOL_SETPOINT", true, false,
					"<param><name>SETPOINT</name><value  type=\"INT\"><static>" + setpoint + "</static></value></param>");
		}
		catch (Exception ex)
		{
			Ln.e(ex);
			return false;
		}
	}

	/**
	 * Same as setPoolPumpMode but with SET_SPA_PUMPMODE; _spaPumpMode changes only when the device
	 * reports spamode.
	 */
	public boolean setSpaPumpMode(String mode)
	{
		try
		{
			if (_director == null)
			{
				Ln.e("No Director - unable to change spa pump.");
				return false;
			}
			return this.sendCommand("SET_SPA_PUMPMODE", true, false,
					"<param><name>PUMPMODE</name><value  type=\"STRING\"><static>" + mode + "</static></value></param>");
		}
		catch (Exception ex)
		{
			Ln.e(ex);
			return false;
		}
	}

	/**
	 * Same range check and reporting rules as setPoolSetpoint, using the same shared bounds for
	 * the spa.
	 */
	public boolean setSpaSetpoint(int setpoint)
	{
		try
		{
			if (_director == null)
			{
				Ln.e("No Director - unable to change the spa set point.");
				return false;
			}
			if (setpoint > getTempMax())
			{
				Ln.v("Unable to change spa set point to be: " + setpoint
						+ ".  That is greater than the max set point temperature of: " + getTempMax());
				return false;
			}
			if (setpoint < getTempMin())
			{
				Ln.v("Unable to change spa set point to be: " + setpoint
						+ ".  That is less than the min set point temperature of: " + getTempMin());
				return false;
			}
			return this.sendCommand("SET_SPA_SETPOINT", true, false,
					"<param><name>SETPOINT</name><value  type=\"INT\"><static>" + setpoint + "</static></value></param>");
		}
		catch (Exception ex)
		{
			Ln.e(ex);
			return false;
		}
	}

	public boolean toggleAuxCircuit(int index)
	{
		try
		{
			if (_director == null)
			{
				Ln.e("No Director - unable to toggle auxiliary circuit: " + index);
				return false;
			}
			if (_auxButtons.elementAt(index) != null)
			{
				return false;
			}
			Ln.e("Unable to toggle aux circuit: " + index);
			return false;
		}
		catch (Exception ex)
		{
			Ln.e(ex);
			return false;
		}
	}
	
    /**
     * Builds one PoolAuxButton per item element from its id, item_text and type children, and
     * stores it through addAuxButton when the item closes. Text collects in a builder that is
     * cleared at every start and end tag, so only the text of a leaf element survives until its
     * end tag.
     */
    protected class AuxButtonParser
    {    	
    	boolean _parsingButtonList = false;
    	boolean _parsingButton = false;
    	PoolAuxButton _currentButton;
        

        protected StringBuilder _currentTextBuilder;
        protected boolean _parseCurrentTagText;

        protected void setParseCurrentTag(boolean state) 
        {
            _parseCurrentTagText = state;
            _currentTextBuilder.setLength(0);
        }

        public void didStartParsing(XmlPullParser xmlParser)
        {
            try
            {
                if (_currentTextBuilder == null)
                {
                    _currentTextBuilder = new StringBuilder("");
                }
                else
                {
                    _currentTextBuilder.setLength(0);
                }
                _parseCurrentTagText = false;
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }
        
        public void didStartTag(String elementName, XmlPullParser xmlParser)
        {
            try
            {                
            	if (elementName.equalsIgnoreCase("items"))
            	{
            		_parsingButtonList = true;
            	}
            	else if (elementName.equalsIgnoreCase("item"))
            	{
            		_currentButton = new PoolAuxButton();
            		_parsingButton = true;
            	}
            	// Every start tag turns text capture on and clears the builder, so text is
            	// collected only for the element just opened.
            	setParseCurrentTag(true);
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }
        
        public void didEndTag(String elementName, XmlPullParser xmlParser)
        {
            try
            {            	
            	if (elementName.equalsIgnoreCase("item"))
            	{
            		if (_currentButton != null)
            		{
            			if (_parsingButton)
            			{
            				addAuxButton(_currentButton);
            			}
            			
            			_currentButton = null;
            			_parsingButton = false;
            		}
            	}
            	else if (elementName.equalsIgnoreCase("id"))
            	{
            		if (_currentButton != null && _currentTextBuilder != null)
            		{
            			// A non-numeric id throws, which is caught below. The button then keeps id
            			// -1 and is still stored when its item closes.
            			_currentButton.setId(Integer.parseInt(_currentTextBuilder.toString()));
            		}
            	}
            	else if (elementName.equalsIgnoreCase("item_text"))
            	{
            		if (_currentButton != null && _currentTextBuilder != null)
            		{
            			_currentButton.setName(_currentTextBuilder.toString());
            		}
            	}
            	else if (elementName.equalsIgnoreCase("type"))
            	{
            		if (_currentButton != null && _currentTextBuilder != null)
            		{
            			// The type name is resolved against the aux types loaded so far; a name
            			// with no entry leaves the button at UNKNOWN with no list items.
            			_currentButton.setType(_currentTextBuilder.toString());
            		}
            	}
            	
            	_currentTextBuilder.setLength(0);
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }

        public void didFindText(XmlPullParser xmlParser)
        {
            try
            {
            	if (_parseCurrentTagText)
            	{
            		String value = xmlParser.getText();
            		_currentTextBuilder.append(value);
            	}
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }

        public void didEndParsing(XmlPullParser xmlParser)
        {
           
        }

        /**
         * Event loop shared in identical form by every nested parser. It starts from the parser's
         * current event, dispatches start, end and text events to the callbacks, and stops at the
         * end of the document or after a closing c4soap tag. XmlPullParserException is caught
         * here, while IOException propagates to the caller.
         */
        public void parse(XmlPullParser xmlParser) throws IOException
        {
            try
            {
                if (_currentTextBuilder == null)
                {
                    _currentTextBuilder = new StringBuilder("");
                }
                _parseCurrentTagText = false;
                String elementName = null;
                didStartParsing(xmlParser);
                int eventType = xmlParser.getEventType();

    			while (eventType != XmlPullParser.END_DOCUMENT)
    	    	{
    		     	if(eventType == XmlPullParser.START_TAG)
    		     	{
    				 	this.didStartTag(xmlParser.getName(),xmlParser);
    			 	} 
    		     	else if(eventType == XmlPullParser.END_TAG) 
    			 	{
    		     		elementName = xmlParser.getName();
    		     		this.didEndTag(elementName,xmlParser);
    				 	if (elementName.equalsIgnoreCase("c4soap"))
    				 	{
    				 		break;
    				 	}
    				 } 
    				 else if(eventType == XmlPullParser.TEXT) 
    				 {
    					 this.didFindText(xmlParser);
    				 }
    				 eventType = xmlParser.next();
    	    	}
                this.didEndParsing(xmlParser);                
            }
            catch (XmlPullParserException xppe)
            {
                Ln.e(xppe);
            }
        }
    }
	
    /**
     * Applies mode and selected-item values to buttons that already exist, matched by the id
     * inside each item. Items whose id matches no stored button are skipped, and no button is ever
     * created here.
     */
    protected class AuxStateParser
    {
    	private int _id = -1;
    	private String _mode = "";
    	private String _selectedName = "";
    	boolean _parsingAux = false;
    	

        protected StringBuilder _currentTextBuilder;
        protected boolean _parseCurrentTagText;

        protected void setParseCurrentTag(boolean state) 
        {
            _parseCurrentTagText = state;
            _currentTextBuilder.setLength(0);
        }

        public void didStartParsing(XmlPullParser xmlParser)
        {
            try
            {
                if (_currentTextBuilder == null)
                {
                    _currentTextBuilder = new StringBuilder("");
                }
                else
                {
                    _currentTextBuilder.setLength(0);
                }
                _parseCurrentTagText = false;
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }
        
        public void didStartTag(String elementName, XmlPullParser xmlParser)
        {
            try
            {                
            	if (elementName.equalsIgnoreCase("item"))
            	{
            		_parsingAux = true;
            	}
            	setParseCurrentTag(true);
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }
        
        public void didEndTag(String elementName, XmlPullParser xmlParser)
        {
            try
            {            	
            	if (elementName.equalsIgnoreCase("item"))
            	{
            		// An item is applied only when it supplied a numeric id and a non-empty mode.
            		// The fields are reset only after an item passes this check.
            		if (_parsingAux && _id != -1 && !TextUtils.isEmpty(_mode))
            		{
            			PoolAuxButton aux = _auxButtons.get(_id);
            			if (aux != null)
            			{
            				// Only "OFF", in any letter case, maps to OFF; any other mode text,
            				// such as "Auto", maps to ON.
            				aux.setMode((_mode.equalsIgnoreCase("OFF") ? PoolAuxModeState.OFF : PoolAuxModeState.ON));
            				aux.setSelectedItem(_selectedName);
            			}
            			
            			_id = -1;
            			_mode = "";
            			_selectedName = "";
            			_parsingAux = false;
            		}
            	}
            	else if (elementName.equalsIgnoreCase("id"))
            	{
            		if (_parsingAux && _currentTextBuilder != null)
            		{
            			_id = Integer.parseInt(_currentTextBuilder.toString());
            		}
            	}
            	else if (elementName.equalsIgnoreCase("mode"))
            	{
            		if (_parsingAux && _currentTextBuilder != null)
            		{
            			_mode = _currentTextBuilder.toString();
            		}
            	}
            	else if (elementName.equalsIgnoreCase("selected"))
            	{
            		if (_parsingAux && _currentTextBuilder != null)
            		{
            			_selectedName = _currentTextBuilder.toString();
            		}
            	}
            	
            	_currentTextBuilder.setLength(0);
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }

        public void didFindText(XmlPullParser xmlParser)
        {
            try
            {
            	if (_parseCurrentTagText)
            	{
            		String value = xmlParser.getText();
            		_currentTextBuilder.append(value);
            	}
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }

        public void didEndParsing(XmlPullParser xmlParser)
        {
           
        }

        public void parse(XmlPullParser xmlParser) throws IOException
        {
            try
            {
                if (_currentTextBuilder == null)
                {
                    _currentTextBuilder = new StringBuilder("");
                }
                _parseCurrentTagText = false;
                String elementName = null;
                didStartParsing(xmlParser);
                int eventType = xmlParser.getEventType();

    			while (eventType != XmlPullParser.END_DOCUMENT)
    	    	{
    		     	if(eventType == XmlPullParser.START_TAG)
    		     	{
    				 	this.didStartTag(xmlParser.getName(),xmlParser);
    			 	} 
    		     	else if(eventType == XmlPullParser.END_TAG) 
    			 	{
    		     		elementName = xmlParser.getName();
    		     		this.didEndTag(elementName,xmlParser);
    				 	if (elementName.equalsIgnoreCase("c4soap"))
    				 	{
    				 		break;
    				 	}
    				 } 
    				 else if(eventType == XmlPullParser.TEXT) 
    				 {
    					 this.didFindText(xmlParser);
    				 }
    				 eventType = xmlParser.next();
    	    	}
                this.didEndParsing(xmlParser);                
            }
            catch (XmlPullParserException xppe)
            {
                Ln.e(xppe);
            }
        }
    }	
	
    /**
     * A named aux type with its kind and the item names a LIST circuit may select. getItems
     * returns a clone, so callers cannot alter the stored array.
     */
    protected class AuxTypeEntry 
    {
		private String _name = "";
		private PoolAuxTypes _type = PoolAuxTypes.UNKNOWN;
		private String[] _items = new String[0];
		
		public String[] getItems() {
			return this._items.clone();
		}

		public String getName() {
			return _name;
		}

		public PoolAuxTypes getType() {
			return _type;
		}	
		
		protected void setItems(String[] entries) {
			this._items = entries;
		}

		protected void setName(String name) {
			this._name = name;
		}

		/**
		 * Type names are matched ignoring case, and any unrecognised text maps to UNKNOWN.
		 */
		protected void setType(String type) {
			if (type.equalsIgnoreCase("TOGGLE"))
			{
				this._type = PoolAuxTypes.TOGGLE;
			}
			else if (type.equalsIgnoreCase("LIST"))
			{
				this._type = PoolAuxTypes.LIST;				
			}
			else
			{
				this._type = PoolAuxTypes.UNKNOWN;				
			}
			
		}
	}
    
    /**
     * Builds one AuxTypeEntry per aux_type element from its type, name and items children, and
     * stores it through addAuxType when the element closes.
     */
    protected class AuxTypesParser
    {    	
    	private AuxTypeEntry _currentAux;
    	boolean _parsingAux = false;
    	

        protected StringBuilder _currentTextBuilder;
        protected boolean _parseCurrentTagText;

        protected void setParseCurrentTag(boolean state) 
        {
            _parseCurrentTagText = state;
            _currentTextBuilder.setLength(0);
        }

        public void didStartParsing(XmlPullParser xmlParser)
        {
            try
            {
                if (_currentTextBuilder == null)
                {
                    _currentTextBuilder = new StringBuilder("");
                }
                else
                {
                    _currentTextBuilder.setLength(0);
                }
                _parseCurrentTagText = false;
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }
        
        public void didStartTag(String elementName, XmlPullParser xmlParser)
        {
            try
            {                
            	if (elementName.equalsIgnoreCase("aux_type"))
            	{
            		_parsingAux = true;
            		_currentAux = new AuxTypeEntry();
            	}
            	setParseCurrentTag(true);
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }
        
        public void didEndTag(String elementName, XmlPullParser xmlParser)
        {
            try
            {            	
            	if (elementName.equalsIgnoreCase("aux_type"))
            	{
            		if (_currentAux != null)
            		{
            			if (_parsingAux)
            			{
            				addAuxType(_currentAux);
            			}
            			
            			_currentAux = null;
            			_parsingAux = false;
            		}
            	}
            	else if (elementName.equalsIgnoreCase("type"))
            	{
            		if (_currentAux != null && _currentTextBuilder != null)
            		{
            			_currentAux.setType(_currentTextBuilder.toString());
            		}
            	}
            	else if (elementName.equalsIgnoreCase("name"))
            	{
            		if (_currentAux != null && _currentTextBuilder != null)
            		{
            			_currentAux.setName(_currentTextBuilder.toString());
            		}
            	}
            	else if (elementName.equalsIgnoreCase("items"))
            	{
            		if (_currentAux != null && _currentTextBuilder != null)
            		{
            			// Items are split on commas without trimming, unlike the pump mode lists:
            			// "Low, High" gives "Low" and " High". setSelectedItem later compares
            			// against these exact strings, ignoring case.
            			_currentAux.setItems(_currentTextBuilder.toString().split(","));
            		}
            	}
            	
            	_currentTextBuilder.setLength(0);
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }

        public void didFindText(XmlPullParser xmlParser)
        {
            try
            {
            	if (_parseCurrentTagText)
            	{
            		String value = xmlParser.getText();
            		_currentTextBuilder.append(value);
            	}
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }

        public void didEndParsing(XmlPullParser xmlParser)
        {
           
        }

        public void parse(XmlPullParser xmlParser) throws IOException
        {
            try
            {
                if (_currentTextBuilder == null)
                {
                    _currentTextBuilder = new StringBuilder("");
                }
                _parseCurrentTagText = false;
                String elementName = null;
                didStartParsing(xmlParser);
                int eventType = xmlParser.getEventType();

    			while (eventType != XmlPullParser.END_DOCUMENT)
    	    	{
    		     	if(eventType == XmlPullParser.START_TAG)
    		     	{
    				 	this.didStartTag(xmlParser.getName(),xmlParser);
    			 	} 
    		     	else if(eventType == XmlPullParser.END_TAG) 
    			 	{
    		     		elementName = xmlParser.getName();
    		     		this.didEndTag(elementName,xmlParser);
    				 	if (elementName.equalsIgnoreCase("c4soap"))
    				 	{
    				 		break;
    				 	}
    				 } 
    				 else if(eventType == XmlPullParser.TEXT) 
    				 {
    					 this.didFindText(xmlParser);
    				 }
    				 eventType = xmlParser.next();
    	    	}
                this.didEndParsing(xmlParser);                
            }
            catch (XmlPullParserException xppe)
            {
                Ln.e(xppe);
            }
        }
    }
    
	/**
	 * One auxiliary circuit. Its type entry is resolved once, at parse time, and decides whether
	 * it can toggle or offers list items; its mode and selection are later updated by aux state
	 * reports.
	 */
	public class PoolAuxButton
	{
		private int _id = -1;
		private String _name = "";
		private AuxTypeEntry _entry = null;
		private PoolAuxTypes _type = PoolAuxTypes.UNKNOWN;
		private PoolAuxModeState _mode = PoolAuxModeState.OFF;
		private String _selected = "";
		
		//getters
		public int getId() {
			return this._id;
		}

		/**
		 * Copies the entry's items into a new list. It expects the type to have resolved to an
		 * entry; _entry stays null when it did not.
		 */
		public List<String> getListItems() {
			String[] strings = _entry.getItems();
			List<String> result = new ArrayList<String>();
			for (int i=0; i<strings.length; i++)
			{
				result.add(strings[i]);
			}
			return result;
		}

		public PoolAuxModeState getMode()
		{
			return this._mode;
		}
		
		public String getName() {
			return this._name;
		}

		public String getSelectedItem()
		{
			return this._selected;
		}
		
		public PoolAuxTypes getType() {
			return this._type;
		}
		
		//setters
		protected void setId(int id) {
			this._id = id;
		}
		
		protected void setMode(PoolAuxModeState mode)
		{
			this._mode = mode;
		}
		
		protected void setName(String name) {
			this._name = name;
		}
		
		/**
		 * Stores the entry's own spelling of the matching item: with items [Low, High], the input
		 * "high" stores "High". With no match the previous selection stays, and without an entry
		 * the selection is cleared.
		 */
		protected void setSelectedItem(String itemName)
		{
			if (_entry == null)
			{
				this._selected = "";
				return; 
			}
			String[] items = _entry.getItems();
			for  (int i =0; i< items.length ; i++)
			{
				if (itemName.equalsIgnoreCase(items[i]))
				{
					this._selected = items[i];
					break;
				}
			}
		} 
		
		/**
		 * Sends SET_AUX_MODE with the button id and the new selection only when the selection
		 * differs, ignoring case, from the current one; otherwise it returns false. The local
		 * selection changes only when a later aux state report arrives.
		 */
		public boolean setSelection(String selection)
		{
			boolean result = false;
			if (!selection.equalsIgnoreCase(this._selected))
			{
				StringBuilder sb = new StringBuilder();
				sb.append("<param><name>ID</name><value type=\"STRING\"><static>");
				sb.append(getId());
				sb.append("</static></value></param><param><name>MODE</name><value type=\"STRING\"><static>");
				sb.append(selection);
				sb.append("</static></value></param>");
				result = PoolControl.this.sendCommand("SET_AUX_MODE", true, false, sb.toString());
			}
			return result;			
		}
		
		/**
		 * An unknown type name leaves _entry null and _type unchanged, so the button stays
		 * UNKNOWN.
		 */
		protected void setType(String type) {
			this._entry =_auxTypeEntries.get(type);
			if (this._entry != null)
			{
				this._type = this._entry.getType();
			}
		}
		
		/**
		 * Only TOGGLE circuits send. The requested mode is the opposite of the mode held locally,
		 * so ON requests OFF. The local mode is not changed here; it is updated by the next aux
		 * state report.
		 */
		public boolean toggle()
		{
			boolean result = false;
			if (this._type != PoolAuxTypes.TOGGLE)
			{
				Ln.w("Tyring to toggle a non-toggle Auxiliary");
				return result;
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("<param><name>ID</name><value type=\"STRING\"><static>");
			sb.append(this.getId());
			sb.append("</static></value></param><param><name>MODE</name><value type=\"STRING\"><static>");
			sb.append((this.getMode() == PoolAuxModeState.OFF ? "ON" : "OFF"));
			sb.append("</static></value></param>");
			result = PoolControl.this.sendCommand("SET_AUX_MODE", true, false, sb.toString());

			return result;
		}


	}
	
    /**
     * Builds one HeatMode per mode element from its text and id children, and stores it through
     * addHeatMode when the element closes. New modes start in state OFF until a heat state report
     * arrives.
     */
    protected class HeatModesParser
    {    	
    	private HeatMode _currentMode;
    	boolean _parsingMode = false;
    	private boolean _isSpaMode = false;
    	

        protected StringBuilder _currentTextBuilder;
        protected boolean _parseCurrentTagText;

        /**
         * Must be set before parse, because the flag is copied into each new HeatMode and chooses
         * the index it is added to.
         */
        public void setIsSpaParser(boolean isSpaParser)
        {
        	_isSpaMode = isSpaParser;
        }
        
        protected void setParseCurrentTag(boolean state) 
        {
            _parseCurrentTagText = state;
            _currentTextBuilder.setLength(0);
        }

        public void didStartParsing(XmlPullParser xmlParser)
        {
            try
            {
                if (_currentTextBuilder == null)
                {
                    _currentTextBuilder = new StringBuilder("");
                }
                else
                {
                    _currentTextBuilder.setLength(0);
                }
                _parseCurrentTagText = false;
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }
        
        public void didStartTag(String elementName, XmlPullParser xmlParser)
        {
            try
            {                
            	if (elementName.equalsIgnoreCase("mode"))
            	{
            		_parsingMode = true;
            		_currentMode = new HeatMode();
            		_currentMode.setIsSpa(_isSpaMode);
            	}
            	setParseCurrentTag(true);
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }
        
        public void didEndTag(String elementName, XmlPullParser xmlParser)
        {
            try
            {            	
            	if (elementName.equalsIgnoreCase("mode"))
            	{
            		if (_currentMode != null)
            		{
            			if (_parsingMode)
            			{
            				addHeatMode(_isSpaMode, _currentMode);
            			}
            			
            			_currentMode = null;
            			_parsingMode = false;
            		}
            	}
            	else if (elementName.equalsIgnoreCase("text"))
            	{
            		if (_currentMode != null && _currentTextBuilder != null)
            		{
            			_currentMode.setName(_currentTextBuilder.toString());
            		}
            	}
            	else if (elementName.equalsIgnoreCase("id"))
            	{
            		if (_currentMode != null && _currentTextBuilder != null)
            		{
            			// A non-numeric id throws and is caught; the mode keeps id -1 and is still
            			// added under that key.
            			_currentMode.setId(Integer.parseInt(_currentTextBuilder.toString()));
            		}
            	}
            	
            	_currentTextBuilder.setLength(0);
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }

        public void didFindText(XmlPullParser xmlParser)
        {
            try
            {
            	if (_parseCurrentTagText)
            	{
            		String value = xmlParser.getText();
            		_currentTextBuilder.append(value);
            	}
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }

        public void didEndParsing(XmlPullParser xmlParser)
        {
           
        }

        public void parse(XmlPullParser xmlParser) throws IOException
        {
            try
            {
                if (_currentTextBuilder == null)
                {
                    _currentTextBuilder = new StringBuilder("");
                }
                _parseCurrentTagText = false;
                String elementName = null;
                didStartParsing(xmlParser);
                int eventType = xmlParser.getEventType();

    			while (eventType != XmlPullParser.END_DOCUMENT)
    	    	{
    		     	if(eventType == XmlPullParser.START_TAG)
    		     	{
    				 	this.didStartTag(xmlParser.getName(),xmlParser);
    			 	} 
    		     	else if(eventType == XmlPullParser.END_TAG) 
    			 	{
    		     		elementName = xmlParser.getName();
    		     		this.didEndTag(elementName,xmlParser);
    				 	if (elementName.equalsIgnoreCase("c4soap"))
    				 	{
    				 		break;
    				 	}
    				 } 
    				 else if(eventType == XmlPullParser.TEXT) 
    				 {
    					 this.didFindText(xmlParser);
    				 }
    				 eventType = xmlParser.next();
    	    	}
                this.didEndParsing(xmlParser);                
            }
            catch (XmlPullParserException xppe)
            {
                Ln.e(xppe);
            }
        }
    }    
    
    /**
     * Applies a state to existing heat modes, matched by the id inside each item, in either the
     * spa or the pool index depending on the flag. For example, an item with id 2 and mode ON sets
     * pool heat mode 2 to ON.
     */
    protected class HeatStateParser
    {    	
    	int _id = -1;
    	String _mode = "";
    	boolean _parsingMode = false;
    	private boolean _isSpaMode = false;
    	

        protected StringBuilder _currentTextBuilder;
        protected boolean _parseCurrentTagText;

        public void setIsSpaParser(boolean isSpaParser)
        {
        	_isSpaMode = isSpaParser;
        }
        
        protected void setParseCurrentTag(boolean state) 
        {
            _parseCurrentTagText = state;
            _currentTextBuilder.setLength(0);
        }

        public void didStartParsing(XmlPullParser xmlParser)
        {
            try
            {
                if (_currentTextBuilder == null)
                {
                    _currentTextBuilder = new StringBuilder("");
                }
                else
                {
                    _currentTextBuilder.setLength(0);
                }
                _parseCurrentTagText = false;
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }
        
        public void didStartTag(String elementName, XmlPullParser xmlParser)
        {
            try
            {                
            	if (elementName.equalsIgnoreCase("item"))
            	{
            		_parsingMode = true;
            	}
            	setParseCurrentTag(true);
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }
        
        public void didEndTag(String elementName, XmlPullParser xmlParser)
        {
            try
            {            	
            	if (elementName.equalsIgnoreCase("item"))
            	{
            		// Skipped items still reset the id, mode and flag below, so a partial item
            		// never leaks values into the next one.
            		if (_parsingMode && _id >= 0 && !TextUtils.isEmpty(_mode))
            		{
            			HeatMode theMode = null;
            			if (_isSpaMode)
            			{
            				theMode = _spaHeatModes.get(_id);
            			}
            			else
            			{
            				theMode = _poolHeatModes.get(_id);
            			}
            			if (theMode != null)
            			{
            				theMode.setState(_mode);
            			}
            			
            			
            		}
            		_id = -1;
            		_mode = "";
            		_parsingMode = false;
            	}
            	else if (elementName.equalsIgnoreCase("id"))
            	{
            		if (_parsingMode && _currentTextBuilder != null)
            		{
            			_id = Integer.parseInt(_currentTextBuilder.toString());
            		}
            	}
            	else if (elementName.equalsIgnoreCase("mode"))
            	{
            		if (_parsingMode && _currentTextBuilder != null)
            		{
            			_mode = _currentTextBuilder.toString();
            		}
            	}
            	
            	_currentTextBuilder.setLength(0);
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }

        public void didFindText(XmlPullParser xmlParser)
        {
            try
            {
            	if (_parseCurrentTagText)
            	{
            		String value = xmlParser.getText();
            		_currentTextBuilder.append(value);
            	}
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
        }

        public void didEndParsing(XmlPullParser xmlParser)
        {
           
        }

        public void parse(XmlPullParser xmlParser) throws IOException
        {
            try
            {
                if (_currentTextBuilder == null)
                {
                    _currentTextBuilder = new StringBuilder("");
                }
                _parseCurrentTagText = false;
                String elementName = null;
                didStartParsing(xmlParser);
                int eventType = xmlParser.getEventType();

    			while (eventType != XmlPullParser.END_DOCUMENT)
    	    	{
    		     	if(eventType == XmlPullParser.START_TAG)
    		     	{
    				 	this.didStartTag(xmlParser.getName(),xmlParser);
    			 	} 
    		     	else if(eventType == XmlPullParser.END_TAG) 
    			 	{
    		     		elementName = xmlParser.getName();
    		     		this.didEndTag(elementName,xmlParser);
    				 	if (elementName.equalsIgnoreCase("c4soap"))
    				 	{
    				 		break;
    				 	}
    				 } 
    				 else if(eventType == XmlPullParser.TEXT) 
    				 {
    					 this.didFindText(xmlParser);
    				 }
    				 eventType = xmlParser.next();
    	    	}
                this.didEndParsing(xmlParser);                
            }
            catch (XmlPullParserException xppe)
            {
                Ln.e(xppe);
            }
        }
    }    
    
	/**
	 * One selectable heat mode of the pool or spa. Its state comes from heat state reports, or is
	 * set ahead of time by enable.
	 */
	public class HeatMode
	{
		private String _name = "";
		private int _id = -1;
		private PoolHeatState _state = PoolHeatState.OFF;
		private boolean _isSpa = false;
		
		/**
		 * Sets the local state to ON or OFF before sending, so the new state stays even if the
		 * send fails. The MODE parameter is the enum name, "ON" or "OFF", and the command is
		 * chosen by the spa flag.
		 */
		public boolean enable(boolean enabled)
		{
			boolean result = false;
			this.setState((enabled ? PoolHeatState.ON : PoolHeatState.OFF));
			StringBuilder sb = new StringBuilder();
			sb.append("<param><name>ID</name><value type=\"STRING\"><static>");
			sb.append(this.getId());
			sb.append("</static></value></param><param><name>MODE</name><value type=\"STRING\"><static>");
			sb.append(this.getState().toString());
			sb.append("</static></value></param>");
			result = PoolControl.this.sendCommand((this.isSpa() ? "SET_SPA_HEATMODE" : "SET_POOL_HEATMODE"), true, false, sb.toString());
			
			return result;
		}

		//getters
		protected int getId() {
			return this._id;
		}

		public String getName() {
			return this._name;
		}
		
		public PoolHeatState getState()
		{
			return this._state;
		}
		
		public boolean isSpa()
		{
			return this._isSpa;
		}
		
		//setters
		protected void setId(int id) {
			this._id = id;
		}
		
		protected void setIsSpa(boolean isSpa)
		{
			this._isSpa = isSpa;
		}
		
		protected void setName(String name) {
			this._name = name;
		}
		
		protected void setState(PoolHeatState state)
		{
			this._state = state;
		}
		
		/**
		 * Maps state text ignoring case; anything other than OFF, ON or ENABLED becomes UNKNOWN.
		 */
		protected void setState(String state)
		{
			if (state.equalsIgnoreCase("OFF"))
			{
				this._state = PoolHeatState.OFF;
			}
			else if (state.equalsIgnoreCase("ON"))
			{
				this._state = PoolHeatState.ON;
			}
			else if (state.equalsIgnoreCase("ENABLED"))
			{
				this._state = PoolHeatState.ENABLED;
			}
			else
			{
				this._state = PoolHeatState.UNKNOWN;
			}
		}
	}
	
	/**
	 * Collects pump availability from an enabled element and the explanation from a text element,
	 * writing both straight into the outer fields. It does not notify listeners itself; the
	 * calling method decides that.
	 */
	protected class PumpStateParser
	{
		
        protected StringBuilder _currentTextBuilder;
        protected boolean _parseCurrentTagText;
	    
		public void didEndParsing(XmlPullParser xmlParser)
	    {
			
	    }
	    public void didEndTag(String elementName, XmlPullParser xmlParser)
	    {
	    	try
            {
            	if (elementName.equalsIgnoreCase("enabled"))
            	{
            		if (_currentTextBuilder != null)
            		{
            			// BooleanUtil.parseBoolean decides availability from the text. While the
            			// result is false, getPoolPumpMode returns the explanation instead of the
            			// mode.
            			_pumpIsAvailable = BooleanUtil.parseBoolean(_currentTextBuilder.toString());
            		}
            	}
            	else if (elementName.equalsIgnoreCase("text"))
            	{
            		if (_currentTextBuilder != null)
            		{
            			_pumpUnavailableExplanation = _currentTextBuilder.toString();
            		}
            	}
            	
            	_currentTextBuilder.setLength(0);
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
	    }
	    public void didFindText(XmlPullParser xmlParser)
	    {
	    	try
            {
            	if (_parseCurrentTagText)
            	{
            		String value = xmlParser.getText();
            		_currentTextBuilder.append(value);
            	}
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
	    }
	    public void didStartParsing(XmlPullParser xmlParser)
	    {
	    	try
            {
                if (_currentTextBuilder == null)
                {
                    _currentTextBuilder = new StringBuilder("");
                }
                else
                {
                    _currentTextBuilder.setLength(0);
                }
                _parseCurrentTagText = false;
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
	    }
	    /**
	     * There is no element filter here: every start tag turns capture on and clears the
	     * builder, so an enabled or text element anywhere in the fragment is picked up.
	     */
	    public void didStartTag(String elementName, XmlPullParser xmlParser)
	    {
	    	try
            {                
            	setParseCurrentTag(true);
            }
            catch (Exception e)
            {
                Ln.e(e);
            }
	    }
	    public void parse(XmlPullParser xmlParser) throws IOException
	    {
            try
            {
                if (_currentTextBuilder == null)
                {
                    _currentTextBuilder = new StringBuilder("");
                }
                _parseCurrentTagText = false;
                String elementName = null;
                didStartParsing(xmlParser);
                int eventType = xmlParser.getEventType();

    			while (eventType != XmlPullParser.END_DOCUMENT)
    	    	{
    		     	if(eventType == XmlPullParser.START_TAG)
    		     	{
    				 	this.didStartTag(xmlParser.getName(),xmlParser);
    			 	} 
    		     	else if(eventType == XmlPullParser.END_TAG) 
    			 	{
    		     		elementName = xmlParser.getName();
    		     		this.didEndTag(elementName,xmlParser);
    				 	if (elementName.equalsIgnoreCase("c4soap"))
    				 	{
    				 		break;
    				 	}
    				 } 
    				 else if(eventType == XmlPullParser.TEXT) 
    				 {
    					 this.didFindText(xmlParser);
    				 }
    				 eventType = xmlParser.next();
    	    	}
                this.didEndParsing(xmlParser);                
            }
            catch (XmlPullParserException xppe)
            {
                Ln.e(xppe);
            }
	    }

	    protected void setParseCurrentTag(boolean state) 
        {
            _parseCurrentTagText = state;
            _currentTextBuilder.setLength(0);
        }

	}

	/**
	 * Name of the icon resource shown for this device type.
	 */
	@Override
	public String getDefaultDisplayIconName()
	{
		return "cft_app_pool";
	}
}
