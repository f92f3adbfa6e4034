/*
 * Shows one thermostat as a dial plus HVAC mode, fan, preset and hold buttons, taking the
 * Thermostat from the hosting ThermostatActivity. onCreateView picks a full or simple layout and
 * wires the buttons to open dialogs. onResume registers this fragment as the thermostat's listener
 * and replays the current values through the same callbacks, and onPause unregisters it. Each
 * callback posts to the UI thread and hands off to an update method that mostly rereads state from
 * the thermostat rather than using the callback argument. The _isDetached flag, set by onAttach
 * and onDetach, gates several of those updaters, and vacation mode greys out and disables the
 * HVAC, fan and preset buttons.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.commonui.component.C4CircularButton;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.dialog.ThermostatFanModeDialog;
import com.galdetix.lightingandcomfort.dialog.ThermostatHoldModeDialog;
import com.galdetix.lightingandcomfort.dialog.ThermostatHvacModeDialog;
import com.galdetix.lightingandcomfort.dialog.ThermostatScheduleSelectDialogBase;
import com.galdetix.lightingandcomfort.dialog.ThermostatScheduleSelectPresetDialog;
import com.galdetix.lightingandcomfort.util.AnalyticalUtil;
import com.galdetix.lightingandcomfort.util.ThermostatUtil;
import com.galdetix.lightingandcomfort.widget.ThermostatDialControl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Listens for thermostat value changes, temperature-scale changes and extras changes, and only
 * between onResume and onPause.
 */
