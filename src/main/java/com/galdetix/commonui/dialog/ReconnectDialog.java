/*
 * Shows a progress dialog while connecting to a system, with the system's display name in its
 * message. The dialog has a cancel button, and the back key cannot close it. show first hides any
 * instance already registered under TAG, so repeated calls replace the dialog rather than
 * stacking. The display name is written straight into a field instead of the arguments bundle.
 * Cancel gives the dialog listener, if one is set, REQUEST_CODE 532 and then dismisses the dialog.
 */
package com.galdetix.commonui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ProgressDialogBuilder;
import com.galdetix.android.ui.dialog.SimpleDialogFragment;
import com.galdetix.android.ui.dialog.SimpleDialogListener;
import com.galdetix.commonui.R;

public class ReconnectDialog extends SimpleDialogFragment
{
    public static String TAG = "ReconnectDialog";

    public static final int REQUEST_CODE = 532;

    /**
     * Returns the fragment under TAG cast to this class, or null when none exists.
     */
    public static ReconnectDialog getDialog(FragmentActivity context)
    {
        Fragment prev = context.getSupportFragmentManager().findFragmentByTag(TAG);
        if (prev != null)
        {
            return (ReconnectDialog) prev;
        }
        return null;
    }

    /**
     * Ignores a null activity, and uses dismissAllowingStateLoss so hiding also works after the
     * activity has saved its state.
     */
    public static void hide(FragmentActivity activity)
    {
        if (activity == null)
            return;

        ReconnectDialog dlg = getDialog(activity);
        if (dlg != null)
            dlg.dismissAllowingStateLoss();
    }

    public static void show(FragmentActivity activity, String displayName)
    {
        // Removing the previous instance first keeps a single connecting dialog.
        hide(activity);

        ReconnectDialog dlg = new ReconnectDialog();
        dlg.mDisplayName = displayName;
        dlg.showAllowingStateLoss(activity.getSupportFragmentManager(), TAG);
    }

    // private members
    private String mDisplayName = "";

    public ReconnectDialog()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The message is the progress string, then a newline, then the display name, which is
        // empty if none was set.
        String message = getString(R.string.com_connecting_progress) + "\n" + mDisplayName;

        C4ProgressDialogBuilder builder = new C4ProgressDialogBuilder(getActivity());
        builder.setTitle(R.string.com_connect_system)
            .setMessage(message)
            .setCancellable(false)
            .setNegativeButton(getString(R.string.com_cancel), new C4Dialog.C4DialogListener() {
                @Override
                public void onClick(Dialog dialog, View v)
                {
                    // Cancel reports through the negative callback and then dismisses; any
                    // connection attempt is left to the listener.
                    SimpleDialogListener listener = getDialogListener();
                    if (listener != null)
                        listener.onNegativeButtonClicked(REQUEST_CODE);
                        
                    dismiss();
                }
            });

        return builder.create();
    }
}
