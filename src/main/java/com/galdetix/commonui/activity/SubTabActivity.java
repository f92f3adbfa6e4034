/*
 * Activity embedded in a TabActivityGroup, holding the id it was started under and a link back to
 * its group, both set by startSubTabActivity.
 */
package com.galdetix.commonui.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.galdetix.util.Ln;

public class SubTabActivity extends C4BaseActivity
{

	public static final CharSequence MY_HOME_ACTIVITY_TITLE = "My Home";
	
	/**
	 * Id the local activity manager knows this activity by; the host destroys it by this id when
	 * its view is popped.
	 */
	private String _activityId;
	protected TabActivityGroup _tabActivityGroup;

	public String getActivityId()
	{
		return _activityId;
	}
	
	public TabActivityGroup getTabActivityGroup()
	{
		return _tabActivityGroup;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(MY_HOME_ACTIVITY_TITLE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try
		{
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					// Back is routed to the group only when one is set; otherwise, or after an
					// exception, the base class handles the key.
					if (_tabActivityGroup != null)
					{
						_tabActivityGroup.onBackPressed();
						return true;
					}
			}
		}
		catch(Exception e)
		{
			Ln.e(e);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setActivityId(String p_activityId)
	{
		_activityId = p_activityId;
	}

	public void setTabActivityGroup(TabActivityGroup p_tabActivityGroup)
	{
		_tabActivityGroup = p_tabActivityGroup;
	}
}
