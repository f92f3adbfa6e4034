/*
 * Shows the TV layout and adds a power toggle for the room's TV device.
 */
package com.galdetix.listenandwatch.ui.transport;

import android.os.Bundle;
import android.view.View;

import com.galdetix.director.data.Room;
import com.galdetix.director.device.TV;
import com.galdetix.listenandwatch.R;

public class TVActivity extends AVDeviceActivity {
	
	private TV _tv;
	
	@Override
	protected View getInnerContentView()
	{
		return this._layoutInflater.inflate(R.layout.tv_activity, null);
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Room room = _navigator.getCurrentRoom();
        if(room == null)
            return;

        // The cast expects the device with _deviceId to be a TV. When there is no room, _tv stays
        // null and the power button does nothing.
        _tv = (TV)room.deviceWithID(_deviceId);
    }
	
	public void onTVOffClicked(View someView)
	{
		if(_tv == null)
			return;

		_tv.togglePower();
	}
}
