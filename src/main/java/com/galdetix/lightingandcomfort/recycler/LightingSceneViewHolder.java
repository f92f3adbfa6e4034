/*
 * Shows one lighting scene as a row with a name label, an activity indicator and, for ramp-capable
 * scenes, ramp-up and ramp-down buttons. bind stores the scene, wires the listeners, and sets
 * visibility, enabled state and focus order from it. notifySceneChanged later re-reads the stored
 * scene for the parts named in its change mask. Tapping the label toggles the scene, tapping a
 * ramp button ramps for one second, and holding one ramps from 500 ms until release.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.director.data.LightingScene;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.fragment.LightsListFragmentBase;
import com.galdetix.lightingandcomfort.util.ViewHolderUtil;
import com.galdetix.lightingandcomfort.widget.LightingSceneIndicator;
import com.galdetix.util.ArgumentsUtil;

import roboguice.fragment.RoboFragment;

public class LightingSceneViewHolder extends LACFocusableViewHolder
{

    protected boolean moveInsideView = false;

	private LightingScene mScene;

	private final Activity mActivity;

	private final LightingSceneIndicator mIndicatorDrawable;

	private final View mNameTextFrame;

	private final TextView mNameTextView;

	private final ImageButton mRampDownButton;

	private final ImageButton mRampUpButton;

	private final ImageView mIndicatorImage;

    /**
     * Set when a hold has started a ramp, and kept only if that touch ends with ACTION_UP. The
     * next ramp click sees it, skips its tap ramp and clears it. Both ramp buttons share this
     * flag.
     */
    private boolean isHandledByLongPress = false;

	public LightingSceneViewHolder(final Activity activity, final View view, final RoboFragment fragment)
    {
		super(view);

		// The activity must be non-null: its resources build the indicator drawable, and
		// notifySceneChanged posts through it.
		mIndicatorDrawable = new LightingSceneIndicator(activity.getResources());

		mNameTextFrame = itemView.findViewById(R.id.label);
		mNameTextView = (TextView) itemView.findViewById(R.id.name);
		mRampDownButton = (ImageButton)itemView.findViewById(R.id.lightingSceneRampDownButton);
		mRampUpButton = (ImageButton)itemView.findViewById(R.id.lightingSceneRampUpButton);
        mIndicatorImage = ((ImageView) itemView.findViewById(R.id.indicator));

        mIndicatorImage.setImageDrawable(mIndicatorDrawable);

        this.mActivity = activity;

        itemView.setSoundEffectsEnabled(false);

        ViewHolderUtil.createOnFocusChangeListener(itemView, moveInsideView, LightingSceneViewHolder.class, LightingScene.class, fragment);

	}

    /**
     * Ramp-down is disabled once the scene is fully off, and ramp-up likewise at fully on. Both
     * helpers read mScene, so bind must have run first.
     */
    private void updateRampDownState()
    {
        boolean bEnabled = !mScene.isFullOff();

        mRampDownButton.setEnabled(bEnabled);
    }

    private void updateRampUpState()
    {
        boolean bEnabled = !mScene.isFullOn();

        mRampUpButton.setEnabled(bEnabled);
    }


    /**
     * GONE removes the ramp buttons from layout for scenes that cannot ramp.
     */
    private void updateVisibility()
    {
        boolean boRampCapable = mScene.getRampCapable();
        mRampUpButton.setVisibility(boRampCapable ? View.VISIBLE : View.GONE);
        mRampDownButton.setVisibility(boRampCapable ? View.VISIBLE : View.GONE);

	}

    @Override
    public void bind(Object... args) {

        // If verifyArgs rejects the arguments, the holder is left unchanged. Otherwise args[0] is
        // the scene and args[1] the hosting fragment.
        if(!ArgumentsUtil.verifyArgs(true, args, LightingScene.class, LightsListFragmentBase.class)){
            return;
        }

        LightingScene lightingScene = (LightingScene) args[0];
        RoboFragment rootFragment = (RoboFragment) args[1];

        this.mScene = lightingScene;

        mNameTextFrame.setOnClickListener(mSceneClickListener);

        mNameTextView.setText(lightingScene.getName());
        // For example, fragment class LightsFragment and scene Evening give the content
        // description LightsFragment_Evening.
        final String focus_name = rootFragment.getClass().getSimpleName() + "_" + lightingScene.getName();
        mNameTextView.setContentDescription(focus_name);

        // Every bind creates new listeners, each with its own Handler, tap-ramp flag and hold
        // runnable.
        mRampDownButton.setOnTouchListener(new TouchListener(false));
        mRampDownButton.setOnClickListener(new RampClickListener(false));
        mRampDownButton.setVisibility(View.VISIBLE);


        mRampUpButton.setOnTouchListener(new TouchListener(true));
        mRampUpButton.setOnClickListener(new RampClickListener(true));
        mRampUpButton.setVisibility(View.VISIBLE);

        // These override the VISIBLE set above by deriving visibility and enabled state from the
        // scene. notifySceneChanged calls the same helpers.
        updateVisibility();
        updateRampUpState();
        updateRampDownState();

        mIndicatorDrawable.setActivated(mScene.getActive());

        this.clearFocusableViews();
        setParentFocusable(false);

        // The focus list is rebuilt on each bind, and the ramp buttons join it only when they are
        // shown.
        if(mScene.getRampCapable())
        {
            addFocusableViews(new View[] {mNameTextFrame,mRampUpButton, mRampDownButton});
        }
        else
        {
            addFocusableViews(new View[] {mNameTextFrame});
        }



    }

    /**
     * Each set bit schedules its own update through runOnUiThread, which runs at once on the UI
     * thread and is posted otherwise. For example, a mask of 6 (2 | 4) refreshes the indicator and
     * the button visibility. Bit value 1 and higher bits are ignored. Each update reads mScene
     * when it runs.
     */
    public void notifySceneChanged(int changeMask)
    {
        // scene active state changed
        if( (changeMask & 2) > 0 )
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {

                    if (mScene.getActive())
                    {
                        mIndicatorDrawable.activate();
                    }
                    else
                    {
                        mIndicatorDrawable.deactivate();
                    }

                }
            });
        }

        // ramp capability changed
        if( (changeMask & 4) > 0 )
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateVisibility();
                }
            });
        }


        // ability to ramp up changed
        if( (changeMask & 8) > 0 )
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateRampUpState();
                }
            });
        }

        // ability to ramp down changed
        if( (changeMask & 0x10) > 0 )
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateRampDownState();
                }
            });
        }

    }

    public void requestFocus() {
        itemView.requestFocus();
    }

    /**
     * Activating pulses the indicator first. Deactivating leaves the indicator alone; its on/off
     * look changes only through bind or notifySceneChanged.
     */
    public void toggleScene()
    {
        if (mScene.getActive())
        {
            mScene.deactivateScene();
        }
        else
        {
            mIndicatorDrawable.pulse();
            mScene.activateScene();
        }
    }


    private final View.OnClickListener mSceneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            toggleScene();
        }
    };

    private class TouchListener implements View.OnTouchListener
    {

        private final boolean isUp;
        private boolean isRamping = false;
        private Handler handler = new Handler();
        private Runnable rampRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                isRamping = true;
                isHandledByLongPress = true;

                if (isUp)
                {
                    mScene.rampSceneUp();
                }
                else
                {
                    mScene.rampSceneDown();
                }
            }
        };

        public TouchListener(boolean up)
        {
            isUp = up;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {

                    // A press held for 500 ms runs rampRunnable, which starts the ramp and marks
                    // it as a hold. Releasing earlier removes the runnable, so only the click's
                    // tap ramp happens.
                    handler.postDelayed(rampRunnable, 500);

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                {

                    // Release, cancel or an outside touch drops a pending hold and stops any ramp
                    // the hold began. Returning false leaves the event to the button's own
                    // handling, which produces the click on release.
                    handler.removeCallbacks(rampRunnable);

                    if (isRamping)
                    {
                        mScene.stopRampScene();
                    }


                    isRamping = false;
                    isHandledByLongPress &= event.getAction() == MotionEvent.ACTION_UP;

                    break;
                }
            }

            return false;

        }
    }

    /**
     * A tap starts ramping and stops it 1000 ms later. isRamping ignores further taps on this
     * button during that second, and the click that ends a hold is skipped but clears the shared
     * flag.
     */
    private class RampClickListener implements View.OnClickListener
    {
        private final boolean isUp;
        private boolean isRamping = false;
        private Handler handler = new Handler();

        RampClickListener(boolean up)
        {
            isUp = up;
        }

        @Override
        public void onClick(View v)
        {
            if (!isHandledByLongPress && !isRamping)
            {
                isRamping = true;

                if (isUp)
                {
                    mScene.rampSceneUp();
                }
                else
                {
                    mScene.rampSceneDown();
                }

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mScene.stopRampScene();
                        isRamping = false;
                    }
                }, 1000);


                Log.d("SLC", "A TAP");
            }

            isHandledByLongPress = false;
        }
    }
}
