/*
 * A key listener whose onKey returns false for every key, so each event passes on to default
 * handling.
 */
package com.galdetix.commonui.listener;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;

public class DeviceListKeyListener implements View.OnKeyListener
{
    public DeviceListKeyListener(GridView listAdLock, ArrayAdapter doorLocksAdapter) 
    {
    	
    }

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

}
