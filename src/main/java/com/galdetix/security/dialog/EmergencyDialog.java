/*
 * Keeps two parallel lists of the emergency types the partition reports, in the order Fire,
 * Medical, Police, Panic: fixed English names for the command and localized labels for display. A
 * tap hides this dialog, records the choice and shows EmergencyNoYesDialog, which calls back onYes
 * or onNo. onYes sends the emergency, closes the dialog and notifies the OnEmergencyListener. A
 * pending confirmation is restored from saved state or the activity's intent, and
 * initializeBuilder shows it again. The dialog also closes when a 30 second timer runs out or the
 * partition's state changes.
 */
package com.galdetix.security.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.activity.SecurityPanelActivity;
import com.galdetix.security.adapter.EmergencyListAdapter;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Lists the emergencies the partition supports and asks for confirmation before sending one.
 */
public class EmergencyDialog extends C4ThemedDialogFragment implements EmergencyNoYesDialog.EmergencyNoYesListener, SecurityPanelActivity.PartitionChangeListener, GenericTimer.GenericTimerListeners
{
	public static final String TAG = "EmergencyDialog";
	
    /**
     * Bundle and intent keys for the pending confirmation.
     */
    private static final String SHOW_CONFIRM_DIALOG = "show_confirm_dialog";
    private static final String CHOSEN_POSITION = "chosen_position";
    private static final String CHOSEN_NAME = "chosen_name";
    
    /**
     * Both lists are filled together in addButtons, so one index picks matching entries from each.
     */
    List<String> mNameList = null;
    List<String> mLocalizedList = null;
    private String mNameChosen = "";
    private SecuritySystem mSecuritySystem;
    
    private String mCurrentState = "";
    private int mPosition = 0;// position of the chosen emergency in the list
    private boolean mShowConfirmDialog = false;
    private GenericTimer mTimer = null;
    private int mDismissTime = 30;// dismiss timeout in seconds
    private OnEmergencyListener mListener;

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
     * Only supported types are added. For example, with fire unsupported and medical and police
     * supported, the lists become [Medical, Police], and row 1 maps to "Police" in onYes.
     */
    private void addButtons()
    {
    	if (mSecuritySystem.hasFire())
    	{
        	mNameList.add("Fire");
        	mLocalizedList.add(getResources().getString(R.string.sec_emergency_fire));
    	}
    	if (mSecuritySystem.hasMedical())
    	{
        	mNameList.add("Medical");
        	mLocalizedList.add(getResources().getString(R.string.sec_emergency_medical));
    	}
    	if (mSecuritySystem.hasPolice())
    	{
        	mNameList.add("Police");
        	mLocalizedList.add(getResources().getString(R.string.sec_emergency_police));
    	}
    	if (mSecuritySystem.hasPanic())
    	{
        	mNameList.add("Panic");
        	mLocalizedList.add(getResources().getString(R.string.sec_emergency_panic));
    	}
    }
    
    public static EmergencyDialog show(FragmentManager fm, OnEmergencyListener listener)
    {
    	EmergencyDialog dialog = new EmergencyDialog();
    	dialog.mListener = listener;
    	dialog.show(fm, TAG);
    	return dialog;
    }
    
