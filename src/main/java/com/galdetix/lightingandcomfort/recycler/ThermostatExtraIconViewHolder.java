/*
 * Shows an image in the row, loaded with Picasso from the extra's value when that value is a valid
 * http URL. Any other value leaves the image view as it was.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.fragment.ThermostatExtrasFragment;
import com.galdetix.util.UrlUtil;

public class ThermostatExtraIconViewHolder extends ThermostatExtraBaseViewHolder
{
    private ImageView mImageView;

    public ThermostatExtraIconViewHolder(View itemView, int viewType, ThermostatActivity activity, Thermostat thermostat, ThermostatExtrasFragment thermostatExtrasFragment)
    {
        super(itemView, viewType, activity, thermostat, thermostatExtrasFragment);

        mImageView = (ImageView) itemView.findViewById(R.id.thermostatExtrasImage);
    }

    @Override
    public void bind(Object... data)
    {
        super.bind(data);

        try
        {
            // Values that fail this check start no load, so the view keeps any image it already
            // shows.
            if (UrlUtil.isValidHttpUrl(mExtraObject.getExtrasValue()))
            {
                // Picasso loads the image asynchronously into the view; passing null as the
                // callback means nothing is told about success or failure.
                Picasso.with(mActivity).load(mExtraObject.getExtrasValue()).into(mImageView, null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
