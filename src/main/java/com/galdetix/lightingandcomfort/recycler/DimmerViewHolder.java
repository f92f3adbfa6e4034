/*
 * A light row that adds a dimmer slider to the base name-and-LED row. Moving the slider updates
 * the LED as the value crosses zero and sends the intensity to the light. Tapping the name toggles
 * the light. Light updates animate the slider toward the light's reported intensity on the main
 * thread.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galdetix.android.ui.slider.C4SliderView;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.lightingandcomfort.R;

import roboguice.fragment.RoboFragment;

public class DimmerViewHolder extends BaseLightViewHolder
{
    private C4SliderView mLightDimmer;

    public DimmerViewHolder(Activity activity, View itemView, RoboFragment frag)
    {
        super(activity, itemView, frag);

        // The row is enabled only when UiUtils reports the on-screen variant; the dimmer frame
        // below follows the same rule.
        itemView.setEnabled(UiUtils.isOnScreen());

        View clickableNameView = itemView.findViewById(R.id.label);
        clickableNameView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                nameClicked();
            }
        });

        mLightDimmer = (C4SliderView) itemView.findViewById(R.id.light_dimmer);
        mLightDimmer.setValueNotShown();
        mLightDimmer.setIsInRecycler(true);
        mLightDimmer.addThumbValueChangeListener(new C4SliderView.OnThumbValueChangeListener()
        {
            @Override
            public void onValueChanged(C4SliderView view, C4SliderView.Thumb thumb, int value, boolean fromUser)
            {
                // Any nonzero value lights the LED: 0 turns it off, and 1 or more turns it on.
                setLedOn(value != 0);
                // Only user moves reach the light, so setValue in bind and the animations from
                // onLightUpdate do not echo back as commands.
                if (fromUser)
                {
                    mLight.changeIntensity(value);
                }
            }

            @Override
            public void onStartTrackingTouch(C4SliderView view, C4SliderView.Thumb thumb, int value)
            {
                setLedOn(value != 0);
            }

            @Override
            public void onStopTrackingTouch(C4SliderView view, C4SliderView.Thumb thumb, int value)
            {
                setLedOn(value != 0);
                // Sending the value on release makes sure the value the user let go at reaches the
                // light.
                mLight.changeIntensity(value);
            }
        });

        View dimmerFrame = itemView.findViewById(R.id.light_dimmer_frame);

        dimmerFrame.setEnabled(UiUtils.isOnScreen());
        dimmerFrame.setFocusable(UiUtils.isOnScreen());
        // Focus order is the name frame, then the dimmer frame, then the slider itself.
        addFocusableViews(mNameTextFrame, dimmerFrame);
        addFocusableViews(mLightDimmer);
    }

    @Override
    public void bind(Object... args)
    {
        super.bind(args);
        // super.bind has set mLight by now, so the slider jumps straight to the light's intensity
        // without animating.
        mLightDimmer.setValue(mLight.getIntensity());
        addContentDescription(mLightDimmer, mFragment);
    }

    @Override
    protected void nameClicked()
    {
        // A running animation is cancelled before toggling so the slider does not keep heading
        // toward an earlier target.
        if(mLightDimmer.isAnimating())
        {
            mLightDimmer.cancelAnimation();
        }

        super.nameClicked();
    }

    @Override
    public void onLightUpdate(boolean lightOn)
    {
        // The light is read when the posted task runs, so the slider animates to the intensity at
        // that moment rather than at callback time.
        Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(mLight != null)
                {
                    mLightDimmer.animate(new C4SliderView.AnimateValue()
                            .toValue(mLight.getIntensity()).fromUser(false));
                }
            }
        });
    }
}
