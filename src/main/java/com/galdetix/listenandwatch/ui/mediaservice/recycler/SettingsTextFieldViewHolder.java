/*
 * Binds a settings row holding free text, with masked input when the control is a password. Text
 * is sent through createCommand when the user presses Done, Search or Enter, or when the field
 * loses focus, and an empty field never sends. Both listeners read the control from the field's
 * tag, which bind sets. bind fills the field with the stored value after localizing it, and clears
 * it when there is no stored value.
 */
package com.galdetix.listenandwatch.ui.mediaservice.recycler;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galdetix.director.device.mediaservice.Item;
import com.galdetix.director.device.mediaservice.Response;
import com.galdetix.director.device.mediaservice.SettingsControlTextField;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.MediaServiceActivity;

public class SettingsTextFieldViewHolder extends SettingsBaseViewHolder {

	// Views
	private EditText mInput;

	// Listeners
	private final TextView.OnEditorActionListener mTextFieldDoneActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Done, Search, or an Enter key-down from a hardware keyboard all commit the text.
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				SettingsControlTextField parent = (SettingsControlTextField)v.getTag();
				CharSequence textValue = v.getText();
				// An empty field leaves the stored value unchanged and sends nothing, but the
				// keyboard below is still hidden.
				if(!TextUtils.isEmpty(textValue)) {
					parent.setCurrentValue(textValue.toString());
					createCommand(parent.getPropertyName(), parent.getCurrentValue());
				}
				InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				return true;
			}
			return false;
		}
	};

	private final View.OnFocusChangeListener mTextFieldFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			SettingsControlTextField parent = (SettingsControlTextField)v.getTag();
			// Losing focus commits too, so pressing Done and then moving focus away can send the
			// same text a second time.
			if(!hasFocus) {
				CharSequence textValue = ((TextView)v).getText();
				if(!TextUtils.isEmpty(textValue)) {
					parent.setCurrentValue(textValue.toString());
					createCommand(parent.getPropertyName(), parent.getCurrentValue());
				}
			}
		}
	};

	public SettingsTextFieldViewHolder(View view) {
		super(view);

		// Views
		mInput = (EditText)view.findViewById(R.id.input);

		// Register focusable views
		addFocusableViews(mInput);
	}

	@Override
	public void bind(Item item, MediaServiceActivity activity, Response data, ISettingsViewHolder viewHolder) {
		super.bind(item, activity, data, viewHolder);
		SettingsControlTextField control = (SettingsControlTextField)item.getSettingControl();
		// Both branches set the input type and the transformation method, so a recycled row never
		// keeps masking, or the lack of it, from an earlier item.
		if(control.getIsPassword()) {
			mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		} else {
			mInput.setInputType(InputType.TYPE_CLASS_TEXT);
			mInput.setTransformationMethod(null);
		}
		mInput.setTag(control);

		// Set up the value 
		String dataVal = (String)data.getData().get(control.getPropertyName());
		if(!TextUtils.isEmpty(dataVal)) {
			// The stored value is shown localized, while a commit sends the field's text as it is.
			mInput.setText(activity.getMediaServiceDevice().localizeText(dataVal));
		} else {
			// Clearing the field keeps a recycled row from showing the previous item's text.
			mInput.setText("");
		}

		// Set the listener for the edit box, this gets processed when the user presses enter
		mInput.setOnEditorActionListener(mTextFieldDoneActionListener);

		// Set the listener for the textfield
		if(mInput.getOnFocusChangeListener() == null) {
			// The focus listener is attached only once, because it reads the control from the tag
			// on each event.
			mInput.setOnFocusChangeListener(mTextFieldFocusChangeListener);
		}

		// Set a key listener for the edit box
		mInput.setOnKeyListener(new View.OnKeyListener() {
			// Only the release of Escape is handled, and only while the field is the input-method
			// target; unlike the numeric row, the d-pad centre key is not blocked here.
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Escape hides the keyboard
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ESCAPE && mInput.isInputMethodTarget()) {
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					return imm.hideSoftInputFromWindow(mInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
	}
}
