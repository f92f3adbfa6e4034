/*
 * Binds a settings row that chooses one entry from a drop-down list. bind builds an adapter from
 * the control's entries, tags the spinner with the control, and records the selected position as a
 * second tag. The selection listener compares each reported position with that recorded one and
 * sends the chosen entry's key through createCommand only when the two differ. This keeps the
 * selection events that follow bind's own setup from sending a command. The nested adapter shows
 * each entry's text localized by the media service device.
 */
package com.galdetix.listenandwatch.ui.mediaservice.recycler;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdetix.director.device.mediaservice.Item;
import com.galdetix.director.device.mediaservice.Response;
import com.galdetix.director.device.mediaservice.SettingsControlComboBox;
import com.galdetix.director.device.mediaservice.SettingsControlComboBox.ComboBoxItem;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.MediaServiceActivity;

import java.util.List;

public class SettingsSpinnerViewHolder extends SettingsBaseViewHolder {

	// Views
	private Spinner mSpinner;

	// Listeners
	private final AdapterView.OnItemSelectedListener mSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The recorded position is null only if bind has not run yet, and then nothing
			// happens.
			Integer currentPos = (Integer)mSpinner.getTag(R.id.settings_tag_id);		
			// currentPos is unboxed, so the positions are compared by value. For example, bind
			// records 2 and selects 2, and the event that follows for position 2 is ignored.
			if(currentPos != null && (currentPos != position)) {
				SettingsControlComboBox control = (SettingsControlComboBox)parent.getTag(R.id.settings_tag_control);
				ComboBoxItem selected = (ComboBoxItem)parent.getSelectedItem();
				// The entry's key is stored and sent, not its displayed text.
				control.setCurrentValue(selected.getKey());
				createCommand(control.getPropertyName(), control.getCurrentValue());
				// Recording the new position means selecting the same entry again sends nothing.
				mSpinner.setTag(R.id.settings_tag_id, position);
			}
		}

		// Clearing the selection is ignored and sends nothing.
		@Override
		public void onNothingSelected(AdapterView<?> parent) { 
		}
	};

	public SettingsSpinnerViewHolder(View view) {
		super(view);
		mSpinner = (Spinner)view.findViewById(R.id.spinner);

		// Register focusable view
		addFocusableViews(mSpinner);
	}

	@Override
	public void bind(Item item, MediaServiceActivity activity, Response data, ISettingsViewHolder viewHolder) {
		super.bind(item, activity, data, viewHolder);
		SettingsControlComboBox control = (SettingsControlComboBox)item.getSettingControl();
		// A new adapter is built on each bind from the current control's entries.
		ArrayAdapter<ComboBoxItem> adapter = new ComboBoxArrayAdapter(activity, control.getValues());
		mSpinner.setAdapter(adapter);
		mSpinner.setTag(R.id.settings_tag_control, control);

		// Set up the value 
		String dataVal = (String)data.getData().get(control.getPropertyName());
		if(dataVal != null) {
			// The stored key is mapped to an entry, and ArrayAdapter.getPosition finds that
			// entry's index by equals.
			ComboBoxItem comboBoxItem = (ComboBoxItem)control.findItemByKey(dataVal);
			int pos = adapter.getPosition(comboBoxItem); 
			mSpinner.setTag(R.id.settings_tag_id, pos);
			mSpinner.setSelection(pos);
		}
		else {
			// With no stored value, position 0 is recorded, matching the first entry a spinner
			// shows by default, so its selection event sends nothing.
			mSpinner.setTag(R.id.settings_tag_id, 0);
		}

		// Set the listener for the spinner
		if(mSpinner.getOnItemSelectedListener() == null) {
			// The listener is attached only once, because it reads the control and the position
			// from tags and so serves every later bind.
			mSpinner.setOnItemSelectedListener(mSpinnerItemSelectedListener);
		}
	}

	/**
	 * Array adapter for the combobox dropdown list items
	 */
	private class ComboBoxArrayAdapter extends ArrayAdapter<ComboBoxItem> {
		/**
		 * Caches the title view of a recycled row so that findViewById runs only when a row is
		 * inflated.
		 */
		public class Holder {
			public TextView title;
		}

		/**
		 * Used to reach the media service device for localizing each entry's text.
		 */
		private MediaServiceActivity mActivity;

		/**
		 * The context must be a MediaServiceActivity, or the cast below throws ClassCastException.
		 */
		public ComboBoxArrayAdapter(FragmentActivity context, List<ComboBoxItem> data) {
			super(context, android.R.layout.simple_spinner_item, data);
			mActivity = (MediaServiceActivity)context;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// The open list and the closed spinner share one row layout.
			return getItemView(position, convertView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItemView(position, convertView);
		}

		public View getItemView(int position, View convertView) {
			ComboBoxItem comboBoxItem = getItem(position);
			Holder holder;
			if (convertView == null) {
				// A row is inflated only when there is none to reuse, and its holder is kept in
				// the row's tag.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.law_msp_search_filter_list_item, null);
				holder = new Holder();
				holder.title = (TextView)convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			}
			else {
				holder = (Holder)convertView.getTag();
			}
			// The localized value is only displayed; the key stays on the entry for the listener
			// to send.
			holder.title.setText(mActivity.getMediaServiceDevice().localizeText(comboBoxItem.getValue()));
			return convertView;
		}
	}
}
