/*
 * Keeps a stack of views from embedded activities and shows the top one as its own content.
 * startSubTabActivity starts an activity through the local activity manager, links it to this
 * group and pushes its decor view. back pops the stack, and finishes the group when only one view
 * is left. Each push and pop is reported to a single group listener, while back presses and tab
 * changes go first to a list of OnTabChangedListeners. onCreate must run before push or back,
 * since it creates the history list.
 */
package com.galdetix.commonui.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.galdetix.util.Ln;

import java.util.ArrayList;

public class TabActivityGroup extends ActivityGroup
{
	public interface OnTabActivityGroupListener
	{
		public void onTabActivityViewChanged(TabActivityGroup sender, View oldView, View newView, boolean goingBack);
	}
    public interface OnTabChangedListener
    {
        public void onTabChanged();
        public boolean onBack();
    }

    protected OnTabActivityGroupListener _groupListener = null;
	protected ArrayList<View> _history;
	/**
	 * When false, push shows a view without recording it, so back cannot return to it and the
	 * listener gets a null old view.
	 */
	protected boolean _trackHistory = true;

    private ArrayList<OnTabChangedListener> _onTabChangedListenerList;

    /**
     * The two try blocks are separate, so a failed background reset still lets the image drawable
     * be cleared.
     */
    private void nullViewDrawable(View view)
	{
	    try
	    {
	    	view.setBackgroundDrawable(null);
	    }
	    catch (Exception e)
	    {
	        // Ignore any exceptions
	    }
	    
	    try
	    {
	        if (view instanceof ImageView)
	        {
	            ImageView imageView = (ImageView) view;
	            imageView.setImageDrawable(null);
	        }
	    }
	    catch (Exception e)
	    {
	        // Ignore any exceptions
	    }
	}

    public void addOnTabChangedListener(OnTabChangedListener listener)
    {
        if (_onTabChangedListenerList == null)
            _onTabChangedListenerList = new ArrayList<OnTabChangedListener>();
        _onTabChangedListenerList.add(listener);
    }

    /**
     * Every listener's onBack runs even after one returns true; any true skips the pop.
     */
    public void back()
    {
        boolean handled = false;

        // let the listeners handle the back press first.
        if (_onTabChangedListenerList != null)
        {
            for (OnTabChangedListener listener : _onTabChangedListenerList)
            {
                if (listener.onBack())
                {
                    handled = true;
                }
            }
        }

        if (handled)
        {
            return;
        }

		// Pop example: history [A, B, C] removes C, shows B and reports goingBack true; with a
		// single view left, the group finishes instead.
		if (_history.size() > 1)
		{
			View oldView = _history.remove(_history.size() - 1);
			View newView = _history.get(_history.size() - 1);
			
			// Re-links the revealed activity to this group, so its back key keeps routing here.
			Context newViewContext = newView.getContext();
			if (newViewContext != null && newViewContext instanceof SubTabActivity)
			{
				((SubTabActivity) newViewContext).setTabActivityGroup(this);
			}
			setContentView(newView);
			
			if (_groupListener != null)
			{
				_groupListener.onTabActivityViewChanged(this, oldView, newView, true);
			}
		}
		else 
		{
			finish();
		}
	}

	public OnTabActivityGroupListener getGroupListener()
	{
		return _groupListener;
	}
	
	/**
	 * The top is the last pushed view; the result is null for an empty history, for a view whose
	 * context is not an Activity, or on an exception.
	 */
	public Activity getTopActivity()
	{
		try
		{
    		if (_history.size() > 0)
    		{
    			View topView = _history.get(_history.size() - 1);
    			Context topViewContext = topView.getContext();
    			if(topViewContext instanceof Activity)
    			{
    				return (Activity) topViewContext;
    			}
    		}
    		return null;
		}
		catch (Exception e)
		{
			Ln.e(e);
		}
		return null;
	}
	
