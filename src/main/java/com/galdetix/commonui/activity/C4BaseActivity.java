/*
 * Serves as a RoboGuice fragment activity base with an injected Director. It checks the PIN lock's
 * wipe condition in onCreate and again at the end of onResume; on a wipe it clears two preference
 * stores and the systems table, opens the welcome activity and finishes. It shows the lock before
 * each resume, detaches PinCodeLock fragments on pause and reattaches them on resume. It also ties
 * an analytics session to onStart and onStop, can wrap content in a debug drawer, and offers
 * startImplicitActivity overloads that tag intents with the class name.
 */
package com.galdetix.commonui.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.galdetix.commonui.R;
import com.galdetix.commonui.dialog.PinCodeLock;
import com.galdetix.commonui.fragment.C4DebugSettingsFragment;
import com.galdetix.commonui.util.PreferencesUtil;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Director;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.util.Analytics;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.List;

import roboguice.activity.RoboFragmentActivity;

public class C4BaseActivity extends RoboFragmentActivity {
	private static final String TAG = "C4BaseActivity";
	public static final String SHOW_DEBUG_SETTINGS = "show_debug_settings";
	/**
	 * Injected by RoboGuice rather than set anywhere in this class.
	 */
	@Inject protected Director _director;
	/**
	 * When a subclass sets this before calling setContentView, it is used as the content instead
	 * of the layout resource.
	 */
	protected GestureOverlayView mGestureOverlay;
	/**
	 * Set only by setContentView when the debug layout is used; stays null otherwise.
	 */
	private DrawerLayout mDrawerLayout;

	private static final String DEBUG_DRAWER_FRAGMENT = "debug_drawer";

