/*
 * Drives a screen that edits a wake-up scene: the wake-up time and days, a blind, a light with its
 * ramp rate, and a media source and item. The settings object comes from wakeupSettingsManager in
 * onResume and is replaced by each WakeupChangedEvent, which then rebuilds every view on the UI
 * thread. Bus events for media sources, media items and channels fill the local lists and pick
 * display names, and then refresh the media sentence. Clicking a tag opens a picker dialog tagged
 * with the tag id as "pickerType", and onPositiveClick uses that value to write the choice back
 * into wakeupSettings. Bus events are received only between onResume and onPause.
 */
package com.galdetix.hospitality.activity;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import com.galdetix.bus.BusProvider;
import com.galdetix.commonui.dialog.DayPickerDialog;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.broadcast.BroadcastCollection;
import com.galdetix.director.data.Identifiable;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.hospitality.MediaItem;
import com.galdetix.director.device.hospitality.MediaSource;
import com.galdetix.director.device.hospitality.WakeupGoodnightAgent;
import com.galdetix.hospitality.R;
import com.galdetix.hospitality.dialog.DevicePickerDialogFragment;
import com.galdetix.hospitality.dialog.NumberPickerDialogFragment;
import com.galdetix.hospitality.dialog.TimePickerDialogFragment;
import com.galdetix.hospitality.event.ChannelsRetrievedEvent;
import com.galdetix.hospitality.event.ThermostatScaleChangedEvent;
import com.galdetix.hospitality.event.WakeupChangedEvent;
import com.galdetix.hospitality.manager.settings.WakeupGoodnightBaseSettings;
import com.galdetix.hospitality.manager.settings.WakeupSettings;
import com.galdetix.hospitality.util.WakeupUtil;
import com.galdetix.hospitality.view.ClickableTagTextView;
import com.galdetix.util.IntegerUtil;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WakeupSettingsActivity extends WakeupGoodnightBaseActivity implements RadialTimePickerDialog.OnTimeSetListener
{
	private static final String TAG = WakeupSettingsActivity.class.getSimpleName();
	
	/**
	 * Choices offered for the light ramp rate, in seconds. The picker works on positions in this
	 * array, not on the values themselves, so reordering entries changes which stored rate a
	 * position maps to.
	 */
	private static final String[] LIGHT_VALUES = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "15", "20", "25", "30", "60", "90", "120" };
	
	private View timeLayoutView;
	private TextView timeView;
	private TextView amPmView;
	private TextView daysView;
	/**
	 * Null until onResume or a WakeupChangedEvent sets it, which is why the bus handlers and the
	 * display-name helpers check it first.
	 */
	private WakeupSettings wakeupSettings;
	/**
	 * Filled either from a MediaItemsRetrievedEvent (enhanced media) or built from a
	 * ChannelsRetrievedEvent (otherwise). Both feed updateCurrentItemDisplayName.
	 */
	private List<MediaItem> mediaItems;
	private List<MediaSource> mediaSources;
	private String currentItemDisplayName;
	private String currentSourceDisplayName;
	/**
	 * Localized "select media" prompt, used as the display name for the source and the item until
	 * a real name is resolved.
	 */
	private String selectStr;

	@Override
	protected Drawable getBackgroundDrawable()
	{
		return getResources().getDrawable(R.drawable.wakeup_bg_gradient);
	}
	
	@Override
	@SuppressLint("InflateParams")
	protected View getInnerContentView()
	{
		return _layoutInflater.inflate(R.layout.wakeup_settings_activity, null);
	}
	
	@Override
	WakeupGoodnightBaseSettings getWakeupGoodnightSettings()
	{
		return wakeupSettings;
	}
	
	@Override
	void initializeBlindsText()
	{
		blindsSetting.setTextAndTags(R.string.hos_open_blind,
				ClickableTagTextView.Tag.newInstance(3, this));
	}
	
	@Override
	void initializeLightsText()
	{
		lightsSetting.setTextAndTags(R.string.hos_turn_light_on,
				ClickableTagTextView.Tag.newInstance(1, this), ClickableTagTextView.Tag.newInstance(2, this));
	}
	
	@Override
	void initializeMediaText()
	{
		mediaSetting.setTextAndTags(R.string.hos_turn_on_watch,
				ClickableTagTextView.Tag.newInstance(8, this), ClickableTagTextView.Tag.newInstance(9, this));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		timeLayoutView = findViewById(R.id.wakeup_time_layout);
		timeView = (TextView) findViewById(R.id.wakeup_time_text);
		amPmView = (TextView) findViewById(R.id.wakeup_time_ampm_text);
		daysView = (TextView) findViewById(R.id.days_summary_text);
		daysView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
			    DayPickerDialog.show(getFragmentManager(), wakeupSettings.getDaysOfTheWeek(), new DayPickerDialog.OnDaysSelectedListener() {
                    @Override
                    public void OnDaysSelected(boolean[] days) {
                        wakeupSettings.setDaysOfTheWeek(days);
                        updateDaysText();
                    }
                });
			}
		});
		selectStr = getString(R.string.hos_select_media);
		// Both names start as the prompt, so the media sentence shows it until sources or items
		// arrive.
		currentItemDisplayName = currentSourceDisplayName = selectStr;
	}
	
	@Subscribe
	public void onItemsRetrieved(WakeupGoodnightAgent.MediaItemsRetrievedEvent event)
	{
		// Items are kept only for the source currently stored in the settings, so a reply for a
		// source the user has since changed away from is ignored.
		if(wakeupSettings != null && wakeupSettings.isEnhancedMedia() && event.sourceId == wakeupSettings.getMediaSourceId())
		{
			// set the media items
			mediaItems = event.items;
			if(mediaItems != null && mediaItems.size() > 0)
			{
				// find the display name of the selected item, or fall back to the first one
				updateCurrentItemDisplayName();
			}
			// The list and name fields are set on the calling thread, and only the view update is
			// posted to the UI thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					updateMediaText();
				}
			});
		}
	}
	
	@Subscribe
	public void onSourcesRetrieved(WakeupGoodnightAgent.MediaSourcesRetrievedEvent event)
	{
		// Events for other rooms are ignored, as are all events while the media type is not
		// enhanced.
		if(wakeupSettings != null && currentRoom.getId() == event.roomId && wakeupSettings.isEnhancedMedia())
		{
			mediaSources = event.sources;
			if(mediaSources != null && mediaSources.size() > 0)
			{
				updateCurrentSourceDisplayName();
			}
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					updateMediaText();
				}
			});
		}
	}
	
	@Subscribe
	public void onChannelsRetrieved(ChannelsRetrievedEvent event)
	{
		// if the media type was enhanced, then don't update the list of media items
		if(wakeupSettings != null && !wakeupSettings.isEnhancedMedia())
		{
			BroadcastCollection channels = event.getChannels();
			if (channels == null)
				return;
			// Replaces the list rather than appending to it. A null collection returns early and
			// keeps the previous list.
			mediaItems = new ArrayList<MediaItem>();
			for (int i = 0; i < channels.numBroadcasts(); i++)
			{
				Identifiable broadcast = channels.getBroadcastAt(i);
				// Broadcast ids are strings, so they are converted with IntegerUtil.parseInt to
				// match the int ids that MediaItem and the settings use.
				mediaItems.add(new MediaItem(IntegerUtil.parseInt(broadcast.getId()), broadcast.getName()));
			}
			
			updateCurrentItemDisplayName();
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					updateMediaText();
				}
			});
		}
	}

	/**
	 * Called on every WakeupChangedEvent, so the click listener and the enable-list entries are
	 * set again each time new settings arrive.
	 */
	private void setupTimePicker()
	{
        updateWakeupTimeText();
		updateDaysText();
		// set listeners
		timeLayoutView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showTimePickerDialog();
			}
		});
		
		addViewToEnableList(timeLayoutView);
		addViewToEnableList(daysView);
		addViewToEnableList(timeView, false);
		addViewToEnableList(amPmView, false);
	}
	
	private void showTimePickerDialog()
	{
		boolean is24HourFormat = _navigator.getCurrentProject().is24HourFormat();
		DialogFragment dialog = null;
		// When UiUtils.isOnScreen() is false, the radial picker is used, and its result comes back
		// through onTimeSet. Otherwise TimePickerDialogFragment is used, and its result comes back
		// through onPositiveClick under TIME.
		if (!UiUtils.isOnScreen())
		{
			RadialTimePickerDialog rdpDialog = RadialTimePickerDialog.newInstance(this, wakeupSettings.getWakeupHour(), wakeupSettings.getWakeupMin(), is24HourFormat);
			rdpDialog.setThemeDark(true);
			dialog = rdpDialog;
		}
		else
		{
			dialog = 
				TimePickerDialogFragment.newInstance(getString(R.string.hos_select_wakeup_time), 
						wakeupSettings.getWakeupHour(), wakeupSettings.getWakeupMin(), is24HourFormat);
		}
	    dialog.show(getFragmentManager(), "time_picker");
	}
	
	/**
	 * Resolves the name of the stored media id. If no item matches, it falls back to the first
	 * item and also writes that item's id into wakeupSettings, so this call can change the
	 * settings. With an empty list, both the name and the id stay as they were.
	 */
	private void updateCurrentItemDisplayName()
	{
		if(wakeupSettings != null && mediaItems != null)
		{
			for(MediaItem item : mediaItems)
			{
				if (item.getId() == wakeupSettings.getMediaId())
				{
					currentItemDisplayName = item.getName();
					return;
				}
			}
			// if we didn't find a matching item, use the first one that is available
			if(mediaItems.size() > 0)
			{
				MediaItem item = mediaItems.get(0);
				currentItemDisplayName = item.getName();
				wakeupSettings.setMediaId(item.getId());
			}
		}
	}
	
	private void updateCurrentMediaDisplayNames()
	{
		if(wakeupSettings.isEnhancedMedia())
		{
			updateCurrentSourceDisplayName();
		}
		else
		{
			updateCurrentItemDisplayName();
		}
	}
	
	/**
	 * A source matches only if its id equals the stored source id and its type equals the stored
	 * media type, ignoring case. A stored id of -1 skips the lookup entirely. Both the match
	 * branch and the first-source fallback call retrieveMediaItems, and the fallback also stores
	 * that source in wakeupSettings.
	 */
	private void updateCurrentSourceDisplayName()
	{
		if(wakeupSettings != null && mediaSources != null && wakeupSettings.getMediaSourceId() != -1)
		{
			for(MediaSource source : mediaSources)
			{
				// found the matching source
				if(source.getId() == wakeupSettings.getMediaSourceId() && source.getType().equalsIgnoreCase(wakeupSettings.getMediaType()))
				{
					currentSourceDisplayName = source.getName();
					retrieveMediaItems();
					return;
				}
			}
			// if we didn't find a matching source, use the first one that is available
			if(mediaSources.size() > 0)
			{
				MediaSource source = mediaSources.get(0);
				currentSourceDisplayName = source.getName();
				wakeupSettings.setMediaSource(source.getId(), source.getType());
				retrieveMediaItems();
			}
		}
	}
	
	private void updateDaysText()
	{
		// A null array hides the days view instead of showing the prompt.
		boolean[] daysChecked = wakeupSettings.getDaysOfTheWeek();
		if (daysChecked == null)
		{
			this.daysView.setVisibility(View.GONE);
			return;
		}

		// format the days text
		StringBuilder builder = new StringBuilder("");
		String[] dayArray = getResources().getStringArray(R.array.days_of_week_abbrev);
		int daysOn = 0;
		// Loops over the resource array, so daysChecked must have at least as many entries as
		// days_of_week_abbrev. For example, if only indexes 1 and 3 are checked, daysOn reaches 2
		// and the text becomes "<abbrev 1>, <abbrev 3>".
		for (int i = 0; i < dayArray.length; i++)
		{
			if (daysChecked[i])
			{
				daysOn++;
				if (daysOn > 1)
				{
					builder.append(", ");
				}
				builder.append(dayArray[i]);
			}
		}

		// set days text to "select days" if no days were checked
		String daysStr = builder.toString();
		// No checked days leaves the builder empty, and the "select days" prompt is shown instead.
		if (TextUtils.isEmpty(daysStr))
		{
			daysStr = getString(R.string.select_days);
		}

		daysView.setText(daysStr);
		daysView.setVisibility(View.VISIBLE);
	}

	@Override
	void setupCustomFocusNavigation()
	{
		super.setupCustomFocusNavigation();
		
		// Pressing right from the time or days view moves focus to the settings panel.
		timeLayoutView.setNextFocusRightId(R.id.settings_panel);
		daysView.setNextFocusRightId(R.id.settings_panel);

	}
	
	/**
	 * Shared by both time pickers, so the radial picker and the fragment picker update the
	 * settings and the time text the same way.
	 */
	private void updateTime(int hour, int minute)
	{
		wakeupSettings.setWakeupHour(hour);
		wakeupSettings.setWakeupMin(minute);
		updateWakeupTimeText();
	}

    private void updateWakeupTimeText() {
        boolean is24HourFormat = _navigator.getCurrentProject().is24HourFormat();
        WakeupUtil.updateWakeupTimeText(timeView, amPmView, is24HourFormat, wakeupSettings.getWakeupHour(), wakeupSettings.getWakeupMin());
    }

    @Override
	public void onClick(ClickableTagTextView.Tag tag)
	{
		FragmentManager fragmentManager = getFragmentManager();
		DialogFragment picker = null;
		// The settings tags were created with numeric ids in the initialize*Text methods, and this
		// switch matches them against the named constants. Any tag not handled here leaves picker
		// null and is passed to the superclass.
		switch (tag.getId())
		{
		case BLIND: // blinds
			picker = DevicePickerDialogFragment.newInstance(3, wakeupSettings.getBlindId());
			break;
		case LIGHT: // lights
			picker = DevicePickerDialogFragment.newInstance(1, wakeupSettings.getLightId());
			break;
		case LIGHT_RAMP_SECONDS: // light ramp rate
			// Maps the stored rate to its position in LIGHT_VALUES. For example, a rate of 15
			// gives position 11. A rate that is not in the list, such as 12, gives indexOf -1,
			// which is clamped to position 0.
			int rampPosition = Math.max(0, Arrays.asList(LIGHT_VALUES).indexOf(String.valueOf(wakeupSettings.getLightRampRate())));
			picker = NumberPickerDialogFragment.newInstance(getString(R.string.hos_select_seconds), rampPosition, 0, 0)
					.setDisplayedValues(LIGHT_VALUES).setRightLabel(getString(R.string.hos_seconds));
			break;
		case MEDIA_ITEM: // media item
			if(wakeupSettings.isEnhancedMedia())
			{
				picker = DevicePickerDialogFragment.newInstance(9, wakeupSettings.getMediaId(), currentSourceDisplayName);
			}
			else
			{
				picker = DevicePickerDialogFragment.newInstance(0, wakeupSettings.getMediaId());
			}
			break;
		case MEDIA_SOURCE: // media source
			picker = DevicePickerDialogFragment.newInstance(8, wakeupSettings.getMediaSourceId());
			break;
		}
		
		if (picker != null)
		{
			Bundle args = picker.getArguments();
			// This writes into the bundle that newInstance attached, so the picker's arguments
			// must already be non-null. The id stored here is what onPositiveClick switches on.
			args.putInt("pickerType", tag.getId());
			picker.show(fragmentManager, "picker");
		}
		else
		{
			super.onClick(tag);
		}
	}
	
	@Override
	public void onPositiveClick(DialogFragment dialog)
	{
		// A dialog with no "pickerType" yields -1 and falls through to the superclass handler.
		int pickerType = dialog.getArguments().getInt("pickerType", -1);
		switch (pickerType)
		{
		case BLIND: // blinds
			int blindId = dialog.getArguments().getInt("selectionId");
			wakeupSettings.setBlindId(blindId);
			updateBlindsSetting();
			break;
		case LIGHT: // lights
			int lightId = dialog.getArguments().getInt("selectionId");
			wakeupSettings.setLightId(lightId);
			updateLightsSetting();
			break;
		case LIGHT_RAMP_SECONDS: // light ramp rate
			NumberPickerDialogFragment rampDialog = (NumberPickerDialogFragment) dialog;
			int position = rampDialog.getSelectedNumber();
			// The picker returns a position, which is converted back to seconds. For example,
			// position 14 gives "30", which is stored as 30.
			wakeupSettings.setLightRampRate(Integer.valueOf(LIGHT_VALUES[position]));
			updateLightsSetting();
			break;
		case TIME: // wakeup time
			TimePickerDialogFragment timeDialog = (TimePickerDialogFragment) dialog;
			updateTime(timeDialog.getHour(), timeDialog.getMinute());
			break;
		case MEDIA_ITEM: // media item
		// Item and channel choices both store the selected id, then re-resolve the name. If the id
		// is not in mediaItems, the first item replaces it.
		case CHANNEL:
			int mediaId = dialog.getArguments().getInt("selectionId");
			wakeupSettings.setMediaId(mediaId);
			updateCurrentItemDisplayName();
			// update the watch text
			updateMediaText();
			break;
		case MEDIA_SOURCE: // media source
			int mediaSourceId = dialog.getArguments().getInt("selectionId");
			String mediaType = dialog.getArguments().getString("subType");
			wakeupSettings.setMediaSource(mediaSourceId, mediaType);
			updateCurrentSourceDisplayName();
			// reset the item name to the select prompt
			currentItemDisplayName = selectStr;
			retrieveMediaItems();
			// update the watch text
			updateMediaText();
			break;
		default:
			super.onPositiveClick(dialog);
			break;
		}
	}
	
	@Override
	public void onNegativeClick(DialogFragment dialog)
	{
		super.onNegativeClick(dialog);
	}
	
	@Override
	void updateBlindsText()
	{
		// When no blind matches the stored id, the hos_all_lights string is shown as the tag text.
		String none = getString(R.string.hos_all_lights);
		Device blind = currentRoom.blindDeviceWithID(wakeupSettings.getBlindId());
		String blindName = blind != null ? blind.getName() : none;
		blindsSetting.updateTag(3, blindName);
		blindsSetting.updateText();
	}
	
	@Override
	void updateLightsText()
	{
		String none = getString(R.string.hos_all_lights);
		DirectorDevice light = currentRoom.lightWithID(wakeupSettings.getLightId());
		String lightName = light != null ? light.getName() : none;
		// Shows the stored rate followed by the abbreviated seconds label, e.g. a rate of 30
		// becomes "30 <abbrev>".
		String lightRampRateStr = wakeupSettings.getLightRampRate() + " " + getString(R.string.hos_seconds_abbrev);
		lightsSetting.updateTag(1, lightName);
		lightsSetting.updateTag(2, lightRampRateStr);
		lightsSetting.updateText();
	}
	
	@Override
	void updateMediaText()
	{
		if(wakeupSettings != null && !wakeupSettings.isEnhancedMedia())
		{
			int watchTextId = R.string.hos_turn_on_tv;
			// In non-enhanced mode the sentence is switched to the TV template, which has only the
			// item tag. This rebuild happens only when a different template is showing, and later
			// calls just update the tag.
			if(mediaSetting.getStringId() != watchTextId)
			{
				mediaSetting.setTextAndTags(watchTextId, ClickableTagTextView.Tag.newInstance(9, this));
			}
			mediaSetting.updateTag(9, currentItemDisplayName);
			mediaSetting.updateText();
		}
		else
		{
			mediaSetting.updateTag(8, currentSourceDisplayName);
			mediaSetting.updateTag(9, currentItemDisplayName);
			mediaSetting.updateText();
		}
	}

	@Override
	public void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minute)
	{
		updateTime(hourOfDay, minute);
	}
	
	@Subscribe
	public void onWakeupChanged(WakeupChangedEvent event)
	{
		// Runs on the bus thread. It replaces the settings object, then does all view work on the
		// UI thread.
		wakeupSettings = event.getWakeupSettings();
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setupSwitch();
				setupTimePicker();
				updateCurrentMediaDisplayNames();
				updateSettings();
				// This runs last, after setupTimePicker has added the time and days views to the
				// enable list, so those views also follow the scene's enabled state.
				enableViews(wakeupSettings.isSceneEnabled());
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		wakeupSettingsManager.start();
		// The settings are read before the bus is registered, so handlers that run afterwards see
		// this object unless a WakeupChangedEvent replaces it.
		wakeupSettings = wakeupSettingsManager.getWakeupSettings();
		BusProvider.getBus().register(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Whether the activity is finishing is passed to the manager, and the bus is unregistered
		// so no events arrive while the screen is paused.
		wakeupSettingsManager.stop(isFinishing());
		BusProvider.getBus().unregister(this);
	}
	
	@Override
	@Subscribe
	public void onThermostatScaleChanged(ThermostatScaleChangedEvent event)
	{
		super.onThermostatScaleChanged(event);
	}
	
}
