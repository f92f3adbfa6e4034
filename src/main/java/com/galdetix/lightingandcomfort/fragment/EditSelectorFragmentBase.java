/*
 * Base for dialog steps in a back/next sequence. The positive button, the negative button and the
 * hardware back key lead to shared handlers, which show the neighbouring step through the subclass
 * and then dismiss this dialog. A yes from the confirmation dialog cancels this dialog, and a no
 * leaves it open.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.lightingandcomfort.dialog.ConfirmationDialog;

public abstract class EditSelectorFragmentBase extends C4ThemedDialogFragment implements ConfirmationDialog.ConfirmationListener,
        DialogInterface.OnKeyListener
{
    public static final String TAG = "EditSelectorFragmentBase";

    /**
     * Attached in initializeBuilder, where the negative button goes back and the positive button
     * goes forward.
     */
    protected C4Dialog.C4DialogListener mBackClickListener = new C4Dialog.C4DialogListener()
    {
        @Override
        public void onClick(Dialog dialog, View view)
        {
            onBackClicked();
        }
    };

    protected C4Dialog.C4DialogListener mNextClickListener = new C4Dialog.C4DialogListener()
    {
        @Override
        public void onClick(Dialog dialog, View view)
        {
            onNextClicked();
        }
    };

    /**
     * The dialog cannot be cancelled, so the back key would otherwise do nothing here. onKey maps
     * it to onBackClicked.
     */
    public EditSelectorFragmentBase()
    {
        super();

        // Make the dialog non cancelable
        setCancelable(false);
    }

    abstract protected void showNextFragment(FragmentManager manager);
    abstract protected void showPreviousFragment(FragmentManager manager);

    @Override
    protected void initializeBuilder()
    {
        builder.setPositiveListener(mNextClickListener)
                .setNegativeListener(mBackClickListener)
                .create();
    }

    protected void onBackClicked()
    {
        // The previous step is shown before this dialog is dismissed, and both steps use the same
        // fragment manager.
        showPreviousFragment(getFragmentManager());
        getDialog().dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(this);

        return dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
    {
        // Only the key-down half is handled, so one press moves back one step. The key-up event
        // falls through with false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            onBackClicked();
            return true;
        }

        return false;
    }

    protected void onNextClicked()
    {
        showNextFragment(getFragmentManager());
        getDialog().dismiss();
    }

    protected void showConfirmationDialog()
    {
        ConfirmationDialog.show(getActivity(), this, null);
    }

    @Override
    public void onYes()
    {
        // Unlike the dismiss used by back and next, cancel also fires the dialog's cancel
        // listeners.
        getDialog().cancel();
    }

    /**
     * Declining leaves the dialog open at its current step.
     */
    @Override
    public void onNo()
    {

    }
}
