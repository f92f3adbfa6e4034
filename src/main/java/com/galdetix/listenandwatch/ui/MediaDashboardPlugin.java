package com.galdetix.listenandwatch.ui;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.galdetix.commonui.INavigationBar;
import com.galdetix.commonui.activity.BaseNavigationActivity;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.corelib.log.Log;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.fragment.MediaDashboardFragment;
import com.google.inject.Inject;

import roboguice.RoboGuice;

/**
 * Navigation bar plugin. It shows the media dashboard fragment while the current room has an
 * active device; otherwise it removes the dashboard and shows the zones button if any zones exist.
 */
public class MediaDashboardPlugin implements INavigationBar
{
    private boolean mActivityDestroyed;
    private Handler handler;

    @Inject
    private Navigator mNavigator;

	private View zones;

    public MediaDashboardPlugin()
    {
        mActivityDestroyed = false;
    }

    /**
     * Finds the dashboard by the same tag that addDashboardFragment uses. Returns null for a null
     * activity.
     */
    private Fragment findDashboard( BaseNavigationActivity aActivity )
    {
        Fragment dock = null;
        if ( aActivity != null ){
            dock = aActivity.getSupportFragmentManager().findFragmentByTag( "MediaDashboardFragment" );
        }

        return dock;
    }

    /**
     * Adds the Media Dashboard Fragment to the view of the passed in
     * BaseNavigationActivity.
     */
    protected void addDashboardFragment( BaseNavigationActivity aActivity )
    {
        // Nothing is changed on a null, finishing or inactive activity.
        if((aActivity == null) || aActivity.isFinishing() || !aActivity.isActive() ){
            Log.debugS("addDashboardFragment(): activity is null or is finishing.");
            return;
        }

        Fragment dock = findDashboard( aActivity );
        // Three cases: there is no fragment, so one is created under the shared tag; the fragment
        // is detached, so it is reattached; or the fragment is attached, so its connections are
        // checked.
        if ( dock == null ){
            // not attached.
            dock = new MediaDashboardFragment();
            FragmentTransaction transaction = aActivity.getSupportFragmentManager().beginTransaction();
            transaction.replace( R.id.nav_bar_plugin_bottom_container, dock, "MediaDashboardFragment" );
            transaction.commit();
            aActivity.getSupportFragmentManager().executePendingTransactions();
        }else if ( dock.isDetached() ){
            // re-attach it.
            FragmentTransaction transaction = aActivity.getSupportFragmentManager().beginTransaction();
            transaction.attach( dock );
            transaction.commit();
            aActivity.getSupportFragmentManager().executePendingTransactions();
        }else if ( dock instanceof MediaDashboardFragment ){
            // MediaDashboardFragment is in the activity's view.
            MediaDashboardFragment roomdock = (MediaDashboardFragment) dock;
            // make sure the fragment's connections are established
            roomdock.verifyConnections();
        }
    }

