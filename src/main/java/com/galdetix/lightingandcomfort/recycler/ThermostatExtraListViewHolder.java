/*
 * Shows the extra's selected list item as text. Tapping the row opens a
 * ThermostatExtrasSelectionDialog through the activity, handing it the extra's id and this row's
 * value text view.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.View;
import android.widget.TextView;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.dialog.ThermostatExtrasSelectionDialog;
import com.galdetix.lightingandcomfort.fragment.ThermostatExtrasFragment;

public class ThermostatExtraListViewHolder extends ThermostatExtraBaseViewHolder
{
    private TextView mTextView;

    public ThermostatExtraListViewHolder(View itemView, int viewType, ThermostatActivity activity, Thermostat thermostat, ThermostatExtrasFragment thermostatExtrasFragment)
    {
        super(itemView, viewType, activity, thermostat, thermostatExtrasFragment);

        mTextView = (TextView) itemView.findViewById(R.id.thermostatExtrasListValue);
    }

    @Override
    public void bind(Object... data)
    {
        super.bind(data);

        // A new listener is set on each bind, and it reads mExtraObject when clicked, so the
        // dialog always gets the currently bound extra.
        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ThermostatExtrasSelectionDialog dialog = new ThermostatExtrasSelectionDialog();
                // The dialog is given the extra's id rather than the object itself.
                dialog.setExtraObjectId(mExtraObject.id);
                dialog.setTextView(mTextView);
                mActivity.showDialogFragment(dialog, "ThermostatExtrasSelectionDialog");
            }
        });

        String selectedListItemText = mExtraObject.selectedListItemText();
        // A null or empty selection leaves the text view's current text unchanged.
        if (selectedListItemText != null && (selectedListItemText.length() > 0))
        {
            selectedListItemText = mThermostat.gettext(selectedListItemText);
            mTextView.setText(selectedListItemText);
        }
    }
}
