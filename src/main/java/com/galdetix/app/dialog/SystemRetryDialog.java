/*
 * Shows a non-cancellable dialog with troubleshoot, retry and cancel buttons, and reports which
 * one was pressed to the listener from SimpleDialogFragment. The static show method adds a new
 * instance under TAG, and getDialog finds a shown instance by that same tag. Each button first
 * passes REQUEST_CODE to the listener, if there is one, and then dismisses the dialog. The host
 * therefore reacts through its listener callbacks rather than through this class.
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
import com.galdetix.android.ui.dialog.SimpleDialogFragment;
import com.galdetix.android.ui.dialog.SimpleDialogListener;
import com.galdetix.app.R;

/**
 *	A dialog to inform the user it was unable to contact their system and give them an opportunity to
 *	retry or troubleshoot
 */
public class SystemRetryDialog extends SimpleDialogFragment
{
	/**
	 * Sent with every button callback so that a listener shared by several dialogs can tell this
	 * one apart.
	 */
	public static final int REQUEST_CODE = 727;
	public static String TAG = "SystemRetryDialog";
	
	/**
	 * Returns null when nothing is registered under TAG. Whatever is found under that tag is cast
	 * to this class, so no other fragment type may use the tag.
	 */
	public static SystemRetryDialog getDialog(FragmentActivity activity) 
	{
		FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG);
		if(fragment != null)
		{
			return (SystemRetryDialog)fragment;
		}
		return null;
	}
	
	/**
	 * Each call creates a new instance, and nothing here checks getDialog first.
	 */
	public static void show(FragmentActivity activity)
	{
		SystemRetryDialog dialog = new SystemRetryDialog();
		dialog.show(activity.getSupportFragmentManager(), TAG);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		C4Dialog.C4SimpleDialogBuilder builder = new C4Dialog.C4SimpleDialogBuilder(getActivity());
		// Cancelling is turned off, which leaves the three buttons as the ways this code closes
		// the dialog.
		builder.setIcon(R.drawable.act_ico_systems_up).setCancellable(false)
			.setTitle(getString(R.string.home_system_not_found_title))
			.setMessage(R.string.home_add_system_advance_retry_message)
			.setPositiveButton(getString(R.string.home_troubleshoot), new C4DialogListener() 
			{
				@Override
				public void onClick(Dialog dialog, View v) 
				{
					SimpleDialogListener listener = getDialogListener();
					if(listener != null)
					{
						// Troubleshoot arrives at the listener as a positive click, retry as a
						// neutral click and cancel as a negative click.
						listener.onPositiveButtonClicked(REQUEST_CODE);
					}
					dismiss();
				}
			})
			.setNeutralButton(getString(R.string.com_retry), new C4DialogListener() 
			{	
				@Override
				public void onClick(Dialog dialog, View v) 
				{
					SimpleDialogListener listener = getDialogListener();
					if(listener != null)
					{
						listener.onNeutralButtonClicked(REQUEST_CODE);
					}
					dismiss();
				}
			})
			.setNegativeButton(getString(R.string.com_cancel), new C4DialogListener() 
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
