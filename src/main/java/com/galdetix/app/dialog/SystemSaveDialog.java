/*
 * Shows a non-cancellable message about saving the built system, with a single OK button. Clicking
 * OK passes REQUEST_CODE to the listener from SimpleDialogFragment, when one is set, and then
 * dismisses the dialog. The static show method adds a new instance under TAG, which getDialog uses
 * to look up the shown instance.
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
 *	A dialog to inform the user about saving their built system
 */
public class SystemSaveDialog extends SimpleDialogFragment
{
	public static final String TAG = "SystemSaveDialog";
	/**
	 * Sets this dialog's positive click apart from other dialogs that report to the same listener.
	 */
	public static final int REQUEST_CODE = 186;
	
	/**
	 * Null when no fragment is registered under TAG. A fragment found there is cast to this class.
	 */
	public static SystemSaveDialog getDialog(FragmentActivity activity) 
	{
		FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG);
		if(fragment != null)
		{
			return (SystemSaveDialog)fragment;
		}
		return null;
	}
	
	public static void show(FragmentActivity activity)
	{
		SystemSaveDialog dialog = new SystemSaveDialog();
		dialog.show(activity.getSupportFragmentManager(), TAG);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		C4SimpleDialogBuilder builder = new C4Dialog.C4SimpleDialogBuilder(getActivity());
		builder.setTitle(getString(R.string.home_save_system_title))
			.setCancellable(false)
			.setIcon(R.drawable.act_ico_systems_up)
			.setMessage(R.string.home_save_system_message)
			.setPositiveButton(getString(R.string.com_ok), new C4DialogListener() 
			{
				@Override
				public void onClick(Dialog dialog, View v) 
				{
					SimpleDialogListener listener = getDialogListener();
					if(listener != null)
					{
						listener.onPositiveButtonClicked(REQUEST_CODE);
					}
					// Runs after the callback whether or not a listener exists. Without a listener
					// the click only closes the dialog.
					dismiss();
				}
			});
		return builder.create();
	}
}
