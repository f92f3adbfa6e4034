/*
 * Shows an ErrorMessage (title, message, HTTP status and sub code) in a dialog with one OK button,
 * then sends the user on based on those codes. show passes the system, the message and two flags
 * in arguments, which onCreate reads back into fields before onCreateDialog uses them.
 * getDisplayMessage builds the text, adding the Wi-Fi SSID for some sub codes and an optional code
 * suffix. On OK, goToOperation chooses between a finish-setup screen for a system with an auth
 * token and the systems list; with no system, the host activity is finished instead.
 */
package com.galdetix.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import org.apache.http.HttpStatus;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.SimpleDialogFragment;
import com.galdetix.app.R;
import com.galdetix.commonui.dialog.ErrorMessage;
import com.galdetix.director.Control4System;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.util.Ln;

//Displays error messages, and goes to the system page after pressing ok
public class ErrorMessagesDialog extends SimpleDialogFragment
{
	public static final String TAG = "ErrorMessagesDialog";
	private static final String ERROR_MESSAGE = "error_message";
	private static final String CANCELABLE = "cancelable";
	private static final String SHOW_ERROR_CODES = "show_error_codes";
	/**
	 * Null when show was given no system; that sends OK to the finish-activity path instead of
	 * goToOperation.
	 */
	private Control4System mSystem;
	private ErrorMessage mMessage;
	private boolean mCancelable = false;
	private boolean mShowErrorCodes = false;
	
	public static ErrorMessagesDialog getDialog(FragmentActivity a)
	{
		FragmentManager fm = a.getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(TAG);
		if (f != null)
			return ((ErrorMessagesDialog) f);
		
		return null;
	}
	
	/**
	 * Does nothing if no dialog is showing under TAG.
	 */
	public static void hide(FragmentActivity a)
	{
		ErrorMessagesDialog d = getDialog(a);
		if (d != null)
			d.dismiss();
	}
	
	/**
	 * Defaults to a dialog that can't be cancelled and that shows the status codes.
	 */
	public static void show(FragmentActivity a, Control4System system, ErrorMessage error)
	{
		show(a, system, error, false, true);
	}
	
