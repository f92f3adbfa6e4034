/*
 * Shows a title and message with reconnect and cancel buttons, and the back key cannot close it.
 * show builds the arguments bundle and shows the fragment under TAG only when the message is
 * non-empty. onCreate restores the title and message, and onCreateDialog builds the dialog from
 * them. Each button gives the dialog listener, if one is set, REQUEST_CODE 554 through the
 * matching callback and then dismisses the dialog.
 */
package com.galdetix.commonui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.SimpleDialogFragment;
import com.galdetix.android.ui.dialog.SimpleDialogListener;
import com.galdetix.commonui.R;

public class RASTimeoutDialog extends SimpleDialogFragment
{
    public static String TAG = "RASTimeoutDialog";
    public static final int REQUEST_CODE = 554;

    /**
     * Casts whatever fragment holds TAG, and returns null when none does.
     */
    public static RASTimeoutDialog getDialog(FragmentActivity context)
    {
        Fragment prev = context.getSupportFragmentManager().findFragmentByTag(TAG);
        if (prev != null)
        {
            return (RASTimeoutDialog) prev;
        }
        return null;
    }

    /**
     * An empty or null message skips showing entirely; a shown dialog is not checked first, so
     * repeated calls add more instances.
     */
    public static void show(FragmentActivity activity, String title, String message)
    {
        if (!TextUtils.isEmpty(message))
        {
            // The title and message are kept in the arguments so recreation restores them.
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);

            RASTimeoutDialog dlg = new RASTimeoutDialog();
            dlg.setArguments(args);
            dlg.showAllowingStateLoss(activity.getSupportFragmentManager(), TAG);
        }
    }

    /**
     * These defaults remain only when no arguments were set.
     */
    private String mTitle = "";
    private String mMessage = "";

    public RASTimeoutDialog()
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
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        C4Dialog.C4SimpleDialogBuilder builder = new C4Dialog.C4SimpleDialogBuilder(getActivity());

        // The title and message come from onCreate, which runs before this method.
        builder.setTitle(mTitle)
            .setIcon(R.drawable.act_ico_systems_up)
            .setMessage(mMessage)
            .setCancellable(false)                
            .setPositiveButton(getString(R.string.com_reconnect),
                new C4Dialog.C4DialogListener() {
                    @Override
                    public void onClick(Dialog dialog, View v)
                    {
                        // The listener is told before the dialog is dismissed, so it still sees
                        // this dialog as shown.
                        SimpleDialogListener listener = getDialogListener();
                        if (listener != null)
                            listener.onPositiveButtonClicked(REQUEST_CODE);
                        
                        dismiss();
                    }
                })
            .setNegativeButton(getString(R.string.com_cancel),
                new C4Dialog.C4DialogListener() {
                    @Override
                    public void onClick(Dialog dialog, View v)
                    {
                        // The same request code as the reconnect button, told apart by the
                        // negative callback.
                        SimpleDialogListener listener = getDialogListener();
                        if (listener != null)
                            listener.onNegativeButtonClicked(REQUEST_CODE);
                        
                        dismiss();
                    }
                });

        return builder.create();
    }

}
