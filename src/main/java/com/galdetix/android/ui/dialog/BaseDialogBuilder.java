/*
 * Collects dialog settings through chained setters. show() then instantiates the configured
 * BaseDialogFragment class with the arguments a subclass builds in prepareArguments, and shows it
 * on the given FragmentManager under the current tag.
 */
package com.galdetix.android.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * The type parameter is the concrete builder, so setters declared here return it through self().
 * Chains such as setRequestCode(5).setTitle("x") therefore keep the subclass's methods.
 */
abstract class BaseDialogBuilder<T extends BaseDialogBuilder<T>> {
    public static int DEFAULT_REQUEST_CODE = -42;
    public static String DEFAULT_TAG = "simple_dialog";
    public static String ARG_REQUEST_CODE = "request_code";
    final protected FragmentManager mFragmentManager;
    final protected Context mContext;
    final protected Class<? extends BaseDialogFragment> mClass;
    private boolean mCancelable = true;
    private String mTag = DEFAULT_TAG;
    private int mRequestCode = DEFAULT_REQUEST_CODE;
    private Fragment mTargetFragment;

    public BaseDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends BaseDialogFragment> clazz) {
        mFragmentManager = fragmentManager;
        // Only the application context is kept; subclasses resolve string resources through it.
        mContext = context.getApplicationContext();
        mClass = clazz;
    }

    public T setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return self();
    }

    public T setRequestCode(int actionCode) {
        mRequestCode = actionCode;
        return self();
    }

    public T setTag(String tag) {
        mTag = tag;
        return self();
    }

    public T setTargetFragment(Fragment target, int actionCode) {
        mTargetFragment = target;
        mRequestCode = actionCode;
        return self();
    }

    public DialogFragment show(String tag) {
        return this.setTag(tag).show();
    }

    public DialogFragment show() {
        Bundle args = prepareArguments();
        BaseDialogFragment fragment =
                (BaseDialogFragment) Fragment.instantiate(mContext, mClass.getName(), args);
        // With a target fragment, the request code travels as its target request code. Otherwise
        // it goes into the ARG_REQUEST_CODE argument, which SimpleDialogFragment.onActivityCreated
        // reads. If never set, it is DEFAULT_REQUEST_CODE.
        if (mTargetFragment != null) {
            fragment.setTargetFragment(mTargetFragment, mRequestCode);
        } else {
            args.putInt(ARG_REQUEST_CODE, mRequestCode);
        }
        fragment.setCancelable(mCancelable);
        fragment.show(mFragmentManager, mTag);
        return fragment;
    }

    protected abstract T self();

    protected abstract Bundle prepareArguments();
}
