/*
 * Shows and removes a keypad dialog fragment on a FragmentActivity, always finding it by one fixed
 * tag. show drops any existing instance in the same transaction, then builds a retained,
 * non-cancelable dialog through the private constructor with the hide flag and the result
 * callback. The flag is saved to instance state and read back before the base class restores its
 * display, and entry failures are forwarded to the live instance.
 */
package com.galdetix.commonui.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.commonui.R;

public class AccessAgentDialog extends KeypadDialogBase
{
    private static final String TAG = "AccessAgentDialogTag";

    private boolean mHideRealText = false;

    public AccessAgentDialog() {}

    /**
     * Does nothing when no tagged dialog exists; committing with state loss allowed lets this run
     * even after the activity has saved its state.
     */
    public static void hide(FragmentActivity activity)
    {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Fragment prev = fm.findFragmentByTag(TAG);
        if(prev != null)
        {
            transaction.setTransition(4099);
            transaction.remove(prev);
            transaction.commitAllowingStateLoss();
        }
    }

    public static void keypadCodeEntryFailed(FragmentActivity activity)
    {
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        // The type check guards the cast before the failure alert is forwarded to the live dialog.
        if(prev != null && prev instanceof AccessAgentDialog)
        {
            ((AccessAgentDialog)prev).showEntryFailedAlert(activity);
        }
    }

    public static void show(FragmentActivity activity, IKeypadResult callback, boolean hideReal)
    {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Removing any existing instances
        Fragment prev = fm.findFragmentByTag(TAG);
        if(prev != null)
        {
            transaction.remove(prev);
        }

        AccessAgentDialog dialog = new AccessAgentDialog(hideReal, callback);
        transaction.setTransition(4099);

        // Retaining the instance keeps the callback and the flag, which are plain fields, across
        // configuration changes.
        dialog.setRetainInstance(true);
        dialog.setCancelable(false);
        dialog.setStyle(2, R.style.C4SemiTransparent);
        // show adds the dialog and commits the transaction, so the earlier removal and this add
        // take effect together.
        dialog.show(transaction, TAG);
    }

    @Override
    protected boolean getHideRealText()
    {
        return mHideRealText;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getDialog().getWindow().getAttributes().windowAnimations = R.style.C4SemiTransparent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.com_keypad, container, false);
        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Read back under the same key in onViewStateRestored, so the two keys must stay
        // identical.
        outState.putBoolean("displayRealText", mHideRealText);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState != null)
        {
            mHideRealText = savedInstanceState.getBoolean("displayRealText");
        }

        // Runs after the flag is read back, so the restore sees the saved hide setting.
        restoreDisplayState();
    }

    /**
     * Used only by show; the public no-arg constructor, which the framework uses on recreation,
     * leaves the callback unset.
     */
    private AccessAgentDialog(boolean hideText, IKeypadResult callback)
    {
        mHideRealText = hideText;
        mCallback = callback;
    }

	@Override
	protected int getKeypadType() 
	{
		return 1;
	}
}
