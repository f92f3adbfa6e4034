/*
 * Shows a progress dialog whose title, message and cancellable flag come from the arguments
 * bundle. show creates and shows a new instance under TAG each time, without checking for one
 * already on screen. onCreate reads the three values back and onCreateDialog passes them to the
 * progress builder. hide dismisses the instance found under TAG, if any.
 */
package com.galdetix.commonui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.galdetix.android.ui.dialog.C4ProgressDialogBuilder;
import com.galdetix.android.ui.dialog.SimpleDialogFragment;

public class ProgressingDialog extends SimpleDialogFragment
{
    public static String TAG = "ProgressingDialog";

    /**
     * Returns null both for a null activity and when no fragment has TAG, so hide can be called at
     * any time.
     */
    public static ProgressingDialog getDialog(FragmentActivity activity)
    {
        ProgressingDialog dlg = null;
        if (activity != null)
        {
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (prev != null)
            {
                dlg = (ProgressingDialog) prev;
            }
        }
        return dlg;
    }

    public static void hide(FragmentActivity activity)
    {
        ProgressingDialog dlg = getDialog(activity);
        // Uses plain dismiss, unlike show, which allows state loss.
        if (dlg != null)
            dlg.dismiss();
    }

    public static void show(FragmentActivity activity, String title, String message)
    {
        show(activity, title, message, true);
    }

    public static void show(FragmentActivity activity, String title, String message, boolean cancellable)
    {
        // Values go into the arguments so a recreated fragment restores them in onCreate; activity
        // must not be null here.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("cancelable", cancellable);

        ProgressingDialog dlg = new ProgressingDialog();
        dlg.setArguments(args);
        dlg.showAllowingStateLoss(activity.getSupportFragmentManager(), TAG);
    }

    private String mTitle = "";
    private String mMessage = "";
    /**
     * Keeps true only when no arguments exist; with arguments, a missing "cancelable" key reads as
     * false.
     */
    private boolean mCancelable = true;

    public ProgressingDialog()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            mTitle = bundle.getString("title");
            mMessage = bundle.getString("message");
            mCancelable = bundle.getBoolean("cancelable");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        C4ProgressDialogBuilder builder = new C4ProgressDialogBuilder(getActivity());

        builder.setTitle(mTitle)
            .setMessage(mMessage)
            .setCancellable(mCancelable);

        return builder.create();
    }
}
