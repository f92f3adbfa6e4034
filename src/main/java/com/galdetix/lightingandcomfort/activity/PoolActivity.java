/*
 * Shows one pool controller as a tabbed screen whose pool heat, spa heat and extras tabs are added
 * only for the features the controller reports. Each tab fragment is handed the PoolControl when
 * it attaches and again when it is selected. After creation, five drawables (three bitmaps and two
 * animations) are decoded off the UI thread one at a time by a queue of AsyncTasks. Each finished
 * task stores its drawable in a field and pushes it into the selected heat tab, and a later tab
 * selection copies whatever has loaded so far into the shown heat fragment.
 */
package com.galdetix.lightingandcomfort.activity;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.HashIndex;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.PoolControl;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.fragment.LACBaseFragment;
import com.galdetix.lightingandcomfort.fragment.PoolExtrasFragment;
import com.galdetix.lightingandcomfort.fragment.PoolFragmentBase;
import com.galdetix.lightingandcomfort.fragment.PoolHeatFragment;
import com.galdetix.lightingandcomfort.fragment.SpaHeatFragment;
import com.galdetix.util.Analytics;
import com.galdetix.util.Ln;

import java.util.ArrayList;

public class PoolActivity extends LACBaseDeviceActivity implements C4Toolbar.C4TabFragmentChanged, C4Toolbar.C4ToolbarFocusChanged
{

	/**
	 * Bundle key under which initializeActionBar passes the pool's device id to every tab fragment
	 * it registers.
	 */
	public static final String POOL_ID_TAG = "poolDeviceIdTag";

	/**
	 * Tab tags used both to register the tabs and to choose the default tab, so each add and
	 * setDefaultTab pair must use the same constant.
	 */
	private static final String POOL_TAB_TAG = "poolTabTag";
	private static final String SPA_TAB_TAG = "spaTabTag";
	private static final String EXTRAS_TAB_TAG = "extrasTabTag";
	
	/**
	 * Decoded drawables stay null until their loader task finishes, and stay null for good if
	 * decoding failed; the public getters pass that null on.
	 */
	private BitmapDrawable mBackgroundImage;
	private BitmapDrawable mBackgroundInnerImage;
	private BitmapDrawable mBackgroundInnerOffImage;
	private AnimationDrawable mPumpAnimation;
	private AnimationDrawable mHeatAnimation;
	
	/**
	 * Looked up from the navigator's current room by _deviceId in onCreate and again in
	 * onRoomDeviceListsReady; may still be null when fragments attach early.
	 */
	private PoolControl mPool;
	
	/**
	 * Loader queue: index 0 is the task running now, and loadResourceTaskFinished removes it and
	 * starts the next, so the list order is the decode order.
	 */
	private ArrayList<ResourceLoaderTaskBase> mResourceLoaders;

	@Override
	protected boolean shouldRemoveContentInset() {
		return true;
	}
	
	@Override
	protected View getInnerContentView()
	{
		return _layoutInflater.inflate(R.layout.com_c4_toolbar_layout, null);
	}

