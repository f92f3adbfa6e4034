/*
 * Shows an alert, which the back key cannot close, only when NetUtils reports no internet
 * connection. Its settings button opens the Wi-Fi settings screen, and its second button's label
 * is picked from a display value. The static show method checks connectivity first. Only when the
 * device is offline does it put the display value into the arguments bundle and show the fragment
 * under TAG. onCreate reads that value back and onCreateDialog uses it to label the second button.
 * Each button passes REQUEST_CODE to the dialog listener, if one is set, and then dismisses the
 * dialog.
 */
package com.galdetix.commonui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.SimpleDialogFragment;
import com.galdetix.android.ui.dialog.SimpleDialogListener;
import com.galdetix.commonui.R;
import com.galdetix.corelib.net.NetUtils;

public class NoInternetConnectionDialog extends SimpleDialogFragment
{
	/**
	 * Exactly one of these values is expected, because getNegativeButtonResource matches it with a
	 * switch; combining them, as 1 | 2 = 3, falls to the default case.
	 */
	public static final int SHOW_OK = 0;
	public static final int SHOW_CANCEL = 1;
	public static final int SHOW_RETRY = 2;
	/**
	 * Fragment-manager tag shared by show and dismissIfShown to find the instance on screen.
	 */
	public static String TAG = "NoInternetConnectionDialog";
	/**
	 * Passed to both button callbacks so a host listening to several dialogs can tell this one
	 * apart.
	 */
	public static final int REQUEST_CODE = 787;

	/**
	 * Does nothing unless a fragment with TAG exists and is currently added; the removal is
	 * committed, not executed immediately.
	 */
	public static void dismissIfShown(FragmentManager fm)
	{
		Fragment frag = fm.findFragmentByTag(TAG);
		if (frag != null && frag.isAdded())
		{
			FragmentTransaction tran = fm.beginTransaction();
			tran.remove(frag);
			tran.commit();
		}
	}
	
	/**
	 * Example: SHOW_RETRY (2) returns the retry label, and any value outside 0–2 returns -1.
	 */
	private static int getNegativeButtonResource(int displayFlag)
	{
		switch(displayFlag)
		{
		case SHOW_OK:
			return R.string.com_ok;
		case SHOW_RETRY:
			return R.string.com_retry;
		case SHOW_CANCEL:
			return R.string.com_cancel;
		default:
			return -1;
		}
	}

	public static boolean show(FragmentActivity activity, int displayFlags)
	{
		return show(activity, displayFlags, true);
	}
	
	/**
	 * Returns true only when the dialog was shown, that is, when there is no connection; the
	 * two-argument overload passes true for hasCellData.
	 */
	public static boolean show(FragmentActivity activity, int displayFlags, boolean hasCellData)
	{
		boolean showing = !NetUtils.hasInternetConnection(activity, hasCellData);
		if (showing) {
			Bundle args = new Bundle();
			// Kept in the arguments rather than a field, so a fragment recreated by the system
			// restores it in onCreate.
			args.putInt("displayConfig", displayFlags);
	
			NoInternetConnectionDialog dlg = new NoInternetConnectionDialog();
			dlg.setArguments(args);
			dlg.showAllowingStateLoss(activity.getSupportFragmentManager(), TAG);
		}
		
		return showing;
	}
	
	
	/**
	 * Stays SHOW_OK when no arguments were set.
	 */
	private int mDisplayConfig = SHOW_OK;

	public NoInternetConnectionDialog()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		// A missing key makes getInt return 0, which is SHOW_OK.
		if (bundle != null)
			mDisplayConfig = bundle.getInt("displayConfig");
		
	}	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		C4Dialog.C4SimpleDialogBuilder builder = new C4Dialog.C4SimpleDialogBuilder(getActivity());

		builder.setIcon(R.drawable.ico_attention)
			.setTitle(getString(R.string.com_no_internet_connection_title))
			.setMessage(getString(R.string.com_no_internet_connection))
			.setCancellable(false)				
			.setPositiveButton(getString(R.string.com_settings),
				new C4Dialog.C4DialogListener() {
					@Override
					public void onClick(Dialog dialog, View v)
					{
						// The listener hears the click before the settings screen is launched and
						// the dialog dismissed.
						SimpleDialogListener listener = getDialogListener();
						if (listener != null)
							listener.onPositiveButtonClicked(REQUEST_CODE);
						
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						startActivity(intent);
						
						dismiss();
					}
				})
			.setNegativeButton(getNegativeButtonResource(mDisplayConfig),
				new C4Dialog.C4DialogListener() {
					@Override
					public void onClick(Dialog dialog, View v)
					{
						SimpleDialogListener listener = getDialogListener();
						if (listener != null)
							listener.onNegativeButtonClicked(REQUEST_CODE);
						
						dismiss();
					}
				});

		return builder.create();
	}
}
