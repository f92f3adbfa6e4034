/*
 * Lists the comfort devices of the navigator's current room in whichever list or grid the layout
 * provides, and opens a detail screen when one is tapped. onCreate builds the adapter, or goes
 * home at once when there is no room. onResume refreshes the adapter from the room, goes home if
 * it is empty and otherwise registers a device-update listener, which onPause removes. Updates may
 * come from any thread and are posted to the UI thread to refresh the list. onStart and onStop
 * open and close a thermostat analytics timed event.
 */
package com.galdetix.lightingandcomfort.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.galdetix.commonui.activity.ContactDevicesActivity;
import com.galdetix.commonui.adapter.NotifyingDeviceListAdapter;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.UIButtonProxy;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.adapter.ComfortDeviceListAdapter;
import com.galdetix.lightingandcomfort.util.AnalyticalUtil;
import com.galdetix.util.Ln;

import roboguice.inject.InjectExtra;

/** Base comfort list activity. Shows the comfort devices of the current Room in a list or grid. */
public class BaseComfortListActivity extends LACBaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * The category this screen was opened with, passed on to most screens launched from it.
	 */
	@InjectExtra("com.galdetix.ui.DeviceCategory") protected int 				_deviceCategory;
	   	   
	protected AbsListView 			_listView;
	protected ComfortDeviceListAdapter	_listAdapter;
	
	private final Device.OnDeviceUpdateListener _deviceUpdateListener = new Device.OnDeviceUpdateListener() {
		
		// One Runnable is reused for every update instead of a new one per callback.
		private final Runnable _updateList = new Runnable() {
			public void run() {
				// which will cause getView to be fired
				_listAdapter.notifyDataSetChanged();
			}
		};
		
		@Override
		public void onDeviceUpdated(Device device) {
			// Device callbacks may arrive off the UI thread, and the adapter may only be notified
			// on it.
			runOnUiThread(_updateList);
		}
	};

	/**
	 * The layout returned here must contain an AbsListView with id list_view, which onCreate looks
	 * up.
	 */
	protected View getInnerContentView(){
		return _layoutInflater.inflate(R.layout.activity_comfort_list, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Returning here leaves _listAdapter null, which is why onDestroy checks it.
		if (_navigator.getCurrentRoom() == null) {
			onGoHome();
			return;
		}
		
		_listAdapter = new ComfortDeviceListAdapter(this, _navigator.getCurrentRoom());
		
		_listView = (AbsListView)findViewById(R.id.list_view);

		// The same code serves phone and tablet layouts, whether list_view is a ListView or a
		// GridView.
		if(_listView instanceof ListView)
			((ListView)_listView).setAdapter(_listAdapter);
		else if(_listView instanceof GridView)
			((GridView)_listView).setAdapter(_listAdapter);
		
		_listView.setOnItemClickListener(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Null when onCreate left early for want of a room.
		if(_listAdapter != null)
		{
			_listAdapter.detachListeners();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		Device selectedDevice = _listAdapter.getItem(pos);
		Intent intent;
		UIButtonProxy uiProxyDevice  = null;
		// Each case picks a target screen, and most pass the category and device id extras.
		switch(selectedDevice.getDeviceType())
		{
			 case thermostatDeviceType:
	        	intent = new Intent(this, ThermostatActivity.class);
	        	intent.putExtra("com.galdetix.ui.DeviceCategory", _deviceCategory);
	        	intent.putExtra("com.galdetix.ui.DeviceId", selectedDevice.getId());
	        	startActivity(intent);
	        	break;
	        	
			case contactDeviceType:
				// This one device id opens BlindsActivity with no extras; other contact devices
				// open the contact list with filter extra 1.
				if (selectedDevice.getId() == 177259) {
					intent = new Intent(this, BlindsActivity.class);
				} else {
					intent = new Intent(this, ContactDevicesActivity.class);
					intent.putExtra("com.galdetix.security.FilterExtra", 1);
				}
	        	startActivity(intent);
	        	break;

			case poolControlDeviceType:
				Room room = _navigator.getCurrentRoom();
				
				if (room != null) {
					// One pool opens PoolActivity directly, several open PoolListActivity, and
					// none only logs.
					int numPoolDevices = room.numPoolDevices();
					
					if (numPoolDevices == 1) {
						DirectorDevice device = room.poolDeviceAt(0);
						if (device != null) {
				        	intent = new Intent(this, PoolActivity.class);
				        	intent.putExtra("com.galdetix.ui.DeviceCategory", _deviceCategory);
				        	intent.putExtra("com.galdetix.ui.DeviceId", device.getId());
				        	startActivity(intent);
						}
					}
					else if (numPoolDevices > 1) {
						intent = new Intent(this, PoolListActivity.class);
						intent.putExtra("com.galdetix.ui.DeviceCategory", _deviceCategory);
						startActivity(intent);
					}
					else {
						Ln.v("Unable to launch Pool activity. No pools.");
					}
				}
				else {
					Ln.v("Unable to launch Pool activity. No room.");
				}
	        	break;
	        	
			case uiButtonDeviceType:
				// The cast relies on every uiButtonDeviceType device being a UIButtonProxy.
				uiProxyDevice = (UIButtonProxy)selectedDevice;
				uiProxyDevice.select("comfort");
				UiUtils.launchModuleActivity(this,uiProxyDevice,_director.getLocalAddress());
				break;
				
			case wakeupControlsAgentDeviceType:
	        	intent = new Intent(this, WakeupControlsActivity.class);
	        	intent.putExtra("com.galdetix.ui.DeviceCategory", _deviceCategory);
	        	intent.putExtra("com.galdetix.ui.DeviceId", selectedDevice.getId());
	        	startActivity(intent);
	        	break;

			case unknownDeviceType:
				break;
				
			default:
				Ln.v("Unable to launch Comfort activity. Feature not supported.");
				break;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Only a NotifyingDeviceListAdapter carries listeners to remove.
		if(_listAdapter instanceof NotifyingDeviceListAdapter)
			((NotifyingDeviceListAdapter)_listAdapter).removeListeners();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	
		// If the current room no longer has any devices, go back home
		if (_navigator.getCurrentRoom() != null) {
			_listAdapter.updateDevices(_navigator.getCurrentRoom());
			// Leaving here skips listener registration, so a screen that closes for being empty
			// never subscribes.
			if (_listAdapter.getCount() == 0) {
				onGoHome();
				return;
			}
			
			if(_listAdapter instanceof NotifyingDeviceListAdapter)
				((NotifyingDeviceListAdapter)_listAdapter).addListeners(_deviceUpdateListener);
		}
		Room room = _navigator.getCurrentRoom();
		if (room != null)
			_listAdapter.updateDevices(room);
	}
	
    @Override
    public void onStart()
    {
       	super.onStart();
    	// Started in onStart and ended in onStop, so the event spans the time the screen is
    	// visible.
    	AnalyticalUtil.startThermostatExperienceTimedEvent(this);
    }
    
    @Override
    public void onStop()
    {
       	super.onStop();
    	AnalyticalUtil.endThermostatExperienceTimedEvent(this);
    }
}
