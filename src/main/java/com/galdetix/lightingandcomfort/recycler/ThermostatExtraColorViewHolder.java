/*
 * Shows the extra's value as text, passed through the thermostat's gettext, in a read-only row.
 * The binding uses it for TEXT and COLOR rows, for unknown types and for its fallback path.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.View;
import android.widget.TextView;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.fragment.ThermostatExtrasFragment;

public class ThermostatExtraColorViewHolder extends ThermostatExtraBaseViewHolder
{
    private TextView mTextView;

    public ThermostatExtraColorViewHolder(View itemView, int viewType, ThermostatActivity activity, Thermostat thermostat, ThermostatExtrasFragment thermostatExtrasFragment)
    {
        super(itemView, viewType, activity, thermostat, thermostatExtrasFragment);

        mTextView = (TextView) itemView.findViewById(R.id.thermostatExtrasValue);
    }

    @Override
    public void bind(Object... data)
    {
        super.bind(data);

        // No listener is set, so this row never sends a command; it only reflects the current
        // value.
        mTextView.setText(mThermostat.gettext(mExtraObject.getExtrasValue()));
    }
}