    /**
     * Detaches the Media Dashboard Fragment from the view of the passed
     * in BaseNavigationActivity.
     */
    protected void detachDashboardFragment( BaseNavigationActivity aActivity )
    {
        // Unlike add and remove, only a null activity is refused here; finishing or inactive
        // activities are still detached.
        if ( aActivity == null ){
            Log.debugS("removeDashboardFragment(): activity is null.");
            return;
        }

        Fragment dock = findDashboard( aActivity );
        if ( dock != null ){
            // attached. detach the fragment.
            FragmentTransaction transaction = aActivity.getSupportFragmentManager().beginTransaction();
            transaction.detach( dock );
            transaction.commit();
        }

        aActivity.getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void onActivityCreated( BaseNavigationActivity activity )
    {
        // Injects only once; onActivityResumed repeats this if the navigator is still missing.
        if(mNavigator == null ){            
            RoboGuice.getInjector( activity ).injectMembers( this );
        }
        // showHideDashboard posts to this handler, so it must not be called before
        // onActivityCreated.
        handler  = new Handler();
    	// May be null when the layout has no nav_zones view; every use checks for that.
    	zones = activity.findViewById(R.id.nav_zones);
        showHideDashboard( activity );
    }
    
    /**
     * Records that the activity has been destroyed.
     */
    @Override
    public void onActivityDestroyed( BaseNavigationActivity activity )
    {
        mActivityDestroyed = true;
    }

    /**
     * Called when the activity has detected the room has changed. 
     * Removes the dashboard fragment from the activity.
     */
    @Override
    public void onRoomChanged( BaseNavigationActivity activity )
    {
        // The dashboard is added back by a later showHideDashboard, on post-resume or on a media
        // info change.
        removeDashboardFragment( activity );
    }
  
    /**
     * Shows or hides the dashboard when the room's playing info changes.
     */
    @Override
    public void onRoomMediaInfoChanged( BaseNavigationActivity activity, int changeType )
    {
        // Only change types 2, 3 and 4 trigger a recheck; all other values are ignored.
        switch ( changeType ){
        case 2:
        case 3:
        case 4:
            showHideDashboard( activity );
            return;
        }
    }

    @Override
    public void onRoomCurrentVolumeChanged( @SuppressWarnings( "unused" ) BaseNavigationActivity activity )
    {
    	// Unused for this plugin.
    }

    @Override
    public void onRoomVolumeInfoChanged( @SuppressWarnings( "unused" ) BaseNavigationActivity activity )
    {
    	// Unused for this plugin.
    }

    /**
     * Remove the dashboard fragment.
     */
    protected void removeDashboardFragment( BaseNavigationActivity aActivity )
    {
        // Uses the same guard as addDashboardFragment.
        if((aActivity == null) || aActivity.isFinishing() || !aActivity.isActive() )
        {
            Log.debugS("removeDashboardFragment(): activity is null or is finishing.");
            return;
        }

        Fragment dock = findDashboard( aActivity );
        if ( dock != null )
        {
            // attached. remove the fragment.
            FragmentTransaction trans = aActivity.getSupportFragmentManager().beginTransaction();
            trans.remove( dock );
            trans.commit();
        }
        aActivity.getSupportFragmentManager().executePendingTransactions();
    }

    protected void showHideDashboard( final BaseNavigationActivity activity )
    {
        // Posted, so the check runs later against the room state at that time. The activity is
        // checked again inside because it may have finished in the meantime.
        handler.post(new Runnable() {
			@Override
			public void run() {
		        if ( activity == null || activity.isFinishing() || mNavigator == null )
		        {
		            return;
		        }
		
		        Room room = mNavigator.getCurrentRoom();
		        if ( room == null )
		        {
		            return;
		        }
		
		        int deviceID = room.getCurrentDeviceID();
		        int listenDeviceID = room.getCurrentListenDeviceID();
		        // -1 for both ids means the room has no current device, so the dashboard is
		        // removed.
		        if (( deviceID == - 1 ) && ( listenDeviceID == - 1 ))
		        {
		        	if (zones != null)
		        	{
		        		if (mNavigator.getDirector().getZoneManager().numZones() > 0)
		        		{
		        			zones.setVisibility(View.VISIBLE);
		        		}
		        		else
		        		{
		        			zones.setVisibility(View.GONE);
		        		}
		        	}
		        	Log.debugS( "MediaDashboardPlugin.showHideDashboard(), removing DashboardFragment..." );
		            removeDashboardFragment( activity );
		        }
		        else
		        {
		        	// While a device is active, the zones button is hidden and the dashboard takes
		        	// its place.
		        	if (zones != null)
		        	{
		        		zones.setVisibility(View.GONE);
		        	}
		        	Log.debugS( "MediaDashboardPlugin.showHideDashboard(), adding DashboardFragment..." );
		            addDashboardFragment( activity );
		        }
			}
        });
    }

    /**
     * INavigationBar implementations
     */

    /**
     * {@inheritDoc}
     */
	@Override
	public void onActivityStarted(BaseNavigationActivity activity) {
		// Unused for this plugin.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityPostResume(BaseNavigationActivity activity) {
		// make sure to show the dashboard if active.
		showHideDashboard(activity);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void onActivityStopped(BaseNavigationActivity activity) {
		// Unused for this plugin.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void OnNavigationButtonClicked(BaseNavigationActivity activity,
			int direction) {
		// Unused for this plugin.
	}

	/**
	 * Injects the member data (mNavigator) if null.
	 */
	@Override
	public void onActivityResumed(BaseNavigationActivity activity) {
        // Resurrect our injection if dead.
        if ( activity != null && mNavigator == null ){
            // Injection can be missing on resume, so it is done again before showHideDashboard
            // reads mNavigator.
            RoboGuice.getInjector( activity ).injectMembers( this );
        }		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityPaused(BaseNavigationActivity activity) {
    	// detach the dashboard from the activity.
        detachDashboardFragment( activity );        
	}
}
