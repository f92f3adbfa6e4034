/*
 * Circular dial-pad key: the label constructor sets a dark circle background, shows the label,
 * sizes the text from the button size and stores the label as the view's tag, which DialPadView
 * reads back on click as the key pressed.
 */
package com.galdetix.intercom.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.galdetix.intercom.R;

public class DialPadButtonView extends Button {

	public DialPadButtonView(Context context) {
		super(context);
	}
	public DialPadButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialPadButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The suppression covers the deprecated Resources.getDrawable(int) call below.
	 */
	@SuppressWarnings("deprecation")
	public DialPadButtonView(Context context, String string, float buttonSize) {
		super(context);

		Drawable drawable = context.getResources().getDrawable(com.galdetix.intercom.R.drawable.circle_dark_button);
		setBackground(drawable);

		setText(string);
		// Text is 60% of the button size: an 84 px button gets size 50.4, which setTextSize reads
		// as raw pixels.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (buttonSize * .6));
		// DialPadView.onClick reports this tag as the key, so tag and label must stay equal.
		setTag(string);
	}
}
