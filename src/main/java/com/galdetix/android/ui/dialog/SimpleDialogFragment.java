/*
 * Shows a dialog whose title, message, icon and up to three buttons come from its arguments
 * bundle, which the nested SimpleDialogBuilder fills. Each button click and each cancel is
 * reported with the request code to a listener. That listener is found on the target fragment, or
 * on the activity when there is no target. onActivityCreated sets the request code that these
 * reports carry, and build only adds elements whose text is non-empty.
 */
package com.galdetix.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.galdetix.android.ui.R;

public class SimpleDialogFragment extends BaseDialogFragment {
    /**
     * Argument keys shared by SimpleDialogBuilder.prepareArguments, which writes them, and the
     * getters below, which read them.
     */
    protected static String ARG_TITLE = "title";
    protected static String ARG_TITLE_ICON_ID = "icon";
    protected static String ARG_MESSAGE = "message";
    protected static String ARG_POSITIVE_BUTTON = "positive_button";
    protected static String ARG_NEGATIVE_BUTTON = "negative_button";
    protected static String ARG_NEUTURAL_BUTTON = "neutral_button";
    /**
     * Holds the target request code or the ARG_REQUEST_CODE argument; set in onActivityCreated and
     * passed to every listener call.
     */
    protected int mRequestCode;

    /**
     * Returns a builder bound to this class, so its show() instantiates a SimpleDialogFragment.
     */
    public static SimpleDialogBuilder build(Context context, FragmentManager fm) {
        return new SimpleDialogBuilder(context, fm, SimpleDialogFragment.class);
    }

