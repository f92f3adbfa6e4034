/*
 * Asks the user whether to try an advanced connection, using a non-cancellable dialog with yes and
 * no buttons. Yes is reported as a positive click and no as a negative click, each carrying
 * REQUEST_CODE, to the listener that SimpleDialogFragment supplies. The dialog dismisses itself
 * after either button. The static show method adds a new instance under TAG, and getDialog returns
 * that instance or null.
 */
package com.galdetix.app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4Dialog.C4DialogListener;
import com.galdetix.android.ui.dialog.C4Dialog.C4SimpleDialogBuilder;
import com.galdetix.android.ui.dialog.SimpleDialogFragment;
import com.galdetix.android.ui.dialog.SimpleDialogListener;
import com.galdetix.app.R;

/**
 *	A dialog that gives the user an opportunity to try an advanced connect to their system
 */
public class SystemYesNoDialog extends SimpleDialogFragment
{
	/**
	 * Differs from the codes of the retry and save dialogs, so one listener can handle all three.
	 */
	public static final int REQUEST_CODE = 722;
	public static String TAG = "SystemYesNoDialog";
	
	/**
	 * A fragment found under TAG is cast to this class, so the tag must stay unique to it.
	 */
	public static SystemYesNoDialog getDialog(FragmentActivity activity) 
	{
		FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG);
		if(fragment != null)
		{
			return (SystemYesNoDialog)fragment;
		}
		return null;
	}
	
	public static void show(FragmentActivity activity)
	{
		SystemYesNoDialog dialog = new SystemYesNoDialog();
		dialog.show(activity.getSupportFragmentManager(), TAG);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		C4SimpleDialogBuilder builder = new C4Dialog.C4SimpleDialogBuilder(getActivity());
		// Unlike the retry dialog there is no neutral button. With cancelling off, yes or no is
		// the way this code closes it.
		builder.setIcon(R.drawable.act_ico_systems_up).setCancellable(false)
			.setTitle(getString(R.string.home_troubleshoot_title))
			.setMessage(R.string.home_advanced_system_message)
			.setPositiveButton(getString(R.string.com_yes), new C4DialogListener()
			{
				@Override
				public void onClick(Dialog dialog, View v) 
				{
					SimpleDialogListener listener = getDialogListener();
					if(listener != null)
					{
						listener.onPositiveButtonClicked(REQUEST_CODE);
					}
					// Dismisses even when no listener is set, so in that case the choice is simply
					// dropped.
					dismiss();
				}
				
			})
			.setNegativeButton(getString(R.string.com_no), new C4DialogListener()
			{
				@Override
				public void onClick(Dialog dialog, View v) 
				{
					SimpleDialogListener listener = getDialogListener();
					if(listener != null)
					{
						listener.onNegativeButtonClicked(REQUEST_CODE);
					}
					dismiss();
				}
				
			});
		
		return builder.create();
	}
}
