/*
 * Lets the user pick a PIN lock timeout from six radio buttons and reports the choice through
 * IPinCodeTimeCallback. show() puts the starting minutes in the arguments and sets the callback as
 * a plain field. onCreate reads the minutes, onCreateDialog checks the matching button, and
 * onCheckedChanged keeps mTimeoutInMinutes in step until OK or Cancel passes the result to the
 * callback.
 */
package com.galdetix.app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.SimpleDialogFragment;
import com.galdetix.app.R;

public class SystemPinCodeLockTimeDialog extends SimpleDialogFragment implements RadioGroup.OnCheckedChangeListener{
	
	public interface IPinCodeTimeCallback{
		void TimeSelected(int minutes);
		void TimeSelectionCanceled();
	}
	
    public static final String TAG = "SystemPinCodeLockTimeDialog";

    /**
     * Equals the 5-minute fallback that both getIdByTime and onCheckedChanged use.
     */
    public static final int DEFAULT_TIMEOUT = 5;

    /**
     * Not kept in the arguments, so a recreated dialog has a null callback and its buttons only
     * dismiss.
     */
    private IPinCodeTimeCallback mCallback;
    private RadioGroup mRadioGroup;
    
    private int mTimeoutInMinutes;
    
    public static SystemPinCodeLockTimeDialog getDialog(FragmentActivity act) {
        Fragment f = act.getSupportFragmentManager().findFragmentByTag(TAG);
        if (f == null) return null;
        return (SystemPinCodeLockTimeDialog) f;
    }
    
    /**
     * Unlike getDialog, this does not check for an existing dialog, so every call adds a new one.
     */
    public static void show(FragmentActivity act, int timeoutInMinutes, IPinCodeTimeCallback callback){
    	
    	Bundle args = new Bundle();
    	
    	args.putInt("timeout", timeoutInMinutes);
    	
    	SystemPinCodeLockTimeDialog dialog = new SystemPinCodeLockTimeDialog();
    	dialog.mCallback = callback;
    	dialog.setArguments(args);
    	dialog.show(act.getSupportFragmentManager(), TAG);	
    }
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Converts the checked button back to minutes: rb1 to rb6 give 0, 1, 5, 15, 60 and 240;
        // any other id gives 5.
        switch(checkedId) {
            case R.id.rb1:
                mTimeoutInMinutes = 0;
                break;
            case R.id.rb2:
            	mTimeoutInMinutes = 1;
                break;
            case R.id.rb3:
            	mTimeoutInMinutes = 5;
            	break;
            case R.id.rb4:
            	mTimeoutInMinutes = 15;
            	break;
            case R.id.rb5:
            	mTimeoutInMinutes = 60;
            	break;
            case R.id.rb6:
            	mTimeoutInMinutes = 240;
            	break;
            default:
            	mTimeoutInMinutes = 5;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle args =  getArguments();
        if(args != null){
        	// A bundle without the key yields 0, which selects rb1.
        	mTimeoutInMinutes = args.getInt("timeout");
        }
    }
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // this view is just a container for the radio group
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.home_dialog_pin_timeout, null);
        mRadioGroup = (RadioGroup) layout.findViewById(R.id.rg);
        
        // The listener is attached before the initial check, so that check also runs through
        // onCheckedChanged and normalizes the value: a starting 7 maps to rb3, and
        // mTimeoutInMinutes becomes 5.
        mRadioGroup.setOnCheckedChangeListener(this);
        
        mRadioGroup.check(getIdByTime(mTimeoutInMinutes));
        
        C4Dialog.C4DialogBuilder builder = new C4Dialog.C4DialogBuilder(getActivity(), layout);
        // Not cancellable, so OK and Cancel are the only ways to close it, and each notifies the
        // callback if one is set.
        builder.setTitle(getString(R.string.com_pincode_setting_time_dialog_title)).setCancellable(false)
                .setPositiveButton(getString(R.string.com_ok), new C4Dialog.C4DialogListener() {

                    @Override
                    public void onClick(Dialog dialog, View view) {
                    	
                    	if(mCallback!= null){
                    		mCallback.TimeSelected(mTimeoutInMinutes);
                    	}                	

                        dismiss();
                    }
                }).setNegativeButton(getString(R.string.com_cancel), new C4Dialog.C4DialogListener() {

                    @Override
                    public void onClick(Dialog dialog, View view) {
                    	if(mCallback != null){
                    		mCallback.TimeSelectionCanceled();
                    	}
                        dismiss();
                    }
                });

        return builder.create();
    }
    
    /**
     * The inverse of onCheckedChanged; any value not in the list, such as 30, selects rb3.
     */
    public int getIdByTime(int timeoutInMinutes) {
    	switch(timeoutInMinutes) {
        case 0:
            return R.id.rb1;
        case 1:
            return R.id.rb2;
        case 5:
            return R.id.rb3;
        case 15:
            return R.id.rb4;
        case 60:
            return R.id.rb5;
        case 240:
            return R.id.rb6;
        default:
            return R.id.rb3;
    	}
    }
}
