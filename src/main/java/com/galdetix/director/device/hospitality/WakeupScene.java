/*
 * Adds wakeup-only accessors and setters over the inherited fields. Each setter sends an update
 * only when the value changes and, for hour and minute, is in range.
 */
package com.galdetix.director.device.hospitality;

import com.galdetix.director.Control4Director;

import java.util.Arrays;

public class WakeupScene extends WakeupGoodnightSceneBase {

	public WakeupScene(int nSceneId, boolean bEnabled, Control4Director director) {
		super(nSceneId, bEnabled, director);
	}

	/**
	 * Expects _daysOfTheWeek to be non-null; it is only called right after it is set.
	 */
	private boolean allDaysDisabled() {
		for (boolean day: _daysOfTheWeek) {
			if (day) {
				return false;
			}
		}
		return true;
	}
	
	public int getBlindId() {
		return _blindId;
	}
	
	/**
	 * Returns the internal array, so changes made by the caller alter the scene without sending an
	 * update.
	 */
	public boolean[] getDaysOfWeek() {
		return _daysOfTheWeek;
	}
	
	public int getLightId() {
		return _lightId;
	}
	
	public int getLightRampRate() {
		return _lightRampRate;
	}
	
	public int getMediaId() {
		return _mediaId;
	}

	public int getMediaSourceId() {
		return _mediaSourceId;
	}

	public String getMediaType() {
		return _mediaType;
	}
	
	public int getWakeupHour() {
		return _hour;
	}
	
	public int getWakeupMin() {
		return _min;
	}
	
	public void setBlindId(int nBlindId) {
		if (nBlindId != _blindId) {
			_blindId = nBlindId;
			sendUpdate();
		}
	}
	
	/**
	 * The array is copied, and an all-false array also disables the scene. One sendUpdate carries
	 * both changes and is sent even if the days are unchanged.
	 */
	public void setDaysOfTheWeek(boolean[] daysOfTheWeek) {
		if (daysOfTheWeek.length != 7) {
			throw new IllegalArgumentException("Days of the week array must have length of 7");
		}
		_daysOfTheWeek = Arrays.copyOf(daysOfTheWeek, daysOfTheWeek.length);
		//disable the scene if all days of the week are disabled
		if (allDaysDisabled()) {
			setSceneEnabled(false, false);
		}
		sendUpdate();
	}
	
	public void setLightId(int nLightId) {
		if (nLightId != _lightId) {
			_lightId = nLightId;
			sendUpdate();
		}
	}
	
	public void setLightRampRate(int nLightRampRate) {
		if (nLightRampRate != _lightRampRate) {
			_lightRampRate = nLightRampRate;
			sendUpdate();
		}		
	}
	
	public void setMediaId(int nMediaId) {
		if (nMediaId != _mediaId) {
			_mediaId = nMediaId;
			sendUpdate();
		}
	}	

	/**
	 * A new source clears mediaId to 0; a call with the same id changes nothing, even if the type
	 * differs.
	 */
	public void setMediaSource(int sourceId, String type) {
		if (sourceId != _mediaSourceId) {
			_mediaSourceId = sourceId;
			_mediaType = type;
			_mediaId = 0;
			sendUpdate();
		}
	}
	
	public void setWakeupHour(int nHour) {
		// Hours outside 0–23 are ignored without notice.
		if (nHour != _hour && nHour>=0 && nHour<24) {
			_hour = nHour;
			sendUpdate();
		}
	}
	
	public void setWakeupMin(int nMin) {
		// Minutes outside 0–59 are ignored without notice.
		if (nMin != _min && nMin>=0 && nMin<60) {
			_min = nMin;
			sendUpdate();
		}
	}
}
