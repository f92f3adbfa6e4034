/*
 * Shows one door lock in a tabbed toolbar with users, history and settings tabs, plus an add-user
 * button and a progress bar on its right side. onCreate goes home when there is no current room;
 * otherwise initDevice looks the lock up in the director project by _deviceId, saved state
 * restores the tab key and passcode flag, and initializeToolbar builds the tabs. Each tab
 * selection updates the add-user button's visibility and records the tab key. onResume shows a
 * passcode dialog while the flag is set and the lock requires an admin code, and
 * setPasscodeRequired clears both. An OK result from the user screen reloads the user list when
 * that tab is selected.
 */
package com.galdetix.security.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Director;
import com.galdetix.director.device.DoorLock;
import com.galdetix.security.R;
import com.galdetix.security.dialog.LockPasscodeDialog;
import com.galdetix.security.fragment.DoorlockHistoryRvFragment;
import com.galdetix.security.fragment.DoorlockSettingsFragment;
import com.galdetix.security.fragment.DoorlockUserListRvFragment;
import com.galdetix.util.Analytics;
import com.galdetix.util.Ln;

public class LockActivity extends DeviceActivity implements C4Toolbar.C4TabFragmentChanged 
{
	/**
	 * Intent extra keys that LockUserActivity reads to pick the user to edit; USER_ID carries the
	 * user name.
	 */
	static public final String PASSCODE = "com.galdetix.security.Passcode";
	static public final String USER_ID = "com.galdetix.security.UserId";
    /**
     * Put into every tab fragment's arguments, always as true.
     */
    static public final String CHECK_FOR_TABLET_LANDSCAPE = "check_tablet_landscape";

    // Save/Restore keys
    private static final String CURRENT_TAB_KEY = "current_tab";
    /**
     * Saved-state key for mIsPasscodeRequired, so a cleared flag survives recreation and the
     * dialog is not shown again.
     */
    private static final String PASSCODE_REQUIRED = "passcode_required";
    
    /**
     * Fragment argument key carrying the lock id to each tab fragment.
     */
    private static final String DOORLOCK_ID_TAG = "doorlockDeviceIdTag";
    
    /**
     * Tab keys registered with addIconTab and compared in onTabFragmentSelected; both places must
     * use the same strings.
     */
    private static final String USERS_TAB_TAG = "users";
    private static final String ACTIVITY_TAB_TAG = "activity";
    private static final String SETTINGS_TAB_TAG = "settings";
    
    /**
     * Users tab by default; replaced by a saved value or by each tab selection.
     */
    private String mCurrentTabKey = USERS_TAB_TAG;
    private boolean mIsOnScreen = false;
    /**
     * True at start, so the first onResume checks whether the lock needs an admin code.
     */
    private boolean mIsPasscodeRequired = true;
    