	/**
	 * Initialize the c4 toolbar hierarchy with top level action bar with title and tabs.
	 */
	private void initializeActionBar()
	{

		// When the toolbar view is missing, no tabs, title or listeners are set up at all.
		C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
		Bundle args = new Bundle();
		Ln.d("New id is" + mPool.getId() );
		args.putInt(POOL_ID_TAG, mPool.getId());
		if (toolbar != null)
		{
			final C4Toolbar.C4ToolbarBuilder toolbarBuilder = C4Toolbar.C4ToolbarBuilder.with(toolbar);

			// A tab exists only for a feature the controller has, so a controller with spa heat
			// and two aux circuits but no pool heat gets just the spa and extras tabs.
			boolean usePool = mPool.hasPoolHeat();
			boolean useSpa = mPool.hasSpaHeat();
			HashIndex<Integer, PoolControl.PoolAuxButton> auxButtons = mPool.getAuxCircuits();
			// The extras tab needs at least one aux circuit; an empty index hides it.
			boolean useExtras = auxButtons.size() > 0;

			if (usePool)
			{
				toolbarBuilder.addIconTab(POOL_TAB_TAG, R.string.lac_pool, R.drawable.act_icotab_pol_pool_dn, "", PoolHeatFragment.class, args);
			}

			if (useSpa)
			{
				toolbarBuilder.addIconTab(SPA_TAB_TAG, R.string.lac_spa, R.drawable.act_icotab_pol_spa_dn, "", SpaHeatFragment.class, args);
			}

			if (useExtras)
			{
				toolbarBuilder.addIconTab(EXTRAS_TAB_TAG, R.string.lac_pool_extras, R.drawable.act_icotab_pol_extras_dn, "", PoolExtrasFragment.class, args);
			}

			// Enable the ability to have icons in navigation items.
			toolbarBuilder.showIcons( true );
			
			
            // The default is the first present tab in the order pool, spa, extras; for the
            // spa-and-extras example above this picks the spa tab, and with no tabs no default is
            // set.
            if (usePool) 
            {
                toolbarBuilder.setDefaultTab(POOL_TAB_TAG);
            } 
            else if (useSpa) 
            {
                toolbarBuilder.setDefaultTab(SPA_TAB_TAG);
            } 
            else if (useExtras) 
            {
                toolbarBuilder.setDefaultTab(EXTRAS_TAB_TAG);
            }
			
			// On tablets the device name is shown as the toolbar title.
			if (UiUtils.isTablet(this)) 
			{
				toolbarBuilder.addTitle( mPool.getName() );
			}


			// Listen for tab selection.
			toolbarBuilder.setTabFragmentListener(this);
			
			toolbarBuilder.setFocusChangedListener(this);

			// Go ahead and initialize the toolbar and everything within it.
			toolbarBuilder.build();

		}

	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
    	// The order added here is the order of decoding: background, inner, inner-off, pump
    	// animation, heat animation.
    	mResourceLoaders = new ArrayList<ResourceLoaderTaskBase>();
    	mResourceLoaders.add( new BackgroundImageLoaderTask() );
    	mResourceLoaders.add( new BackgroundInnerImageLoaderTask() );
    	mResourceLoaders.add( new BackgroundInnerOffImageLoaderTask() );
    	mResourceLoaders.add( new PumpAnimationLoaderTask() );
    	mResourceLoaders.add( new HeatAnimationLoaderTask() );

    	// Only the head task is started; each later task is started by loadResourceTaskFinished
    	// when the one before it completes, so decodes never overlap.
    	mResourceLoaders.get(0).execute();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		Analytics.getInstance().logEvent(this, "Pool Screen");

        // Without a current room or a matching pool device the screen goes home and returns before
        // initializeActionBar, so no tabs are built and mPool may be null.
        if (_navigator.getCurrentRoom() == null)
        {
            onGoHome();
            return;
        }
        
        mPool = _navigator.getCurrentRoom().poolDeviceWithID(_deviceId);
        if (mPool == null)
        {
            onGoHome();
            return;
        }
        mPool.getUpdatedInfo();
        
		initializeActionBar();
        
    }
    
    @Override
    public void onDestroy()
    {
    	
    	mBackgroundImage = null;
    	mBackgroundInnerOffImage = null;
    	mPumpAnimation = null;
    	mHeatAnimation = null;
    	mBackgroundInnerImage = null;
    	mBackgroundInnerOffImage = null;
    	mPumpAnimation = null;
    	mHeatAnimation = null;

        super.onDestroy();

    }
    
    @Override
    protected void onDirectorConnected()
    {
        super.onDirectorConnected();
        if (_navigator.getCurrentRoom() == null)
        {
            onGoHome();
            return;
        }
    }
    
    @Override
    protected void onRoomDeviceListsReady(Room currentRoom)
    {
        Room newRoom = _navigator.getCurrentRoom();
        // The refresh happens only when the reported room is the very same object as the
        // navigator's current room; a different or null room is ignored.
        if (currentRoom != null && currentRoom == newRoom)
        {
            mPool = newRoom.poolDeviceWithID(_deviceId);
            
            if (mPool == null)
            {
                // The device vanished from the refreshed room, so the screen cannot show it.
                onGoHome();
                return;
            }
            
            mPool.getUpdatedInfo();
        }
    }

