/*
 * Maps each settings item to a row type by its control class, creates the matching view holder
 * with its layout, and binds rows by passing the item together with the activity, the current
 * response and the ISettingsViewHolder. Holders read data.getData() directly, so setDataResponse
 * must be called before any row is bound. A header control, or any control class not listed, gets
 * the base holder with the header layout.
 */
package com.galdetix.listenandwatch.ui.mediaservice.recycler;

import android.content.Context;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.director.device.mediaservice.ISettingsControl;
import com.galdetix.director.device.mediaservice.Item;
import com.galdetix.director.device.mediaservice.Response;
import com.galdetix.director.device.mediaservice.SettingsControlButton;
import com.galdetix.director.device.mediaservice.SettingsControlCheckBox;
import com.galdetix.director.device.mediaservice.SettingsControlComboBox;
import com.galdetix.director.device.mediaservice.SettingsControlHeader;
import com.galdetix.director.device.mediaservice.SettingsControlNumericSpinner;
import com.galdetix.director.device.mediaservice.SettingsControlOnOff;
import com.galdetix.director.device.mediaservice.SettingsControlText;
import com.galdetix.director.device.mediaservice.SettingsControlTextField;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.MediaServiceActivity;

public class SettingsViewBinding extends DefaultBinding<Item, SettingsBaseViewHolder> {

	// View types
	private static final int VIEW_TYPE_ONOFF = 3;
	private static final int VIEW_TYPE_NUMERICSPINNER = 4;
	private static final int VIEW_TYPE_CHECKBOX = 5;
	private static final int VIEW_TYPE_COMBOBOX = 6;
	private static final int VIEW_TYPE_TEXTFIELD = 7;
	private static final int VIEW_TYPE_TEXT = 8;
	private static final int VIEW_TYPE_BUTTON = 9;
	/**
	 * Neither this value nor the 0 returned for headers has its own case in
	 * createContentViewHolder, so both use the header layout.
	 */
	private static final int VIEW_TYPE_DEFAULT = 10;

	// Data
	private ISettingsViewHolder mISettingsHolder;
	/**
	 * One response is shared by all rows; replacing it affects only rows bound afterwards.
	 */
	private Response mResponse;
	private MediaServiceActivity mActivity;

	public SettingsViewBinding(Context context, ISettingsViewHolder holder) {
		super(context);
		// The context must be a MediaServiceActivity, or this cast throws ClassCastException.
		mActivity = (MediaServiceActivity)context;
		mISettingsHolder = holder;
	}

	public void setDataResponse(Response data) {
		mResponse = data;
	}

	@Override
	public SettingsBaseViewHolder bindContentViewHolder(SettingsBaseViewHolder holder, Item item) {
		holder.bind(item, mActivity, mResponse, mISettingsHolder);
		return holder;
	}

	@Override
	public SettingsBaseViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
		// Each control type gets its own layout; any other value falls to default and gets the
		// base holder.
		switch (viewType) {
		case VIEW_TYPE_ONOFF:
			return new SettingsOnOffViewHolder(inflate(R.layout.settings_onoff_list_item, parent));
		case VIEW_TYPE_NUMERICSPINNER:
			return new SettingsNumericSpinnerViewHolder(inflate(R.layout.settings_numericspinner_list_item, parent));
		case VIEW_TYPE_CHECKBOX:
			return new SettingsCheckBoxViewHolder(inflate(R.layout.settings_checkbox_list_item, parent));
		case VIEW_TYPE_COMBOBOX:
			return new SettingsSpinnerViewHolder(inflate(R.layout.settings_spinner_list_item, parent));
		case VIEW_TYPE_TEXTFIELD:
			return new SettingsTextFieldViewHolder(inflate(R.layout.settings_textfield_list_item, parent));
		case VIEW_TYPE_TEXT:
			return new SettingsTextViewHolder(inflate(R.layout.settings_text_list_item, parent));
		case VIEW_TYPE_BUTTON:
			return new SettingsButtonViewHolder(inflate(R.layout.settings_button_list_item, parent));
		default:
			return new SettingsBaseViewHolder(inflate(R.layout.settings_header_list_item, parent));
		}
	}

	@Override
	public int getItemViewTypeFor(Item item) {
		ISettingsControl control = item.getSettingControl();
		// The checks run in order and the first match wins, which decides the type when one
		// control class extends another.
		if(control instanceof SettingsControlHeader) {
			// Headers use the default (header) layout
			return 0;
		}
		else if(control instanceof SettingsControlOnOff) {
			return VIEW_TYPE_ONOFF;
		}
		else if(control instanceof SettingsControlNumericSpinner) {
			return VIEW_TYPE_NUMERICSPINNER;
		}
		else if(control instanceof SettingsControlCheckBox) {
			return VIEW_TYPE_CHECKBOX;
		}
		else if(control instanceof SettingsControlComboBox) {
			return VIEW_TYPE_COMBOBOX;
		}
		else if(control instanceof SettingsControlTextField) {
			return VIEW_TYPE_TEXTFIELD;
		}
		else if(control instanceof SettingsControlText) {
			return VIEW_TYPE_TEXT;
		}
		else if(control instanceof SettingsControlButton) {
			return VIEW_TYPE_BUTTON;
		}
		// Control types not listed above also get the header layout.
		return VIEW_TYPE_DEFAULT;
	}
}
