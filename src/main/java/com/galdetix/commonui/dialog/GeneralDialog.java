/*
 * Shows a configurable dialog with a title, a message, an optional icon and up to three buttons
 * whose labels are passed as strings. The show overloads pack everything into the argument bundle,
 * onCreate unpacks it, and onCreateDialog adds only the buttons with non-empty labels. A click
 * goes to the static callback when one is set, otherwise to the fragment's dialog listener, always
 * with request code 54321, and then dismisses the dialog. The callback is one static field shared
 * by all instances, so each show call replaces it, with null for the overloads that take no
 * callback.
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

public class GeneralDialog extends SimpleDialogFragment
{
    public static String TAG = "GeneralDialog";
    public final static int REQUEST_CODE = 54321;
    /**
     * Held statically rather than in the bundle, so it outlives any one instance but not the
     * process.
     */
    private static IGeneralDialogCallback mCallback;

    private String mTitle = "";
    private String mMessage = "";

    private String mPositive = "";
    private String mNeutral = "";
    private String mNegative = "";

    /**
     * A resource id passed to the builder; the overloads without an icon store -1.
     */
    private int mIcon;

    private boolean mIsCancelable = true;

    public GeneralDialog()
    {
        super();
    }

    @SuppressWarnings("unused")
    public static GeneralDialog getDialog(FragmentActivity activity)
    {
        // A null activity yields null instead of throwing.
        if(activity == null)
        {
            return null;
        }

        GeneralDialog dialog = null;

        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if(fragment != null)
        {
            dialog = (GeneralDialog)fragment;
        }

        return dialog;
    }

    /**
     * Overloads without an icon pass -1, and those without a callback pass null, which clears any
     * callback set by an earlier show.
     */
    public static void show(FragmentActivity activity, String title, String message,
                            String positive, String neutral, String negative, boolean isCancelable)
    {
        show(activity, title, message, positive, neutral, negative, -1, isCancelable, null);
    }

    public static void show(FragmentActivity activity, String title, String message,
                     String positive, String neutral, String negative, boolean isCancelable,
                     GeneralDialog.IGeneralDialogCallback callback)
    {
        show(activity, title, message, positive, neutral, negative, -1, isCancelable, callback);
    }

    public static void show(FragmentActivity activity, String title, String message,
                            String positive, String neutral, String negative, int icon, boolean isCancelable)
    {
        show(activity, title, message, positive, neutral, negative, icon, isCancelable, null);
    }

    public static void show(FragmentActivity activity, String title, String message,
                            String positive, String neutral, String negative, int icon, boolean isCancelable,
                            IGeneralDialogCallback callback)
    {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);

        args.putString("positive", positive);
        args.putString("neutral", neutral);
        args.putString("negative", negative);

        args.putInt("icon", icon );

        args.putBoolean("cancelable", isCancelable );

        GeneralDialog dlg = new GeneralDialog();
        dlg.setArguments(args);
        mCallback = callback;
        // This is a normal commit, so it must run before the activity saves its state or the
        // fragment manager throws. By contrast, hide dismisses while allowing state loss.
        dlg.show(activity.getSupportFragmentManager(), GeneralDialog.TAG);
    }

    /**
     * Does nothing when no dialog is registered under TAG.
     */
    public static void hide(FragmentActivity activity)
    {
        GeneralDialog dialog = getDialog(activity);
        if (dialog != null)
        {
            dialog.dismissAllowingStateLoss();
        }
    }

    public interface IGeneralDialogCallback
    {
        void onPositiveClick(int id);
        void onNeutralClick(int id);
        void onNegativeClick(int id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Retaining the instance keeps the unpacked fields across configuration changes; the flag
        // is set before super.onCreate runs.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);

        // A key missing from the bundle comes back as a null string, a zero icon or a false
        // cancelable flag, overriding the field initialisers.
        Bundle args = getArguments();
        if(args != null)
        {
            mTitle = args.getString("title");
            mMessage = args.getString("message");

            mPositive = args.getString("positive");
            mNeutral = args.getString("neutral");
            mNegative = args.getString("negative");

            mIcon = args.getInt("icon");
            mIsCancelable = args.getBoolean("cancelable");
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {

        C4Dialog.C4SimpleDialogBuilder builder = new C4Dialog.C4SimpleDialogBuilder(getActivity());
        builder.setTitle(mTitle)
                .setCancellable(mIsCancelable)
                .setIcon(mIcon)
                .setMessage(mMessage);

            // A null or empty label leaves that button out entirely. For each button the callback
            // takes precedence over the listener, and only one of them is notified.
            if (!TextUtils.isEmpty(mPositive)) builder.setPositiveButton(mPositive, new C4Dialog.C4DialogListener()
            {
                @Override
                public void onClick(Dialog dialog, View v)
                {
                    // Because the callback is static, this may reach a callback given to a later
                    // show rather than the one that opened this dialog.
                    if (mCallback != null)
                    {
                        mCallback.onPositiveClick(REQUEST_CODE);
                    }
                    else
                    {
                        SimpleDialogListener listener = getDialogListener();
                        if (listener != null) listener.onPositiveButtonClicked(REQUEST_CODE);
                    }

                    GeneralDialog.this.dismiss();
                }
            });

            // Uses the same dispatch as the positive button but calls the neutral methods.
            if (!TextUtils.isEmpty(mNeutral)) builder.setNeutralButton(mNeutral, new C4Dialog.C4DialogListener()
            {
                @Override
                public void onClick(Dialog dialog, View v)
                {
                    if (mCallback != null)
                    {
                        mCallback.onNeutralClick(REQUEST_CODE);
                    }
                    else
                    {
                        SimpleDialogListener listener = getDialogListener();
                        if (listener != null) listener.onNeutralButtonClicked(REQUEST_CODE);
                    }

                    GeneralDialog.this.dismiss();
                }
            });

            // Uses the same dispatch again for the negative button, then dismisses the dialog.
            if (!TextUtils.isEmpty(mNegative)) builder.setNegativeButton(mNegative, new C4Dialog.C4DialogListener()
            {
                @Override
                public void onClick(Dialog dialog, View v)
                {
                    if (mCallback != null)
                    {
                        mCallback.onNegativeClick(REQUEST_CODE);
                    }
                    else
                    {
                        SimpleDialogListener listener = getDialogListener();
                        if (listener != null) listener.onNegativeButtonClicked(REQUEST_CODE);
                    }

                    GeneralDialog.this.dismiss();
                }
            });

        return(builder.create() );
    }
};
