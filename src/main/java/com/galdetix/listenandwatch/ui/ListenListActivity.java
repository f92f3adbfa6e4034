/*
 * Shows the current room's listen devices and launches the matching media screen when one is
 * tapped. The layout's list_view may be a ListView or a GridView; each gets the
 * ListenDeviceListAdapter, and the grid also gets a key listener when UiUtils.isOnScreen is true.
 * Both onCreate and onResume send the user home if the director is disconnected or there is no
 * room. onResume also refreshes the devices and goes home when none remain. Device update
 * listeners are added in onResume and removed in onPause, so the list redraws on updates only
 * while visible.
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
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.util.MediaActivityHelper;

import roboguice.inject.InjectExtra;

public class ListenListActivity extends NavigationActivity implements AdapterView.OnItemClickListener
{
    @SuppressWarnings( "unused" )
    private static final String TAG = "ListenListActivity";

    private DeviceListAdapter _listAdapter;
    private AbsListView _listView;
    /**
     * Device category from the launching intent; it is passed on to MediaActivityHelper and
     * decides whether room listen changes refresh the list.
     */
    @InjectExtra( value = "com.galdetix.ui.DeviceCategory" )
    private int _deviceCategory;


    @Override
    protected View getInnerContentView()
    {
        return _layoutInflater.inflate( R.layout.com_device_list_activity, null );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        final Room currentRoom = _navigator.getCurrentRoom();
        // Checked before the adapter is built, because the adapter's devices come from this room.
        if( !_director.isConnected() || currentRoom == null )
        {
            onGoHome();
            return;
        }

        _listAdapter = new ListenDeviceListAdapter( this, currentRoom );

        _listView = (AbsListView)findViewById( R.id.list_view );
        // Handles both view types, so one activity serves both list and grid layouts.
        if( _listView instanceof ListView )
        {
            ( (ListView)_listView ).setAdapter( _listAdapter );
        }
        else if( _listView instanceof GridView )
        {
            final GridView gridView = (GridView)_listView;
            gridView.setAdapter( _listAdapter );
            if( UiUtils.isOnScreen() )
            {
                gridView.setOnKeyListener( new DeviceListKeyListener( gridView, _listAdapter ) );
            }
        }
        _listView.setOnItemClickListener( this );
    }

    @Override
    public void onItemClick( AdapterView< ? > parent, final View view, final int position, final long id )
    {
        // Hands the tapped device, room and category to MediaActivityHelper, which chooses the
        // screen to open.
        MediaActivityHelper.launchActivityForDevice( this, _listAdapter.getItem( position ), _director, _navigator.getCurrentRoom(), _deviceCategory );
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Only adapters that are NotifyingDeviceListAdapter carry listeners, so other adapters
        // skip both removal and adding.
        if( _listAdapter instanceof NotifyingDeviceListAdapter )
        {
            ( (NotifyingDeviceListAdapter)_listAdapter ).removeListeners();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if( !_director.isConnected() || _navigator.getCurrentRoom() == null )
        {
            onGoHome();
            return;
        }

        _listAdapter.updateDevices( _navigator.getCurrentRoom() );
        // After the refresh, an empty device list leaves the screen rather than showing nothing.
        if( _listAdapter.getCount() == 0 )
        {
            onGoHome();
            return;
        }

        if( _listAdapter instanceof NotifyingDeviceListAdapter )
        {
            ( (NotifyingDeviceListAdapter)_listAdapter ).addListeners( _deviceUpdateListener );
        }
    }

    @Override
    protected void updateRoomListenControls()
    {
        // 4 is the listen device category
        if( 4 == _deviceCategory )
        {
            // Rebuilds the device list from the current room, which can change what
            // ListenDeviceListAdapter filters in.
            _listAdapter.updateDevices( _navigator.getCurrentRoom() );
        }
    }

    private final Device.OnDeviceUpdateListener _deviceUpdateListener = new Device.OnDeviceUpdateListener()
    {
        // One Runnable is reused for every update rather than allocating one per event.
        private final Runnable _updateList = new Runnable()
        {
            @Override
            public void run()
            {
                _listAdapter.notifyDataSetChanged();
            }
        };

        @Override
        public void onDeviceUpdated( @SuppressWarnings( "unused" ) Device device )
        {
            // Device updates can arrive on any thread, so the redraw is posted to the UI thread.
            runOnUiThread( _updateList );
        }
    };

}
