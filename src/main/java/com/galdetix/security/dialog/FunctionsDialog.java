/*
 * Lists the functions of the hosting activity's current partition and, when one is tapped, sends
 * it to the partition with sendExecuteFunction and closes. The adapter and the click handler share
 * the mFunctionList array, so a clicked position indexes the function shown in that row. A
 * 30-second GenericTimer closes the dialog when it elapses, a change in the partition state
 * captured at setup closes it too, and a touch outside cancels it. Each path ends in onDismiss,
 * which unregisters the partition listener and stops the timer.
 */
package com.galdetix.security.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.commonui.util.GenericTimer;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.activity.SecurityPanelActivity;
import com.galdetix.security.adapter.FunctionsListAdapter;
import com.galdetix.util.Ln;

import java.util.concurrent.TimeUnit;

public class FunctionsDialog extends C4ThemedDialogFragment implements SecurityPanelActivity.PartitionChangeListener, GenericTimer.GenericTimerListeners{
	
	public static final String TAG = "FunctionsDialog";
	
	private SecuritySystem mSecuritySystem;
	private String mCurrentState = "";
	/**
	 * Array copy of the partition's functions; row positions in the list match its indices.
	 */
	private String[] mFunctionList;
	
	private GenericTimer mTimer = null;
	private int mDismissTime = 30; // in seconds

	// Restarts the dismiss timer without consuming the touch
	private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mTimer.restart();
			return false;
		}
	};

	/**
	 * Returns the shown fragment so the caller can keep a handle to it.
	 */
	public static FunctionsDialog show(FragmentManager manager) {
		FunctionsDialog fragmentDialog = new FunctionsDialog();
		fragmentDialog.show(manager, TAG);
		return fragmentDialog;
	}

	@Override
	protected void initializeBuilder() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View body = inflater.inflate(R.layout.functions_dialog, null);
		// Initial focus goes to the list view rather than to a dialog button.
		builder = new C4Dialog.C4DialogBuilder(getActivity(), body);
		((C4Dialog.C4DialogBuilder) builder)
				.setFocusTo(android.R.id.list)
				.setTitle(R.string.sec_functions_title);
		
		SecurityPanelActivity activity = (SecurityPanelActivity)getActivity();
		// Without a hosting activity setup stops here, leaving no partition, listener, list
		// contents or timer.
		if(activity == null)
		{
			return;
		}
		mSecuritySystem = activity.getPartition();

		mCurrentState = mSecuritySystem.getCurrentState();
		activity.addPartitionChangeListener(this);
		
 		// An empty function set gives an empty array and so an empty list.
 		mFunctionList = mSecuritySystem.getFunctions().toArray(new String[0]);

		ListView functionsList = (ListView) body.findViewById(android.R.id.list);
		functionsList.setAdapter(new FunctionsListAdapter(getActivity(), mFunctionList));

		functionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The restart comes before the send and dismiss; the dismiss then stops the timer
				// in onDismiss.
				mTimer.restart();
				mSecuritySystem.sendExecuteFunction(mFunctionList[position]);
				dismiss();
			}
		});
		
		mTimer = GenericTimer.start(mDismissTime, TimeUnit.SECONDS, this);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the partition, state snapshot and function array across
		// recreation.
		setRetainInstance(true);
	}

	// Override the onCreateDialog to cancel when touch outside
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Ln.v(TAG, "onCreateDialog");
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Cancelling by an outside touch also runs onDismiss, so cleanup still happens.
		dialog.setCanceledOnTouchOutside(true);
		
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		
		SecurityPanelActivity activity = (SecurityPanelActivity)getActivity();
		if(activity != null)
		{
			// The activity may already be gone, so listener removal is guarded.
			activity.removePartitionChangeListener(this);
		}
		
		mTimer.dismiss();
		
		super.onDismiss(dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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
