/*
 * Shows a row with one button that sends the bound extra to the thermostat as a command when
 * pressed. The button text comes from the extra's buttonText, passed through the thermostat's
 * gettext.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.View;
import android.widget.Button;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.fragment.ThermostatExtrasFragment;

public class ThermostatExtraButtonViewHolder extends ThermostatExtraBaseViewHolder
{
    private Button mButton;

    public ThermostatExtraButtonViewHolder(View itemView, int viewType, ThermostatActivity activity, Thermostat thermostat, ThermostatExtrasFragment thermostatExtrasFragment)
    {
        super(itemView, viewType, activity, thermostat, thermostatExtrasFragment);

        mButton = (Button) itemView.findViewById(R.id.thermostatExtrasButton);
    }

    @Override
    public void bind(Object... data)
    {
        super.bind(data);

        // A null or empty buttonText leaves the button's current text unchanged, which after an
        // earlier bind is that extra's text.
        if (mExtraObject.buttonText != null && (mExtraObject.buttonText.length() > 0))
        {
            final String buttonText = mThermostat.gettext(mExtraObject.buttonText);
            mButton.setText(buttonText);
        }

        // The listener reads mExtraObject when clicked, not when built, so it sends whichever
        // extra was bound last.
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mExtraObject != null)
                {
                    mThermostat.sendThermostatExtrasCommand(mExtraObject);
                }
            }
        };
        mButton.setOnClickListener(onClickListener);

        // When UiUtils.isOnScreen() is true, a click anywhere on the row sends the same command as
        // the button.
        if (UiUtils.isOnScreen())
        {
            itemView.setOnClickListener(onClickListener);
        }
    }
}
