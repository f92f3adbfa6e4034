/*
 * Shows a cancellable error dialog whose title and message travel in the fragment arguments, so
 * onCreate can read them back even when the framework recreates the fragment. The title falls back
 * to a string resource when empty or null. Pressing OK notifies the hosting activity through
 * ErrorDialogCallback if it implements it, otherwise finishes that activity, and then dismisses
 * the dialog; getDialog finds an existing instance by the public tag.
 */
package com.galdetix.commonui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.SimpleDialogFragment;
import com.galdetix.commonui.R;

public class ErrorDialog extends SimpleDialogFragment
{
    public static String TAG = "ErrorDialog";

    /**
     * Empty defaults make onCreateDialog fall back to the resource title when no arguments were
     * supplied.
     */
    private String mTitle = "";
    private String mMessage = "";

    public interface ErrorDialogCallback
    {
        void onErrorDialogOkClicked();
    }

    public static ErrorDialog getDialog(FragmentActivity activity)
    {
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if(prev != null )
        {
            return (ErrorDialog) prev;
        }
        return null;
    }

    public static void show(FragmentActivity activity, String title, String message)
    {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);

        ErrorDialog dialog = new ErrorDialog();
        dialog.setArguments(args);
        dialog.showAllowingStateLoss(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if(args != null)
        {
            // Bundle.getString returns null for a missing key; TextUtils.isEmpty treats null like
            // an empty title, so the fallback still applies.
            mTitle = args.getString("title");
            mMessage = args.getString("message");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        C4Dialog.C4SimpleDialogBuilder builder = new C4Dialog.C4SimpleDialogBuilder(getActivity());
        // Because the dialog is cancellable, back or an outside touch dismisses it without calling
        // the callback or finishing the activity.
        builder
            .setTitle(TextUtils.isEmpty(mTitle) ? getString(R.string.com_error) : mTitle)
            .setMessage(mMessage)
            .setCancellable(true)
            .setPositiveButton(getString(R.string.com_ok), new C4Dialog.C4DialogListener()
            {
                @Override
                public void onClick(Dialog dialog, View v)
                {
                    Activity activity = getActivity();
                    // The fragment may already be detached, in which case the click only dismisses
                    // the dialog.
                    if(activity != null)
                    {
                        if(activity instanceof ErrorDialogCallback)
                        {
                            ((ErrorDialogCallback)activity).onErrorDialogOkClicked();
                        }
                        else
                        {
                            // Without a callback, confirming the error closes the hosting
                            // activity.
                            activity.finish();
                        }
                    }
                    dismiss();
                }
            });
        return builder.create();
    }
}
