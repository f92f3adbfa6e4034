/*
 * Dialogs are built in two steps: onCreateDialog passes a fresh Builder, bound to the hosting
 * activity, to the subclass's build(), and then creates the dialog from whatever build() returns.
 * The Builder turns plain View click listeners into the dialog's own listener type. The show
 * helpers add the fragment through a transaction that is committed with state loss allowed.
 */
package com.galdetix.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

/**
 * Base of the library's dialog fragments. The dialog is a C4Dialog made by a Builder that the
 * subclass fills in build().
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The subclass may return the given builder or another one, and create() is called on the
        // returned one.
        return build(new Builder(getActivity())).create();
    }

    protected abstract Builder build(Builder builder);

    /**
     * Like show(), but commits allowing state loss, so it also works after the host saved its state.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        showAllowingStateLoss(manager.beginTransaction(), tag);
    }

    /**
     * The caller's transaction gets the add and is committed here, so the caller must not commit
     * it again, because a second commit throws IllegalStateException.
     */
    public void showAllowingStateLoss(FragmentTransaction transaction, String tag) {
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * A C4SimpleDialogBuilder whose buttons take plain click listeners.
     */
    public static class Builder extends C4Dialog.C4SimpleDialogBuilder {

        public Builder(Context context) {
            super(context);
        }

        public Builder setTitleIcon(int resId) {
            setIcon(resId);
            return this;
        }

        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            setPositiveButton(text, wrap(listener));
            return this;
        }

        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            setNegativeButton(text, wrap(listener));
            return this;
        }

        public Builder setNeutralButton(String text, View.OnClickListener listener) {
            setNeutralButton(text, wrap(listener));
            return this;
        }

        /**
         * The wrapper drops the Dialog argument and passes only the clicked view on. A null
         * listener is not checked here and is dereferenced only when the button is clicked.
         */
        private static C4Dialog.C4DialogListener wrap(final View.OnClickListener listener) {
            return new C4Dialog.C4DialogListener() {
                @Override
                public void onClick(Dialog dialog, View v) {
                    listener.onClick(v);
                }
            };
        }
    }
}
