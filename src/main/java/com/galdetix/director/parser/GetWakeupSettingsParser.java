/*
 * Reads one room's wakeup setting from a response into a fresh WakeupSetting. At the end of
 * parsing it stores the setting on the project's wakeup controls and clears that room's dirty and
 * fetching flags. The tags may arrive in any order, because nothing is stored until parsing ends.
 */
package com.galdetix.director.parser;

import com.galdetix.director.device.DirectorWakeupControls;
import com.galdetix.director.device.WakeupControls;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.IntegerUtil;

import org.xmlpull.v1.XmlPullParser;

public class GetWakeupSettingsParser extends ResponseParser {
	/**
	 * A value of -1 means no room tag was seen, and then didEndParsing stores nothing.
	 */
	int _roomId;
	WakeupControls.WakeupSetting _settings;
	
	private DirectorWakeupControls getWakeup(){
		return (DirectorWakeupControls)_director.getProject().getWakeupControls();
	}
	
	@Override
	public void didEndParsing(XmlPullParser parser) {
		try{
			if(_roomId != -1){
				DirectorWakeupControls wakeup =getWakeup();
				if(wakeup != null){
					wakeup.addSettingsForRoom(_settings, _roomId);
					wakeup.setIsSettingsForRoomDirty(_roomId, false);
					wakeup.setIsGettingSettingsForRoom(_roomId, false);
				}
			}
		}catch(Exception e){
			logError(GetWakeupSettingsParser.class,e);
		}
		super.didEndParsing(parser);
	}

	@Override
	public void didEndTag(String tag, XmlPullParser parser) {
		try{
			if(tag.equalsIgnoreCase("room")){
				_roomId = IntegerUtil.parseInt(getCurrentText());
			}else if(tag.equalsIgnoreCase("enabled")){
				_settings.isEnabled = BooleanUtil.parseBoolean(getCurrentText());
			}else if(tag.equalsIgnoreCase("scene_id")){
				_settings.sceneId = getCurrentText();
			}else if(tag.equalsIgnoreCase("time")){
				// time is given as hour:minute
				String timeStr = getCurrentText();
				if(timeStr != null){
					// For "07:30" the hour becomes "07" and the minute "30"; text with no colon,
					// such as "7", sets only the hour and leaves the minute as it was.
					String[] pieces = timeStr.split(":");
					if(pieces.length > 0){
						_settings.hour = pieces[0];
					}
					if(pieces.length > 1){
						_settings.minute = pieces[1];
					}
				}
				
			}
		}catch(Exception e){
			logError(GetWakeupSettingsParser.class,e);
		}
		super.didEndTag(tag, parser);
	}

	@Override
	public void didStartParsing(XmlPullParser parser) {
		super.didStartParsing(parser);
		_settings = new WakeupControls.WakeupSetting();
		_roomId = -1;
	}
	
	@Override
	public void didStartTag(String name, XmlPullParser parser) {
		super.didStartTag(name, parser);
		// Text is kept for every tag, since room, enabled, scene_id and time are all read from it.
		setParseCurrentTag(true);
	}
	
}
