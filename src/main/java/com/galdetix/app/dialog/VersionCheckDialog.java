/*
 * Tells the user that a different app is needed and offers to install it or launch it. The app's
 * package is chosen by a boolean "version30" extra on the host activity's intent. show does
 * nothing while the static mIsDialogActive flag is set; onCreateDialog sets that flag and
 * onDestroyView clears it. onCreateDialog scans the installed applications for the chosen package,
 * then picks the title, message and buttons from that result and from is30System. Several button
 * paths write a false "showDialog" extra into the activity's intent before they act.
 */
package com.galdetix.app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.app.R;
import com.galdetix.app.activity.SystemsActivity;
import com.galdetix.commonui.util.ApplicationUtil;
import com.galdetix.provider.HomeControlContract;

import java.util.List;

/**
 * A dialog to notify the user when a new application is out. The user will be asked to update
 * the application either by installing it or launching it.
 */
public class VersionCheckDialog extends DialogFragment
{

    //**************************************** Static Constants ****************************************//

    private static final String TAG = "VersionCheckDialogTAG";


    //*************************************** Static Data Members **************************************//

    private static boolean mIsDialogActive = false;


    //************************************ Public Static Methods ***********************************//

    public static void show(FragmentActivity activity)
    {
        // The flag is static, so it guards across instances. While any instance has built its
        // dialog and not yet destroyed its view, further calls return here.
        if (mIsDialogActive)
            return;

        FragmentManager fragManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragManager.beginTransaction();
        Fragment dialogFragment = fragManager.findFragmentByTag(TAG);
        if(dialogFragment != null)
        {
            transaction.remove(dialogFragment);
        }
        VersionCheckDialog dialog = new VersionCheckDialog();

        // Reads the extras of the activity's intent, not fragment arguments. A missing or false
        // "version30" leaves is30System false.
        Bundle args = activity.getIntent().getExtras();
        if (args != null)
        {
            dialog.is30System = args.containsKey("version30") && args.getBoolean("version30");
        }
        // onCreateDialog reads strings and the package manager from mActivity, which it refreshes
        // from getActivity() each time the dialog is created.
        dialog.mActivity = activity;
        // show adds and commits the fragment, and the dialog itself is built later in
        // onCreateDialog.
        dialog.show(fragManager, TAG);
    }


    /**
     * Removes the fragment under TAG in a new, committed transaction, and does nothing when none
     * is registered. onDestroyView then clears mIsDialogActive as the fragment goes.
     */
    public static void dismissIfShown(FragmentManager fragManager)
    {
        Fragment dialog = fragManager.findFragmentByTag(TAG);
        if (dialog != null)
        {
            FragmentTransaction transaction = fragManager.beginTransaction();
            transaction.remove(dialog);
            transaction.commit();
        }
    }


    //************************************** Member Data *********************************************//

    private FragmentActivity mActivity;
    /**
     * Set during onCreateDialog when the package scan finds the target package. Whether the
     * positive button exists, and what it does, depend on this flag.
     */
    private boolean isPackageInstalled = false;
    /**
     * Chooses the package, title and message. It is set only by show, from the intent extra.
     */
    private boolean is30System = false;


    //************************************* Public DialogFragment Methods ******************************//

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Retaining the instance keeps fields that only show() sets, such as is30System, across
        // configuration changes.
        setRetainInstance(true);
        // The fragment is made non-cancellable as well as the builder's dialog.
        setCancelable(false);
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Refreshes mActivity so that a recreated dialog works against the current activity rather
        // than the one passed to show.
        mActivity = getActivity();
        mIsDialogActive = true;
        String buttonTitle = mActivity.getString(R.string.com_install);
        String negativeButtonText = mActivity.getString(R.string.com_cancel);
        String dialogTitle = mActivity.getString(is30System ? R.string.com_new_app_requred_title : R.string.com_launch_dialog_title);
        String dialogMessage = mActivity.getString(is30System ? R.string.com_upgrade_30_dialog_message : R.string.com_deprecated_dialog_message);
        String packageName = is30System? "com.galdetix.phoenix" : "com.galdetix.myhome";

        final PackageManager pm = mActivity.getPackageManager();
        // Flag 0 requests every installed application without extra metadata. The loop then
        // compares each package name with the chosen one.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        for (ApplicationInfo packageInfo : packages)
        {
            if (packageInfo.packageName.equals(packageName))
            {
                isPackageInstalled = true;
                // When the package is found the button switches from install to launch. The
                // message becomes the launch message only in the non-version30 case.
                buttonTitle = mActivity.getString(R.string.com_launch);
                dialogMessage = mActivity.getString(is30System ? R.string.com_upgrade_30_dialog_message : R.string.com_launch_dialog_message);
            }
        }

        // There are four outcomes. Not version30 and not installed gives the deprecated title and
        // message with only a cancel button. Not version30 but installed gives the launch title
        // and message with Launch. Version30 and not installed gives the required-app title, the
        // upgrade message and Install. Version30 and installed keeps that title and message but
        // shows Launch.
        if (!is30System && !isPackageInstalled)
        {
            dialogTitle = mActivity.getString(R.string.com_dialog_title_deprecated);
        }

        // A final copy lets the positive listener capture the chosen package name.
        final String neededPackage = packageName;
        C4Dialog.C4SimpleDialogBuilder builder = new C4Dialog.C4SimpleDialogBuilder(mActivity);
        builder.setCancellable(false)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setNegativeTitle(negativeButtonText)
                .setNegativeListener(new C4Dialog.C4DialogListener()
                {
                    @Override
                    public void onClick(Dialog dialog, View v)
                    {
                        // Inside SystemsActivity the button marks the intent and dismisses. From
                        // any other activity it instead starts an ACTION_VIEW intent for the
                        // systems content URI.
                        if (mActivity instanceof SystemsActivity)
                        {
                            getActivity().getIntent().putExtra("showDialog", false);
                            dismiss();
                        }
                        else
                        {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, HomeControlContract.Systems.CONTENT_URI));
                        }
                    }
                });

        // Only the not-version30, not-installed case has no positive button.
        if (is30System || isPackageInstalled)
        {
            builder.setPositiveTitle(buttonTitle).setPositiveListener(new C4Dialog.C4DialogListener()
            {
                @Override
                public void onClick(Dialog dialog, View v)
                {
                    // Reads the flag that the package scan set when this dialog was built.
                    if (isPackageInstalled)
                    {
                        getActivity().getIntent().putExtra("showDialog", false);
                        // Launches the package found by the earlier scan through its launch intent
                        // from the package manager.
                        mActivity.startActivity(pm.getLaunchIntentForPackage(neededPackage));
                    }
                    else
                    {
                        // The app is not installed, so open the 3.0 app in the store.
                        getActivity().getIntent().putExtra("showDialog", false);
                        // The positive button exists only when is30System or isPackageInstalled is
                        // true. Reaching this branch therefore already implies is30System, so this
                        // check always passes here.
                        if(is30System) {
                            ApplicationUtil.open30InStore(mActivity);
                        }
                    }
                }
            });
        }
        return builder.create();
    }


    @Override
    public void onDestroyView()
    {
        // Clears the guard so show works again. With the instance retained, a configuration change
        // clears the flag here and onCreateDialog sets it again.
        mIsDialogActive = false;
        super.onDestroyView();
    }
}
