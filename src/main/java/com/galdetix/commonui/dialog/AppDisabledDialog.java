/*
 * Shows a non-cancellable simple dialog with a fixed title and a caller-supplied message, falling
 * back to a string resource when the message is empty or null. show stores the message on a new
 * instance and adds it under the public tag with state loss allowed, and getDialog looks that tag
 * up again, returning null when nothing is there.
 */
package com.galdetix.commonui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.SimpleDialogFragment;
import com.galdetix.commonui.R;

public class AppDisabledDialog extends SimpleDialogFragment
{
    public static String TAG = "AppDisabledDialog";

    private String mMessage = "";

    public static AppDisabledDialog getDialog(FragmentActivity activity)
    {
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if(prev != null )
        {
            return (AppDisabledDialog) prev;
        }
        return null;
    }

    public static void show(FragmentActivity activity, String message)
    {
        AppDisabledDialog dialog = new AppDisabledDialog();
        // The message is set on the field rather than in arguments, so an instance rebuilt by the
        // framework starts with the empty default and shows the resource message.
        dialog.mMessage = message;
        dialog.showAllowingStateLoss(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        C4Dialog.C4SimpleDialogBuilder builder = new C4Dialog.C4SimpleDialogBuilder(getActivity());
        builder
            .setMessage(TextUtils.isEmpty(mMessage) ? getString(R.string.com_app_disabled_message) : mMessage)
            .setTitle(R.string.com_app_disabled_title)
            .setCancellable(false);
        return builder.create();
    }
}
