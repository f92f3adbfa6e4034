/*
 * Binds a settings row shown as a toggle for a value stored as "On" or "Off". bind reads the
 * stored value; only "On", ignoring case, shows as checked, and a missing or any other value shows
 * as off. When the user flips the toggle, the listener writes "On" or "Off" into the control from
 * the toggle's tag and sends it through createCommand.
 */
package com.galdetix.listenandwatch.ui.mediaservice.recycler;

import android.view.View;
import android.widget.CompoundButton;

import com.galdetix.director.device.mediaservice.Item;
import com.galdetix.director.device.mediaservice.Response;
import com.galdetix.director.device.mediaservice.SettingsControlOnOff;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.MediaServiceActivity;

public class SettingsOnOffViewHolder extends SettingsBaseViewHolder {

	// Views
	private CompoundButton mToggle;

	// Listeners
	private final CompoundButton.OnCheckedChangeListener mToggleStateChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// bind detaches this listener while it sets the stored state, so only the user's
			// changes send a command.
			SettingsControlOnOff parent = (SettingsControlOnOff)buttonView.getTag();
			// Only these two strings are written back, whatever casing the stored value had.
			parent.setCurrentValue(isChecked ? "On" : "Off");
			createCommand(parent.getPropertyName(), parent.getCurrentValue());
		}
	};

	public SettingsOnOffViewHolder(View view) {
		super(view);

		// Views
		mToggle = (CompoundButton)view.findViewById(R.id.toggle);

		// Register focusable views
		addFocusableViews(mToggle);
	}

	@Override
	public void bind(Item item, MediaServiceActivity activity, Response data, ISettingsViewHolder viewHolder) {
		super.bind(item, activity, data, viewHolder);
		SettingsControlOnOff control = (SettingsControlOnOff)item.getSettingControl();

		String dataVal = (String)data.getData().get(control.getPropertyName());
		// For example, "on" checks the toggle, while "Off", "1" or a missing value leave it
		// unchecked.
		boolean isOn = (dataVal != null) ? dataVal.equalsIgnoreCase("On") : false;
		// The tag is set before the listener is attached again, so the listener reads the control
		// for the item now bound.
		mToggle.setTag(control);
		mToggle.setOnCheckedChangeListener(null);
		mToggle.setChecked(isOn);
		mToggle.setOnCheckedChangeListener(mToggleStateChangeListener);
	}
}