    /**
     * The target fragment takes precedence: if one is set but does not implement
     * SimpleDialogCancelListener, the result is null and the activity is not consulted.
     */
    protected SimpleDialogCancelListener getCancelListener() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            if (targetFragment instanceof SimpleDialogCancelListener) {
                return (SimpleDialogCancelListener) targetFragment;
            } else {
                return null;
            }
        }

        if (getActivity() instanceof SimpleDialogCancelListener) {
            return (SimpleDialogCancelListener) getActivity();
        } else {
            return null;
        }
    }

    /**
     * Same lookup as getCancelListener, but for SimpleDialogListener. It is called on each click,
     * so it finds whichever target or activity is attached at that moment.
     */
    protected SimpleDialogListener getDialogListener() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            if (targetFragment instanceof SimpleDialogListener) {
                return (SimpleDialogListener) targetFragment;
            } else {
                return null;
            }
        }

        if (getActivity() instanceof SimpleDialogListener) {
            return (SimpleDialogListener) getActivity();
        } else {
            return null;
        }
    }

    /**
     * These getters require arguments to be set; a key missing from the bundle yields null.
     */
    protected String getMessage() {
        return getArguments().getString(ARG_MESSAGE);
    }

    protected String getNegativeButtonText() {
        return getArguments().getString(ARG_NEGATIVE_BUTTON);
    }

    protected String getNeutralButtonText() {
        return getArguments().getString(ARG_NEUTURAL_BUTTON);
    }

    protected String getPositiveButtonText() {
        return getArguments().getString(ARG_POSITIVE_BUTTON);
    }

    protected String getTitle() {
        return getArguments().getString(ARG_TITLE);
    }

    protected String getTitleIconId() {
        return getArguments().getString(ARG_TITLE_ICON_ID);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Example: setTargetFragment(f, 7) gives 7 here. With no target and no setRequestCode, the
        // builder wrote DEFAULT_REQUEST_CODE, -42. The fallback 0 applies only when the key is
        // missing.
        if (getTargetFragment() != null) {
            mRequestCode = getTargetRequestCode();
        } else {
            Bundle args = getArguments();
            if (args != null) {
                mRequestCode = args.getInt(BaseDialogBuilder.ARG_REQUEST_CODE, 0);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel covers back presses and touches outside when the dialog is cancelable. Button
        // clicks call dismiss, which does not reach onCancel, so listeners see either a click or a
        // cancel.
        super.onCancel(dialog);
        SimpleDialogCancelListener listener = getCancelListener();
        if (listener != null) {
            listener.onCancelled(mRequestCode);
        }
    }

    @Override
    protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        String title = getTitle();
        // TextUtils.isEmpty treats null and "" alike, so an absent or empty title simply leaves
        // the title out. The same rule governs the message, the icon and each button.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        String message = getMessage();
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        String iconResId = getTitleIconId();
        if (!TextUtils.isEmpty(iconResId)) {
            // The icon id is stored as a string, so a non-numeric value makes parseInt throw
            // NumberFormatException here.
            builder.setTitleIcon(Integer.parseInt(iconResId));
        }

        String positiveText = getPositiveButtonText();
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is looked up at click time, and the dialog is dismissed whether
                    // or not one is found.
                    SimpleDialogListener listener = getDialogListener();
                    if (listener != null) {
                        listener.onPositiveButtonClicked(mRequestCode);
                    }
                    dismiss();
                }
            });
        }

        String negativeText = getNegativeButtonText();
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleDialogListener listener = getDialogListener();
                    if (listener != null) {
                        listener.onNegativeButtonClicked(mRequestCode);
                    }
                    dismiss();
                }
            });
        }

        String netrualText = getNeutralButtonText();
        if (!TextUtils.isEmpty(netrualText)) {
            builder.setNeutralButton(netrualText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleDialogListener listener = getDialogListener();
                    if (listener != null) {
                        listener.onNeutralButtonClicked(mRequestCode);
                    }
                    dismiss();
                }
            });
        }

        return builder;
    }

    /**
     * Packs the title, message and button texts into the fragment's arguments. The request code,
     * tag and target come from BaseDialogBuilder.
     */
    public static class SimpleDialogBuilder extends BaseDialogBuilder<SimpleDialogBuilder> {
        private String mTitle;
        private String mMessage;
        private String mPositiveButtonText;
        private String mNegativeButtonText;
        private String mNeutralButtonText;
        /**
         * When true and no button text is set, prepareArguments supplies a positive close button.
         */
        private boolean mShowDefaultButton = true;


        protected SimpleDialogBuilder(Context context, FragmentManager fragmentManager,
                Class<? extends SimpleDialogFragment> clazz) {
            super(context, fragmentManager, clazz);
        }

        /**
         * Passing true turns the default close button off, leaving a dialog with no buttons if
         * none are set.
         */
        public SimpleDialogBuilder hideDefaultButton(boolean hide) {
            mShowDefaultButton = !hide;
            return self();
        }

        @Override
        protected Bundle prepareArguments() {
            // Only null counts as unset. setPositiveButtonText("") suppresses the default button,
            // and build then skips the empty text, so the dialog has no positive button. The
            // default text is also written back to mPositiveButtonText, so later show() calls keep
            // it.
            if (mShowDefaultButton && mPositiveButtonText == null
                    && mNegativeButtonText == null && mNeutralButtonText == null) {
                mPositiveButtonText = mContext.getString(R.string.dialog_close);
            }
            Bundle args = new Bundle();
            args.putString(SimpleDialogFragment.ARG_MESSAGE, mMessage);
            args.putString(SimpleDialogFragment.ARG_TITLE, mTitle);
            args.putString(SimpleDialogFragment.ARG_POSITIVE_BUTTON, mPositiveButtonText);
            args.putString(SimpleDialogFragment.ARG_NEGATIVE_BUTTON, mNegativeButtonText);
            args.putString(SimpleDialogFragment.ARG_NEUTURAL_BUTTON, mNeutralButtonText);
            return args;
        }

        /**
         * Resource ids are resolved at once through the application context, so the stored string
         * is fixed at this call.
         */
        public SimpleDialogBuilder setMessage(int resId) {
            mMessage = mContext.getString(resId);
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(int resId) {
            mNegativeButtonText = mContext.getString(resId);
            return this;
        }

        public SimpleDialogBuilder setNeutralButtonText(int resId) {
            mNeutralButtonText = mContext.getString(resId);
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(int resId) {
            mPositiveButtonText = mContext.getString(resId);
            return this;
        }

        public SimpleDialogBuilder setTitle(int resId) {
            mTitle = mContext.getString(resId);
            return this;
        }

        /**
         * String overloads store the value as given; null leaves that element unset.
         */
        public SimpleDialogBuilder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(String negativeButtonText) {
            mNegativeButtonText = negativeButtonText;
            return this;
        }

        public SimpleDialogBuilder setNeutralButtonText(String neutralButtonText) {
            mNeutralButtonText = neutralButtonText;
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(String positiveButtonText) {
            mPositiveButtonText = positiveButtonText;
            return this;
        }

        public SimpleDialogBuilder setTitle(String title) {
            mTitle = title;
            return this;
        }

        @Override
        protected SimpleDialogBuilder self() {
            return this;
        }
    }
}
