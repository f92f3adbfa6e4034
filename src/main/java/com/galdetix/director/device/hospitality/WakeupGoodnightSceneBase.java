/*
 * Holds the settings of one wakeup or goodnight scene (time, days, and light, media, blind and
 * temperature options), reads them from an XML pull parser and writes them back as an XML command.
 * updateFromXML walks the start tags and hands each known tag to a parse helper until the scene's
 * closing tag, then optionally notifies the agent. Each setter changes a field only when the value
 * differs, then calls sendUpdate, which serializes the whole scene through toXMLString and sends
 * it via the project's wakeup/goodnight agent. Visibility checks combine the agent's default scene
 * for this id with what its room contains. Whether the instance is a WakeupScene or a
 * GoodnightScene decides which tags are parsed and which attributes are written.
 */
package com.galdetix.director.device.hospitality;

import android.text.TextUtils;

import com.galdetix.director.Control4Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.MotorsSensorsHelper;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.IntegerUtil;
import com.galdetix.util.Ln;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract public class WakeupGoodnightSceneBase {
	
	private static final String TAG = "WakeupGoodnightSceneBase";
	
	protected Control4Director _director = null;
	
	/**
	 * For wakeup scenes _hour and _min hold the wake time; for goodnight scenes _min holds the
	 * countdown minutes read from goodnighttime.
	 */
	protected int _hour = 0;
	protected int _min = 0;

	private boolean _bLightsEnabled = false;
	protected int _lightId = 0;
	protected int _lightRampRate = 0;
	
	private boolean _bMediaEnabled = false;
	protected int _mediaId = 0;
	/**
	 * -1 means no source; parseMedia resets to it before reading attributes.
	 */
	protected int _mediaSourceId = -1;
	/**
	 * Seven flags indexed Sunday=0 through Saturday=6; while null, toXMLString writes no days
	 * attribute.
	 */
	protected boolean[] _daysOfTheWeek;
	protected String _mediaType;

	private boolean _bBlindsEnabled = false;
	protected int _blindId = 0;
	
	private boolean _bTempEnabled = false;
	private int _tempSetpoint;
	private String _tempMode = "cool";

	private int _sceneid;
	private boolean _bEnabled;
	/**
	 * Cached by findDefaultScene after the first lookup that runs with a project.
	 */
	private WakeupGoodnightAgent.DefaultWakeupScene _defaultScene = null;
	
	public WakeupGoodnightSceneBase(int nSceneId, boolean bEnabled, Control4Director director) {
		_director = director;
		this._sceneid = nSceneId;
		this._bEnabled = bEnabled;
	}
	/**
	 * "all" in any case gives seven trues; otherwise comma-separated tokens are matched
	 * case-insensitively and unknown ones are ignored. Tokens are not trimmed, so "Mon,fri" sets
	 * indexes 1 and 5 but "mon, fri" sets only index 1.
	 */
	private boolean[] booleanArrayFromAbbrevDays(String string) {
		if (string.equalsIgnoreCase("all")) {
			boolean[] days = {true, true, true, true, true, true, true};
			return days;
		}
		else {
			boolean[] days = {false, false, false, false, false, false, false}; //initialize to all false
			String[] abbrevs = string.split(",");
			for (String s : abbrevs) {
				switch (s.toLowerCase()) {
					case "sun" :
						days[0] = true;
						break;
					case "mon" :
						days[1] = true;
						break;
					case "tue" :
						days[2] = true;
						break;
					case "wed" :
						days[3] = true;
						break;
					case "thu" :
						days[4] = true;
						break;
					case "fri" :
						days[5] = true;
						break;
					case "sat" :
						days[6] = true;
						break;
				}
			}
			return days;
		}
	}
	/**
	 * Joins the set days in index order, e.g. {F,T,F,F,F,T,F} gives "mon,fri"; no set days gives
	 * "".
	 */
	private String daysToAbbrevString() {
		if (_daysOfTheWeek == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < _daysOfTheWeek.length; i++) {
			if (_daysOfTheWeek[i]) {
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append(dayAbbrev(i));
			}
		}
		return builder.toString();
	}
	/**
	 * A null lookup result leaves _defaultScene null, so later calls try again.
	 */
	private WakeupGoodnightAgent.DefaultWakeupScene findDefaultScene() {
		if(_defaultScene!= null) {
			return _defaultScene;
		}

		DirectorProject project = getProject();
		if(project!=null) {
			WakeupGoodnightAgent agent = project.getWakeupGoodnightAgent();
			_defaultScene = agent.defaultSceneById(_sceneid);
			return _defaultScene;
		}
		
		return null;
	}
	private DirectorProject getProject() {
		if (_director == null) {
			return null;
		}
		
		return _director.getProject();
	}
	
	private DirectorRoom getRoom(int roomId) {
		DirectorRoom room = null;
		DirectorProject project = getProject();
		
		if (project != null) {
			room = (DirectorRoom) project.roomWithID(roomId);
		}
		
		return room;
	}
	
	/**
	 * Uses the project's current room id, not the default scene's room; returns "" when there is
	 * no project or agent.
	 */
	private String lookupSourceType(int sourceId) {
		DirectorProject project = getProject();
		if (project == null) {
			return "";
		}
		
		WakeupGoodnightAgent agent = project.getWakeupGoodnightAgent();
		if (agent != null) {
			return agent.lookupSourceType(getProject().getCurrentRoomId(), sourceId);
		}

		return "";
	}
	
	private void parseBlinds(XmlPullParser parser, int count) {
		for (int i=0; i<count; i++) {
			String val = parser.getAttributeValue(i);
			String key = parser.getAttributeName(i);
			switch (key) {
				case "blindid" : 
					_blindId = IntegerUtil.parseInt(val);
					break;
				case "enabled" : 
					_bBlindsEnabled = BooleanUtil.parseBoolean(val);
					break;
			}
		}
	}
	
	/**
	 * Reads only the min attribute. Calls are ignored for anything but a GoodnightScene.
	 */
	private void parseGoodnightTime(XmlPullParser parser, boolean shouldNotifyChange, WakeupGoodnightAgent agent) {
		if(!(this instanceof GoodnightScene)) {
			return;
		}
		
		int oldMin = _min;
		_min = IntegerUtil.parseInt(parser.getAttributeValue(null, "min"));
		// A change from 10 to 9 is a normal one-minute tick and keeps the initial value; a change
		// from 10 to 30 resets the initial value to 30. The update time is stamped on every
		// change.
		if (oldMin != _min) {
			Ln.d(TAG, "Minutes to goonight: " + _min);
			GoodnightScene s = (GoodnightScene) this;
			s.setLastGoodnightMinUpdateTime(System.currentTimeMillis());
			if (oldMin != _min + 1) { // the countdown didn't just drop by one minute, so the initial value may be stale; reset it
				s.setInitialGoodnightMin(_min);
			}
			if (shouldNotifyChange && agent != null) {
				agent.notifyGoodnightTimeChanged(this._sceneid, _min);
			}
		}
	}
	private void parseLights(XmlPullParser parser, int count) {
		for (int i=0; i<count; i++) {
			String val = parser.getAttributeValue(i);
			String key = parser.getAttributeName(i);
			switch (key) {
				case "lightid" : 
					_lightId = IntegerUtil.parseInt(val);
					break;
				case "ramprate" : 
					_lightRampRate = IntegerUtil.parseInt(val);
					break;
				case "enabled" : 
					_bLightsEnabled = BooleanUtil.parseBoolean(val);
					break;
			}
		}
	}
	/**
	 * Attributes that are absent keep their previous values, except sourceid.
	 */
	private void parseMedia(XmlPullParser parser, int count) {
		_mediaSourceId = -1; // reset in case the sourceid attribute is absent
		for (int i=0; i<count; i++) {
			String val = parser.getAttributeValue(i);
			String key = parser.getAttributeName(i);
			switch (key) {
				case "mediaid" : 
					_mediaId = IntegerUtil.parseInt(val);
					break;
				case "sourceid" :
					_mediaSourceId = IntegerUtil.parseInt(val);
					break;
				case "type" :
					_mediaType = val;
					break;
				case "enabled" : 
					_bMediaEnabled = BooleanUtil.parseBoolean(val);
					break;
			}
		}
	}
	/**
	 * Mode is lowercased: "COOL" becomes "cool", while empty or unknown values such as "auto"
	 * become "single".
	 */
	private void parseTemp(XmlPullParser parser, int count) {
		for(int i = 0; i < count; i++) {
			String val = parser.getAttributeValue(i);
			String key = parser.getAttributeName(i);
			switch(key) {
				case "setpoint" :
					_tempSetpoint = IntegerUtil.parseInt(val);
					break;
				case "mode" :
					if(!TextUtils.isEmpty(val)) {
						val = val.toLowerCase();
						switch(val) {
							case "cool":
								_tempMode = "cool";
								break;
							case "heat":
								_tempMode = "heat";
								break;
							default:
								_tempMode = "single";
								break;
						}
					} else {
						_tempMode = "single";
					}
					break;
				case "enabled" : 
					_bTempEnabled = BooleanUtil.parseBoolean(val);
					break;
			}
		}
	}
	/**
	 * Ignored unless this is a WakeupScene; attributes that are absent keep their previous values.
	 */
	private void parseWakeupTime(XmlPullParser parser, int count) {
		if(!(this instanceof WakeupScene)) {
			return;
		}
		for (int i=0; i<count; i++) {
			String val = parser.getAttributeValue(i);
			String key = parser.getAttributeName(i);
			switch (key) {
				case "hour" : 
					_hour = IntegerUtil.parseInt(val);
					break;
				case "min" :
					_min = IntegerUtil.parseInt(val);
					break;
				case "days" : 
					_daysOfTheWeek = booleanArrayFromAbbrevDays(val);
					break;
			}
		}
	}
	
	/**
	 * True only when the agent lists at least one source for the room.
	 */
	private boolean roomHasSources(int nRoomId) {
		DirectorProject project = getProject();
		if(project!=null) {
			WakeupGoodnightAgent agent = project.getWakeupGoodnightAgent();
			List<MediaSource> mediaSources = agent.sourcesByRoomId(nRoomId);
			if (mediaSources != null && mediaSources.size() > 0) {
				return true;
			}
		}
		
		return false;
	}
	
	public int getId() {
		return _sceneid;
	}

	public String getTempMode() {
		return _tempMode;
	}

	public int getTempSetpoint() {
		return _tempSetpoint;
	}
	
	public boolean isBlindsEnabled() {
		return _bBlindsEnabled;
	}
	
	/**
	 * The default scene's blinds flag is kept only if its room exists and has blind devices or a
	 * motor sensor of type 5.
	 */
	public boolean isBlindsVisible() {
		WakeupGoodnightAgent.DefaultWakeupScene scene = findDefaultScene();
		if(scene==null) {
			return false;
		}
		
		boolean bVisible = scene.isBlindsVisible();
		if(bVisible) {
			DirectorRoom room = getRoom(scene.getRoomId());
			if(room==null) {
				bVisible = false;
			} else if(!room.hasBlindDevices() && !MotorsSensorsHelper.hasMotorSensorType(5, room)) {
				// i.e. the room has neither blinds nor a blind sensor
				bVisible = false;
			}
		}

		return bVisible;
	}

	/**
	 * False when no default scene is found, which also makes toXMLString omit sourceid and type.
	 */
	public boolean isEnhancedMedia() {
		WakeupGoodnightAgent.DefaultWakeupScene scene = findDefaultScene();
		if(scene==null) {
			return false;
		}
		
		return !scene.isTvOnly();
	}
	
	public boolean isLightsEnabled() {
		return _bLightsEnabled;
	}
	
	public boolean isLightsVisible() {
		WakeupGoodnightAgent.DefaultWakeupScene scene = findDefaultScene();
		if(scene==null) {
			return false;
		}
		
		boolean bVisible = scene.isLightsVisible();
		if(bVisible) {
			DirectorRoom room = getRoom(scene.getRoomId());
			if(room==null || !room.hasLights()) {
				bVisible = false;
			}
		}

		return bVisible;
	}
	
	public boolean isMediaEnabled() {
		return _bMediaEnabled;
	}
	
	/**
	 * TV-only scenes need the room to have TV channels; other scenes need at least one media
	 * source in the room.
	 */
	public boolean isMediaVisible() {
		WakeupGoodnightAgent.DefaultWakeupScene scene = findDefaultScene();
		if(scene==null) {
			return false;
		}
		
		if(!scene.isMediaVisible()) {
			return false;
		}
		
		DirectorRoom room = getRoom(scene.getRoomId());
		if(room==null) {
			return false;
		}
		
		return scene.isTvOnly() ? room.hasTVChannels() : roomHasSources(room.getId());
	}
	
	public boolean isSceneEnabled() {
		return _bEnabled;
	}
	
	public boolean isTempEnabled() {
		return _bTempEnabled;
	}
	
	/**
	 * Requires the default scene's room to have a temperature control device.
	 */
	public boolean isTempVisible() {
		WakeupGoodnightAgent.DefaultWakeupScene scene = findDefaultScene();
		if(scene==null) {
			return false;
		}
		
		boolean bVisible = scene.isTempVisible();
		if(bVisible) {
			DirectorRoom room = getRoom(scene.getRoomId());
			if(room==null || room.controlTemperatureDevice()==null) {
				bVisible = false;
			}
		}

		return bVisible;
	}
	
	/**
	 * Anything other than a WakeupScene is treated as goodnight for command names and XML layout.
	 */
	protected boolean isWakeup() {
		return this instanceof WakeupScene;
	}
	
	private String dayAbbrev(int day) {
		switch (day) {
			case 0 :
				return "sun";
			case 1 :
				return "mon";
			case 2 :
				return "tue";
			case 3 :
				return "wed";
			case 4 :
				return "thu";
			case 5 :
				return "fri";
			case 6 :
				return "sat";
		}
		return "";
	}
	/**
	 * Sends MODIFY_WAKEUP or MODIFY_GOODNIGHT with the full scene XML. Failures are only logged,
	 * so setters keep their new local values even when nothing was sent.
	 */
	protected void sendUpdate() {
		try {
			
			DirectorProject project = getProject();
			
			DirectorDevice device = (project == null ? null : project.getWakeupGoodnightAgent());
			if (project == null) {
				Ln.e(TAG, "No Director - unable to update Wakeup/Goodnight Scene.");
				return;
			}
			if (device == null) {
				Ln.e(TAG,"No Agent - unable to update Wakeup/Goodnight Scene.");
				return;
			}
			device.sendCommand((isWakeup() ? "MODIFY_WAKEUP" : "MODIFY_GOODNIGHT"), true, false, toXMLString());
		}
		catch(Exception e) {
			Ln.e(TAG, e);
		}
	}
	
	public void setBlindsEnabled(boolean bEnabled) {
		if (_bBlindsEnabled != bEnabled) {
			_bBlindsEnabled = bEnabled;
			sendUpdate();
		}
	}
	
	public void setLightsEnabled(boolean bEnabled) {
		if (_bLightsEnabled != bEnabled) {
			_bLightsEnabled = bEnabled;
			sendUpdate();
		}
	}
	
	public void setMediaEnabled(boolean bEnabled) {
		if (_bMediaEnabled != bEnabled) {
			_bMediaEnabled = bEnabled;
			sendUpdate();
		}
	}
	
	public void setSceneEnabled(boolean bEnabled) {
		setSceneEnabled(bEnabled, true);
	}
	
	/**
	 * Empty input is ignored silently. "HEAT" while the mode is "cool" switches to "heat" and
	 * sends; a repeated or unknown mode only logs a warning.
	 */
	public void setTempMode(String mode) {
		if(TextUtils.isEmpty(mode)) {
			return;
		}
		
		mode = mode.toLowerCase();

		if(!mode.equals(_tempMode) && (mode.equals("cool") || mode.equals("heat") || mode.equals("single"))) {
			_tempMode = mode;
			sendUpdate();
		} else {
			Ln.w(TAG, "Unable to set temperature mode: " + mode);
		}
	}

	public void setTempSetpoint(int setpoint) {
		if(setpoint != _tempSetpoint) {
			_tempSetpoint = setpoint;
			sendUpdate();
		}
	}

	public void setTemperatureEnabled(boolean bEnabled) {
		if (_bTempEnabled != bEnabled) {
			_bTempEnabled = bEnabled;
			sendUpdate();
		}
	}

	/**
	 * Builds param/name/value/static around a wakeup or goodnight element. Wakeup adds hour, days,
	 * ramprate, lightid, blindid and media ids, while goodnight writes only the countdown min plus
	 * the enabled flags and temp.
	 */
	protected String toXMLString() {
		String strType = (isWakeup() ? "wakeup" : "goodnight");
		
		String str = new StringBuilder("<param><name>").append(strType).append("</name>")
				.append("<value type=\"STRING\"><static><").append(strType).append(" enabled=\"")
				.append(_bEnabled ? "true" : "false").append("\" sceneid=\"").append(_sceneid).append("\">").toString();

		if (isWakeup()) {
			str = new StringBuilder(str).append("<wakeuptime min=\"")
					.append(_min).append("\" hour=\"")
					.append(_hour).append("\"").toString();
			// An enabled scene with no days set sends days="all", while a disabled one sends
			// days="".
			if (_daysOfTheWeek != null) {
				String daysString = daysToAbbrevString();
				if (_bEnabled && TextUtils.isEmpty(daysString)) { // returned empty string, so apply for all days
					daysString = "all";
				}
				str = str + " days=\"" + daysString + "\"";
			}
			str = str + "/>";
		}
		else {
			str = new StringBuilder(str).append("<goodnighttime min=\"")
					.append(_min).append("\" />").toString();
		}
		str = new StringBuilder(str).append("<lights enabled=\"")
				.append(_bLightsEnabled ? "true" : "false").append("\"").toString();

		if (isWakeup()) {
			str = new StringBuilder(str).append(" ramprate=\"")
					.append(_lightRampRate).append("\" lightid=\"")
					.append(_lightId).append("\" ").toString();
		}
		str = new StringBuilder(str).append(" /><media enabled=\"")
				.append(_bMediaEnabled ? "true" : "false").append("\"").toString();

		if (isWakeup()) {
			// Enhanced media writes sourceid, mediaid and type, and TV-only or unknown scenes
			// write only mediaid.
			if(isEnhancedMedia()) {
				if(TextUtils.isEmpty(_mediaType)) { // type not reported, so look it up from the source
					_mediaType = lookupSourceType(_mediaSourceId);
				}

				str = new StringBuilder(str).append(" sourceid=\"").append(_mediaSourceId)
						.append("\" mediaid=\"").append(_mediaId)
						.append("\" type=\"").append(_mediaType+"").append("\"").toString();
			} else {
				str = new StringBuilder(str).append(" mediaid=\"").append(_mediaId).append("\"").toString();
			}
		}
		str = new StringBuilder(str).append(" /><blinds enabled=\"")
				.append(_bBlindsEnabled ? "true" : "false").append("\"").toString();

		if (isWakeup()) {
			str = new StringBuilder(str).append(" blindid=\"")
					.append(_blindId).append("\" ").toString();
		}
		
		str = new StringBuilder(str).append(" /><temp enabled=\"")
				.append(_bTempEnabled ? "true" : "false").append("\" setpoint=\"")
				.append(_tempSetpoint).append("\" mode=\"")
				.append(_tempMode).append("\" />").toString();

		str = str + "</" + strType + "></static></value></param>";
		return str;
	}
	
	/**
	 * Reading starts with parser.next() and stops at end of document or at the first end tag
	 * wakeup, goodnight or c4soap (c4soap matched in any case). Notifications fire only for wakeup
	 * or goodnight ends, and only when bNotifyChange is true and agent is non-null. An error in
	 * one tag is logged and parsing goes on.
	 */
	public void updateFromXML(XmlPullParser parser, WakeupGoodnightAgent agent, boolean bNotifyChange) {
		try {
			if (agent == null) {
				bNotifyChange = false;
			}
			
			int eventType = parser.next();
			boolean notFound = true;
			while ((eventType != XmlPullParser.END_DOCUMENT) && notFound) {
				switch (eventType) {
					case XmlPullParser.START_TAG : 
						String tag = parser.getName();
						Ln.v(tag);
						int numParams = parser.getAttributeCount();
						try {
							switch (tag) {
								case "wakeuptime" :
									parseWakeupTime(parser, numParams);
									break;
								case "goodnighttime" :
									parseGoodnightTime(parser, bNotifyChange, agent);
									break;
								case "lights" : 
									parseLights(parser, numParams);
									break;
								case "media" :
									parseMedia(parser, numParams);
									break;
								case "blinds" :
									parseBlinds(parser, numParams);
									break;
								case "temp":
									parseTemp(parser, numParams);
									break;
							}
						}
						catch (Exception e) {
							Ln.e(TAG,e,"Error parsing tags for : " + tag);
						}
						break;
					case XmlPullParser.END_TAG : 
						String endName = parser.getName();
						if (endName.equalsIgnoreCase("c4soap")) {
							notFound = false;
						}
						else if (endName.equals("wakeup")) {
							notFound = false;
							if (bNotifyChange)
							{
								agent.notifyWakeupChanged(_sceneid);
							}
						}
						else if (endName.equals("goodnight")) {
							notFound = false;
							if (bNotifyChange)
							{
								agent.notifyGoodnightChanged(_sceneid);
							}
						}
						break;
				}
				// Advancing only while searching leaves the parser on the end tag that stopped the
				// loop.
				if (notFound) {
					eventType = parser.next();
				}
			}
		}
		catch (XmlPullParserException e) {
			Ln.e(TAG,e,"Problem with pull parser");
		}
		catch (Exception e) {
			Ln.e(TAG,e);
		}
	}
	/**
	 * Passing false changes the flag without sending, so a caller can fold it into its own later
	 * update.
	 */
	public void setSceneEnabled(boolean bEnabled, boolean sendUpdate) {
		if (bEnabled != _bEnabled) {
			_bEnabled = bEnabled;
			if (sendUpdate) {
				sendUpdate();
			}
		}
	}
}
