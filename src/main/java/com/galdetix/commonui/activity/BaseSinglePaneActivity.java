package com.galdetix.commonui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.galdetix.commonui.R;

/**
 * Base Class for activities that use a single pane of fragment content.
 */
public abstract class BaseSinglePaneActivity<F extends Fragment> extends BaseActivity {
    public static final String FRAGMENT_TAG = "fragment";

    private F mFragment;

    /**
     * @return Layout resource used to display the fragment. Defaults to com_activity_singlepane_empty.
     */
    protected int getContentViewResource() {
        return R.layout.com_activity_singlepane_empty;
    }

    /**
     * Return the instance of the fragment that was added to this activity.
     */
    public F getFragment() {
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewResource());

        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        // An EXTRA_TITLE in the intent overrides the title. Without one, the current title is
        // kept.
        setTitle(title == null ? getTitle() : title);

        // The fragment is created and added only on a fresh start. After recreation the
        // FragmentManager has already restored it, so it is looked up by FRAGMENT_TAG instead;
        // adding it again would duplicate the pane.
        if (savedInstanceState == null) {
            mFragment = onCreatePane();
            mFragment.setArguments(intentToFragmentArguments(getIntent()));
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, mFragment, FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
        else {
            // This unchecked cast holds because FRAGMENT_TAG is used only for the pane added
            // above.
            mFragment = (F) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        }
    }

    /**
     * @return A new instance of the fragment to be added to this activity
     */
    protected abstract F onCreatePane();
}
