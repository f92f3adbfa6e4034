/*
 * Recycler row for a fan device. The selected child index of a FanSpeedSelector is sent to the
 * device as its intensity through changeIntensity, and tapping the label toggles the fan. Number
 * keys 0–4, when released on the label, the fan frame or the selector, select that speed. Device
 * updates arrive through onLightUpdate and setFanControlIntensity, which check the matching child
 * with the change listener detached so the update is not sent back to the device.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.galdetix.director.device.Device;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.data.LightBridge;
import com.galdetix.lightingandcomfort.widget.FanSpeedSelector;

import roboguice.fragment.RoboFragment;

public class FanViewHolder extends BaseLightViewHolder {
    private FanSpeedSelector mFanSpeedRadioGroup;

    /**
     * The checked child's position is the speed sent: checking the third child sends intensity 2.
     */
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int viewId) {
            int index = radioGroup.indexOfChild(radioGroup.findViewById(viewId));

            mLight.changeIntensity(index);
        }
    };

    private View.OnKeyListener mKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acts only on key release and returns false, so the event still reaches other
            // handlers.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                    mFanSpeedRadioGroup.setSelectedFanSpeed(0);
                    break;
                case KeyEvent.KEYCODE_1:
                    mFanSpeedRadioGroup.setSelectedFanSpeed(1);
                    break;
                case KeyEvent.KEYCODE_2:
                    mFanSpeedRadioGroup.setSelectedFanSpeed(2);
                    break;
                case KeyEvent.KEYCODE_3:
                    mFanSpeedRadioGroup.setSelectedFanSpeed(3);
                    break;
                case KeyEvent.KEYCODE_4:
                    mFanSpeedRadioGroup.setSelectedFanSpeed(4);
                    break;
                }
            }
            return false;
        }
    };

    public FanViewHolder(Activity acticity, View row, RoboFragment fragment) {
        super(acticity, row, fragment);

        View lightTextFrame = row.findViewById(R.id.label);
        lightTextFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameClicked();
            }
        });
        View fanFrameView = row.findViewById(R.id.fan_frame);
        mFanSpeedRadioGroup = (FanSpeedSelector) itemView.findViewById(R.id.fan_speed_controller);
        // These padding values are in pixels, as View.setPadding expects.
        mFanSpeedRadioGroup.setPadding(18, 0, 18, 0);

        lightTextFrame.setOnKeyListener(mKeyListener);
        fanFrameView.setOnKeyListener(mKeyListener);

        View[] focusableViews = { mNameTextFrame, fanFrameView };
        addFocusableViews(focusableViews);
    }

    @Override
    public void bind(Object... args) {
        // args[0] must be a LightBridge of fan type, or a RuntimeException is thrown after the
        // base bind.
        super.bind(args);

        LightBridge light = (LightBridge) args[0];
        if (!(light.getDeviceType() == Device.DeviceType.fanDeviceType)) {
            throw new RuntimeException("Must provide a FanSpeedController");
        }

        mFanSpeedRadioGroup.setOnKeyListener(mKeyListener);
        mFanSpeedRadioGroup.setOnCheckedChangeListener(mCheckedChangeListener);
        final View fanFrameView = itemView.findViewById(R.id.fan_frame);
        // Tapping the frame makes the individual speed buttons focusable.
        fanFrameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFanSpeedRadioGroup.setFanSpeedsFocusable(true);
            }
        });
        // make fan frame regain focus when we lose focus to fan speeds
        mFanSpeedRadioGroup.setOnFocusYieldListener(new FanSpeedSelector.OnFocusYieldListener() {
            @Override
            public void onFocusYield() {
                fanFrameView.requestFocus();
            }
        });

        setFanControlIntensity(light.getIntensity());

        addContentDescription(mFanSpeedRadioGroup, mFragment);
    }

    @Override
    protected void nameClicked() {
        if (mLight != null) {
            mLight.switchLight();
        }
    }

    @Override
    public void onLightUpdate(boolean turnedOn) {
        if (mLight != null) {
            setFanControlIntensity(mLight.getIntensity());
            setLedOn(mLight.isOn());
        }
    }

    /**
     * Runs through mActivity.runOnUiThread, so mActivity must be non-null; LightBaseBinding passes
     * null when its context is not an Activity. If intensity has no matching child, getChildAt
     * returns null and only setSelectedFanSpeed runs.
     */
    public void setFanControlIntensity(final int intensity) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View selectedView = mFanSpeedRadioGroup.getChildAt(intensity);
                if (selectedView != null) {
                    // temporarily nullify listener so that we don't send another change event back to director
                    mFanSpeedRadioGroup.setOnCheckedChangeListener(null);
                    mFanSpeedRadioGroup.check(selectedView.getId());
                    mFanSpeedRadioGroup.setOnCheckedChangeListener(mCheckedChangeListener);
                }

                mFanSpeedRadioGroup.setSelectedFanSpeed(intensity);
            }
        });

    }
}
