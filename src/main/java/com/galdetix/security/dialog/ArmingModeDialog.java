/*
 * Presents the partition's arm types as a list and arms the partition with the one the user taps.
 * initializeBuilder gets the SecuritySystem and its current state from the hosting
 * SecurityPanelActivity and registers for partition updates. It then fills the list and starts a
 * 30 second timer whose onDone closes the dialog. A tap either sends the arm command directly or,
 * when the system needs a code, opens KeypadDialog; in both cases this dialog then closes.
 * onDismiss removes the listener registration and stops the timer.
 */
package com.galdetix.security.dialog;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.commonui.util.GenericTimer;
import com.galdetix.director.data.HashIndex;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.activity.SecurityPanelActivity;
import com.galdetix.security.adapter.ArmingModeListAdapter;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ArmingModeDialog extends C4ThemedDialogFragment implements SecurityPanelActivity.PartitionChangeListener, GenericTimer.GenericTimerListeners
{
    public static final String TAG = "ArmingModeDialog";

    HashIndex<String, Integer> mArmingModeMap =  null;
    HashIndex<Integer, String> mPositions = null;
    private ArrayList<String> mLocalizedDisplayArray = null;

    private SecuritySystem mSecuritySystem;

    private String mCurrentState = "";

    private GenericTimer mTimer = null;
    private int mDismissTime = 30;// dismiss timeout in seconds

    // Restarts the dismiss timer on touch
    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            mTimer.restart();
            return true;
        }
    };

    /**
     * Copies the arm type strings into the display array in the order getArmTypes() returns them,
     * and records each one's row in mPositions. The display array must already exist, so this runs
     * only after initializeBuilder creates it.
     */
    private void addButtons()
    {
        int i = 0;
        
        List<String> armingModes = mSecuritySystem.getArmTypes();
        for (String mode : armingModes)
        {
        	mLocalizedDisplayArray.add(mode);
        	mPositions.put(i, mode);
        	i++;
        }
    }
    
    /**
     * Creates and shows the dialog under TAG; everything else is set up later in
     * initializeBuilder.
     */
    public static ArmingModeDialog show(FragmentManager fm)
    {
    	ArmingModeDialog dialog = new ArmingModeDialog();
    	dialog.show(fm, TAG);
    	return dialog;
    }
    
    @Override
    protected void initializeBuilder()
    {
		Ln.v(TAG, "initializeBuilder");

        // Inflate our custom content view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.arming_mode_dialog, null);
                	
        builder = new C4Dialog.C4DialogBuilder(getActivity(), contentView);
        ((C4Dialog.C4DialogBuilder) builder)
        	.setFocusTo(android.R.id.list)
        	.setTitle(R.string.sec_arming_mode_title);
        ListView lv = (ListView) contentView.findViewById(android.R.id.list);
        
        // The host is cast to SecurityPanelActivity, so any other host activity throws
        // ClassCastException. The state captured here is the baseline that onPartitionUpdate
        // compares against.
        SecurityPanelActivity activity = (SecurityPanelActivity) getActivity();
        if (activity != null)
        {
        	mSecuritySystem = activity.getPartition();
        	mCurrentState = mSecuritySystem.getCurrentState();
        	activity.addPartitionChangeListener(this);
        }
        
        mArmingModeMap = new HashIndex<String, Integer>();
        mPositions = new HashIndex<Integer, String>();
        mLocalizedDisplayArray = new ArrayList<String>();
        addButtons();
        String[] buttons = mLocalizedDisplayArray.toArray(new String[mLocalizedDisplayArray.size()]);
        lv.setAdapter(new ArmingModeListAdapter(getActivity(), buttons));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Restart timer bc they're using it.
				mTimer.restart();
				
				// The tapped position indexes a fresh getArmTypes() list. That lines up with the
				// rows because addButtons built them from the same list in the same order: for arm
				// types [A, B], tapping row 1 stores B in the static
				// SecurityPanelActivity._ArmMode.
				SecurityPanelActivity._ArmMode = mSecuritySystem.getArmTypes().get(position);
				// When no code is needed, the stored mode is sent at once with an empty code.
				// Otherwise only KeypadDialog is shown, and this dialog sends nothing itself.
				if (mSecuritySystem.isNeedCodeToArm())
				{
					KeypadDialog.show(getFragmentManager(), true);
				}
				else
				{
					mSecuritySystem.sendArm(SecurityPanelActivity._ArmMode, "", false);
				}
				
				dismiss();
			}
        });
        
        // Dismiss the dialog after mDismissTime seconds
 		mTimer = GenericTimer.start(mDismissTime, TimeUnit.SECONDS, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, and so its fields, across configuration changes instead of
        // recreating it.
        setRetainInstance(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        SecurityPanelActivity activity = (SecurityPanelActivity) getActivity();
        if (activity != null)
        {
            activity.removePartitionChangeListener(this);
        }
        // Stops the timer so its onDone no longer reaches this dialog once it has closed.
        mTimer.dismiss();
        super.onDismiss(dialog);
    }

    /**
     * Called by the timer started in initializeBuilder when it runs out without a restart.
     */
    @Override
    public void onDone()
    {
        dismiss();
    }

	@Override
	public void onPartitionChange(SecuritySystem securitySystem) {}
        

    @Override
    public void onPartitionSelected(SecuritySystem securitySystem) {}

    @Override
    public void onPartitionUpdate()
    {
        // TextUtils.equals treats two nulls as equal. Any other difference from the state captured
        // in initializeBuilder closes the list, so it never offers choices against a stale state.
        if (!TextUtils.equals(mSecuritySystem.getCurrentState(), mCurrentState))
        {
            dismiss();
        }
    }

}
