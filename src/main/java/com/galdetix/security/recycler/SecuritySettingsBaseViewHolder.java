/*
 * Common base for settings rows. It stores the activity and partition and installs a focus-change
 * listener through ViewHolderUtil. On bind it keeps the ExtraObject that subclasses read, so
 * subclasses call super.bind first to make mExtraObject current before using it.
 */
package com.galdetix.security.recycler;

import android.view.View;

import com.galdetix.commonui.util.ViewHolderUtil;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.activity.SecurityPanelActivity;
import com.galdetix.security.fragment.SecuritySettingsFragment;
import com.galdetix.util.ArgumentsUtil;

public abstract class SecuritySettingsBaseViewHolder extends SecurityFocusableViewHolder
{
    protected SecurityPanelActivity mActivity = null;
    protected SecuritySystem mPartition = null;
    private boolean moveInsideView = false;
    protected DirectorExtras.ExtraObject mExtraObject = null;

    public SecuritySettingsBaseViewHolder(View itemView, int viewType, SecurityPanelActivity activity, SecuritySystem partition,SecuritySettingsFragment settingsFragment)
    {
        super(itemView);
        mActivity = activity;
        mPartition = partition;
        itemView.setSoundEffectsEnabled(false);
        ViewHolderUtil.createOnFocusChangeListener(itemView, moveInsideView, SecuritySettingsBaseViewHolder.class, DirectorExtras.ExtraObject.class, settingsFragment);
    }

    @Override
    public void setViewAsLoading() {}

    protected void addContentDescription(View view)
    {
        // Builds the description from the class name and the label, for example
        // "SecuritySettingsSwitchViewHolder_Chime". mExtraObject must already be set by bind, or
        // this throws NullPointerException.
        view.setContentDescription(getClass().getSimpleName() + "_" + mExtraObject.label);
    }

    @Override
    public void bind(Object... args)
    {
        // When the check fails, mExtraObject keeps whatever an earlier bind stored, which is null
        // on a fresh holder.
        if (!ArgumentsUtil.verifyArgs(args, DirectorExtras.ExtraObject.class))
            return;

        mExtraObject = (DirectorExtras.ExtraObject) args[0];
    }
}
