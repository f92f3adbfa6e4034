/*
 * Shows the surround sound modes of the current room's receiver as a grid of buttons, with the
 * device name and a "no results" label when the receiver reports no modes. onCreate looks up the
 * receiver in the navigator's current room by _deviceId and hands it to a
 * ReceiverSurroundModesAdapter, which builds the buttons and passes taps to the receiver.
 */
package com.galdetix.listenandwatch.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.director.device.Receiver;
import com.galdetix.listenandwatch.R;

public class ReceiverActivity extends DeviceActivity 
{
	@Override
	protected View getInnerContentView() 
	{
        return _layoutInflater.inflate(R.layout.receiver_activity, null);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no current room there is no receiver to look up, so the activity goes home and
        // returns before touching any view.
        if (_navigator.getCurrentRoom() == null)
        {
            onGoHome();
            return;
        }
        
        _gridView = (GridView)findViewById(R.id.grid_view);
        _deviceName = (TextView)findViewById(R.id.deviceName);
		_noResults = (TextView)findViewById(R.id.no_results_label);
		
		_receiver = (Receiver)_navigator.getCurrentRoom().deviceWithID(_deviceId);
		
        _adapter = new ReceiverSurroundModesAdapter(this, _receiver);
        _gridView.setAdapter(_adapter);
        _gridView.setFastScrollEnabled(true);
        
		if (_receiver.getNumSurroundSoundModes() == 0)
		{
			_noResults.setVisibility(View.VISIBLE);
		}
		else
		{
			_noResults.setVisibility(View.GONE);
		}
		
		// findViewById returns null when the layout has no deviceName view, so the name is written
		// only when that view exists.
		if (_deviceName != null)
		{
		    _deviceName.setText(_receiver.getName());
		}
    }

	private Receiver _receiver;
	private ReceiverSurroundModesAdapter _adapter;
	private GridView _gridView;
	private TextView _deviceName;
	private TextView _noResults;
}
