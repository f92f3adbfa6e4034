/*
 * Shows the current room's TV channels in a grid and activates the tapped channel. The
 * TVChannelsListAdapter made in createListAdapter loads the channel list and toggles the progress
 * bar; onDestroy calls its finish, which stops its image thread and removes its collection
 * listener.
 */
package com.galdetix.listenandwatch.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.director.broadcast.Broadcast;
import com.galdetix.listenandwatch.R;

public class TVChannelsListActivity extends NavigationActivity 
{
    @Override
    protected View getInnerContentView() 
    {
        return _layoutInflater.inflate(R.layout.channels_list_activity, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _gridView = (GridView)findViewById(R.id.grid_view);
        _progress = (ProgressBar)findViewById(R.id.progress);
        
        // Views are looked up first, but with no current room no adapter can be built, so the
        // activity goes home and returns.
        if (_navigator.getCurrentRoom() == null)
        {
            onGoHome();
            return;
        }

        createListAdapter();
        // Passes the progress bar again so the adapter holds it whatever createListAdapter gave
        // the constructor.
        _listAdapter.setProgressBar(_progress);
        _gridView.setAdapter(_listAdapter);
        _gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectChannel(position);
            }
        });
        _gridView.setFastScrollEnabled(true);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        if (_listAdapter != null)
            _listAdapter.finish();
        
        _listAdapter = null;
        _gridView.setAdapter(null);
    }

    private void selectChannel(int position) 
    {
        // getItemAtPosition asks the adapter, which returns null while channels are still being
        // retrieved, so a tap during loading does nothing.
        Broadcast broadcast = (Broadcast)_gridView.getItemAtPosition(position);
        if (broadcast != null)
            broadcast.activateBroadcast();
    }

    protected void createListAdapter() 
    {
        _listAdapter = new TVChannelsListAdapter(this, _navigator.getCurrentRoom(), _progress);
    }
    
    protected TVChannelsListAdapter _listAdapter;
    protected GridView _gridView;
    protected ProgressBar _progress;
}
