/*
 * Settings row with a slider. The constructor sets the range from 0 up to the partition audio
 * player's maximum volume, or up to 7 when there is no player. bind shows the ExtraObject's stored
 * value. Value changes made by the user run the object's callback and may play the zone-open sound
 * at the chosen level.
 */
package com.galdetix.security.recycler;

import android.view.View;

import com.galdetix.android.ui.slider.C4SliderView;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.director.security.SecurityAudio;
import com.galdetix.security.R;
import com.galdetix.security.activity.SecurityPanelActivity;
import com.galdetix.security.fragment.SecuritySettingsFragment;
import com.galdetix.util.Ln;

public class SecuritySettingsSliderViewHolder extends SecuritySettingsBaseViewHolder
{
    private C4SliderView mSlider;
    /**
     * This shadows the base class field. Both are set from the same constructor argument.
     */
    private SecuritySystem mPartition;
    SecurityPanelActivity mActivity;
    private boolean mThumbListenerAdded;

    public SecuritySettingsSliderViewHolder(View rowView, int viewType, SecurityPanelActivity activity, SecuritySystem partition,SecuritySettingsFragment settingsFragment)
    {
        super(rowView, viewType, activity, partition,settingsFragment);

        mSlider = (C4SliderView) rowView.findViewById(R.id.securitySettingsSlider);
        this.mPartition = partition;
        mActivity = activity;

        SecurityAudio audioPlayer = mPartition.getAudioPlayer();
        // Without an audio player the slider still gets a range, 0 to 7.
        int maxVolume = audioPlayer != null ? audioPlayer.getMaxVolume() : 7;

        mSlider.setRange(0, maxVolume);
        mSlider.setAllowPopup(false);
        mSlider.setTextVisible(false);

        final View dimmerFrameView = itemView.findViewById(R.id.linearLayout_row_security_main);
        addFocusableViews(new View[]{mSlider});
        // Whenever the slider gains focus, focus is handed straight to the row's main layout.
        mSlider.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    dimmerFrameView.requestFocus();
                }
            }
        });
    }

    private void playZoneAudio(int value)
    {
        if(mPartition != null)
        {
            SecurityAudio audioPlayer = mPartition.getAudioPlayer();
            int volume = value;
            // Sound starts only for a level above 0 and only when nothing is playing. During a
            // drag through 1, 2 and 3, the first call starts the sound and the later calls are
            // skipped while it plays.
            if (audioPlayer != null && volume > 0 && !audioPlayer.isPlaying())
            {
                audioPlayer.startAudio(volume, SecurityAudio.ZONE_OPEN);
            }
        }
    }

    @Override
    public void bind(Object... args)
    {
        super.bind(args);

        int value = 0;
        try
        {
            mSlider.setResolution(1.0f);
            // A stored value of "5" moves the slider to 5. A non-integer value is logged, and the
            // slider keeps whatever position it had before.
            value = Integer.parseInt(mExtraObject.getExtrasValue());
            mSlider.setValue(value);
        }
        catch (NumberFormatException nfe)
        {
            Ln.w("Security Settings Slider", "Value of " + mExtraObject.id + " is NOT a valid integer: [" + mExtraObject.value + "]");
        }
        // The listener reads mExtraObject at event time, so one registration serves every bind.
        if (!mThumbListenerAdded)
        {
        // The flag belongs to this holder instance, so each recycled holder registers the listener
        // once, on its first bind.
        mThumbListenerAdded = true;
        mSlider.addThumbValueChangeListener(new C4SliderView.OnThumbValueChangeListener()
        {
            @Override
            public void onStartTrackingTouch(C4SliderView sliderView, C4SliderView.Thumb thumb, int value)
            {
            }

            @Override
            public void onStopTrackingTouch(C4SliderView sliderView, C4SliderView.Thumb thumb, int value)
            {
                // On release, the callback and the sound get the value where the thumb stopped.
                if (mExtraObject != null && mExtraObject.callback != null)
                {
                    // Run callback
                    mExtraObject.callback.execute(value);
                    playZoneAudio(value);
                }
            }

            @Override
            public void onValueChanged(C4SliderView sliderView, C4SliderView.Thumb thumb, int value, boolean fromUser)
            {
                // Only changes flagged fromUser run the callback and the sound.
                if (mExtraObject != null && mExtraObject.callback != null && fromUser)
                {
                    // Run callback
                    mExtraObject.callback.execute(value);
                    playZoneAudio(value);

                }
            }
        });
        }
        addFocusableViews(new View[]{mSlider});
        // The description is built from the label of the object just bound.
        addContentDescription(mSlider);
    }
}
