/*
 * Binds a settings row whose numeric value can be typed or stepped with down and up buttons, and
 * sends each accepted value through createCommand. bind shows the stored value, or the control's
 * minimum when there is none, and tags the input and both buttons with the control object; each
 * button is also tagged with the input. The three listeners are shared fields that read those tags
 * on every event, so they act on whichever item is bound at that moment. Typed values are checked
 * against the minimum and maximum, while button steps add or subtract the control's increment
 * rounded to two decimals.
 */
package com.galdetix.listenandwatch.ui.mediaservice.recycler;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdetix.director.device.mediaservice.Item;
import com.galdetix.director.device.mediaservice.Response;
import com.galdetix.director.device.mediaservice.SettingsControlNumericSpinner;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.MediaServiceActivity;
import com.galdetix.util.Ln;

import java.math.BigDecimal;

public class SettingsNumericSpinnerViewHolder extends SettingsBaseViewHolder {

	// Views
	private EditText mInput;
	private ImageButton mDownButton;
	private ImageButton mUpButton;

	// Listeners
	private final TextView.OnEditorActionListener mNumericSpinnerDoneActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Handles the IME Done action or an Enter key-down from a hardware keyboard; any other
			// action returns false so the default handling continues.
			if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				SettingsControlNumericSpinner parent = (SettingsControlNumericSpinner)v.getTag();
				try {
					// Text that is not a number ends in the catch below and only logs, so the
					// field keeps what was typed.
					float inputVal = Float.parseFloat(v.getText().toString());
					// Both bounds are inclusive: with min 0 and max 10, "10" is accepted and
					// "10.5" is rejected, and a rejected value stays in the field without being
					// sent.
					if(inputVal >= parent.getMinValue() && inputVal <= parent.getMaxValue()) {
						// The value is stored as String.valueOf(float), so typing "5" stores
						// "5.0", and the next line writes that form back into the field.
						parent.setCurrentValue(String.valueOf(inputVal));
						v.setText(parent.getCurrentValue());
						createCommand(parent.getPropertyName(), parent.getCurrentValue());
						InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						// The keyboard is hidden only after a value is accepted.
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					} else {
						Ln.e(TAG, ": Value out of bounds");
					}
				} catch (NumberFormatException nfex) {
					Ln.e(TAG, ": Incorrect value type");
				}
				// The event is consumed even when the value was rejected, so the keyboard stays
				// open for another try.
				return true;
			}
			return false;
		}
	};

	private final View.OnClickListener mDownButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SettingsControlNumericSpinner parent = (SettingsControlNumericSpinner)v.getTag(R.id.settings_tag_control);
			TextView tv = (TextView)v.getTag(R.id.settings_tag_id);
			double currentValue;
			try {
				// The base is the field's current text, not the control's stored value, so text
				// typed but not yet confirmed with Done is what gets stepped.
				currentValue = Double.parseDouble(String.valueOf(tv.getText()));
			} catch (NumberFormatException nfex) {
				Ln.e(TAG, ": Incorrect value type");
				return;
			}
			// Rounding to two decimals removes binary drift: 0.3 minus 0.1 gives
			// 0.19999999999999998, which becomes 0.2.
			double newValue = round(currentValue - parent.getIncrement(), 2);
			// A step that would go below the minimum is dropped, not clamped: with min 0, value
			// 0.5 and increment 1, the result -0.5 is ignored and the field keeps 0.5.
			if(newValue >= parent.getMinValue()) {
				parent.setCurrentValue(String.valueOf(newValue));
				tv.setText(parent.getCurrentValue());
				createCommand(parent.getPropertyName(), parent.getCurrentValue());
			}
		}
	};

	private final View.OnClickListener mUpButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SettingsControlNumericSpinner parent = (SettingsControlNumericSpinner)v.getTag(R.id.settings_tag_control);
			TextView tv = (TextView)v.getTag(R.id.settings_tag_id);
			double currentValue;
			try {
				currentValue = Double.parseDouble(String.valueOf(tv.getText()));
			} catch (NumberFormatException nfex) {
				Ln.e(TAG, ": Incorrect value type");
				return;
			}
			double newValue = round(currentValue + parent.getIncrement(), 2);
			// Same rule at the top: a step past the maximum leaves the value and the field
			// unchanged and sends nothing.
			if(newValue <= parent.getMaxValue()) {
				parent.setCurrentValue(String.valueOf(newValue));
				tv.setText(parent.getCurrentValue());
				createCommand(parent.getPropertyName(), parent.getCurrentValue());
			}
		}
	};

	public SettingsNumericSpinnerViewHolder(View view) {
		super(view);

		// Views
		mInput = (EditText)view.findViewById(R.id.input);
		mDownButton = (ImageButton)view.findViewById(R.id.down_button);
		mUpButton = (ImageButton)view.findViewById(R.id.up_button);

		// Register focusable views
		addFocusableViews(mInput, mDownButton, mUpButton);
	}

	/**
	 * Rounds half up to the given number of decimals, and throws for a negative precision. The
	 * BigDecimal holds the exact binary value of the double, so 2.675, which is stored slightly
	 * below 2.675, rounds to 2.67.
	 */
	private double round(double value, int precision) {
		if(precision < 0) {
			throw new IllegalArgumentException();
		}
		BigDecimal bigDecimal = new BigDecimal(value);
		bigDecimal = bigDecimal.setScale(precision, BigDecimal.ROUND_HALF_UP);
		return bigDecimal.doubleValue();
	}

	@Override
	public void bind(Item item, MediaServiceActivity activity, Response data, ISettingsViewHolder viewHolder) {
		super.bind(item, activity, data, viewHolder);
		SettingsControlNumericSpinner control = (SettingsControlNumericSpinner)item.getSettingControl();

		// Set up the value
		mInput.setTag(control);
		// The minimum is used only when the response holds no value for this property.
		double currentVal = round(control.getMinValue(), 2);
		String dataVal = (String)data.getData().get(control.getPropertyName());
		if(dataVal != null) {
			// The stored text is shown as it is, without rounding or a range check.
			mInput.setText(dataVal);
		}
		else {
			mInput.setText(String.valueOf(currentVal));
		}

		// Set the listener for the edit box
		mInput.setOnEditorActionListener(mNumericSpinnerDoneActionListener);

		// Set a listener for the enter/ok button
		mInput.setOnKeyListener(new View.OnKeyListener() {
			// A new key listener is set on each bind and replaces the one from the previous bind.
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Block the event 
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					// The d-pad centre key is consumed on both press and release, so it never
					// reaches the field.
					return true;
				}

				// Escape hides the keyboard
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ESCAPE && mInput.isInputMethodTarget()) {
					// Escape hides the keyboard only on release and only while the field is the
					// input-method target; the event counts as consumed only if a keyboard was
					// actually hidden.
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					return imm.hideSoftInputFromWindow(mInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});

		// Set the listeners for the up and down buttons
		mDownButton.setOnClickListener(mDownButtonClickListener);
		// These tags are overwritten on each bind, so a recycled row's buttons always step the
		// item currently shown.
		mDownButton.setTag(R.id.settings_tag_control, control);
		mDownButton.setTag(R.id.settings_tag_id, mInput);

		mUpButton.setOnClickListener(mUpButtonClickListener);
		mUpButton.setTag(R.id.settings_tag_control, control);
		mUpButton.setTag(R.id.settings_tag_id, mInput);
	}
}
