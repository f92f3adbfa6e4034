/*
 * Screen for creating or editing one door lock user. onCreate goes home when there is no current
 * room; otherwise it resolves the lock and enters edit mode when a USER_ID extra is present and
 * the lock allows editing. In edit mode it looks up the matching user. initializeToolbar then adds
 * the back icon, a title chosen by mode, and an action container with accept, delete and progress
 * views, and adds DoorlockUserConfigFragment under a fixed tag unless one already exists. The
 * fragment is detached in onPause and reattached in onResume, and public getters expose the lock,
 * director, user info and buttons to other code.
 */
package com.galdetix.security.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.Director;
import com.galdetix.director.device.DoorLock;
import com.galdetix.security.R;
import com.galdetix.security.fragment.DoorlockUserConfigFragment;
import com.galdetix.util.Analytics;
import com.galdetix.util.Ln;

import java.util.Iterator;

public class LockUserActivity extends DeviceActivity
{
    /**
     * Tag used to find the config fragment when adding, attaching and detaching it.
     */
    private static final String 	USER_CONFIG_TAG = "userConfigTag";
    
    private DoorLock 				mDoorLock = null;
    /**
     * Stays null in create mode, or when no user matches both name and passcode.
     */
    private DoorLock.UserInfo 		mUserInfo = null;
    private boolean 				mIsEditUser = false;
    private ImageButton          	mDeleteButton = null;
    private ImageButton          	mAcceptButton = null;
    private ProgressBar				mProgressBar = null;
    

	/**
	 * Reattaches the fragment detached in onPause; the transaction is committed even when no
	 * fragment is found.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		
		FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction().disallowAddToBackStack();
        Fragment frag = fm.findFragmentByTag(USER_CONFIG_TAG);
        if (frag != null)
            ft.attach(frag);
        ft.commit();
	}


	/**
	 * Detaching removes the fragment's view but keeps it in the fragment manager under its tag.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction().disallowAddToBackStack();
        Fragment frag = fm.findFragmentByTag(USER_CONFIG_TAG);
        if (frag != null)
            ft.detach(frag);
        ft.commit();
	}
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	Analytics.getInstance().logEvent(this, "Door Lock User Screen");
    	
        if (_navigator.getCurrentRoom() == null)
        {
            onGoHome();
        }
        else
        {
        	initDevice();
        	if (mDoorLock == null)
        	{
        		return;
        	}
        	// See if this is a new or an edit user
        	if (getIntent().hasExtra(LockActivity.USER_ID) && mDoorLock.isEditUserEnabled())
        	{
        		mIsEditUser = true;
        		String lockUserName = getIntent().getStringExtra(LockActivity.USER_ID);
        		String lockUserPasscode = getIntent().getStringExtra(LockActivity.PASSCODE);
        		
        		// Attempt to get the info for the give user
        		java.util.List<DoorLock.UserInfo> userList = mDoorLock.getUsers();
        		Iterator<DoorLock.UserInfo> iterator = userList.iterator();
 	        	
 	        	while (iterator.hasNext())
 	        	{
 	        		DoorLock.UserInfo userInfo = iterator.next();
 	        		// A match needs both name and passcode to be equal; the loop does not stop, so
 	        		// with several matches the last one is kept.
 	        		if (userInfo.userName.equals(lockUserName) && userInfo.passcode.equals(lockUserPasscode))
 	        		{
 	        			// Stores a new UserInfo built from the match, not the list entry itself.
 	        			mUserInfo = new DoorLock.UserInfo(userInfo);
 	        		}
 	        	}
        	}
            
            // Initialize the toolbar and it's tabs with content
            initializeToolbar();
        }
    }
    
    
    private void initializeToolbar()
    {
    	C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
        if (toolbar != null)
        {
        	C4Toolbar.C4ToolbarBuilder toolbarBuilder = new C4Toolbar.C4ToolbarBuilder<>(toolbar);
        	
        	// 'Back' feature
            toolbarBuilder.addIcon(R.drawable.sec_lck_bck);
            toolbarBuilder.setIconClickListener(new C4Toolbar.C4ToolbarIconClick()
	        {
	            @Override
	            public void onIconClick(View iconView)
	            {
	             	// Close this screen
	            	finish();
	            }
	        });
            
            
        	// Figure out what to use for the title
        	if (mIsEditUser)
        	{
        		toolbarBuilder.addTitle(R.string.sec_doorlock_edit_user);
        	}
        	else
        	{
        		toolbarBuilder.addTitle(R.string.sec_doorlock_create_new_user);
        	}
        	
        	// Add the button container which includes an accept and delete button
            LinearLayout containerLayout = (LinearLayout) _layoutInflater.inflate(R.layout.doorlock_actions_container, null);
            
            mProgressBar = (ProgressBar) containerLayout.findViewById(R.id.doorLockUserProgressBar);
            mDeleteButton = (ImageButton) containerLayout.findViewById(R.id.deleteImageButton);
            mAcceptButton = (ImageButton) containerLayout.findViewById(R.id.acceptImageButton);
            // The container is given the fixed width from sec_doorlock_actions_width.
            toolbarBuilder.addRightView(containerLayout, R.dimen.sec_doorlock_actions_width);
            
            // Instantiate the user config fragment
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Bundle args = new Bundle();
            // An instance is created on every call but is added only when no fragment has this
            // tag, so after recreation the existing fragment is kept.
            Fragment itemFragment = Fragment.instantiate(this, DoorlockUserConfigFragment.class.getName(), args);
            if (getFragmentManager().findFragmentByTag(USER_CONFIG_TAG) == null)
                ft.add(R.id.c4actionbar_content_container_id, itemFragment, USER_CONFIG_TAG);
            ft.commit();
            
            toolbarBuilder.build();
        }
    }

    
	public boolean isEditUser() 
	{
		return mIsEditUser;
	}
	
	
	public DoorLock.UserInfo getUserInfo() 
	{
		return mUserInfo;
	}

	
	/**
	 * Must be called only after initializeToolbar has set the three views. Accept becomes
	 * INVISIBLE and keeps its space, while delete becomes GONE. Hiding progress makes both buttons
	 * visible in either mode.
	 */
	public void setShowProgress(boolean showProgress)
	{
		if (showProgress)
		{
			mAcceptButton.setVisibility(View.INVISIBLE);
			mDeleteButton.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			mAcceptButton.setVisibility(View.VISIBLE);
			mDeleteButton.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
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
            // Only reloads the lock; edit mode, user info and the toolbar are not rebuilt here.
            initDevice();
        }
    }


    /**
     * On a failed lookup mDoorLock stays null and the activity finishes; onCreate checks for that
     * before using the lock.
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
            // Assuming we were found we can set up manually
            mDoorLock.registerForEvents();
        }
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only superclass state is saved; edit mode and user info are rebuilt from the intent in
        // onCreate.
        super.onSaveInstanceState(outState);
    }


	@Override
    public Navigator getNavigator()
    {
        return _navigator;
    }

    
    @Override
    protected View getInnerContentView()
    {
        return _layoutInflater.inflate(R.layout.com_c4_toolbar_custom_container_layout, null);
    }
	
    
	public DoorLock getDoorLock() 
	{
		return mDoorLock;
	}
    
	
	public Director getDirector()
	{
		return _director;
	}

	
	public ImageButton getDeleteButton()
	{
		return mDeleteButton;
	}

	
	public ImageButton getAcceptButton() 
	{
		return mAcceptButton;
	}

}