    @Override
    protected void initializeBuilder()
    {
        // Inflate our custom content view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.emergency_dialog, null);
        
        builder = new C4Dialog.C4DialogBuilder(getActivity(), contentView);
        ((C4Dialog.C4DialogBuilder) builder)
    		.setFocusTo(android.R.id.list)
        	.setTitle(R.string.sec_emergency_title);
        
        SecurityPanelActivity activity = (SecurityPanelActivity) getActivity();
        if (activity != null)
        {
        	mSecuritySystem = activity.getPartition();
        	mCurrentState = mSecuritySystem.getCurrentState();
        	activity.addPartitionChangeListener(this);
        }
        
        mNameList = new ArrayList<String>();
        mLocalizedList = new ArrayList<String>();
        addButtons();
        String[] buttons = mLocalizedList.toArray(new String[mLocalizedList.size()]);
        ListView lv = (ListView) contentView.findViewById(android.R.id.list);
        
        lv.setAdapter(new EmergencyListAdapter(getActivity(), buttons));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Restart timer bc they're using it.
				mTimer.restart();
				
				mPosition = position;
				mNameChosen = mLocalizedList.get(position);
				mShowConfirmDialog = true;
				
				// Hides rather than dismisses, so this fragment stays alive as the confirmation
				// dialog's listener. mShowConfirmDialog marks the confirmation as pending for
				// saved state.
				getDialog().hide();
				EmergencyNoYesDialog.show(getFragmentManager(), EmergencyDialog.this, mPosition, mNameChosen);
			}
        });
        
        mTimer = GenericTimer.start(mDismissTime, TimeUnit.SECONDS, this);
        
        // Shows again a pending confirmation restored in onCreate; getDialog() is null-checked
        // before hiding.
        if (mShowConfirmDialog)
        {
			Dialog d = this.getDialog();
			if (d != null)
			{
				d.hide();
			}
			EmergencyNoYesDialog.show(getFragmentManager(), EmergencyDialog.this, mPosition, mNameChosen);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        
        // getActivity() must be non-null here, though its intent is read only when there is no
        // saved state.
        Intent intent = getActivity().getIntent();
        
        if (savedInstanceState != null)
        {
        	mShowConfirmDialog = savedInstanceState.getBoolean(SHOW_CONFIRM_DIALOG);
        	mPosition = savedInstanceState.getInt(CHOSEN_POSITION, 0);
        	mNameChosen = savedInstanceState.getString(CHOSEN_NAME, "");
        }
        else
        {
        	// A fresh dialog can open straight into confirmation when the intent carries this
        	// flag; mPosition then stays 0 and mNameChosen empty.
        	mShowConfirmDialog = intent.getBooleanExtra(SHOW_CONFIRM_DIALOG, false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Ln.v(TAG, "onCreateDialog");
		
		// Tapping outside the dialog closes the list.
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        SecurityPanelActivity activity = (SecurityPanelActivity) getActivity();
        if (activity != null)
        {
            activity.removePartitionChangeListener(this);
        }
        // Stops the timer so it no longer dismisses this dialog after it has closed.
        mTimer.dismiss();
        super.onDismiss(dialog);
    }

    @Override
    public void onDone()
    {
        dismiss();
    }

    @Override
    public void onNo()
    {
        // Clearing the flag first keeps saved or retained state from reopening the confirmation.
        mShowConfirmDialog = false;
        dismiss();
    }
   
    @Override
	public void onPartitionChange(SecuritySystem securitySystem) {}
    
    @Override
    public void onPartitionUpdate()
    {
        if (!TextUtils.equals(mSecuritySystem.getCurrentState(), mCurrentState))
        {
            dismiss();
        }
    }
    
	@Override
	public void onPartitionSelected(SecuritySystem securitySystem) {}

	@Override
    public void onSaveInstanceState(Bundle outState)
    {
        // These three fields are what onCreate restores when savedInstanceState is present.
        outState.putBoolean(SHOW_CONFIRM_DIALOG, mShowConfirmDialog);
        outState.putInt(CHOSEN_POSITION, mPosition);
        outState.putString(CHOSEN_NAME, mNameChosen);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onYes(int position)
    {
    	// The English name at the confirmed position is sent, and the same name goes to the
    	// listener after dismiss(). mListener is set only through show(), hence the null check.
    	mSecuritySystem.sendExecuteEmergency(mNameList.get(position));
        dismiss();
        if(mListener != null)
        {
        	mListener.onEmergencySuccess(mNameList.get(position));
        }
    }
    
    /**
     * Notified after an emergency has been sent, with its English name such as "Police".
     */
    public interface OnEmergencyListener
    {
    	void onEmergencySuccess(String name);
    }
}
