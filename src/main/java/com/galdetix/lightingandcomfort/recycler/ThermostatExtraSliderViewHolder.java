/*
 * Shows a C4SliderView whose position is set from the extra's value parsed as an integer.
 * Releasing the thumb stores the final value in the extra and sends one command to the thermostat.
 * The thumb listener is added to the slider only once per holder, guarded by mThumbListenerAdded.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.View;

import com.galdetix.android.ui.slider.C4SliderView;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.fragment.ThermostatExtrasFragment;
import com.galdetix.util.Ln;

public class ThermostatExtraSliderViewHolder extends ThermostatExtraBaseViewHolder
{
    private C4SliderView mLightDimmer;

    /**
     * Prevents later binds from adding another listener to the same slider.
     */
    private boolean mThumbListenerAdded;

    public ThermostatExtraSliderViewHolder(View itemView, int viewType, ThermostatActivity activity, Thermostat thermostat, ThermostatExtrasFragment thermostatExtrasFragment)
    {
        super(itemView, viewType, activity, thermostat, thermostatExtrasFragment);

        mLightDimmer = (C4SliderView) itemView.findViewById(R.id.thermostatExtrasSlider);

        addFocusableViews(new View[]{ mLightDimmer });
    }

    @Override
    public void bind(Object... data)
    {
        super.bind(data);

        try
        {
            // A value that is not an integer, such as "50.5" or "", is logged below and the slider
            // keeps its current position.
            final int brightness = Integer.parseInt(mExtraObject.getExtrasValue());
            mLightDimmer.setValue(brightness);
        }
        catch (NumberFormatException e)
        {
            Ln.w("Thermostat Extras Slider", new StringBuilder("Value of ").append(mExtraObject.id).append(" is NOT a valid integer: [").append(mExtraObject.value).append("]").toString());
        }

        // The latest progress is kept in progressChanged while dragging. Only onStopTrackingTouch
        // writes the slider's value to the extra and sends it, so a drag sends a single command.
        C4SliderView.OnThumbValueChangeListener onThumbValueChangeListener = new C4SliderView.OnThumbValueChangeListener()
        {
            @Override
            public void onValueChanged(C4SliderView c4SliderView, C4SliderView.Thumb thumb, int progress, boolean fromUser)
            {
                progressChanged = progress;
            }

            @Override
            public void onStartTrackingTouch(C4SliderView c4SliderView, C4SliderView.Thumb thumb, int value)
            {
                // not implemented
            }

            @Override
            public void onStopTrackingTouch(C4SliderView c4SliderView, C4SliderView.Thumb thumb, int value)
            {
                // The listener reads the holder's mExtraObject when the thumb is released, so it
                // sends the currently bound extra even though only the first bind's listener was
                // ever registered.
                if (mExtraObject != null)
                {
                    mExtraObject.setExtrasValue(String.valueOf(value));
                    mThermostat.sendThermostatExtrasCommand(mExtraObject);
                }
            }

            int progressChanged = 0;
        };

        // Listeners built by later binds are dropped; the one registered on the first bind keeps
        // serving this holder.
        if (!mThumbListenerAdded)
        {
            mLightDimmer.addThumbValueChangeListener(onThumbValueChangeListener);
            mThumbListenerAdded = true;
        }

        addFocusableViews(new View[] { mLightDimmer });
    }
}
