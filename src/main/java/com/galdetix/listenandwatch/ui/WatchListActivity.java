/*
 * Shows the current room's watch devices in whichever list or grid view the layout provides, and
 * on a tap hands the device to MediaActivityHelper. onCreate builds a WatchDeviceListAdapter.
 * onResume refreshes it from the room, goes home if it is empty and registers device update
 * listeners, which onPause removes, so registration is paired with the resumed state.
 */
package com.galdetix.listenandwatch.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.commonui.adapter.DeviceListAdapter;
import com.galdetix.commonui.adapter.NotifyingDeviceListAdapter;
import com.galdetix.commonui.listener.DeviceListKeyListener;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Control4;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.util.MediaActivityHelper;

import roboguice.inject.InjectExtra;

public class WatchListActivity extends NavigationActivity  implements AdapterView.OnItemClickListener
{
   @Override
   protected View getInnerContentView()
   {
      return _layoutInflater.inflate(R.layout.com_device_list_activity, null);
   }

   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      final Room room = _navigator.getCurrentRoom();
      if (room == null)
      {
         onGoHome();
         return;
      }
      _listAdapter = new WatchDeviceListAdapter(this, room);
      _listView = (AbsListView) findViewById(R.id.list_view);


      // list_view may be a ListView or a GridView depending on the layout; both get the same
      // adapter, and only the grid gets the key listener, and only when UiUtils.isOnScreen is
      // true.
      if (_listView instanceof ListView)
      {
         ListView lv = (ListView) _listView;
         lv.setAdapter(_listAdapter);
      }

      else if (_listView instanceof GridView)
      {
         GridView gridView = (GridView) _listView;
         gridView.setAdapter(_listAdapter);
         if (UiUtils.isOnScreen()) {
            gridView.setOnKeyListener(new DeviceListKeyListener(gridView, _listAdapter));
         }
      }
      _listView.setOnItemClickListener(this);
      
   }

   @Override
   public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
   {
      // The tapped device is passed with the director, the current room and the category from the
      // launching intent.
      MediaActivityHelper.launchActivityForDevice(this, _listAdapter.getItem(position), _director, _navigator.getCurrentRoom(), _deviceCategory);
   }

   @Override
   public void onPause()
   {
      super.onPause();
      if (_listAdapter instanceof NotifyingDeviceListAdapter)
      {
         ((NotifyingDeviceListAdapter)_listAdapter).removeListeners();
      }
   }

   /**
    * runOnUiThread runs the refresh on the UI thread whichever thread delivers the update; one
    * Runnable instance is reused for every update.
    */
   private final Device.OnDeviceUpdateListener _deviceUpdateListener = new Device.OnDeviceUpdateListener()
   {
      private final Runnable _updateList = new Runnable()
      {
         @Override
         public void run()
         {
            _listAdapter.notifyDataSetChanged();
         }
      };
      @Override
      public void onDeviceUpdated(final Device device)
      {
         runOnUiThread(_updateList);
      }
   };
   
   @Override
   public void onResume() 
   {
      super.onResume();
      final Room room = _navigator.getCurrentRoom();
      if (room != null)
      {
         _listAdapter.updateDevices(_navigator.getCurrentRoom());
         // An empty device list leaves nothing to show, so the activity goes home before any
         // listeners are registered.
         if (_listAdapter.getCount() == 0) 
         {
            onGoHome();
            return;
         }
         if (_listAdapter instanceof NotifyingDeviceListAdapter)
         {
            ((NotifyingDeviceListAdapter)_listAdapter).addListeners(_deviceUpdateListener);
         }
      }
   }
   
   private DeviceListAdapter _listAdapter;
   private AbsListView _listView;

   /**
    * The category comes from the launching intent under this key; it gates updateRoomWatchControls
    * and is passed on item taps.
    */
   @InjectExtra("com.galdetix.ui.DeviceCategory")
   private int _deviceCategory;

   private static final String TAG = "WatchListActivity";

   @Override
   protected void updateRoomWatchControls() 
   {
      // Refreshes only when the activity was opened for the watch category; for other categories
      // room watch changes are ignored here.
      if (_deviceCategory == Control4.watchDeviceCategory)
      {
         _listAdapter.updateDevices(_navigator.getCurrentRoom());
      }
   }
}
