/*
 * Shows the outgoing group-call screen. It reuses the broadcast layout, shows a microphone icon
 * and hides the status text.
 */
package com.galdetix.intercom.activity.session;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galdetix.intercom.R;

public class OutgoingGroupFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflate.inflate(R.layout.fragment_session_broadcast, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        ((ImageView) v.findViewById(R.id.int_image_broadcast)).setImageDrawable(getResources().getDrawable(
            R.drawable.int_station_ico_microphone));

        // GONE, rather than INVISIBLE, also removes the text's space from the layout.
        v.findViewById(R.id.int_status_text).setVisibility(View.GONE);

    }

}
