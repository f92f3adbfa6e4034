/*
 * Shows one blind device as a row of paged controls and keeps it in step with device events,
 * stored page choices and a page (edit) mode. bind sets up the C4CellViewPager and the
 * BlindsControlsViewBuilder for the device and builds the chosen page. It then registers for
 * preference changes, bus events and page callbacks. While not paging, the page index comes from a
 * shared preferences file; while paging, it comes from BlindViewModePreferenceUtil. Both are keyed
 * by device name plus "_" plus id. isPaging is static, so the mode is shared by every row until a
 * dispose event resets it.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import com.galdetix.android.ui.component.C4CellViewPager;
import com.galdetix.bus.BusProvider;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.blind.BlindDevice;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.BlindsActivity;
import com.galdetix.lightingandcomfort.event.EditActionChangedEvent;
import com.galdetix.lightingandcomfort.util.BlindViewModePreferenceUtil;
import com.galdetix.util.ArgumentsUtil;
import com.galdetix.util.Ln;

import java.util.List;
import java.util.UUID;

public class BlindsViewHolder extends LACFocusableViewHolder implements C4CellViewPager.PageListener
{
    private static final String TAG = "BlindsViewHolder";
    private BlindDevice mDevice;

    private BlindsControlsViewBuilder mViewBuilder;

    private C4CellViewPager mViewPager;
    private ViewGroup mParentView;
    /**
     * Tracks whether the preference listener, bus subscription and page listener are attached, so
     * unregister only undoes what register did.
     */
    private boolean registered;

    /**
     * Static, so one row changing the mode also sets the starting mode for every row bound after
     * it.
     */
    private static boolean isPaging = false;

    private View mStateIcon;
    private UUID mUUID;
    private SharedPreferences mPreferences;

    /**
     * Only a change to this device's key, such as a device "Den" with id 12 giving "Den_12",
     * rebuilds the page. Listeners are turned off first because buildCurrentPage turns them back
     * on.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangedListener =
            new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        public void onSharedPreferenceChanged(
                SharedPreferences prefs, String key)
        {
            if (key.equals(mDevice.getName()+"_"+mDevice.getId()))
            {
                mViewPager.turnOffListeners();
                buildCurrentPage();
            }
        }
    };

    public BlindsViewHolder(View itemView, UUID uuid)
    {
        super(itemView);

        mUUID = uuid;
        mParentView = (ViewGroup) itemView;
        mViewPager = (C4CellViewPager) itemView.findViewById(R.id.c4_viewpager);
        // The pager accepts touch only when UiUtils reports the on-screen variant.
        mViewPager.setEnabled(UiUtils.isOnScreen());
        mViewBuilder = new BlindsControlsViewBuilder();

        mStateIcon = itemView.findViewById(R.id.blind_state_container);

        mPreferences = mViewPager.getContext().getSharedPreferences(
                "BlindLayoutPreferences",
                Context.MODE_PRIVATE);

        setParentFocusable(false);
    }

    private void acquireFocusableViews(boolean update)
    {
        List<View> views = mViewBuilder.getFocusableViews();

        // Outside page mode, the focus list is the pager, the state icon and the builder's current
        // controls; in page mode it is just the pager and its tab layout.
        if (!mViewPager.getIsPageMode())
        {
            addFocusableViews(mViewPager, mStateIcon);
            addFocusableViews(update, views.toArray(new View[views.size()]));
        }
        else
        {
            addFocusableViews(mViewPager);
            addFocusableViews(update, mViewPager.getTabLayout());
        }
    }

    private int getPageIndexFromPreferences()
    {
        // A device with no stored key starts on page 0.
        return mPreferences.getInt(mDevice.getName()+"_"+mDevice.getId(), 0);
    }

    private void buildCurrentPage()
    {
        // While paging, the per-session choice in BlindViewModePreferenceUtil wins; otherwise the
        // stored default in the preferences file is used.
        int pageIndex = isPaging ?
                BlindViewModePreferenceUtil.getInstance().get(mDevice.getName()+"_"+mDevice.getId()) :
                getPageIndexFromPreferences();

        mViewPager.setCurrentPage(pageIndex);
        // The view is built for the pages now current, and only afterwards are pager listeners
        // re-enabled, so the page setting above is not reported as a user page change.
        mViewBuilder.buildCurrentView(mParentView, mViewPager.getCurrentPages());
        mViewPager.turnOnListeners();
    }

    private void refreshFocusableViews()
    {
        // Rebuilds the focus list unless the pager is in page mode and its tab has focus, which
        // leaves the focus list untouched in that case.
        if (!mViewPager.getIsPageMode() || !mViewPager.IsTabFocused())
        {
            clearFocusableViews();
            acquireFocusableViews(false);
        }
    }

    private void removeCurrentPage()
    {
        refreshFocusableViews();
    }

    private void register()
    {
        // Unregistering first keeps the preference listener and the bus subscription from being
        // attached twice when a row is bound again.
        if (registered)
        {
            unregister();
        }

        mPreferences.registerOnSharedPreferenceChangeListener(mPreferenceChangedListener);
        BusProvider.getBus().register(this);
        mViewPager.setPageListener(this);
        registered = true;
    }

    private void unregister()
    {
        if (!registered)
        {
            return;
        }
        mPreferences.unregisterOnSharedPreferenceChangeListener(mPreferenceChangedListener);
        BusProvider.getBus().unregister(this);
        mViewPager.setPageListener(null);
        registered = false;
    }

    @Override
    public void bind(Object... args)
    {
        if (!ArgumentsUtil.verifyArgs(true, args, BlindDevice.class))
        {
            // When the arguments are not a single BlindDevice, the row keeps showing whatever it
            // had before.
            return;
        }

        mDevice = (BlindDevice) args[0];


        // Order matters: the mode is applied before setup, and listeners stay off through setup
        // and page selection. register runs after the page is built, so the first callbacks see a
        // complete view.
        mViewPager.setIsPageMode(isPaging);

        mViewPager.turnOffListeners();
        mViewBuilder.setup(mViewPager, mDevice);
        buildCurrentPage();
        register();

        refreshFocusableViews();
    }

    @Override
    public void onPrePage()
    {
        removeCurrentPage();
    }

    @Override
    public void onPostPage()
    {
        if (mViewPager.getIsPageMode())
        {
            // In page mode, a page different from the stored default is remembered, and returning
            // to the default clears the entry. For example, with a stored 0, moving to page 2 puts
            // 2, and moving back to 0 removes the key.
            int startingIndex = getPageIndexFromPreferences();
            if (mViewPager.getCurrentPageIndex() != startingIndex)
            {
                BlindViewModePreferenceUtil
                        .getInstance().put(mDevice.getName() + "_" + mDevice.getId(), mViewPager.getCurrentPageIndex());
            }
            else
            {
                BlindViewModePreferenceUtil.getInstance().remove(mDevice.getName() + "_" + mDevice.getId());
            }
        }
        // Each finished page change rebuilds the controls for the pages now showing.
        mViewBuilder.buildCurrentView(mParentView, mViewPager.getCurrentPages());
    }

    @Override
    public void setViewAsLoading()
    {
    }

    @Subscribe
    public void onBlindLevelChanged(final BlindDevice.BlindLevelChangedEvent event)
    {
        // Events for this device or its secondary blind are matched by object identity; events for
        // other devices are ignored.
        if (event.device == mDevice || event.device == mDevice.getSecondaryBlind())
        {
            Ln.d(TAG, "onBlindLevelChanged() updating view.");
            // Bus events may be posted from any thread, so the view work runs on the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Focus is captured before the focus list is cleared, so that after the update
                    // it can be moved back onto the matching control.
                    View focused = itemView.findFocus();
                    clearFocusableViews();
                    mViewBuilder.updateCurrentView(mParentView, mViewPager.getCurrentPages(), false);
                    acquireFocusableViews(focused!=null);
                    if(focused!=null)
                    {
                        mViewBuilder.updateFocusables(focused);
                    }
                }
            });
        }
    }

    @Subscribe
    public void onBlindSetupChanged(final BlindDevice.BlindSetupChangedEvent event)
    {
        if (event.device == mDevice || event.device == mDevice.getSecondaryBlind())
        {
            Ln.d(TAG, "onBlindSetupChanged() rebuilding current view.");
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    buildCurrentPage();
                }
            });
        }
    }

    @Subscribe
    public void onDispose(BlindsActivity.DisposeEvent event)
    {
        // Besides detaching this row, the dispose event resets the shared mode to not paging for
        // all rows.
        unregister();
        isPaging = false;
    }

    @Subscribe
    public void onModeChanged(EditActionChangedEvent event)
    {
        // The == test compares references, so only an event carrying the same UUID object this row
        // was given changes its mode.
        if (event.getUUID() == mUUID)
        {
            mViewPager.setIsPageMode(event.getEditState());
            // The static mode takes whatever the pager ended up in, so rows bound later start in
            // the same mode.
            isPaging = mViewPager.getIsPageMode();
            refreshFocusableViews();
        }
    }

}
