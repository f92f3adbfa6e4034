/*
 * Base row holder for thermostat extras. The constructor stores the activity and thermostat for
 * subclasses, mutes click sounds and installs focus handling through ViewHolderUtil. bind only
 * records the DirectorExtras.ExtraObject, leaving its display to subclasses.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.View;

import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.fragment.ThermostatExtrasFragment;
import com.galdetix.lightingandcomfort.util.ViewHolderUtil;
import com.galdetix.util.ArgumentsUtil;

public abstract class ThermostatExtraBaseViewHolder extends LACFocusableViewHolder {
	protected ThermostatActivity mActivity = null;
	protected Thermostat mThermostat = null;	
	/**
	 * Always false when handed to createOnFocusChangeListener, since the constructor reads it
	 * before anything can change it.
	 */
	private boolean moveInsideView = false;
	protected DirectorExtras.ExtraObject mExtraObject = null;

	public ThermostatExtraBaseViewHolder(final View itemView, int position, final ThermostatActivity activity, final Thermostat thermostat, final ThermostatExtrasFragment fragment) {
		super(itemView);
		this.mActivity = activity;
		this.mThermostat = thermostat;
		itemView.setSoundEffectsEnabled(false);
		ViewHolderUtil.createOnFocusChangeListener(itemView, moveInsideView, ThermostatExtraBaseViewHolder.class, DirectorExtras.ExtraObject.class, fragment);
	}

	@Override
	public void setViewAsLoading() {
	}

	@Override
	public void bind(Object... args) {
		// Wrong arguments are ignored silently, and the previous mExtraObject stays.
		if (!ArgumentsUtil.verifyArgs(args, DirectorExtras.ExtraObject.class)) {
			return;
		}

		mExtraObject = (DirectorExtras.ExtraObject) args[0];
	}
}
