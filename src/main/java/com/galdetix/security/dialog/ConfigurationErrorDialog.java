/*
 * Shows which door locks failed in a non-cancelable warning dialog and finishes the hosting
 * activity once the dialog is dismissed. show() stores the title, message and three lock arrays
 * before the fragment is shown. initializeBuilder later builds the layout from them, putting the
 * message in a text view and the arrays in a DoorLockFailedListAdapter.
 */
package com.galdetix.security.dialog;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.security.R;
import com.galdetix.security.adapter.DoorLockFailedListAdapter;
import com.galdetix.util.Ln;

/**
 * This should only be displayed informationally.  All this does is tell user which locks failed.
 */

public class ConfigurationErrorDialog extends C4ThemedDialogFragment
{
    public static final String TAG = "doorlock_config_error_dialog";

    private String mTitle;
    private String mMessage;
    private String[] mDoorLocks;
    private boolean[] mIsLockFailed;
    private String[] mLockError;

    @Override
    public void onDismiss(DialogInterface dialog)
    {

        // super runs first, then the host activity is finished, so closing this dialog also closes
        // the screen behind it. A null activity, as after the fragment has detached, is skipped.
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.finish();
        }
    }

    private void setError(String title, String message, String[] doorLocks, boolean[] isLockFailed, String[] lockError)
    {
        mTitle = title;
        mMessage = message;
        mDoorLocks = doorLocks;
        mIsLockFailed = isLockFailed;
        mLockError = lockError;
    }

    public static ConfigurationErrorDialog show(FragmentManager fm, String title, String message, String[] doorLocks, boolean[] isLockFailed, String[] lockError)
    {

        ConfigurationErrorDialog dialog = new ConfigurationErrorDialog();
        dialog.setError(title, message, doorLocks, isLockFailed, lockError);
        // Non-cancelable, so back presses and outside touches do not dismiss it.
        dialog.setCancelable(false);
        // Retaining the instance keeps the fields from setError across configuration changes,
        // since they are never saved to a Bundle.
        dialog.setRetainInstance(true);
        dialog.show(fm, TAG);

        return dialog;
    }

    @Override
    protected void initializeBuilder()
    {
        Ln.d(TAG, "initializeBuilder");

        View contentView = View.inflate(getActivity(), R.layout.doorlock_config_error_dialog, null);
        TextView errorMessageTextView = (TextView) contentView.findViewById(R.id.errorMessageTextView);
        errorMessageTextView.setText(mMessage);
        ListView listView = (ListView) contentView.findViewById(R.id.doorlockListView);
        // The three arrays go to the adapter exactly as passed, with no length checks here.
        DoorLockFailedListAdapter adapter = new DoorLockFailedListAdapter(getActivity(), mDoorLocks, mIsLockFailed, mLockError);
        listView.setAdapter(adapter);
        builder = new C4Dialog.C4DialogBuilder(getActivity(), contentView);
        ((C4Dialog.C4DialogBuilder) builder)
        	.setFocusTo(R.id.doorlockListView)
            .setTitle(mTitle)
            .setIcon(R.drawable.act_ico_warning_on);
    }

}
