/*
 * Inflates the audio-only call layout and adds no behaviour of its own.
 */
package com.galdetix.intercom.activity.session;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.intercom.R;

public class AudioOnlyFragment extends Fragment
{

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState)
    {
        // The false argument leaves attaching the view to the fragment manager.
        View v = inflate.inflate(R.layout.fragment_audio_only, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
    }

}
