/*
 * Shows a multi-select list of intercom devices for starting a custom call, creating a group or
 * editing one, and reports the selection through a listener. The constructor filters the offered
 * devices once. show builds the dialog afresh each time, binding that filtered list to an
 * IntercomAdapter and pre-checking current members when editing. The positive button turns checked
 * positions back into devices and calls onCreated or onUpdated, so a listener must be set before
 * that button is pressed.
 */
package com.galdetix.intercom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.galdetix.android.ui.dialog.C4Dialog.C4DialogBuilder;
import com.galdetix.android.ui.dialog.C4Dialog.C4DialogListener;
import com.galdetix.android.ui.dialog.C4Dialog.C4SimpleDialogBuilder;
import com.galdetix.director.device.IntercomAgent;
import com.galdetix.director.device.IntercomDevice;
import com.galdetix.director.device.IntercomGroup;
import com.galdetix.intercom.R;
import com.galdetix.intercom.adapter.IntercomAdapter;

import java.util.ArrayList;
import java.util.List;

public class IntercomGroupDialog {
	/**
	 * Drives the device filter, the title, the positive label and which callback fires.
	 */
	public enum IntercomDialogPurpose {
		CUSTOM_CALL,
		CREATE_GROUP,
		EDIT_GROUP
	}
	private Context mContext;
	private IntercomAdapter mAdapter;
	private IntercomGroupDialogListener mListener;
	private IntercomGroup mIntercomGroup;
	
	private IntercomDialogPurpose mDialogPurpose;
	
	private View view;
	private ListView mListView;
	private C4SimpleDialogBuilder builder;
	
	/**
	 * Holds only devices that pass the constructor filter; checked positions index into this list.
	 */
	private List<IntercomDevice> mIntercomList;
		
	public IntercomGroupDialog(Context context, IntercomGroup group, List<IntercomDevice> intercomList, IntercomDialogPurpose purpose, IntercomAgent intercomAgent) {
		mContext = context;
		mDialogPurpose = purpose;
		mIntercomGroup = group;
		mIntercomList = new ArrayList<IntercomDevice>();
		if(intercomList != null) {
            for (IntercomDevice intercom : intercomList) {
                // A device is offered only if it is not a door station, is online and has
                // multicast media. For a custom call it must also be out of DND and monitor mode
                // and must not be this agent's own device, while creating or editing a group skips
                // those three checks.
                if (!intercom.getIsDoorStation() && intercom.isOnline() && intercom.getHasMcastEmedia() &&
                        (mDialogPurpose != IntercomDialogPurpose.CUSTOM_CALL
                                || !intercom.getInDnd() && !intercom.getMonitorMode() && (intercom.getId() != intercomAgent.getIntercomDeviceId()))) {
                    mIntercomList.add(intercom);
                }
            }
        }
	}
	
	
	/**
	 * Runs on every show, so the view, adapter and check states start over each time.
	 */
	private void init() {
        view = LayoutInflater.from(mContext).inflate(R.layout.intercom_group_dialog, null);
        //use builder so we can customize the buttons and their events
        builder = new C4DialogBuilder(mContext, view);

        builder.setPositiveButton(R.string.com_next, new C4DialogListener() {

            @Override
            public void onClick(Dialog dialog, View clickedView) {

                List<IntercomDevice> deviceList = new ArrayList<IntercomDevice>();
                // With nothing checked, neither callback fires and the dialog is just dismissed.
                if (mListView.getCheckedItemCount() != 0) {
                    SparseBooleanArray checked = mListView.getCheckedItemPositions().clone();
                    for (int i = 0; i < checked.size(); i++) {
                        // The array keeps entries for positions that were toggled off as well,
                        // hence the value test.
                        if (checked.valueAt(i)) {
                            int pos = checked.keyAt(i);
                            if (pos >= 0)
                                deviceList.add(mIntercomList.get(pos));
                        }
                    }
                    if (mDialogPurpose.equals(IntercomDialogPurpose.EDIT_GROUP)) {
                        // Members not offered in the list cannot be unchecked, so they stay.
                        for (IntercomDevice member : mIntercomGroup.getIntercomDeviceList()) {
                            if (!mIntercomList.contains(member))
                                deviceList.add(member);
                        }
                        // The updated list holds the checked devices plus kept members, such as a
                        // member that was offline when the dialog opened.
                        mListener.onUpdated(mIntercomGroup, deviceList, mDialogPurpose);
                    } else {
                        if (mIntercomList.size() != 0) mListener.onCreated(deviceList, mDialogPurpose);
                    }
                }
                // Dismissed on every press of this button, whether or not a callback ran.
                dialog.dismiss();

            }
        }).setNegativeTitle(R.string.com_cancel);

        switch (mDialogPurpose) {
            case CUSTOM_CALL:
                // A custom call relabels the positive button from next to call.
                builder.setTitle(mContext.getResources().getString(R.string.intercom_custom_call)).setPositiveTitle(R.string.intercom_call);
                break;
            case CREATE_GROUP:
                builder.setTitle(mContext.getResources().getString(R.string.intercom_create_group));
                break;
            case EDIT_GROUP:
                // The edit title fills the group name into the format string.
                builder.setTitle(String.format(mContext.getResources().getString(R.string.intercom_edit_group_wname), mIntercomGroup.getGroupName()));
                break;
        }
        mAdapter = new IntercomAdapter(mContext, mIntercomList);
        mListView = (ListView) view.findViewById(R.id.lvAddIntercomGroup);
        // Multiple choice mode makes the ListView track the checked positions that the positive
        // button reads.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(mAdapter);
        // set selected
        if (mDialogPurpose == IntercomDialogPurpose.EDIT_GROUP) {
            for (IntercomDevice currentIntercom : mIntercomGroup.getIntercomDeviceList()) {
                // Members left out by the constructor's filter are not in the adapter, so
                // getPosition finds no row for them; the positive button adds them back instead.
                int pos = mAdapter.getPosition(currentIntercom);
                mListView.setItemChecked(pos, true);
            }
        }
    }

	
    public interface IntercomGroupDialogListener {
        void onCreated(List<IntercomDevice> addList, IntercomDialogPurpose purpose);

        void onUpdated(IntercomGroup group, List<IntercomDevice> addList, IntercomDialogPurpose purpose);
    }

    public void setIntercomGroupDialogListener(IntercomGroupDialogListener listener) {
        this.mListener = listener;
    }
    public void show() {
        // init must run first because it creates the builder used on the next line.
        init();
        builder.create().show();
    }
}
