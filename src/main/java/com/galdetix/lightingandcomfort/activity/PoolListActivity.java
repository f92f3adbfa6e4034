/*
 * Lists the pool controllers of the navigator's current room and opens PoolActivity for the one
 * tapped, passing on the device category and the device id. While the screen is resumed and the
 * adapter can notify, a device update listener is registered; each update reposts a data-set
 * refresh onto the UI thread, and the listener is removed again on pause.
 */
package com.galdetix.lightingandcomfort.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.commonui.adapter.DeviceListAdapter;
import com.galdetix.commonui.adapter.NotifyingDeviceListAdapter;
import com.galdetix.director.Director;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.PoolControl;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.adapter.PoolDeviceListAdapter;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import roboguice.inject.InjectExtra;

public class PoolListActivity extends NavigationActivity implements AdapterView.OnItemClickListener
{
    @Inject private Director _director;
    /**
     * Device category from the launching intent, forwarded unchanged to PoolActivity on a click.
     */
    @InjectExtra("com.galdetix.ui.DeviceCategory") private int _deviceCategory;
    
    private AbsListView _listView;
    private DeviceListAdapter _listAdapter;
    
    /**
     * Updates may arrive off the UI thread, so each one posts the same reusable Runnable to
     * refresh the adapter on the UI thread.
     */
    private final Device.OnDeviceUpdateListener _deviceUpdateListener = new Device.OnDeviceUpdateListener()
    {
        
        final private Runnable _updateList = new Runnable()
        {
            public void run()
            {
                _listAdapter.notifyDataSetChanged();
            }
        };
        
        public void onDeviceUpdated(Device device)
        {
            runOnUiThread(_updateList);
        }
    };
    
    @Override
    protected View getInnerContentView()
    {
        return _layoutInflater.inflate(R.layout.com_device_list_activity, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Without a current room the screen goes home before the adapter exists, leaving
        // _listAdapter null.
        if (_navigator.getCurrentRoom() == null)
        {
            onGoHome();
            return;
        }
        
        _listAdapter = new PoolDeviceListAdapter(this, _navigator.getCurrentRoom(), _director);
        
        _listView = (AbsListView) findViewById(R.id.list_view);
        
        // The layout's list view may be a ListView or a GridView, so the adapter is set through
        // whichever type it is; any other AbsListView gets no adapter.
        if (_listView instanceof ListView)
        {
          ((ListView) _listView).setAdapter(_listAdapter);
        }
        else if (_listView instanceof GridView)
        {
          ((GridView) _listView).setAdapter(_listAdapter);
        }
        _listView.setOnItemClickListener(this);
        
    }
    
    @Override
    public void onDestroy()
    {
        _listView = null;

        super.onDestroy();
    }
    

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Device device = _listAdapter.getItem(position);
        if (device == null)
            return;
        
        Device.DeviceType deviceType = device.getDeviceType();
        // Only pool controller items open the detail screen; null items and other device types do
        // nothing.
        if (deviceType == Device.DeviceType.poolControlDeviceType)
        {
        	PoolControl poolDevice = (PoolControl) device;
            Intent intent = new Intent(this, PoolActivity.class);
            intent.putExtra("com.galdetix.ui.DeviceCategory", _deviceCategory);
            intent.putExtra("com.galdetix.ui.DeviceId", poolDevice.getId());
            startActivity(intent);
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        // Removes the listeners that onResume registered, so updates stop while the screen is not
        // shown.
        if (_listAdapter instanceof NotifyingDeviceListAdapter) {
            ((NotifyingDeviceListAdapter) _listAdapter).removeListeners();
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Refreshes the list from the current room, then registers the update listener; any
        // exception, such as a null adapter after an early return in onCreate, is logged and
        // leaves the listener unregistered.
        try {
            _listAdapter.updateDevices(_navigator.getCurrentRoom());
            if (_listAdapter instanceof NotifyingDeviceListAdapter)
              ((NotifyingDeviceListAdapter) _listAdapter).addListeners(_deviceUpdateListener);
        } catch (Exception e) {
          Ln.e(NavigationActivity.class.getSimpleName(), e);
        }
    }
}
