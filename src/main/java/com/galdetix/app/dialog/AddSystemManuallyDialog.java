/*
 * Asks the user to type a system's IP address by hand. Next keeps the dialog open until the field
 * is non-empty, then dismisses and gives the text to the hosting SystemAddActivity through
 * onSystemFound. Cancel dismisses and shows SystemSaveDialog instead. Both buttons cast
 * getActivity to SystemAddActivity, so the dialog must be hosted by that activity.
 */
package com.galdetix.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.SimpleDialogFragment;
import com.galdetix.app.R;
import com.galdetix.app.activity.SystemAddActivity;

public class AddSystemManuallyDialog  extends SimpleDialogFragment
{
	
	public static final String TAG = "AddSystemManuallyDialog";
	/**
	 * Set in onCreateDialog, so isValid can only run after the dialog is built.
	 */
	private TextView mIpAddress;

	public static AddSystemManuallyDialog getDialog(FragmentActivity a)
	{
		FragmentManager fm = a.getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(TAG);
		if (f != null)
			return ((AddSystemManuallyDialog) f);
		
		return null;
	}
	
	/**
	 * Empty or null text moves focus to the field and shows an error on it, then returns false so
	 * the Next handler leaves the dialog open.
	 */
	private boolean isValid()
	{
		boolean ret = (TextUtils.isEmpty(mIpAddress.getText()) == false);
		if (!ret)
		{
			mIpAddress.requestFocus();
			mIpAddress.setError(getString(R.string.home_error_no_ipaddress));			
		}
		return ret;
	}
	
	public static void show(FragmentActivity a)
	{
		AddSystemManuallyDialog f = new AddSystemManuallyDialog();
		f.show(a.getSupportFragmentManager(), TAG);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		
		// Toggles the soft keyboard with SHOW_FORCED so it is up for typing the address as soon as
		// the dialog opens.
		InputMethodManager imeMgr = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imeMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		LinearLayout addSystemManual = (LinearLayout) inflater.inflate(R.layout.home_fragment_system_manual, null);
		
		C4Dialog.C4DialogBuilder b = new C4Dialog.C4DialogBuilder(getActivity(), addSystemManual);    
		b.setTitle(getString(R.string.home_add_new_system))
			.setCancellable(false)
			.setIcon(R.drawable.act_ico_systems_up)
			.setPositiveButton(getString(R.string.com_next),new C4Dialog.C4DialogListener()
				{
					@Override
					public void onClick(Dialog dialog, View view)
					{
						SystemAddActivity a = (SystemAddActivity)getActivity();
						if (isValid())
						{
							// Dismissed before onSystemFound runs, so the activity continues
							// without this dialog on top.
							dismiss();
							a.onSystemFound(mIpAddress.getText().toString());
						}
					}
				})
			.setNegativeButton(getString(R.string.com_cancel), new C4Dialog.C4DialogListener()
				{
					@Override
					public void onClick(Dialog dialog, View view)
					{
						SystemAddActivity a = (SystemAddActivity)getActivity();
						dismiss();
						SystemSaveDialog.show(a);
					}				
				});  
		
		// Looked up after the builder is set up but before create returns, so it is assigned
		// before any button can be clicked.
		mIpAddress = (TextView) addSystemManual.findViewById(R.id.ip_address);
		return b.create();
	}

}