    private DoorLock mDoorLock = null;
    private ImageButton mAddUserButton = null;
    private ProgressBar mProgressBar = null;
    /**
     * Held so onPause can dismiss the dialog; set to null by setPasscodeRequired.
     */
    private LockPasscodeDialog mLockPasscodeDialog = null;
    
    
	@Override
    protected boolean shouldRemoveContentInset()
    {
        return true;
    }        
    
    
    /**
     * Leaves mDoorLock null and finishes the activity when the id is not found, so callers must
     * check for null. Runs from both onCreate and onDirectorConnected, so registerForEvents can be
     * called more than once per activity.
     */
    private void initDevice()
    {
        mDoorLock = _director.getProject().getDoorLockById(_deviceId);
        if (mDoorLock == null)
        {
            Ln.e("NavigationActivity", "Door Lock: " + _deviceId + " Not found.");
            finish();
        }
        else
        {
            mDoorLock.registerForEvents();
        }        
    }
    
    
    private void initializeToolbar()
    {
    	C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
        if (toolbar != null)
        {
        	// Initialize the Toolbar builder with our instance
            C4Toolbar.C4ToolbarBuilder toolbarBuilder = new C4Toolbar.C4ToolbarBuilder<>(toolbar);
            
            // Add the fragment arguments
            Bundle args = new Bundle();
            // The same Bundle instance is passed to all three tabs.
            args.putInt(DOORLOCK_ID_TAG, mDoorLock.getId());
            args.putBoolean(LockActivity.CHECK_FOR_TABLET_LANDSCAPE, true);
            
            // Start with the user list fragment
            toolbarBuilder.addIconTab(USERS_TAB_TAG, R.string.sec_users, R.drawable.icon_security_user, "", DoorlockUserListRvFragment.class, args);
            toolbarBuilder.addIconTab(ACTIVITY_TAB_TAG, R.string.sec_tab_history, R.drawable.icon_security_history, "", DoorlockHistoryRvFragment.class, args);
            
            // Add the settings pane
            toolbarBuilder.addIconTab(SETTINGS_TAB_TAG, R.string.sec_settings, R.drawable.icon_security_settings, "", DoorlockSettingsFragment.class, args);
          
            toolbarBuilder.setTabFragmentListener(this);
            toolbarBuilder.showIcons(true);
            toolbarBuilder.addTitle(mDoorLock.getName());
            toolbarBuilder.addIcon(R.drawable.sec_lck_bck);
            // The back icon closes this screen.
            toolbarBuilder.setIconClickListener(new C4Toolbar.C4ToolbarIconClick()
            {
                @Override
                public void onIconClick(View iconView)
                {
                	LockActivity.this.finish();
                }
            });
            
            // Add the Plus button to add a new user
            FrameLayout backContainer = (FrameLayout) _layoutInflater.inflate(R.layout.doorlock_user_add_container, null);
            
            // Make sure the progress is setup
            mProgressBar = (ProgressBar) backContainer.findViewById(R.id.progressBar);
            // Stays hidden until showProgress(true) is called.
            mProgressBar.setVisibility(View.GONE);
            
            mAddUserButton = (ImageButton) backContainer.findViewById(R.id.addUserButton);
            mAddUserButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// No USER_ID extra is added, so LockUserActivity opens in create mode;
					// onActivityResult checks only the result code, not request code 0.
					final Intent lockUserIntent = new Intent(LockActivity.this, LockUserActivity.class);
					lockUserIntent.putExtra("com.galdetix.ui.DeviceId", getDoorLock().getId());
					startActivityForResult(lockUserIntent, 0);
				}
			});
            
            toolbarBuilder.addRightView(backContainer);
            toolbarBuilder.build();
        }
    }
        
    
    @Override
	public void onTabFragmentInstantiated(Fragment fragment, String tabKey)
	{
	}

	
	@Override
	public void onTabFragmentSelected(Fragment fragment, String tabKey)
	{
		if (tabKey.equals(USERS_TAB_TAG))
		{
			// Null until initializeToolbar has found the toolbar and built the button.
			if (mAddUserButton != null)
			{
				// Button shown only if privileges allow it and we are not on-screen
				if ((mDoorLock.isAddOrRemoveUserEnabled() && mDoorLock.isEditUserEnabled()) && mIsOnScreen == false)
				{
					mAddUserButton.setVisibility(View.VISIBLE);
				}
				else
					mAddUserButton.setVisibility(View.INVISIBLE);
			}
		}
		else if (tabKey.equals(ACTIVITY_TAB_TAG))
		{
			// Reloads the history on every selection of this tab; the cast holds because this key
			// was registered with DoorlockHistoryRvFragment.
			if (mAddUserButton != null)
				mAddUserButton.setVisibility(View.INVISIBLE);
			
			((DoorlockHistoryRvFragment)fragment).loadData();
		}
		else if (tabKey.equals(SETTINGS_TAB_TAG))
		{
			if (mAddUserButton != null)
				mAddUserButton.setVisibility(View.INVISIBLE);
		}
		
		// Recorded so onSaveInstanceState can store the last selected tab.
		mCurrentTabKey = tabKey;
	}
    
	
    @Override
    public Navigator getNavigator()
    {
        return _navigator;
    }

    
    @Override
    protected View getInnerContentView()
    {
        return _layoutInflater.inflate(R.layout.com_c4_toolbar_layout, null);
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	Analytics.getInstance().logEvent(this, "Door Lock Screen");
    	mIsOnScreen = UiUtils.isOnScreen();
    	
        // With no current room, device lookup and toolbar setup are skipped.
        if (_navigator.getCurrentRoom() == null)
        {
            onGoHome();
        }
        else
        {
        	initDevice();
        	if (mDoorLock == null)
        	{
        		// initDevice has already called finish, so no toolbar is built.
        		return;
        	}
        	
        	// See if we have a saved state
            if (savedInstanceState != null)
            {
            	// A missing key keeps the current value, which is true on a fresh instance.
            	mIsPasscodeRequired = savedInstanceState.getBoolean(PASSCODE_REQUIRED, mIsPasscodeRequired);
            	String savedTabKey = savedInstanceState.getString(CURRENT_TAB_KEY);
            	// A null or empty saved key leaves the users tab as the default.
            	if (!TextUtils.isEmpty(savedTabKey))
            	{
            		mCurrentTabKey = savedTabKey;
            	}
            }
            
            // Initialize the toolbar and it's tabs with content
            initializeToolbar();
        }
        
    }

    @Override
    protected void onDirectorConnected()
    {
        super.onDirectorConnected();
        
        if (_navigator.getCurrentRoom() == null)
        {
            onGoHome();
        }
        else
        {
            initDevice();
        }
    }
    
    
	@Override
	public void onPause()
	{
		super.onPause();
		
		// On the next resume a new dialog is shown if the flag is still set.
		if (mLockPasscodeDialog != null)
		{
			mLockPasscodeDialog.dismiss();
		}
		
	}
	
	
    @Override
	public void onResume()
    {
		super.onResume();

		if (mIsPasscodeRequired)
		{
			//See if we really need a passcode at all
			if (mDoorLock.isAdminCodeRequired())
			{
				// The dialog is shown on each resume until setPasscodeRequired(false) clears the
				// flag.
				mLockPasscodeDialog = LockPasscodeDialog.show(getFragmentManager());
			}
		}
	}
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    	outState.putString(CURRENT_TAB_KEY, mCurrentTabKey);
    	outState.putBoolean(PASSCODE_REQUIRED, mIsPasscodeRequired);
    }
	
	    
    public Director getDirector()
    {
        return _director;
    }
    
    
	public DoorLock getDoorLock() 
	{
		return mDoorLock;
	}
    
	
	/**
	 * With the flag false, onResume stops showing the dialog; dropping the reference stops onPause
	 * from dismissing it.
	 */
	public void setPasscodeRequired(boolean isRequired)
	{
		mIsPasscodeRequired = isRequired;
		mLockPasscodeDialog = null;
	}

	
	/**
	 * Does nothing until initializeToolbar has created the progress bar.
	 */
	public void showProgress(boolean showProgress)
	{
		if (mProgressBar == null)
			return;
		
		if (showProgress)
			mProgressBar.setVisibility(View.VISIBLE);
		else
			mProgressBar.setVisibility(View.GONE);
	}

	
	/**
	 * Returns true only when a toolbar exists and its selected tab fragment equals the argument;
	 * it is false with no toolbar or no selection.
	 */
	public boolean isFragmentActive(Fragment fragment) 
	{
		// See if this fragment is the curently active frag
		C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
        if (toolbar != null)
        {
            final Fragment f = toolbar.getSelectedTabFragment();
        	if (f != null && f.equals(fragment))
        	{
        		return true;
        	}
        }
		
		return false;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any OK result triggers this, whatever the request code; a cancelled result leaves the
		// list as it is.
		if (resultCode == Activity.RESULT_OK)
		{
			C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
	        if (toolbar != null)
	        {
	            final Fragment f = toolbar.getSelectedTabFragment();
	        	if (f != null && f instanceof DoorlockUserListRvFragment)
	        	{
	        		((DoorlockUserListRvFragment) f).loadData();
	        	}
	        }
		}
	}

}