	private void checkForNuke() {

		// On a wipe, the default preferences and the "Control4Prefs" file are both cleared and
		// every row of the systems table is deleted before the welcome screen opens.
		if (PinCodeLock.shouldNukeData(this)) {
			PreferencesUtil.nukePrefs(this);
			PreferencesUtil.nukePrefs(this, "Control4Prefs");

			// Clean systems table if nuked
			getContentResolver().delete(HomeControlContract.Systems.CONTENT_URI, null, null);

			Intent startMain = new Intent();
			startMain.setAction("com.galdetix.app.activity.WELCOME_ACTIVITY");
			startMain.setComponent(new ComponentName("com.galdetix.app", "com.galdetix.app.activity.WELCOME_ACTIVITY"));
			startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startMain);
			finish();
		}

	}
	
	private void logOrientation() {
		int orient = getResources().getConfiguration().orientation;
		// Only landscape and portrait are logged; any other value, such as undefined, logs
		// nothing.
		switch(orient){
		case Configuration.ORIENTATION_LANDSCAPE:
			Analytics.getInstance().logEvent(this, "Landscape: onStart");
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			Analytics.getInstance().logEvent(this, "Portrait: onStart");
			break;
		}
	}
	
	private void navigateToHome() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.galdetix.app", "com.galdetix.app.activity.HomeActivity"));
		// CLEAR_TOP with NEW_TASK removes activities above an existing home activity in its task
		// instead of stacking a new one on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void closeDebugDrawer() {
		// Throws NullPointerException if the debug layout was never used, because mDrawerLayout is
		// then null.
		mDrawerLayout.closeDrawer(Gravity.END);
	}

	protected Fragment createDebugSettingsFragment() {

		return new C4DebugSettingsFragment();

	}

	//Utility function to get the classname in all activities that work with passing className to start an activity
	public String getClassName() {
		// Uses the runtime class, so a subclass reports its own name; this is the value sent as
		// the className extra.
		return this.getClass().getName();
	}

	@Override
	public void onBackPressed() {
		
		// Back first closes an open debug drawer and only exits through the superclass when no
		// drawer is open.
		if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.END)){
			closeDebugDrawer();
		}
		else{
			super.onBackPressed();
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(UiUtils.isOnScreen())
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		
		// Runs right after the superclass is created; if it finishes the activity, the fullscreen
		// and orientation setup below still run.
		checkForNuke();
		
		UiUtils.setFullScreenIfLandscapeOnPHone(this);
		
		if(shouldLockInPortrait()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
	}

	public void onGoHome() {
		Ln.v("Going Home for Activity: " + this);
		navigateToHome();
	}

	public void onGoHomeBroughtToFront() {
		Ln.v("Going Home for Activity: " + this);
		navigateToHome();
		// Unlike onGoHome, this also finishes the current activity after starting home.
		finish();
	}

	@Override
	protected void onPause() {
		
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // getFragments() can return null in the support library, hence the guard.
        if(fragments != null) {
	        for(Fragment frag : fragments) {
	        	if(frag instanceof PinCodeLock) {
	        		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
	        		if(!frag.isDetached()){
	        			trans.detach(frag);
	        		}
	        		// The transaction is committed even when the fragment is already detached, in
	        		// which case it is empty.
	        		trans.commit();
	        	}
	        }
        }
        
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		
		// The lock is shown before super.onResume, and its fragment is reattached after it below.
		PinCodeLock.showIfNeeded(this);

		super.onResume();

		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if(fragments != null) {
			for(Fragment frag : fragments) {
				if(frag instanceof PinCodeLock) {
					FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
					if(frag.isDetached()){
						trans.attach(frag);
					}
					trans.commit();
				}
			}
		}
		
		// Checked again on every resume, so a wipe condition that arose while the activity was in
		// the background is acted on.
		checkForNuke();

	}

	@Override
	protected void onStart() {
		super.onStart();
		if(UiUtils.isOnScreen())
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		Analytics.getInstance().startSession(this);
		
		logOrientation();
	}

	@Override
	protected void onStop() {
		Analytics.getInstance().stopSession(this);
		super.onStop();
	}

	@Override
	public void setContentView(int layoutResID) {
		// The preference is read on every call, so toggling it takes effect the next time content
		// is set.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean showDebugSettings = prefs.getBoolean(SHOW_DEBUG_SETTINGS, false);

		if(showDebugSettings) {
			Ln.d(TAG, "Created debug layout");
			super.setContentView(R.layout.com_c4_debug_drawer);

			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
			// With the debug layout, the gesture overlay replaces layoutResID entirely; either way
			// the content goes in at index 0, as DrawerLayout expects its main content as the
			// first child.
			if (mGestureOverlay != null){
				mDrawerLayout.addView(mGestureOverlay, 0);
			}
			else{
				View mainView = View.inflate(this, layoutResID, null);
				mDrawerLayout.addView(mainView, 0);
			}

			// The tag check keeps a second debug fragment from being added when the activity is
			// recreated or content is set again.
			if (getSupportFragmentManager().findFragmentByTag(DEBUG_DRAWER_FRAGMENT) == null) {
				Fragment fragment = createDebugSettingsFragment();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.debug_settings_drawer, fragment, DEBUG_DRAWER_FRAGMENT);
				transaction.commit();
			}

		} else {

			if (mGestureOverlay != null) {
				// Calls the View overload of setContentView, not this method, so there is no
				// recursion.
				setContentView(mGestureOverlay);
			} else {
				super.setContentView(layoutResID);
			}

		}
	}

	/**
	 * Utility method for starting an implicit intent.
	 * @param actionStr - the action string for the intent
	 */
	public void startImplicitActivity(String actionStr) {
		try {
			Intent intent = new Intent();
			intent.setAction(actionStr);
			// Every overload adds this activity's class name under the "className" extra.
			intent.putExtra("className", getClassName());
			startActivity(intent);
		}
		catch(ActivityNotFoundException e) {
			Ln.e(TAG, "Intent failed to trigger " + e);
		}
	}

	/**
	 * Utility method for starting an implicit intent.
	 * @param actionStr - the action string for the intent
	 * @param i - the intent to start
	 */
	public void startImplicitActivity(String actionStr, Intent i) {


		try {
			// The caller's intent is changed in place: its action is overwritten and extras are
			// added.
			i.setAction(actionStr);
			i.putExtra("className", getClassName());
			startActivity(i);
		}
		catch(ActivityNotFoundException e) {
			Ln.e(TAG, "Intent failed to trigger " + e);
		}

	}

	/**
	 * Utility method for starting an implicit intent.
	 * @param actionStr - the action string for the intent
	 * @param device_category - the device category passed as an extra
	 * @param i - the intent to start
	 */
	public void startImplicitActivity(String actionStr, int device_category, Intent i) {


		try {
			i.setAction(actionStr);
			i.putExtra("className", getClassName());
			// Same as above, plus the device category under "com.galdetix.ui.DeviceCategory".
			i.putExtra("com.galdetix.ui.DeviceCategory", device_category);
			startActivity(i);
		}
		catch(ActivityNotFoundException e) {
			Ln.e(TAG, "Intent failed to trigger " + e);
		}

	}

	/**
	 * Utility method for starting an implicit intent using flags.
	 * @param actionStr - the action string for the intent
	 * @param device_category - the device category passed as an extra
	 * @param flags - intent flags that you want to add to this intent your want to start
	 */
	public void startImplicitActivity(String actionStr, int device_category, int[] flags) {


		try {

			Intent i = new Intent();
			i.setAction(actionStr);
			i.putExtra("com.galdetix.ui.DeviceCategory", device_category);
			i.putExtra("className", getClassName());

			// A null flags array is allowed and adds no flags; each entry is OR-ed into the
			// intent's flags.
			if(flags!=null)
				for(int x=0;x<flags.length;x++)
					i.addFlags(flags[x]);

			startActivity(i);
		}
		catch(ActivityNotFoundException e) {
			Ln.e(TAG, "Intent failed to trigger " + e);
		}

	}

	/**
	 * Utility method for starting an implicit intent using flags.
	 * @param actionStr - the action string for the intent
	 * @param flags - intent flags that you want to add to this intent your want to start
	 */
	public void startImplicitActivity(String actionStr, int[] flags) {


		try {
			Intent i = new Intent();
			i.setAction(actionStr);
			i.putExtra("className", getClassName());

			if(flags!=null)
				for(int x=0;x<flags.length;x++)
					i.addFlags(flags[x]);

			startActivity(i);
		}
		catch(ActivityNotFoundException e) {
			Ln.e(TAG, "Intent failed to trigger " + e.toString());
		}

	}

	/**
	 * The default keeps the normal orientation; subclasses return true to have onCreate lock the
	 * screen to portrait.
	 */
	protected boolean shouldLockInPortrait() {
		return false;
	}

}
