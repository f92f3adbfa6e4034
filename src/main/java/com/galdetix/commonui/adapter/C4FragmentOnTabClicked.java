package com.galdetix.commonui.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.galdetix.commonui.R;
import com.galdetix.commonui.objects.C4TabItem;
import com.galdetix.util.Ln;

/**
 * Tab callback that creates its fragment on first selection, then only detaches and re-attaches
 * that same instance.
 */
public class C4FragmentOnTabClicked<T extends Fragment> implements C4TabPagerAdapter.OnTabClicked {
    private Fragment mFragment;
    private final Bundle mArguments;
    private final FragmentActivity mActivity;
    private final Class<T>  mFragmentClass;

    public C4FragmentOnTabClicked(FragmentActivity activity, Class<T> fragmentClass, Bundle args) {
        mActivity        = activity;
        mFragmentClass = fragmentClass;
        mArguments           = args;
    }

    public Bundle getArgs() {
        return mArguments;
    }

    @Override
    public void onTabSelected(C4TabItem tab, FragmentTransaction transaction) {
        // Check if the fragment is already initialized
        if (mFragment == null) {
            // If not, instantiate and add it to the activity
            Ln.v("C4ActionBar_LOG", "onTabSelected - fragment was null, adding fragment");

            // mFragment stays set from here on, so every later selection takes the attach branch
            // below.
            mFragment = Fragment.instantiate(mActivity, mFragmentClass.getName(), mArguments);
            // Do this here so we don't lose our fragment when the orientation changes
            mFragment.setRetainInstance(true);

            // The tab's tag becomes the fragment tag in the content container.
            transaction.add(R.id.c4actionbar_content_container_id, mFragment, tab.getTag());
        } else {
            // If it exists, simply attach it in order to show it
            Ln.v("C4ActionBar_LOG", "onTabSelected - fragment is being attached");
            transaction.attach(mFragment);
        }
    }

    @Override
    public void onTabUnselected(C4TabItem tab, FragmentTransaction transaction) {
        // Nothing to detach if this tab was never selected, since no fragment exists yet.
        if (mFragment != null) {
            Log.v("C4ActionBar_LOG", "onTabSelected - fragment is being detached");
            // Detach the fragment
            transaction.detach(mFragment);
        }
    }

    @Override
    public void onTabReselected(C4TabItem tab, FragmentTransaction transaction) { }
}
