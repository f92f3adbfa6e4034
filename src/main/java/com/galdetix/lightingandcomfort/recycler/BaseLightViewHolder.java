/*
 * Shared base for list rows that show one light's name and an on/off LED. bind attaches the row to
 * a LightBridge, fills in the name and LED, and registers the row as that light's update listener.
 * Any light the row held before is unhooked first, so a recycled row follows only its current
 * light. Subclasses call nameClicked to toggle the light and setLedOn from any thread.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.data.LightBridge;
import com.galdetix.lightingandcomfort.fragment.LightsListFragmentBase;
import com.galdetix.lightingandcomfort.util.ViewHolderUtil;
import com.galdetix.util.ArgumentsUtil;

import roboguice.fragment.RoboFragment;

public abstract class BaseLightViewHolder extends LACFocusableViewHolder implements LightBridge.LightUpdateListener
{
    protected LightBridge mLight;
    /**
     * This value is read once, in the constructor, and handed to the focus-change listener; at
     * that point it is still false.
     */
    protected boolean moveInsideView = false;

    /**
     * Field initializers run after super(itemView), so itemView is already set when these lookups
     * happen.
     */
    private TextView mNameTextView = (TextView) itemView.findViewById(R.id.name);
    private ImageView mLedImageView = (ImageView) itemView.findViewById(R.id.led);
    protected View mNameTextFrame = itemView.findViewById(R.id.label);
    protected final RoboFragment mFragment;
    protected Activity mActivity;

    public BaseLightViewHolder(Activity activity, View itemView, RoboFragment frag)
    {
        super(itemView);

        mFragment = frag;
        mActivity = activity;

        itemView.setSoundEffectsEnabled(false);

        ViewHolderUtil.createOnFocusChangeListener(itemView, moveInsideView, BaseLightViewHolder.class, LightBridge.class, mFragment);

        setParentFocusable(false);
    }

    protected void addContentDescription(View view, RoboFragment rf)
    {
        // Joins the fragment's simple class name and the light name. For example, a fragment class
        // LightsFragment and a light Kitchen give LightsFragment_Kitchen. mLight must already be
        // bound or this dereference fails.
        view.setContentDescription(rf.getClass().getSimpleName() + "_" + mLight.getName());
    }

    @Override
    public void bind(Object... args)
    {
        // Expects a LightBridge followed by a LightsListFragmentBase; when ArgumentsUtil rejects
        // the arguments, the bind stops with an exception instead of leaving the row half-filled.
        if (!ArgumentsUtil.verifyArgs(true, args, LightBridge.class, LightsListFragmentBase.class))
        {
            throw new IllegalStateException("Invalid arguments: " + args);
        }

        // A recycled row still listens to the light it showed before; unhooking it stops that
        // light's updates from changing this row.
        if(mLight != null)
        {
            mLight.removeUpdateListener(this);
        }

        mLight = (LightBridge) args[0];
        LightsListFragmentBase fragment = (LightsListFragmentBase) args[1];

        setName(mLight.getName());
        setLedOn(mLight.isOn());

        mLight.addUpdateListener(this);

        addContentDescription(mNameTextFrame, fragment);

    }

    protected void nameClicked()
    {
        if(mLight != null)
        {
            mLight.toggleLight();
        }
    }

    public void setLedOn(final boolean on)
    {
        if (mLedImageView != null && mActivity != null)
        {
            // Light updates can come from other threads, so the LED change is posted to the UI
            // thread; it is skipped while the image view or activity is missing.
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mLedImageView.setSelected(on);
                }
            });
        }
    }

    public void setName(String name)
    {
        mNameTextView.setText(name);
    }
}
