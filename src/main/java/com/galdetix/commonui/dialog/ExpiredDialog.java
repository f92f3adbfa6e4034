/*
 * Shows a non-cancellable dialog telling the user the app has expired. Its one OK button reports
 * request code 555 to the fragment's dialog listener, if one is set, and then dismisses the
 * dialog.
 */
package com.galdetix.commonui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.SimpleDialogFragment;
import com.galdetix.android.ui.dialog.SimpleDialogListener;
import com.galdetix.commonui.R;

public class ExpiredDialog extends SimpleDialogFragment
{
    public static String TAG = "ExpiredDialog";
    public final static int REQUEST_CODE = 555;

    public ExpiredDialog()
    {
        super();
    }

    /**
     * Returns the fragment registered under TAG, or null when none is present. A fragment of
     * another class under the same tag would fail the cast.
     */
    public static ExpiredDialog getDialog(FragmentActivity activity)
    {
        ExpiredDialog dialog = null;

        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment != null) {
            dialog = (ExpiredDialog)fragment;
        }

        return dialog;
    }

    /**
     * Because it uses showAllowingStateLoss, it can be called after the activity has saved its
     * state, though the dialog may then not be restored.
     */
    public static void show(FragmentActivity activity)
    {
        new ExpiredDialog().showAllowingStateLoss(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState )
    {
        C4Dialog.C4SimpleDialogBuilder builder = new C4Dialog.C4SimpleDialogBuilder(getActivity());
        builder.setTitle(getString(R.string.com_title_app_expired))
                .setCancellable(false)
                .setIcon( R.drawable.act_ico_systems_up )
                .setMessage(R.string.com_message_app_expired)
                .setPositiveButton(R.string.com_ok, new C4Dialog.C4DialogListener()
                {
                    @Override
                    public void onClick(Dialog dialog, View v)
                    {
                        // The listener is looked up at click time, and the dialog is dismissed
                        // whether or not a listener exists.
                        SimpleDialogListener listener = ExpiredDialog.this.getDialogListener();
                        if (listener != null)
                        {
                            listener.onPositiveButtonClicked(REQUEST_CODE);
                        }

                        ExpiredDialog.this.dismiss();
                    }
                });
        return( builder.create() );
    }

};
