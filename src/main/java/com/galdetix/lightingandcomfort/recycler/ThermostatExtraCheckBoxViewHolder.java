package com.galdetix.lightingandcomfort.recycler;

import android.view.View;
import android.widget.CheckBox;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.fragment.ThermostatExtrasFragment;

public class ThermostatExtraCheckBoxViewHolder extends ThermostatExtraBaseViewHolder
{
    /**
     * Raised only around the programmatic setChecked in onChange, so mClickListener ignores clicks
     * while it is set.
     */
    private Boolean mManualUpdate = false;
    private CheckBox mCheckBox;
    /**
     * Set while onChange runs for a click on the checkbox itself, which has already toggled.
     */
    private boolean mToggledByWidget = false;

    public ThermostatExtraCheckBoxViewHolder(View itemView, int viewType, ThermostatActivity activity, Thermostat thermostat, ThermostatExtrasFragment thermostatExtrasFragment)
    {
        super(itemView, viewType, activity, thermostat, thermostatExtrasFragment);

        mCheckBox = (CheckBox) itemView.findViewById(R.id.thermostatExtrasCheckbox);
    }

    @Override
    public void bind(Object... data)
    {
        super.bind(data);

        // The value is stored as a string. Only "true", in any case, checks the box; anything
        // else, null included, leaves it unchecked.
        mCheckBox.setChecked(Boolean.parseBoolean(mExtraObject.getExtrasValue()));

        mCheckBox.setOnClickListener(mClickListener);

        if (UiUtils.isOnScreen())
        {
            itemView.setOnClickListener(mClickListener);
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (!mManualUpdate)
            {
                mToggledByWidget = v == mCheckBox;
                onChange();
                mToggledByWidget = false;
            }
        }
    };

    /**
     * Takes the checkbox's toggled state (its current state if the checkbox itself was clicked,
     * otherwise the negation of it), stores it on the extra as "true" or
     * "false", then hands it to the extra's callback if one is set. Otherwise it sends the command
     * to the thermostat.
     */
    protected void onChange()
    {
        if (mExtraObject != null)
        {
            boolean newValue = mToggledByWidget ? mCheckBox.isChecked() : !mCheckBox.isChecked();
            mExtraObject.setExtrasValue(String.valueOf(newValue));
            DirectorExtras.ExtraCommandCallback callback = mExtraObject.callback;
            if (callback != null)
            {
                callback.execute(newValue);
            }
            else
            {
                mThermostat.sendThermostatExtrasCommand(mExtraObject);
            }
            // Under isOnScreen the checkbox is set to the stored value explicitly, with
            // mManualUpdate raised around the call.
            if (UiUtils.isOnScreen())
            {
                mManualUpdate = true;
                mCheckBox.setChecked(newValue);
                mManualUpdate = false;
            }
        }
    }
}