public class ThermostatTemperatureFragment extends LACBaseFragment
		implements Thermostat.OnUpdateListener, Thermostat.OnScaleUpdateListener, DirectorExtras.OnExtrasUpdateListener
{
	/**
	 * Lower-case fan mode to icon shown while the fan is running; built once by
	 * buildImageHashMaps.
	 */
	private HashMap<String, Integer> mFanModeOnImageHashMap;
	/**
	 * Same keys as the running map, but with the icons used when the fan state is fanState_OFF.
	 */
	private HashMap<String, Integer> mFanModeOffImageHashMap;
	/**
	 * Lower-case hold key from updateHoldControls to icon; several schedule-type keys share one
	 * icon.
	 */
	private HashMap<String, Integer> mHoldModeImageHashMap;
	private TextView mCurrentMessageText;
	private ThermostatDialControl mThermostatDialControl;
	private C4CircularButton mHvacModeButton;
	private C4CircularButton mFanButton;
	private C4CircularButton mPresetButton;
	private C4CircularButton mHoldButton;
	private View mLayoutView;
	private C4CircularButton mDownButtonHospitality;
	private C4CircularButton mUpButtonHospitality;
	/**
	 * Set in onCreateView from ThermostatUtil.needToShowSimpleUI; it chooses the hospitality
	 * layout and decides whether the up/down buttons are shown or hidden per HVAC mode.
	 */
	private boolean isSimpleUI = false;
	private View mView;
	/**
	 * Starts true and is cleared in onAttach, so updaters that check it do nothing until the
	 * fragment is attached and again after onDetach.
	 */
	private boolean _isDetached = true;
	/**
	 * Stored by setKeyCommand and read by the dial's focus listener when focus changes, not when
	 * the listener is created, so later calls still take effect.
	 */
	private int mkeyCommand;

	/**
	 * Each map is filled only while it is still null, so a repeated onCreate keeps the maps it
	 * already has instead of rebuilding them.
	 */
	private void buildImageHashMaps()
	{
		if (mFanModeOnImageHashMap == null)
		{
			mFanModeOnImageHashMap = new HashMap();

			mFanModeOnImageHashMap.put("auto", Integer.valueOf(R.drawable.fan_mode_auto_active_button));
			// "on" and "off" reuse the auto icons, so only the high, medium, low and circulate
			// modes get icons of their own.
			mFanModeOnImageHashMap.put("on", Integer.valueOf(R.drawable.fan_mode_auto_active_button));
			mFanModeOnImageHashMap.put("high", Integer.valueOf(R.drawable.fan_mode_high_active_button));
			mFanModeOnImageHashMap.put("medium", Integer.valueOf(R.drawable.fan_mode_med_active_button));
			mFanModeOnImageHashMap.put("low", Integer.valueOf(R.drawable.fan_mode_low_active_button));
			mFanModeOnImageHashMap.put("off", Integer.valueOf(R.drawable.fan_mode_auto_active_button));
			mFanModeOnImageHashMap.put("circulate", Integer.valueOf(R.drawable.fan_mode_circulate_active_button));
		}

		if (mFanModeOffImageHashMap == null)
		{
			mFanModeOffImageHashMap = new HashMap();

			mFanModeOffImageHashMap.put("auto", Integer.valueOf(R.drawable.fan_mode_auto_button));
			mFanModeOffImageHashMap.put("on", Integer.valueOf(R.drawable.fan_mode_auto_button));
			mFanModeOffImageHashMap.put("high", Integer.valueOf(R.drawable.fan_mode_high_button));
			mFanModeOffImageHashMap.put("medium", Integer.valueOf(R.drawable.fan_mode_med_button));
			mFanModeOffImageHashMap.put("low", Integer.valueOf(R.drawable.fan_mode_low_button));
			mFanModeOffImageHashMap.put("off", Integer.valueOf(R.drawable.fan_mode_auto_button));
			mFanModeOffImageHashMap.put("circulate", Integer.valueOf(R.drawable.fan_mode_circulate_button));
		}

		if (mHoldModeImageHashMap == null)
		{
			mHoldModeImageHashMap = new HashMap();

			mHoldModeImageHashMap.put("vacation", Integer.valueOf(R.drawable.hold_mode_vacation_button));
			mHoldModeImageHashMap.put("off", Integer.valueOf(R.drawable.hold_mode_off_button));
			mHoldModeImageHashMap.put("2 hours", Integer.valueOf(R.drawable.hold_mode_2hours_button));
			mHoldModeImageHashMap.put("permanent", Integer.valueOf(R.drawable.hold_mode_indefinite_button));
			mHoldModeImageHashMap.put("hold until", Integer.valueOf(R.drawable.hold_mode_schedule_button));

			// "until next" and "next event" share the schedule icon with "hold until".
			mHoldModeImageHashMap.put("until next", Integer.valueOf(R.drawable.hold_mode_schedule_button));
			mHoldModeImageHashMap.put("next event", Integer.valueOf(R.drawable.hold_mode_schedule_button));
		}
	}

	/**
	 * Picks the off or running map by isFanOff, with -1 meaning no entry; an unknown key falls
	 * back to the auto icon of the matching map. For example "turbo" with the fan off gives
	 * fan_mode_auto_button, and "high" with the fan running gives fan_mode_high_active_button. It
	 * relies on buildImageHashMaps having run.
	 */
	private int getFanModeImageForKey(String key, Boolean isFanOff )
	{
		int i = -1;
		if(isFanOff) {
			if (mFanModeOffImageHashMap.containsKey(key)) {
				i = mFanModeOffImageHashMap.get(key);
			}
			if (i == -1) {
				i = R.drawable.fan_mode_auto_button;
			}
		}else{
			if (mFanModeOnImageHashMap.containsKey(key)) {
				i = mFanModeOnImageHashMap.get(key);
			}
			if (i == -1) {
				i = R.drawable.fan_mode_auto_active_button;
			}
		}
		return i;
	}

	/**
	 * Unknown keys fall back to the hold-off icon, so an unmapped hold string still shows a button
	 * image.
	 */
	private int getHoldModeImageForKey(String key)
	{
		int i = -1;
		if (mHoldModeImageHashMap.containsKey(key)) {
			i = mHoldModeImageHashMap.get(key);
		}
		if (i == -1) {
			i = R.drawable.hold_mode_off_button;
		}
		return i;
	}

	/**
	 * Returns null whenever the fragment has no activity, so callers must null-check it; the cast
	 * assumes the host is always a ThermostatActivity.
	 */
	private Thermostat getThermostat()
	{
		ThermostatActivity thermostatActivity = (ThermostatActivity)getActivity();
		if (thermostatActivity == null) {
			return null;
		}
		return thermostatActivity.getThermostat();
	}

	/**
	 * Looks up the views, attaches click handlers and applies the first enabled and visibility
	 * states; called only from onCreateView, after getThermostat has returned non-null there.
	 */
	private void initializeControls(View view)
	{
		final ThermostatActivity thermostatActivity = (ThermostatActivity)getActivity();
		final Thermostat thermostat = getThermostat();
		// Passed to the dial on every focus change through the focus listener below.
		final  View tabView = ((ThermostatActivity)getActivity()).getTabView();
		mView = view.findViewById(R.id.tstat_fragment);
		mThermostatDialControl = ((ThermostatDialControl)mView.findViewById(R.id.dial_control));
		initializeDialControl();

		TextView nameTextView = (TextView)view.findViewById(R.id.thermostat_name_text);
		// Tablets hide the name label; phones show the thermostat's translated name.
		if (UiUtils.isTablet(thermostatActivity))
		{
			nameTextView.setVisibility(View.GONE);
		}
		else
		{
			nameTextView.setVisibility(View.VISIBLE);
			nameTextView.setText(thermostat.gettext(thermostat.getName()));
		}
		mCurrentMessageText = ((TextView)mView.findViewById(R.id.message));
		updateMessageText(thermostat.getCurrentMessage());
		mHvacModeButton = ((C4CircularButton)mView.findViewById(R.id.hvac_mode));
		// Every button lookup is null-checked because the inflated layout need not contain that
		// button.
		if (mHvacModeButton != null) {
			mHvacModeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					ThermostatHvacModeDialog hvacModeDialog = new ThermostatHvacModeDialog();
					thermostatActivity.showDialogFragment(hvacModeDialog, "ThermostatHvacModeDialog");
					AnalyticalUtil.logThermostatHvacModeEvent(thermostatActivity);
				}
			});
		}
		mFanButton = ((C4CircularButton)mView.findViewById(R.id.fan));
		if (mFanButton != null) {
			mFanButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					ThermostatFanModeDialog fanModeDialog = new ThermostatFanModeDialog();
					thermostatActivity.showDialogFragment(fanModeDialog, "ThermostatFanModeDialog");
					AnalyticalUtil.logThermostatFanModeEvent(thermostatActivity);
				}
			});
		}
		mPresetButton = ((C4CircularButton)mView.findViewById(R.id.presets));
		if (mPresetButton != null) {
			mPresetButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					ThermostatScheduleSelectDialogBase presetDialog = new ThermostatScheduleSelectPresetDialog();

					// The dialog is given the preset in force at click time so it can mark it as
					// selected.
					presetDialog.setCurrentlySelectedPresetName(thermostat.getCurrentPreset());
					thermostatActivity.showDialogFragment(presetDialog, "ThermostatScheduleSelectPresetDialog");
				}
			});
		}
		mHoldButton = ((C4CircularButton)mView.findViewById(R.id.hold));
		if (mHoldButton != null) {
			mHoldButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					ThermostatHoldModeDialog holdModeDialog = new ThermostatHoldModeDialog();
					thermostatActivity.showDialogFragment(holdModeDialog, "ThermostatHoldModeDialog");
					AnalyticalUtil.logThermostatHoldModeEvent(thermostatActivity);
				}
			});
		}
		mThermostatDialControl.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				mThermostatDialControl.onFocusChange(hasFocus,mkeyCommand, tabView);
			}
		});
		// While the dial reports that it is handling a touch, the activity is asked to stop its
		// pager from intercepting touches, so dragging the dial does not also swipe pages.
		mThermostatDialControl.setHandlingTouchEventListener(new ThermostatDialControl.HandlingTouchEventListener()
		{

			public void onHandlingTouchEvent(boolean state)
			{
				((ThermostatActivity)getActivity()).requestDisallowPagerInterceptTouchEvent(state);
			}
		});
		mDownButtonHospitality = ((C4CircularButton)mView.findViewById(R.id.down_button));
		if (mDownButtonHospitality != null) {
			mDownButtonHospitality.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// ThermostatUtil chooses which setpoint the simple UI's down button moves:
					// single, heat or cool; any other value adjusts nothing.
					switch (ThermostatUtil.usePointForSimpleUI(thermostat))
					{
						case ThermostatUtil.SINGLE_SET_POINT:
							mThermostatDialControl.decrementSingleSetpointRepeated();
							break;
						case ThermostatUtil.HEAT_SET_POINT:
							mThermostatDialControl.decrementHeatSetpointRepeated();
							break;
						case ThermostatUtil.COOL_SET_POINT:
							mThermostatDialControl.decrementCoolSetpointRepeated();
							break;
					}
					// The dial's repeat timer is cancelled right after the step, whichever branch
					// ran.
					mThermostatDialControl.mButtonRepeatTimer.cancel();
				}
			});
		 }
		mUpButtonHospitality = ((C4CircularButton)mView.findViewById(R.id.up_button));
		if (mUpButtonHospitality != null) {
			mUpButtonHospitality.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Mirrors the down button: the same chooser selects which setpoint is raised.
					switch (ThermostatUtil.usePointForSimpleUI(thermostat))
					{
						case ThermostatUtil.SINGLE_SET_POINT:
							mThermostatDialControl.incrementSingleSetpointRepeated();
							break;
						case ThermostatUtil.HEAT_SET_POINT:
							mThermostatDialControl.incrementHeatSetpointRepeated();
							break;
						case ThermostatUtil.COOL_SET_POINT:
							mThermostatDialControl.incrementCoolSetpointRepeated();
							break;
					}
					mThermostatDialControl.mButtonRepeatTimer.cancel();
				}
			});
		 }
		// Applies the initial vacation greying and the capability-based visibility before any
		// thermostat callback arrives.
		updateHvacEnabledState();
		updateFanEnabledState();
		updateLayoutVisibility();
	}

	/**
	 * Refreshes the fan label and icon; it returns early with no fan button, when detached, or
	 * with no thermostat.
	 */
	private void updateFanControls()
	{
		if ((mFanButton == null) || (_isDetached)) {
			return;
		}
		Thermostat thermostat = getThermostat();
		if (thermostat == null) {
			return;
		}
		String str = thermostat.getFanMode();
		int i = thermostat.getFanState();

		String text = thermostat.gettext(str);
		// gettext returning the same text, ignoring case, is taken to mean no translation exists,
		// so the activity's resource map is tried next and the raw mode string is the last
		// fallback.
		if (text.equalsIgnoreCase(str)) {
			if (ThermostatActivity.FanModeTextResourceMap.containsKey(str)) {
				text = getString(ThermostatActivity.FanModeTextResourceMap.get(str));
			} else {
				text = str;
			}
		}
		mFanButton.setDetailText(text);
		// The key is the lower-cased mode, or an empty string for a null mode, and the fan state
		// chooses the off or running icon. For example mode "High" with fanState_OFF gives
		// fan_mode_high_button.
		int j = getFanModeImageForKey(str == null ? "" : str.toLowerCase(),i==Thermostat.fanState_OFF);
		mFanButton.setImageButtonIcon(getResources().getDrawable(j));
		// Runs after the new icon is set, since the vacation tint is applied to the current image
		// drawable.
		updateFanEnabledState();
	}

	/**
	 * Vacation mode disables the fan button and multiplies its icon by dark grey, and leaving
	 * vacation clears the filter; a missing thermostat counts as not in vacation.
	 */
	private void updateFanEnabledState()
	{
		if ((mFanButton == null) || (_isDetached)) {
			return;
		}
		boolean mode;

		Thermostat thermostat = getThermostat();
		if (thermostat != null) {
			mode = thermostat.getVacationMode();
		} else {
			mode = false;
		}
		boolean enabled = !mode;
		mFanButton.setEnabled(enabled);

		Drawable drawable = mFanButton.getImageViewDrawable();
		if (drawable != null) {
			if (mode) {
				drawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
			} else {
				drawable.clearColorFilter();
			}
		}
	}

	/**
	 * Chooses the hold icon from a normalised lower-case key, then writes the detail text, which
	 * is either a formatted "hold until" date and time or a translated mode name.
	 */
	private void updateHoldControls()
	{
		int isUntil = 0;
		if (_isDetached) {
			return;
		}
		Resources resources = getResources();
		Thermostat thermostat = getThermostat();
		if (thermostat == null) {
			return;
		}

		int holdMode = thermostat.getHoldMode();
		boolean vacationMode = thermostat.getVacationMode();
		String holdModeString = "";
		// In vacation the vacation label is shown instead of the thermostat's hold string, but
		// only when that string is non-null.
		if ((vacationMode) && (thermostat.getHoldCustomModeString(holdMode) != null)) {
			holdModeString = getString(R.string.lac_thermostat_hold_vacation);
		}else{
			holdModeString = thermostat.getHoldCustomModeString(holdMode);
		}

		Integer Hint;
		String myString;
		if (mHoldButton != null) {
			myString = holdModeString.toLowerCase();
				// An empty hold string is shown as off, with both the icon key and the localized
				// off label.
				if(myString.length() == 0)
				{
					myString = "off";
					holdModeString = getString(R.string.lac_thermostat_hold_off);
				}
				else
				{
					if(vacationMode){
						myString = "vacation";
					}else {
						// Any string containing "hold until" is reduced to that key and raises
						// isUntil, which switches the detail text to the date and time branch
						// below; vacation takes precedence over it.
						if(myString.contains("hold until")){
							isUntil = 1;
							myString = "hold until";
						}
					}
				}

				Hint = getHoldModeImageForKey(myString);
			mHoldButton.setImageButtonIcon(resources.getDrawable(Hint));
		}
		if (mHoldButton != null) {
			if (!vacationMode && isUntil != 0) {
				DateFormat dateFormat;
				DateFormat timeFormat;
				GregorianCalendar calendar;
				Thermostat.HoldUntilTime holdUntilTime = thermostat.getHoldUntilTime();
				// Years below 2000 are treated as an offset from 2000, so 24 becomes 2024.
				if (holdUntilTime.year < 2000)
				{
					holdUntilTime.year = (2000 + holdUntilTime.year);
				}
				// The held month is 1-based while GregorianCalendar months are 0-based, hence the
				// minus one: month 3 becomes March.
				calendar = new GregorianCalendar(holdUntilTime.year, holdUntilTime.month - 1, holdUntilTime.day, holdUntilTime.hour, holdUntilTime.minute);

				// The time pattern follows the activity's 24-hour setting: "h:mm a" gives 3:30 PM,
				// "H:mm" gives 15:30.
				boolean is24HourFormat = ((ThermostatActivity)getActivity()).is24HourFormat();

				dateFormat = new SimpleDateFormat("MMM dd, yyyy");
				if (!is24HourFormat) {
					timeFormat = new SimpleDateFormat("h:mm a");
				}else {
					timeFormat = new SimpleDateFormat("H:mm");
				}
				myString = dateFormat.format(calendar.getTime());
				String timestr = timeFormat.format(calendar.getTime());
				String galtext = getString(R.string.lac_thermostat_hold_until);
				String buf = thermostat.gettext(galtext);

				// The hold-until resource text is translated by the thermostat when it can be;
				// otherwise the activity's map is tried with the hold mode string.
				if (!buf.equalsIgnoreCase(galtext)) {
					galtext = buf;
				}else {
					if (ThermostatActivity.HoldModeTextResourceMap.containsKey(holdModeString)) {
						galtext = getString(ThermostatActivity.HoldModeTextResourceMap.get(holdModeString));
					}
				}

				// The chosen label serves as a format string whose placeholder receives a newline,
				// the date, another newline and the time, so the button shows the label, the date
				// and the time on separate lines.
				buf = "\n" + myString + "\n" + timestr;
				mHoldButton.setDetailText(String.format(galtext, buf));
			}else {
				// The same translate-then-resource-map fallback as the other labels; an unmatched
				// string is shown as it arrived.
				if (thermostat.gettext(holdModeString).equalsIgnoreCase(holdModeString)) {
					if (ThermostatActivity.HoldModeTextResourceMap.containsKey(holdModeString)) {
						holdModeString = getString(ThermostatActivity.HoldModeTextResourceMap.get(holdModeString));
					}
				}else{
					holdModeString = thermostat.gettext(holdModeString);
				}
				mHoldButton.setDetailText(holdModeString);
			}

		}
	}

	/**
	 * Sets the HVAC icon from the configured mode, checking cool, then heat, then auto. It uses
	 * the active variant when the running state matches that mode; auto mode instead shows
	 * auto-cool or auto-heat while cooling or heating.
	 */
	private void updateHvacControls()
	{
		if ((mHvacModeButton == null) || (_isDetached)) {
			return;
		}
		Resources resources = getResources();
		Thermostat thermostat = getThermostat();
		int resid;
		if (thermostat == null) {
			return;
		}

		int currentHvacState = thermostat.getHvacState();
		if(thermostat.isInCoolMode()) {
			resid = R.drawable.hvac_mode_cool_button;
			if(currentHvacState == Thermostat.hvacState_COOL)
			{
				resid = R.drawable.hvac_mode_cool_active_button;
			}
			// In the simple UI the up/down buttons are visible in cool, heat and auto modes and
			// hidden in the final else branch, when none of those modes is active.
			if(isSimpleUI && (mDownButtonHospitality !=null) && (mUpButtonHospitality != null)){
				mDownButtonHospitality.setVisibility(View.VISIBLE);
				mUpButtonHospitality.setVisibility(View.VISIBLE);
			}
		}else if(thermostat.isInHeatMode()) {
			resid = R.drawable.hvac_mode_heat_button;
			if(currentHvacState == Thermostat.hvacState_HEAT)
			{
				resid = R.drawable.hvac_mode_heat_active_button;
			}
			if(isSimpleUI && (mDownButtonHospitality !=null) && (mUpButtonHospitality != null)){
				mDownButtonHospitality.setVisibility(View.VISIBLE);
				mUpButtonHospitality.setVisibility(View.VISIBLE);
			}
		}else if(thermostat.isInAutoMode()) {
			resid = R.drawable.hvac_mode_auto_button;
			switch(currentHvacState) {
				case Thermostat.hvacState_COOL:
					resid = R.drawable.hvac_mode_auto_cool_button;
					break;
				case Thermostat.hvacState_HEAT:
					resid = R.drawable.hvac_mode_auto_heat_button;
					break;
			}
			if(isSimpleUI && (mDownButtonHospitality !=null) && (mUpButtonHospitality != null)){
					mDownButtonHospitality.setVisibility(View.VISIBLE);
					mUpButtonHospitality.setVisibility(View.VISIBLE);
			}
		}else{
			resid = R.drawable.mode_off_button;
			if(isSimpleUI && (mDownButtonHospitality !=null) && (mUpButtonHospitality != null)){
				mDownButtonHospitality.setVisibility(View.INVISIBLE);
				mUpButtonHospitality.setVisibility(View.INVISIBLE);
			}
		}

		mHvacModeButton.setImageButtonIcon(resources.getDrawable(resid));
		// Reapplies the vacation tint, since the icon drawable has just been replaced.
		updateHvacEnabledState();


	}

	/**
	 * Same vacation greying rule as the fan button, but with no detached check.
	 */
	private void updateHvacEnabledState()
	{
		if (mHvacModeButton != null) {
			boolean mode;

			Thermostat thermostat = getThermostat();
			if (thermostat != null) {
				mode = thermostat.getVacationMode();
			} else {
				mode = false;
			}
			boolean enabled = !mode;

			mHvacModeButton.setEnabled(enabled);
			Drawable drawable = mHvacModeButton.getImageViewDrawable();
			if (drawable != null) {
				if (mode) {
					drawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
				} else {
					drawable.clearColorFilter();
				}
			}
		}
	}

	/**
	 * Sets the HVAC label, treating a null mode as empty, then refreshes the icon and tells the
	 * dial the mode changed, in that order.
	 */
	private void updateHvacModeText()
	{
		if (mHvacModeButton != null) {
			Thermostat thermostat = getThermostat();
			if (thermostat == null) {
				return;
			}
			String str = thermostat.getHvacMode();
			str = str == null ? "" : str;
			String buf = "";
			buf = thermostat.gettext(str);

			// A translation is kept only when it differs from the mode string ignoring case;
			// otherwise the activity's HVAC resource map is tried.
			if (!buf.equalsIgnoreCase(str)) {
				str = buf;
			}
			else {
				if (ThermostatActivity.HvacModeTextResourceMap.containsKey(str)) {
					str = getString(ThermostatActivity.HvacModeTextResourceMap.get(str));
				}
			}
			mHvacModeButton.setDetailText(str);
			updateHvacControls();
			this.mThermostatDialControl.notifyHvacModeChanged();
		}
	}

	/**
	 * Shows or hides the buttons from the thermostat's capabilities: the HVAC button only with
	 * more than one mode, the fan button only when canFan is true. It assumes the HVAC and fan
	 * buttons exist.
	 */
	private void updateLayoutVisibility()
	{
		Thermostat thermostat = getThermostat();
		if (thermostat == null) {
			return;
		}

		boolean canPreset = thermostat.canPreset();

		if (thermostat.getHvacModes().size() > 1) {
			mHvacModeButton.setVisibility(View.VISIBLE);
		}else {
			mHvacModeButton.setVisibility(View.GONE);
		}

		if (thermostat.canFan()) {
			mFanButton.setVisibility(View.VISIBLE);
		} else {
			mFanButton.setVisibility(View.GONE);
		}
		if (mPresetButton != null) {
			mPresetButton.setVisibility(canPreset ? View.VISIBLE : View.GONE);
		}
		if ((canPreset) && (mPresetButton != null)) {
			// The preset icon is "on" only when presets exist and a non-empty current preset is
			// set.
			if ((thermostat.getPresetNames().size() > 0) && (thermostat.getCurrentPreset() != null) && (thermostat.getCurrentPreset().length() > 0)) {
				mPresetButton.setImageButtonIcon(getResources().getDrawable(R.drawable.presets_on_button));
			} else {
				mPresetButton.setImageButtonIcon(getResources().getDrawable(R.drawable.presets_off_button));
			}

		}

		boolean isvacationMode = thermostat.hasVacationMode();
		boolean showHoldButton = true;

		int size = thermostat.getHoldModes().size();
		if (mHoldButton != null)
		{
			// With vacation mode available, one of the hold modes is vacation itself
			if (isvacationMode) {
				// For example, with vacation supported and a hold-mode list holding one entry, the
				// size is 1 and the hold button is hidden.
				if (size > 1) {
					showHoldButton = true;
				}else {
					showHoldButton = false;
				}
			}else {
				if (size > 0) {
					showHoldButton = true;
				}else {
					showHoldButton = false;
				}
			}
			if (!showHoldButton) {
				mHoldButton.setVisibility(View.GONE);
			}else{
				mHoldButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Translates the message the same way as the button labels, then numbers each non-blank line
	 * of a multi-line message and joins them with tabs on one line. A null message is treated as
	 * empty, and nothing is set when there is no thermostat.
	 */
	private void updateMessageText(String message)
	{
		if (message == null) {
			message = "";
		}
		DirectorDevice thermostat = getThermostat();
		if (thermostat != null) {
			String translatedMessage = thermostat.gettext(message);

			if (!translatedMessage.equalsIgnoreCase(message)) {
				message = translatedMessage;
			}else {
				if (ThermostatActivity.HoldModeTextResourceMap.containsKey(message)) {
					message = getString(ThermostatActivity.HoldModeTextResourceMap.get(message));
				}
			}
			// String.split drops trailing empty strings, and blank lines in the middle are skipped
			// by the loop without using up a number.
			String messageLines[] = message.split("\n");
			int lines = messageLines.length;
			if (lines > 1) {
				StringBuilder stringBuilder = new StringBuilder();
				String separator = "";
				int string_len = lines;
				int numberFormat = 1;
				for (int i = 0; i < string_len; ++i) {
					String line = messageLines[i].trim();
					if (line.length() > 0) {
						separator = "";
						if (i > 0) {
							separator = "\t\t\t";
						}
						// Example: "Filter\n\nBattery low" gives "1: Filter" followed by three
						// tabs and "2: Battery low". The blank second line is skipped, and only
						// entries after the first get the tab separator.
						stringBuilder.append(String.format("%s%d: %s", new Object[] { separator, numberFormat, line }));
						++numberFormat;
					}
				}
				mCurrentMessageText.setText(stringBuilder.toString());
			}else {
				mCurrentMessageText.setText(message);
			}
			// A TextView needs to be selected before marquee ellipsizing will scroll it.
			mCurrentMessageText.setSelected(true);
		}
	}

	/**
	 * Same vacation greying rule as the HVAC and fan buttons, applied to the preset button.
	 */
	private void updatePresetEnabledState()
	{
		if (mPresetButton != null) {
			boolean mode;

			Thermostat thermostat = getThermostat();
			if (thermostat != null) {
				mode = thermostat.getVacationMode();
			} else {
				mode = false;
			}
			boolean enabled = !mode;

			mPresetButton.setEnabled(enabled);
			Drawable drawable = mPresetButton.getImageViewDrawable();
			if (drawable != null) {
				if (mode) {
					drawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
				} else {
					drawable.clearColorFilter();
				}
			}
		}
	}

	/**
	 * Copies all five dial bitmaps from the activity; the set* methods at the end of the class
	 * replace single bitmaps later.
	 */
	public void initializeDialControl()
	{
		if (mThermostatDialControl != null)
		{
			ThermostatActivity thermostatActivity = (ThermostatActivity)getActivity();

			mThermostatDialControl.setMainBackground(thermostatActivity.getBackgroundImage());
			mThermostatDialControl.setInnerBackground(thermostatActivity.getBackgroundInnerImage());
			mThermostatDialControl.setDialOffStateImage(thermostatActivity.getDialOffStateImage());
			mThermostatDialControl.setDialCoolStateImage(thermostatActivity.getDialCoolStateImage());
			mThermostatDialControl.setDialHeatStateImage(thermostatActivity.getDialHeatStateImage());
		}
	}

	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		_isDetached = false;
	}

	/**
	 * Thermostat callbacks may arrive off the UI thread, so each one posts its view work through
	 * runOnUiThread, which runs it at once when already on the UI thread.
	 */
	public void onConnectionChanged(boolean isConnected)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				mThermostatDialControl.notifyConnectionChanged();
			}
		});
	}

	/**
	 * The setpoint argument is ignored; the dial is only told that a setpoint changed.
	 */
	public void onCoolSetpointChanged(double setpoint)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				mThermostatDialControl.notifySetpointChanged();
			}
		});
	}

	/**
	 * Asks the thermostat for updated info before any listener is registered in onResume. With no
	 * thermostat it returns early, and the icon maps are then not built.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Thermostat thermostat = getThermostat();
		if (thermostat == null) {
			return;
		}
		thermostat.getUpdatedInfo();
		buildImageHashMaps();
	}

	/**
	 * Returns no view when there is no thermostat; otherwise the simple-UI check picks the
	 * hospitality layout or the full layout.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (getThermostat() == null) {
			return null;
		}
		int layoutId;
		isSimpleUI = ThermostatUtil.needToShowSimpleUI(getThermostat());
		if(isSimpleUI)
		{
			layoutId = R.layout.fragment_thermostat_hospitality;
		}else {
			layoutId = R.layout.fragment_thermostat;
		}

		View view = inflater.inflate(layoutId, container, false);
		initializeControls(view);
		mLayoutView = view;
		// A click anywhere on the root view ends the first-click timed event that onStart began.
		mLayoutView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AnalyticalUtil.endThermostatFirstClickTimedEvent(getActivity());
			}
		});
		return view;
	}

	public void onDetach()
	{
		_isDetached = true;
		super.onDetach();
	}

	public void onExtrasSetupChanged()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// isAdded is checked inside the posted runnable, because the fragment may have
				// been removed before it runs.
				if (isAdded())
				{
					ThermostatActivity thermostatActivity = (ThermostatActivity)getActivity();
					if (thermostatActivity != null)
					{
						thermostatActivity.updateToolbar();
					}
				}
			}
		});
	}

	public void onExtrasStateChanged() {}

	public void onFanModeChanged(int state)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateFanControls();
			}
		});
	}

	public void onFanModesListChanged()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateLayoutVisibility();
			}
		});
	}

	public void onFanStateChanged(int state)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateFanControls();
			}
		});
	}

	/**
	 * Moves focus to the first visible, focusable control in order: HVAC, fan, preset, hold, then
	 * the dial. It returns true once focus is placed, and false when the screen check fails, the
	 * fragment is not the active one, or there is no thermostat.
	 */
	public boolean onGetFocusFromToolbar()
	{
		Thermostat thermostat = getThermostat();
		if (thermostat == null) {
			return false;
		}
		ThermostatActivity thermostatActivity = (ThermostatActivity)getActivity();

		if ((UiUtils.isOnScreen()) && (thermostatActivity.isFragmentActive(this))) {
			if ((thermostat.getHvacModes().size() > 1) && (UiUtils.isFocusable(mHvacModeButton)))
			{
				mHvacModeButton.requestFocus();
				mHvacModeButton.refreshDrawableState();
				return true;
			}

			if ((thermostat.canFan()) && (UiUtils.isFocusable(mFanButton)))
			{
				mFanButton.requestFocus();
				mFanButton.refreshDrawableState();
				return true;
			}

			if ((thermostat.canPreset()) && (UiUtils.isFocusable(mPresetButton)))
			{
				mPresetButton.requestFocus();
				mPresetButton.refreshDrawableState();
				return true;
			}

			if ((thermostat.canHold()) && (UiUtils.isFocusable(mHoldButton)))
			{
				mHoldButton.requestFocus();
				mHoldButton.refreshDrawableState();
				return true;
			}
			mThermostatDialControl.requestFocus();
			mThermostatDialControl.refreshDrawableState();

			return true;
		}

		return false;
	}

	public void onHeatSetpointChanged(double setpoint)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				mThermostatDialControl.notifySetpointChanged();
			}
		});
	}

	public void onHoldModeChanged(int state)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateHoldControls();
			}
		});
	}

	public void onHoldModesListChanged()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateLayoutVisibility();
			}
		});
	}

	public void onHoldUntilTimeChanged()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateHoldControls();
			}
		});
	}

	public void onHvacModeChanged(int state)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateHvacModeText();
			}
		});
	}

	public void onHvacModesListChanged()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateLayoutVisibility();
			}
		});
	}

	public void onHvacStateChanged(int state)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateHvacControls();
				mThermostatDialControl.notifyHvacStateChanged();
			}
		});
	}

	/**
	 * The message argument is not used; the current message is reread from the thermostat on the
	 * UI thread.
	 */
	public void onMessageChanged(String message)
	{
		final Thermostat thermostat = getThermostat();
		if (thermostat != null) {
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					updateMessageText(thermostat.getCurrentMessage());
				}
			});
		}
	}

	/**
	 * Removes the three listeners that onResume added, so callbacks stop while the fragment is
	 * paused.
	 */
	public void onPause()
	{
		Thermostat thermostat = getThermostat();
		if (thermostat != null)
		{
			thermostat.removeOnThermostatUpdateListener(this);
			thermostat.removeOnScaleUpdateListener(this);
			thermostat.removeOnExtrasUpdateListener(this);
		}
		super.onPause();
	}

	/**
	 * Sets the preset label, visibility, icon and enabled state in one UI-thread pass, and skips
	 * it when detached or without a thermostat.
	 */
	public void onPresetChanged(final String presetName)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				Thermostat thermostat = getThermostat();
				if ((mPresetButton != null) && (thermostat != null) && (!_isDetached))
				{
					if ((presetName != null) && (presetName.length() > 0)) {
						mPresetButton.setDetailText(presetName);
					}else {
						// An empty or null preset name is shown as a single space rather than an
						// empty label.
						mPresetButton.setDetailText(" ");
					}
					mPresetButton.setVisibility(thermostat.canPreset() ? View.VISIBLE : View.GONE);
					// The icon is "on" only when the name resolves to a preset through getPreset,
					// not merely when it is non-empty.
					if ((thermostat.getPresetNames().size() > 0) && (presetName != null) && (presetName.length() > 0) && (thermostat.getPreset(presetName) != null)) {
						mPresetButton.setImageButtonIcon(getResources().getDrawable(R.drawable.presets_on_button));
					} else {
						mPresetButton.setImageButtonIcon(getResources().getDrawable(R.drawable.presets_off_button));
					}
					updatePresetEnabledState();
				}
			}
		});
	}

	/**
	 * Registers the listeners first, then replays each current value through the matching callback
	 * so the view matches the thermostat before any change arrives. Vacation mode is set on the
	 * dial before the setpoints are replayed, and focus is placed last. With no thermostat the
	 * activity is finished.
	 */
	public void onResume()
	{
		super.onResume();
		Thermostat thermostat = getThermostat();
		if (thermostat != null)
		{
			thermostat.addOnThermostatUpdateListener(this);
			thermostat.addOnScaleUpdateListener(this);
			thermostat.addOnExtrasUpdateListener(this);

			mThermostatDialControl.setVacationMode(thermostat.getVacationMode());
			onTemperatureChanged(ThermostatUtil.getCurrentTemperature(thermostat));
			onSingleSetpointChanged(thermostat.getSingleSetpoint());
			onCoolSetpointChanged(thermostat.getCoolSetPoint());
			onHeatSetpointChanged(thermostat.getHeatSetPoint());
			onHvacModeChanged(thermostat.getHvacModeIndex(thermostat.getHvacMode()));
			onHvacStateChanged(thermostat.getHvacState());
			onHoldModeChanged(thermostat.getHoldMode());
			onPresetChanged(thermostat.getCurrentPreset());
			onScaleChanged(thermostat.getTemperatureScale());
			updateFanControls();
			onGetFocusFromToolbar();
		}
		else
		{
			getActivity().finish();
		}
	}

	public void onScaleChanged(Thermostat.Scale scale)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				mThermostatDialControl.notifyScaleChanged();
			}
		});
	}

	public void onSetpointLimitsChanged()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				mThermostatDialControl.notifySetpointLimitsChanged();
			}
		});
	}

	public void onSingleSetpointChanged(double setpoint)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				mThermostatDialControl.notifySetpointChanged();
			}
		});
	}

	/**
	 * Starts two timed analytics events; onStop ends both, so the first-click event ends either on
	 * the first root click or when the fragment stops.
	 */
	public void onStart()
	{
		super.onStart();
		AnalyticalUtil.startThermostatDetailTimedEvent(getActivity());
		AnalyticalUtil.startThermostatFirstClickTimedEvent(getActivity());
	}

	public void onStop()
	{
		super.onStop();
		AnalyticalUtil.endThermostatDetailTimedEvent(getActivity());
		AnalyticalUtil.endThermostatFirstClickTimedEvent(getActivity());
	}

	/**
	 * The temperature itself is not passed to the dial; the dial is only asked to redraw.
	 */
	public void onTemperatureChanged(double temperature)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				mThermostatDialControl.invalidate();
			}
		});
	}

	/**
	 * Updates the dial's vacation flag and setpoints first, then the hold, HVAC and fan buttons,
	 * their enabled states and labels, and last the preset enabled state. The updateHvacControls
	 * and updateFanControls steps already reapply the HVAC and fan enabled states themselves.
	 */
	public void onVacationModeChanged(final boolean enabled)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				mThermostatDialControl.setVacationMode(enabled);
				mThermostatDialControl.notifySetpointChanged();
				updateHoldControls();
				updateHvacControls();
				updateHvacEnabledState();
				updateFanEnabledState();

				updateFanControls();
				updateHvacModeText();
				updatePresetEnabledState();
			}
		});
	}

	/**
	 * These bitmap setters do nothing before onCreateView has created the dial.
	 */
	public void setBackgroundImage(Bitmap bitmap)
	{
		if (mThermostatDialControl != null) {
			mThermostatDialControl.setMainBackground(bitmap);
		}
	}

	public void setBackgroundInnerImage(Bitmap bitmap)
	{
		if (mThermostatDialControl != null) {
			mThermostatDialControl.setInnerBackground(bitmap);
		}
	}

	public void setDialCoolStateImage(Bitmap bitmap)
	{
		if (mThermostatDialControl != null) {
			mThermostatDialControl.setDialCoolStateImage(bitmap);
		}
	}

	public void setDialHeatStateImage(Bitmap bitmap)
	{
		if (mThermostatDialControl != null) {
			mThermostatDialControl.setDialHeatStateImage(bitmap);
		}
	}

	public void setDialOffStateImage(Bitmap bitmap)
	{
		if (mThermostatDialControl != null) {
			mThermostatDialControl.setDialOffStateImage(bitmap);
		}
	}

	/**
	 * Only stores the value; the dial receives it on its next focus change.
	 */
	public void setKeyCommand(int command)
	{
		mkeyCommand = command;
	}
}
