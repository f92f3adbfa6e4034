/*
 * Warns about data charges on a mobile network and reports the user's choice to the hosting
 * activity. maybeShow shows the dialog only when the stored do-not-show-again preference is false
 * and NetUtils reports a mobile network; otherwise it reports success at once to an activity
 * implementing the listener. In the dialog, the positive button optionally saves the preference in
 * the background and reports success, the negative button reports failure, and both then dismiss.
 * The listener is taken from the activity in onAttach, and the preference key is shared by the
 * reader and the background writer.
 */
package com.galdetix.commonui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.SimpleDialogFragment;
import com.galdetix.commonui.R;
import com.galdetix.corelib.net.NetUtils;

public class DataChargesDialog extends SimpleDialogFragment
{
    public static final String TAG = "DataChargesDialog";
    public static final String DO_NOT_SHOW_AGAIN = "do_not_show_again";

    public interface IDataChargesWarningListener
    {
        void onDataChargesSuccess();
        void onDataChargesFailure();
    }

    private IDataChargesWarningListener mListener;

    /**
     * Reads the default shared preferences; a missing key counts as false, so the warning keeps
     * appearing until the user opts out.
     */
    private static boolean doNotShowAgain(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DO_NOT_SHOW_AGAIN, false);
    }

    public static DataChargesDialog getDialog(FragmentActivity activity)
    {
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if(prev != null)
        {
            return (DataChargesDialog) prev;
        }
        return null;
    }

    public static void maybeShow(FragmentActivity activity)
    {
        // If we're on data and haven't indicated we do not want to see the warning...
        if(!doNotShowAgain(activity) && NetUtils.isNetworkMobile(activity))
        {
            // Skips showing when a dialog with this tag already exists, so repeated calls don't
            // stack warnings; nothing is reported until the user answers the existing one.
            if(getDialog(activity) == null)
            {
                show(activity);
            }
        }
        // Else we can just report success.
        else
        {
            // An activity that does not implement the listener gets no report on this path.
            if(activity instanceof IDataChargesWarningListener)
            {
                ((IDataChargesWarningListener)activity).onDataChargesSuccess();
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    private static void setDoNotShowAgain(final Context context)
    {
        // Runs the synchronous commit on an AsyncTask so the disk write happens off the calling
        // thread.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(DO_NOT_SHOW_AGAIN, true)
                    .commit();
                return null;
            }
        }.execute();
    }

    public static void show(FragmentActivity activity)
    {
        DataChargesDialog dialog = new DataChargesDialog();
        dialog.showAllowingStateLoss(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if(activity instanceof IDataChargesWarningListener)
        {
            // Only an activity implementing the interface becomes the listener that both buttons
            // report to.
            mListener = (IDataChargesWarningListener)activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LinearLayout dialogLayout = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.com_dialog_data_charges_warning, null);
        // Kept final so the positive-button handler can read the checkbox state at the moment of
        // the click.
        final CheckBox doNotShowAgain = (CheckBox) dialogLayout.findViewById(R.id.do_not_show_again);

        C4Dialog.C4DialogBuilder builder = new C4Dialog.C4DialogBuilder(getActivity(), dialogLayout);
        builder
            .setTitle(getString(R.string.com_mobile_data_charges_warning_title))
            .setCancellable(false)
            .setPositiveButton(getString(R.string.com_continue), new C4Dialog.C4DialogListener()
            {
                @Override
                public void onClick(Dialog dialog, View v)
                {
                    if(doNotShowAgain.isChecked())
                    {
                        // Once this background write lands, later maybeShow calls report success
                        // directly without showing the dialog.
                        setDoNotShowAgain(getActivity());
                    }
                    mListener.onDataChargesSuccess();
                    dismiss();
                }
            })
            .setNegativeButton(getString(R.string.com_disconnect), new C4Dialog.C4DialogListener()
            {
                @Override
                public void onClick(Dialog dialog, View v)
                {
                    mListener.onDataChargesFailure();
                    dismiss();
                }
            });
        return builder.create();
    }
}