	/**
	 * Releases the drawables of the given view and of all its child views.
	 */
	protected void nullViewDrawablesRecursive(View root)
	{
		if (root == null)
			return;

		// Children are cleared before the root; an exception stops the remaining children, but the
		// root is still cleared.
		try
		{
			if (root instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup) root;
				int childCount = group.getChildCount();
				for (int i = 0; i < childCount; i++)
				{
					View child = group.getChildAt(i);
					nullViewDrawablesRecursive(child);
				}
			}
		}
		catch (Exception e)
		{
			// Ignore any exceptions
		}

		nullViewDrawable(root);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_history = new ArrayList<View>();
	}

	public void onDirectorConnected()
	{
		Ln.v("onDirectorConnected called for Tab Activity Group: " + this);
		try
		{
			// A top NavigationActivity is told directly; with no top activity the group falls back
			// to onBackPressed, and any other kind of top activity is left alone.
			Activity topActivity = getTopActivity();
			if (topActivity instanceof NavigationActivity)
			{
				NavigationActivity navigationActivity = (NavigationActivity) topActivity;
				Ln.v("Tab Activity Group: " + this + ",calling onDirectorConnected for top activity: " + navigationActivity);
				navigationActivity.onDirectorConnected();
			}
			else if (topActivity == null)
			{
				Ln.v("Null Top activity for tab activity group: "+ this + ", in onDirectorConnected.");
				onBackPressed();
			}
		}
		catch (Exception e)
		{
			Ln.e(e);
		}
	}

	public void onGoHome()
	{
		Intent launchHomeActivityIntent = new Intent();
		launchHomeActivityIntent.setAction(Intent.ACTION_MAIN);
		// Targets the app's launcher activity when one is found; without it, the intent carries
		// only ACTION_MAIN. CLEAR_TOP removes activities above an existing instance.
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launchIntent != null)
		{
			launchHomeActivityIntent.setComponent(launchIntent.getComponent());
		}
		launchHomeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(launchHomeActivityIntent);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		// Back is always consumed here, even when back() ends up finishing the group.
		case KeyEvent.KEYCODE_BACK:
			back();
	        return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause()
	{
		Ln.v("onPause called for activity group: " + this);
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Ln.v("onResume called for activity group: " + this);

		try
		{
		    // Logs the first view pushed, the bottom of the stack.
		    View topView = ((_history != null && _history.size() > 0) 
		            ? _history.get(0) : null);
		    if (topView != null)
		    {
		    	Ln.v("TabActivityGroup onResume.  View: " + topView);
		    }
		}
		catch (Exception e)
		{
			Ln.e(e);
		}
	}

    protected void onTabChanged()
    {
        if (_onTabChangedListenerList != null)
        {
            for (OnTabChangedListener listener : _onTabChangedListenerList)
            {
                listener.onTabChanged();
            }
        }
    }

	public void push(View view)
	{
		if (view == null)
			return;

		try
		{
		    // The old view is null when history tracking is off or the stack is empty, as for the
		    // first push.
		    View oldView = (!_trackHistory || _history == null || _history.size() <= 0) ? null : _history.get(_history.size() - 1);
		    if (_trackHistory)
		    {
		        _history.add(view);
		    }
			setContentView(view);

			if (_groupListener != null)
			{
				_groupListener.onTabActivityViewChanged(this, oldView, view, false);
			}
		}
		catch ( Exception e )
		{
			Ln.e(e);
		}
	}
	
	public void setGroupListener(OnTabActivityGroupListener listener)
	{
		_groupListener = listener;
	}

	public void startSubTabActivity(Intent intent, String activityId)
	{
		try
		{
			// Modifies the caller's intent in place.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window window = getLocalActivityManager().startActivity(activityId, intent);
			View view = window.getDecorView();
			Context viewContext = view.getContext();
			// Only SubTabActivity content gets the group link and id; other activities are still
			// pushed.
			if (viewContext != null && viewContext instanceof SubTabActivity)
			{
				SubTabActivity subTabActivity = (SubTabActivity) viewContext;
				subTabActivity.setTabActivityGroup(this);
				subTabActivity.setActivityId(activityId);
			}
			push(view);
		}
		catch ( Exception e )
		{
			Ln.e(e);
		}
	}
}