	public static void show(FragmentActivity a, Control4System system, ErrorMessage message, boolean cancelable, boolean displayErrorCodes)
    {
	    FragmentManager fm = a.getSupportFragmentManager();
        // Any old instance is removed in the same transaction that adds the new one, so only one
        // is ever under TAG.
        FragmentTransaction t = fm.beginTransaction();
		ErrorMessagesDialog d = getDialog(a);
		if (d != null)
			t.remove(d);
		
		Bundle arguments = new Bundle();
		arguments.putParcelable("com.galdetix.director.extra.SYSTEM", system);
		arguments.putParcelable(ERROR_MESSAGE, message);
		arguments.putBoolean(CANCELABLE, cancelable);
		arguments.putBoolean(SHOW_ERROR_CODES, displayErrorCodes);
		d = new ErrorMessagesDialog();
		d.setArguments(arguments);
		// Allowing state loss lets this be shown even after the activity has saved its state.
		d.showAllowingStateLoss(t, TAG);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// With no arguments the fields keep their defaults: null system and message, both flags
		// false.
		if (arguments != null)
		{
			mSystem = arguments.getParcelable("com.galdetix.director.extra.SYSTEM");
			mMessage = arguments.getParcelable(ERROR_MESSAGE);
			mCancelable = arguments.getBoolean(CANCELABLE);
			mShowErrorCodes = arguments.getBoolean(SHOW_ERROR_CODES);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		C4Dialog.C4SimpleDialogBuilder builder = new C4Dialog.C4SimpleDialogBuilder(getActivity());
		// The title is passed as a resource id, while the message id is resolved to a string first
		// so getDisplayMessage can format it.
		builder.setTitle(mMessage.getTitleId())
			.setCancellable(mCancelable)
			.setMessage(getDisplayMessage(getString(mMessage.getMessageId()), mMessage.getStatusCode(), mMessage.getSubCode()))
			.setPositiveButton(getString(R.string.com_ok),new C4Dialog.C4DialogListener()
				{
					@Override
					public void onClick(Dialog dialog, View view)
					{
						if(mSystem != null)
						{
							goToOperation(mMessage.getStatusCode(), mMessage.getSubCode());
						}
						else
						{
							//Not system specific, close activity hosting this Dialog.
							Activity activity = getActivity();
							if(activity != null)
								activity.finish();
						}
						// Dismiss runs after routing, so goToOperation still has the attached
						// activity when it calls startActivity.
						dismiss();
					}				
				});
		
		return builder.create();
	}
	
	private String getDisplayMessage(String displayMessage, int statusCode, int subCode)
	{
	    // wifi related sub codes put the current SSID into the message
	    if (subCode == -8 || subCode == -10)
	    {
	        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	        WifiInfo currentWifi = wifiManager.getConnectionInfo();
	        String ssid = currentWifi.getSSID();
	        if(ssid != null)
	            displayMessage = String.format(displayMessage, ssid.replace("\"", ""));
	        else
	            displayMessage = getString(R.string.com_no_wifi_no_ras_message);
	    }
	    
		// Only the listed statuses get a suffix; for example, 403 with sub code 5 gives "
		// (403.5)", but 403 with sub code -14 gives just " (403)".
		if(mShowErrorCodes)
		{
		    switch(statusCode)
		    {
		        case HttpStatus.SC_BAD_REQUEST:
		        case HttpStatus.SC_NOT_FOUND:
		        case HttpStatus.SC_REQUEST_TIMEOUT:
		        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
		        case HttpStatus.SC_UNAUTHORIZED:
		            displayMessage = displayMessage + " (" + statusCode + ")";
		            break;
		        case HttpStatus.SC_FORBIDDEN:
		            if(subCode > 0)
		                displayMessage = displayMessage + " (" + statusCode + "." + subCode + ")";
		            else
		                displayMessage = displayMessage + " (" + statusCode + ")";
		            break;
		        default:
		            break;
		    }
		}
		return displayMessage;
	}
	
	/**
	 * Routes on status then sub code; every path that doesn't start activity finish-setup goes to
	 * the systems page, except 401 without an auth token.
	 */
	private void goToOperation(int statusCode, int subCode)
    {
        Ln.d(TAG, "goToOperation");
        switch(statusCode)
        {
        case HttpStatus.SC_UNAUTHORIZED:
            // 401 with an auth token reopens finish setup asking for credentials; without a token
            // it breaks out and nothing is started, so OK only dismisses.
            if(mSystem != null && TextUtils.isEmpty(mSystem.getAuthToken()) == false)
            {
                Intent intent = new Intent("com.galdetix.ACTION_FINISH_SETUP", mSystem.toUri());
                intent.putExtra("com.galdetix.director.extra.SYSTEM", mSystem);
                intent.putExtra("com.galdetix.extras.CREDENTIALS", true);
                
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return;
            }
            break;
        case HttpStatus.SC_FORBIDDEN:
            //show the target system
            switch(subCode)
            {
            // -14 clears the task and flags the setup screen to show troubleshooting; without a
            // token it opens the systems list but doesn't finish the host activity, unlike
            // goToSystemsPage.
            case -14:
                if(mSystem != null && TextUtils.isEmpty(mSystem.getAuthToken()) == false)
                {
                    Intent intent = new Intent("com.galdetix.ACTION_FINISH_SETUP", mSystem.toUri());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("com.galdetix.director.extra.SYSTEM", mSystem);
                    intent.putExtra("com.galdetix.extras.CREDENTIALS", true);
                    intent.putExtra("show_troubleshoot", true);
                    startActivity(intent);
                }
                else
                    startActivity(new Intent(Intent.ACTION_VIEW, HomeControlContract.Systems.CONTENT_URI));
                break;
            // Same intent as the 401 case but it also clears the task; with no token it falls back
            // to the systems page.
            case -13:
            case 0:
                if(mSystem != null && TextUtils.isEmpty(mSystem.getAuthToken()) == false)
                {
                    Intent intent = new Intent("com.galdetix.ACTION_FINISH_SETUP", mSystem.toUri());
                    intent.putExtra("com.galdetix.director.extra.SYSTEM", mSystem);
                    intent.putExtra("com.galdetix.extras.CREDENTIALS", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    return;
                }
                goToSystemsPage();
                break;
            default:
                goToSystemsPage();
                break;
            }
            break;
        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
            goToSystemsPage();
            break;
        case HttpStatus.SC_NOT_FOUND:
        case HttpStatus.SC_REQUEST_TIMEOUT:
        default:
            goToSystemsPage();
            break;
        }
    }
	
	/**
	 * Grabs the activity before startActivity so it can be finished afterward; the new-task and
	 * clear flags start the systems list on a fresh task.
	 */
	private void goToSystemsPage()
	{
	    Activity a = getActivity();
        // show the systems page
        Intent intent = new Intent(Intent.ACTION_VIEW, HomeControlContract.Systems.CONTENT_URI);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        
        // clear the activity stack, so this does not show
        if (a != null){
        	a.finish();
        }
	}
}
