/*
 * An on/off row for a toggle-type pool aux button. bind sets the switch and LED from whether the
 * mode is ON. Clicks on the label, on the switch, or on the whole row when isOnScreen is true all
 * call checkedChanged, which toggles the button.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.View;
import android.widget.Switch;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.PoolControl;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.fragment.PoolExtrasFragment;

public class PoolExtraToggleViewHolder extends PoolExtraViewHolderBase
{
    private View mLabelLayoutView;
    private View mSwitchLayoutView;
    private Switch mToggleView;
    private boolean mIgnoreCheckedChanged = false;

    public PoolExtraToggleViewHolder(View view, PoolExtrasFragment fragment)
    {
        super(view,fragment);

    }

    /**
     * Toggles unless mIgnoreCheckedChanged is set, then always clears the flag, so at most one
     * call is skipped.
     */
    private void checkedChanged()
    {
        if (!mIgnoreCheckedChanged && mAuxButton != null)
        {
            mAuxButton.toggle();
        }

        mIgnoreCheckedChanged = false;
    }

    private final View.OnClickListener mNameClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            checkedChanged();
        }
    };

    private final View.OnClickListener mSwitchListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            checkedChanged();
        }
    };


    @Override
    public void bind(Object... args)
    {
        super.bind(args);

        boolean checked = mAuxButton.getMode() == PoolControl.PoolAuxModeState.ON;

        if(UiUtils.isOnScreen())
        {
            itemView.setOnClickListener(mSwitchListener);
        }


        this.mLabelLayoutView = itemView.findViewById(R.id.label);
        this.mLabelLayoutView.setTag(this);

        this.mLabelLayoutView.setOnClickListener(mNameClickListener);

        // This and mToggleView both look up R.id.light_switch, so they are the same view with the
        // same click listener.
        this.mSwitchLayoutView = itemView.findViewById(R.id.light_switch);
        this.mSwitchLayoutView.setOnClickListener(mSwitchListener);

        mIgnoreCheckedChanged = true;
        this.mToggleView = (Switch) itemView.findViewById(R.id.light_switch);
        // The switch and LED take their state from getMode on each bind, not from the click
        // itself.
        this.mToggleView.setChecked(checked);
        this.mIgnoreCheckedChanged = false;

        this.mToggleView.setOnClickListener(mSwitchListener);
        this.mToggleView.setTag(this);

        setLedOn(checked);
    }
}
