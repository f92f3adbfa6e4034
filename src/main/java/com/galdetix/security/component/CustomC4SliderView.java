/*
 * Slider view whose vertical D-pad, center and enter key presses can be intercepted by one
 * registered listener; other keys, and those four when no listener is set, go to the base slider's
 * own key handling.
 */
package com.galdetix.security.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.galdetix.android.ui.R;
import com.galdetix.android.ui.slider.C4SliderView;

public class CustomC4SliderView extends C4SliderView
{
    public interface OnKeyDownChangeListener {
        boolean onKeyDownChanged(C4SliderView view, int keyCode, KeyEvent event);
    }

    private OnKeyDownChangeListener mChangeListener;

    public CustomC4SliderView(Context context) {
        super(context);
    }

    public CustomC4SliderView(Context context, AttributeSet attrs) {
        // The two-argument form applies R.attr.sliderViewStyle as the default style attribute.
        super(context, attrs, R.attr.sliderViewStyle);
    }

    public CustomC4SliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // D-pad up/down, center and enter are handed to the listener first
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // When a listener is set, its return value is returned as is and the base handler is
            // skipped for these keys.
            if (mChangeListener != null) {
                return mChangeListener.onKeyDownChanged(this, keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setOnKeyDownChangeListener(OnKeyDownChangeListener l) {
        this.mChangeListener = l;
    }
}
