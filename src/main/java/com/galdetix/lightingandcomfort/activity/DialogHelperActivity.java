/*
 * Hosts a LightingDialog fragment in a plain activity. The fragment is added under the tag
 * "lighting_dialog" only when the fragment manager holds none, so a recreated activity reuses the
 * restored fragment instead of adding a second one.
 */
package com.galdetix.lightingandcomfort.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.galdetix.commonui.activity.C4BaseActivity;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.fragment.LightingDialog;

public class DialogHelperActivity extends C4BaseActivity 
{
	public LightingDialog getLightingDialog()
	{
		// The fragment is found by the same tag that onCreate uses when adding it, and the result
		// is null when none is present.
		return (LightingDialog) getSupportFragmentManager().findFragmentByTag("lighting_dialog");
	}
	
	public Navigator getNavigator()
	{
		// The navigator is read from the hosted dialog, so it depends on that fragment being
		// present.
		return getLightingDialog().getNavigator();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_dialog_helper);
		
		if (getLightingDialog() == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
	
			Fragment lightingDialog = new LightingDialog();
			transaction.add(R.id.top_frame, lightingDialog, "lighting_dialog");
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	 	 	transaction.commit();
		}
	}
}
