/*
 * Light row holder with an on/off Switch. The constructor wires the label, the switch frame, key
 * handling and focus views once. bind and onLightUpdate push the light's state into the switch
 * with the checked listener detached, so only user actions reach the light. A user change to the
 * switch calls switchLight on the bound light. onLightUpdate may come from any thread and posts
 * its work to the activity's UI thread.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.data.LightBridge;

import roboguice.fragment.RoboFragment;

public class SwitchViewHolder extends BaseLightViewHolder {
	public Switch mLightSwitchButton = null;

    public SwitchViewHolder(Activity activity, View v, RoboFragment fragment) {
    	super(activity, v, fragment);
        // The row and the switch frame are enabled only on on-screen builds.
        v.setEnabled(UiUtils.isOnScreen());
        v.findViewById(R.id.label).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nameClicked();
			}
		});
        mLightSwitchButton = (Switch)itemView.findViewById(R.id.light_switch);
        mLightSwitchButton.jumpDrawablesToCurrentState();
		mLightSwitchButton.setOnCheckedChangeListener(mLightSwitchListener);        

		View switchFrame = itemView.findViewById(R.id.light_switch_frame);
		switchFrame.setEnabled(UiUtils.isOnScreen());
		switchFrame.setFocusable(UiUtils.isOnScreen());
		if (UiUtils.isOnScreen()) {
			// A frame click flips the switch, which fires mLightSwitchListener and so toggles the
			// light.
			switchFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mLightSwitchButton.setChecked(!mLightSwitchButton.isChecked());
				}
			});			
		}
	
		mLightSwitchButton.setOnKeyListener(mKeyListener);
        
        //setup the focus views
        addFocusableViews(new View[] {mNameTextFrame, switchFrame});
    }
    
	@Override
	public void bind(Object... args) {
		// The base bind runs first. The cast below assumes args[0] is a LightBridge, and a null
		// there ends in a NullPointerException at getIntensity.
		super.bind(args);

		LightBridge light = (LightBridge)args[0];
		// Detached so that showing the current intensity does not call switchLight.
		mLightSwitchButton.setOnCheckedChangeListener(null);
		// Any intensity above zero shows the switch as on.
		setLightSwitchOn(light.getIntensity() > 0);
		mLightSwitchButton.setOnCheckedChangeListener(mLightSwitchListener);
		addContentDescription(mLightSwitchButton, mFragment);
	}

	private View.OnKeyListener mKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Acts on the KEYCODE_0 release only, and returns false so the event still goes on.
			if(keyCode == KeyEvent.KEYCODE_0 && mLight != null) {
				if(event.getAction() == KeyEvent.ACTION_UP) {
					setLightSwitchOn(mLight.isOn());
					mLight.switchLight();
				}
			}
			return false;
		}
	};

	private CompoundButton.OnCheckedChangeListener mLightSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Calls switchLight whatever isChecked is, so it relies on detaching during
			// programmatic updates to avoid an extra toggle.
			if(mLight != null) {
				mLight.switchLight();
			}
		}
	};

	@Override
	public void onLightUpdate(boolean isOn) {
    	if(mLight != null && mActivity != null)
    	{
    		mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mLightSwitchButton.setOnCheckedChangeListener(null);
		    		setLightSwitchOn(mLight.isOn());
		    		mLightSwitchButton.setOnCheckedChangeListener(mLightSwitchListener);
		    		setLedOn(mLight.isOn());
				}
			});
    	}
    }

    /**
     * Used with the listener detached where the light must not be switched.
     */
    public void setLightSwitchOn(final boolean isOn) {
    	mLightSwitchButton.setChecked(isOn);
		setLedOn(isOn);
    }
}
