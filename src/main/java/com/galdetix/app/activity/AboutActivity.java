/*
 * Shows the About fragment in a single pane. When that fragment reports a chosen link, a web view
 * fragment for the URL is swapped in on the back stack, and the activity carries the link's title
 * until the stack empties again.
 */
package com.galdetix.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.galdetix.app.R;
import com.galdetix.app.fragment.AboutFragment;
import com.galdetix.app.fragment.AboutWebViewFragment;
import com.galdetix.commonui.activity.BaseSinglePaneActivity;

/**
 * Hosts the About pane. A selected link opens in a web view pane that Back closes again.
 */
public class AboutActivity extends BaseSinglePaneActivity<AboutFragment> implements AboutFragment.Callbacks
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The link's title shows while its page is open; closing the page brings back the label.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                {
                    // Only an empty back stack resets the title, so stacked pages keep the latest
                    // link's title.
                    setTitle(R.string.home_about);
                }
            }
        });
    }

    @Override
    protected AboutFragment onCreatePane()
    {
        return new AboutFragment();
    }

    @Override
    public void onLinkSelected(String title, String link)
    {
        Bundle arguments = new Bundle();
        arguments.putString(AboutWebViewFragment.EXTRA_ABOUT_URL, link);
        Fragment webView = new AboutWebViewFragment();
        webView.setArguments(arguments);
        // addToBackStack lets Back pop the web view and restore the About pane, and that pop fires
        // the listener registered in onCreate.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, webView)
                .addToBackStack(null)
                .commit();
        // commit() runs later, but the title changes at once.
        setTitle(title);
    }
}
