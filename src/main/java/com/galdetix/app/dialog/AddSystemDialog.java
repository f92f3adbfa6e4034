/*
 * Shows a non-cancellable dialog built from the add-new-system layout, with Next and Cancel
 * buttons. Each button reports REQUEST_CODE to the listener from getDialogListener, if there is
 * one, and then dismisses. show adds a new instance under TAG, and getDialog finds the showing one
 * by that same tag.
 */
package com.galdetix.app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.SimpleDialogFragment;
import com.galdetix.android.ui.dialog.SimpleDialogListener;
import com.galdetix.app.R;

public class AddSystemDialog extends SimpleDialogFragment
{
	public static final String TAG = "AddSystemDialog";
	public static final int REQUEST_CODE = 879;
	/**
	 * Returns null when no fragment with TAG is in the manager; the cast relies on TAG being used
	 * only by this class.
	 */
	public static AddSystemDialog getDialog(FragmentActivity a)
	{
		FragmentManager fm = a.getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(TAG);
		if (f != null)
			return ((AddSystemDialog) f);
		
		return null;
	}
	
	public static void show(FragmentActivity a)
	{
		AddSystemDialog f = new AddSystemDialog();
		f.show(a.getSupportFragmentManager(), TAG);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{				
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Inflated with no parent because the builder, not a container, takes the view.
		LinearLayout addSystemView = (LinearLayout) inflater.inflate(R.layout.home_fragment_add_new_system, null);
		
		C4Dialog.C4DialogBuilder b = new C4Dialog.C4DialogBuilder(getActivity(), addSystemView);    
		b.setTitle(getString(R.string.home_add_new_system))
			.setCancellable(false)
			.setIcon(R.drawable.act_ico_systems_up)
			.setPositiveButton(getString(R.string.com_next),new C4Dialog.C4DialogListener()
				{
					@Override
					public void onClick(Dialog dialog, View view)
					{
						// With no listener the click only dismisses, and REQUEST_CODE goes
						// nowhere.
						SimpleDialogListener listener = getDialogListener();
						if (listener != null)
							listener.onPositiveButtonClicked(REQUEST_CODE);
						// The listener is told first, so it runs while this fragment is still
						// attached.
						dismiss();
					}
				})
			.setNegativeButton(getString(R.string.com_cancel), new C4Dialog.C4DialogListener()
				{
					@Override
					public void onClick(Dialog dialog, View view)
					{
						SimpleDialogListener listener = getDialogListener();
						if (listener != null)
							listener.onNegativeButtonClicked(REQUEST_CODE);
						dismiss();
					}				
				});  
		
		return b.create();
	}
}
