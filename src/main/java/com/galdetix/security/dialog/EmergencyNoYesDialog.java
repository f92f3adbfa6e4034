/*
 * Shows a Yes/No confirmation for an emergency, choosing icon and message by matching the
 * emergency name against the fire, medical, police and panic labels, and reports the answer to an
 * EmergencyNoYesListener. Callers go through show(), which sets the listener, position and name
 * directly on a new fragment before initializeBuilder reads them. While open, the dialog listens
 * to the hosting SecurityPanelActivity's partition and runs a 30-second GenericTimer. Timer expiry
 * or a change in the partition's state closes it, touches on the body restart the timer, and
 * onDismiss reports onNo.
 */
package com.galdetix.security.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.commonui.util.GenericTimer;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.activity.SecurityPanelActivity;

import java.util.concurrent.TimeUnit;

public class EmergencyNoYesDialog extends C4ThemedDialogFragment implements SecurityPanelActivity.PartitionChangeListener, GenericTimer.GenericTimerListeners{
	public static final String TAG = "EmergencyNoYesDialog";
	
    /**
     * Index handed back unchanged through onYes so the caller can tell which emergency entry was
     * confirmed.
     */
    private int mPosition;
	private String mName;
	private EmergencyNoYesListener mEmergencyNoYesListener;
	private SecuritySystem mSecuritySystem;
	/**
	 * State string captured when the builder is initialized; onPartitionUpdate compares the
	 * partition's live state against it.
	 */
	private String mCurrentState = "";
	
	private GenericTimer mTimer = null;
	private int mDismissTime = 30; // in seconds
	
	@Override
	protected void initializeBuilder() {
		SecurityPanelActivity security = (SecurityPanelActivity) getActivity();
		View body = View.inflate(security, R.layout.emergency_fragment_message, null);
		TextView message = (TextView) body.findViewById(R.id.message);		
		ImageView im = (ImageView)body.findViewById(R.id.image);
		// Matching is case-insensitive against localized labels, so a name like "FIRE" matches a
		// "Fire" label; a name matching none of the four gets the generic message and the
		// btngrid_ipcamera image.
		if (mName.equalsIgnoreCase(getString(R.string.sec_emergency_fire))){
			im.setImageResource(R.drawable.ico_sec_eme_fire_lg);
			message.setText(R.string.sec_emergency_fire_message);
		} else if (mName.equalsIgnoreCase(getString(R.string.sec_emergency_medical))){
			im.setImageResource(R.drawable.ico_sec_eme_medical_lg);
			message.setText(R.string.sec_emergency_medical_message);
		} else if (mName.equalsIgnoreCase(getString(R.string.sec_emergency_police))){
			im.setImageResource(R.drawable.ico_sec_eme_police_lg);
			message.setText(R.string.sec_emergency_police_message);
		} else if (mName.equalsIgnoreCase(getString(R.string.sec_emergency_panic))){
			im.setImageResource(R.drawable.ico_sec_eme_panic_lg);
			message.setText(R.string.sec_emergency_panic_message);
		} else {
			im.setImageResource(R.drawable.btngrid_ipcamera);
			message.setText(R.string.sec_emergency_generic_message);
		}

		builder = new C4Dialog.C4DialogBuilder(getActivity(), body);
		builder		
			.setIcon(R.drawable.act_ico_systems_up)
			.setNegativeTitle(R.string.com_no)
			.setNegativeListener(new C4Dialog.C4DialogListener() {
				@Override
				public void onClick(Dialog dialog, View v) {
					mEmergencyNoYesListener.onNo();
					dialog.dismiss();
				}
			})
			.setPositiveTitle(R.string.com_yes)
			.setPositiveListener(new C4Dialog.C4DialogListener() {
				@Override
				public void onClick(Dialog dialog, View v) {
					mEmergencyNoYesListener.onYes(mPosition);
					dialog.dismiss();
				}
			});

		final SecurityPanelActivity activity = (SecurityPanelActivity) getActivity();
 		mSecuritySystem = activity.getPartition();
		// Snapshot for later comparison: if the state reads X here and a later update reports Y,
		// onPartitionUpdate closes the dialog.
		mCurrentState = mSecuritySystem.getCurrentState();
		// Paired with the removal in onDismiss so the activity stops calling into a closed dialog.
		activity.addPartitionChangeListener(this);
		body.setOnTouchListener(mOnTouchListener);
		
		// mTimer must be set here because the touch listener and onDismiss both call into it.
		mTimer = GenericTimer.start(mDismissTime, TimeUnit.SECONDS, this);

		// When UiUtils.isOnScreen() is true, initial focus goes to the No button.
		if(UiUtils.isOnScreen())
		{
			((C4Dialog.C4DialogBuilder)builder).setFocusTo(C4Dialog.DIALOG_BUTTON.NEGATIVE);
		}
	}
	
	/**
	 * Creates the fragment and fills in its fields before showing it under TAG; initializeBuilder
	 * reads these values later.
	 */
	static public void show(FragmentManager manager, EmergencyNoYesListener listener, int position, String emergency) {
		EmergencyNoYesDialog fragment = new EmergencyNoYesDialog();
		fragment.mEmergencyNoYesListener = listener;
		fragment.mPosition = position;
		fragment.mName = emergency;
		
		fragment.show(manager, EmergencyNoYesDialog.TAG);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mName, mPosition and the listener, which are not stored in
		// a Bundle and would otherwise be lost if the fragment were recreated.
		setRetainInstance(true);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		// The activity can already be gone during teardown, so listener removal is guarded.
		SecurityPanelActivity activity = (SecurityPanelActivity)getActivity();
		if(activity != null)
		{
			activity.removePartitionChangeListener(this);
		}
		
		mTimer.dismiss();
		
		// Dismissing the dialog is treated as a no press
		mEmergencyNoYesListener.onNo();
		
		super.onDismiss(dialog);
	}
	
	// Any touch on the dialog body restarts the dismiss timer
	private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mTimer.restart();
			// Returning true consumes the touch, so the body's own touch handling does not run.
			return true;
		}
	};
	/**
	 * onYes receives the position given to show(); onNo is called from the No button and from
	 * onDismiss.
	 */
	public interface EmergencyNoYesListener {
		public void onYes(int pos);
		public void onNo();
	}

	@Override
	public void onDone() {
		// Called when the dismiss timer runs out
		dismiss();
	}

	@Override
	public void onPartitionChange(SecuritySystem partition) {
		// We're not interested in partition changes
	}

	@Override
	public void onPartitionSelected(SecuritySystem partition) {
		// We're not interested in partition changes
	}

	@Override
	public void onPartitionUpdate() {
		// Something about our selected partition has been updated, let's see if our state has changed
		if (!TextUtils.equals(mSecuritySystem.getCurrentState(), mCurrentState)){
			dismiss();
		}
	}

}