	@Override
	public void onTabFragmentInstantiated(Fragment tabFragment, String tabTag) {}

	@Override
	public void onTabFragmentSelected(Fragment tabFragment, String tabTag) 
	{
        // Heat tabs get the shared drawables only when already resumed; any not yet loaded arrive
        // as null here and come later from the loader, which passes true for the animation flag
        // where this passes false.
        if (tabFragment instanceof PoolHeatFragment || tabFragment instanceof SpaHeatFragment) 
        {
            if(tabFragment.isResumed()){
              PoolFragmentBase fragment = (PoolFragmentBase) tabFragment;
              fragment.setBackgroundImage(getBackgroundImage() );
              fragment.setBackgroundInnerImage(getBackgroundInnerImage());
              fragment.setBackgroundInnerOffImage(getBackgroundInnerOffImage());
              fragment.setPumpAnimation(getPumpAnimation(), false);
              fragment.setHeatAnimation(getHeatAnimation(), false);
            }
            ((PoolFragmentBase) tabFragment).setPool(mPool);
        } 
        else if (tabFragment instanceof PoolExtrasFragment) 
        {
            ((PoolExtrasFragment) tabFragment).setPool(mPool);
        }

        // Focus is moved into any tab that is a LACBaseFragment, including the extras tab.
        if (tabFragment instanceof LACBaseFragment)
        {
            LACBaseFragment fragment = (LACBaseFragment) tabFragment;
            fragment.onGetFocusFromToolbar();
        }
	}

	/**
	 * Shows the dialog only when no fragment with this tag is already in the fragment manager, so
	 * repeated calls with one tag give a single dialog.
	 */
	public void showDialogFragment(DialogFragment dialog, String tag)
	{
		FragmentManager fm = getFragmentManager();
		if (fm.findFragmentByTag(tag) == null)
		{
			dialog.show(fm.beginTransaction(), tag);
		}
	}
	
	public View getTabView()
	{
		return _innerContentView;
	}
	
	/**
	 * Rebuilds the tabs and default tab from the pool's current features by running the same setup
	 * as onCreate.
	 */
	public void updateC4Toolbar()
	{
		initializeActionBar();
	}
	
	public PoolControl getPool() {
		return mPool;
	}
	
