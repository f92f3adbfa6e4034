/*
 * Warns that a system's certificate common name doesn't match and offers only OK, with no cancel.
 * show stores the system in the fragment arguments, and onCreateDialog reads it back from there.
 * onAttach keeps the host activity as the listener when it implements CommonNameListener. OK
 * dismisses first and then passes the system to onOk.
 */
package com.galdetix.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ProgressDialogBuilder;
import com.galdetix.android.ui.dialog.SimpleDialogFragment;
import com.galdetix.app.R;
import com.galdetix.director.Control4System;

public class SystemCommonNameDialog extends SimpleDialogFragment
{
	public static String TAG = "SystemCommonNameDialog";
	

	public static SystemCommonNameDialog getDialog(FragmentActivity a)
	{
		FragmentManager fm = a.getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(TAG);
		if (f != null)
			return ((SystemCommonNameDialog) f);
		
		return null;
	}
	
    public static void show(FragmentActivity a, Control4System system)
	{
	    SystemCommonNameDialog dialog = new SystemCommonNameDialog();
	    // The system is held in arguments, so a fragment rebuilt after rotation still has it.
	    Bundle args = new Bundle();
	    args.putParcelable("com.galdetix.director.extra.SYSTEM", system);
	    dialog.setArguments(args);
	    dialog.show(a.getSupportFragmentManager(), TAG);
	}
    
    /**
     * Null when the host activity doesn't implement CommonNameListener; OK then only dismisses.
     */
    private CommonNameListener mListener;
    private Control4System mSystem;
    public interface CommonNameListener
    {
        public void onOk(Control4System system);
    }
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if(activity instanceof CommonNameListener)
            mListener = (CommonNameListener)activity;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
	{	
        // Expects the arguments that show sets; an instance created without them has no system to
        // read.
        mSystem = getArguments().getParcelable("com.galdetix.director.extra.SYSTEM");
        C4ProgressDialogBuilder builder = new C4ProgressDialogBuilder(getActivity());
		builder.setIcon(R.drawable.act_ico_systems_up)
			.setCancellable(false)
			.setTitle(getString(R.string.com_common_name_mismatch_title))
			.setMessage(R.string.com_common_name_mismatch_message)
			.setPositiveButton(getString(R.string.com_ok), new C4Dialog.C4DialogListener()
			{
				
				@Override
				public void onClick(Dialog dialog, View view)
				{
					// Dismissed before the callback so the listener can show other UI without this
					// dialog on top.
					dismiss();
					if(mListener != null)
					{
					    mListener.onOk(mSystem);
					}
				}
				
			});
		return builder.create();
	}
}
