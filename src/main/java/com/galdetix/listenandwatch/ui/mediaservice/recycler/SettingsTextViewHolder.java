/*
 * Binds a read-only settings row that shows a text value and opens it in a dialog when the row is
 * clicked. The value is looked up under the localized form of the control's property name. The
 * click listener is attached to the container view, which is also the view passed to
 * addFocusableViews.
 */
package com.galdetix.listenandwatch.ui.mediaservice.recycler;

import android.view.View;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.director.device.mediaservice.Item;
import com.galdetix.director.device.mediaservice.Response;
import com.galdetix.director.device.mediaservice.SettingsControlText;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.MediaServiceActivity;

public class SettingsTextViewHolder extends SettingsBaseViewHolder {

	// Views
	private View mTextContainer;
	private TextView mText;

	public SettingsTextViewHolder(View view) {
		super(view);

		// Views
		mTextContainer = view.findViewById(R.id.text_container);
		mText = (TextView)view.findViewById(R.id.text);

		// Register focusable views
		addFocusableViews(mTextContainer);
	}

	@Override
	public void bind(Item item, final MediaServiceActivity activity, Response data, ISettingsViewHolder viewHolder) {
		super.bind(item, activity, data, viewHolder);
		SettingsControlText control = (SettingsControlText)item.getSettingControl();
		// Unlike the other rows, the lookup key is the localized property name, not the raw one.
		String textProp = activity.getMediaServiceDevice().localizeText(control.getPropertyName());
		String dataVal = (String)data.getData().get(textProp);
		// Without a value, the text and click listener from a previous bind are cleared.
		if(dataVal != null) {
			mText.setText(dataVal);
			mTextContainer.setOnClickListener(new View.OnClickListener() {
				// The dialog reads mText when the row is clicked, so it shows the text as
				// displayed at that moment.
				@Override
				public void onClick(View v) {
					// Show the full text in a dialog
					new C4Dialog.C4SimpleDialogBuilder(activity).setMessage(mText.getText().toString()).create().show();
				}
			});
		} else {
			mText.setText(null);
			mTextContainer.setOnClickListener(null);
		}
	}
}