	/**
	 * Hands each pool fragment the PoolControl as it attaches; this is whatever mPool holds at
	 * that moment, and onTabFragmentSelected sets it again on selection.
	 */
	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);

		if (fragment instanceof PoolHeatFragment || fragment instanceof SpaHeatFragment)
		{
			((PoolFragmentBase)fragment).setPool(mPool);
		}
		else if (fragment instanceof PoolExtrasFragment)
		{
			((PoolExtrasFragment)fragment).setPool(mPool);
		}
	}
	

    /**
     * Shared flow for every loader: decode in the background, store the result in the activity,
     * push it into the selected heat tab, then advance the queue. Params and Progress are not
     * used; execute is called with no arguments.
     */
    private abstract class ResourceLoaderTaskBase<Params, Progress, T> extends AsyncTask<Params, Progress, T>
    {

        @Override
        protected T doInBackground(Params... params)
        {
            T resource = null;
            
            Resources res = getResources();
            if (res != null)
            {
                // An OutOfMemoryError while decoding is logged and turned into a null result,
                // which onPostExecute counts as a failure.
                try
                {
                    resource = loadResource(res);
                }
                catch (OutOfMemoryError e)
                {
                    Ln.e(NavigationActivity.class.getSimpleName(), "OutOfMemoryError loading animation resource");
                }
            }
            
            return resource;
        }
        
        @Override
        protected void onPostExecute(T resource)
        {
            // Success is false only for a null resource.
            boolean success = true;
            
            if (resource != null)
            {
            	onResourceLoaded( resource );

                C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
                if (toolbar != null)
                {
                    Fragment selectedFragment = toolbar.getSelectedTabFragment();
                    if (selectedFragment != null)
                    {
                        // Only heat tabs take these drawables; when the extras tab is selected the
                        // resource is just stored and reaches a heat tab on its next selection.
                        if (selectedFragment instanceof PoolHeatFragment)
                        {
                            setResourceInPoolFragment( (PoolHeatFragment)selectedFragment, resource, true );
                        }
                        else if (selectedFragment instanceof SpaHeatFragment)
                        {
                        	setResourceInSpaFragment( (SpaHeatFragment)selectedFragment, resource, true );
                        }
                    }
                }
            }
            else
            {
                success = false;
            }
            
            // Called on success and failure alike, so one failed decode never stops the remaining
            // loaders.
            loadResourceTaskFinished(this, success);
        }
        
        protected abstract T loadResource(Resources res);
        protected abstract void onResourceLoaded(T resource);
        protected abstract void setResourceInPoolFragment(PoolHeatFragment fragment, T resource, boolean isCurrentFragment);
        protected abstract void setResourceInSpaFragment(SpaHeatFragment fragment, T resource, boolean isCurrentFragment);
    }
    
    private final class BackgroundImageLoaderTask extends ResourceLoaderTaskBase<Integer, Void, BitmapDrawable>
    {

        @Override
        protected BitmapDrawable loadResource(Resources res)
        {
            return (BitmapDrawable) res.getDrawable(R.drawable.cft_pol_wgt);
        }
        
        @Override
        protected void onResourceLoaded(BitmapDrawable resource)
        {
        	mBackgroundImage = resource;
        }

        /**
         * The bitmap loaders pass the Bitmap inside the drawable and ignore isCurrentFragment;
         * only the animation loaders forward that flag.
         */
        @Override
        protected void setResourceInPoolFragment(PoolHeatFragment fragment, BitmapDrawable resource, boolean isCurrentFragment)
        {
            fragment.setBackgroundImage(resource.getBitmap());
        }
        
        @Override
        protected void setResourceInSpaFragment(SpaHeatFragment fragment, BitmapDrawable resource, boolean isCurrentFragment)
        {
            fragment.setBackgroundImage(resource.getBitmap());
        }
    }

    private final class BackgroundInnerImageLoaderTask extends ResourceLoaderTaskBase<Integer, Void, BitmapDrawable>
    {
        @Override
        protected BitmapDrawable loadResource(Resources res)
        {
            return (BitmapDrawable) res.getDrawable(R.drawable.cft_pol_tmp);
        }
        
        @Override
        protected void onResourceLoaded(BitmapDrawable resource)
        {
        	mBackgroundInnerImage = resource;
        }
        
        @Override
        protected void setResourceInPoolFragment(PoolHeatFragment fragment, BitmapDrawable resource, boolean isCurrentFragment)
        {
            fragment.setBackgroundInnerImage(resource.getBitmap());
        }

        @Override
        protected void setResourceInSpaFragment(SpaHeatFragment fragment, BitmapDrawable resource, boolean isCurrentFragment)
        {
            fragment.setBackgroundInnerImage(resource.getBitmap());
        }
    }
    
    private final class BackgroundInnerOffImageLoaderTask extends ResourceLoaderTaskBase<Integer, Void, BitmapDrawable>
    {
        @Override
        protected BitmapDrawable loadResource(Resources res)
        {
            return (BitmapDrawable) res.getDrawable(R.drawable.cft_pol_tmp_intl_off);
        }
        
        @Override
        protected void onResourceLoaded(BitmapDrawable resource)
        {
        	mBackgroundInnerOffImage = resource;
        }
        
        @Override
        protected void setResourceInPoolFragment(PoolHeatFragment fragment, BitmapDrawable resource, boolean isCurrentFragment)
        {
            fragment.setBackgroundInnerOffImage(resource.getBitmap());
        }

        @Override
        protected void setResourceInSpaFragment(SpaHeatFragment fragment, BitmapDrawable resource, boolean isCurrentFragment)
        {
            fragment.setBackgroundInnerOffImage(resource.getBitmap());
        }
    }

    private final class PumpAnimationLoaderTask extends ResourceLoaderTaskBase<Integer, Void, AnimationDrawable>
    {
        @Override
        protected AnimationDrawable loadResource(Resources res)
        {
            return (AnimationDrawable) res.getDrawable(R.drawable.pool_pump_animation);
        }
        
        @Override
        protected void onResourceLoaded(AnimationDrawable resource)
        {
        	mPumpAnimation = resource;
        }
        
        /**
         * The flag is true when called from onPostExecute, telling the fragment it is the selected
         * tab.
         */
        @Override
        protected void setResourceInPoolFragment(PoolHeatFragment fragment, AnimationDrawable resource, boolean isCurrentFragment)
        {
            fragment.setPumpAnimation(resource, isCurrentFragment);
        }

        @Override
        protected void setResourceInSpaFragment(SpaHeatFragment fragment, AnimationDrawable resource, boolean isCurrentFragment)
        {
            fragment.setPumpAnimation(resource, isCurrentFragment);
        }
    }

    private final class HeatAnimationLoaderTask extends ResourceLoaderTaskBase<Integer, Void, AnimationDrawable>
    {
        @Override
        protected AnimationDrawable loadResource(Resources res)
        {
            return (AnimationDrawable) res.getDrawable(R.drawable.pool_heat_animation);
        }

        @Override
        protected void onResourceLoaded(AnimationDrawable resource)
        {
        	mHeatAnimation = resource;
        }
        
        @Override
        protected void setResourceInPoolFragment(PoolHeatFragment fragment, AnimationDrawable resource, boolean isCurrentFragment)
        {
            fragment.setHeatAnimation(resource, isCurrentFragment);
        }

        @Override
        protected void setResourceInSpaFragment(SpaHeatFragment fragment, AnimationDrawable resource, boolean isCurrentFragment)
        {
            fragment.setHeatAnimation(resource, isCurrentFragment);
        }
    }

	/**
	 * Returns null until PumpAnimationLoaderTask has finished, or for good if its decode failed.
	 */
	public AnimationDrawable getPumpAnimation()
	{
		return mPumpAnimation;
	}

	public AnimationDrawable getHeatAnimation()
	{
		return mHeatAnimation;
	}

	/**
	 * These three getters unwrap the Bitmap, giving null when the drawable has not loaded.
	 */
	public Bitmap getBackgroundInnerOffImage()
	{
		if( null != mBackgroundInnerOffImage ) return mBackgroundInnerOffImage.getBitmap();
		else return null;
	}

	public Bitmap getBackgroundInnerImage()
	{
		if( null != mBackgroundInnerImage ) return mBackgroundInnerImage.getBitmap();
		else return null;
	}

	public Bitmap getBackgroundImage()
	{
		if( null != mBackgroundImage ) return mBackgroundImage.getBitmap();
		else return null;
	}
	
    /**
     * Returns the selected tab's own result from taking focus, or false when there is no toolbar
     * or the tab is not a LACBaseFragment.
     */
    @Override
    public boolean onDownFromToolbar(String tag) 
    {
        // Move focus to the selected tab.
        C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
        if (toolbar != null) 
        {
            Fragment tabFragment = toolbar.getSelectedTabFragment();
            if (tabFragment != null && tabFragment instanceof LACBaseFragment) 
            {
                LACBaseFragment fragment = (LACBaseFragment) tabFragment;
                return fragment.onGetFocusFromToolbar();
            }
        }

        return false;
    }

    private void loadResourceTaskFinished(ResourceLoaderTaskBase task, boolean success)
    {
        // Drops the finished head of the queue and starts the next task; once the list is empty
        // nothing more runs.
        if (mResourceLoaders.size() > 0)
        {
        	mResourceLoaders.remove(0);
        }

        if (mResourceLoaders.size() > 0)
        {
        	mResourceLoaders.get(0).execute();
        }
    }
}
