/*
 * Shows how to connect to a room's WMB device, or why that cannot be done, and hands off to the
 * now-playing screen once the device is connected. On each resume, updateMode finds the WMB agent,
 * the current room and that room's device, then picks one of three modes. initializeView shows a
 * no-service message, a no-guest message, or steps with the device name and PIN. In steps mode it
 * selects the device as the room's listen device and may jump straight to now playing.
 * Device-changed events for this device either redraw the screen or show a toast and leave for now
 * playing.
 */
package com.galdetix.hospitality.activity;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import com.galdetix.bus.BusProvider;
import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.director.Control4;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.hospitality.WMBAgent;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.device.mediaservice.MediaServiceHelper;
import com.galdetix.hospitality.R;
import com.galdetix.hospitality.util.BackgroundUtil;

public class WMBActivity extends NavigationActivity {
	
	private Room room;
	private WMBAgent.WMBDevice device;
	private TextView mTitle;
	private TextView mMessageText;
	private LinearLayout mStepsLayoutView;
	private WMBAgent agent;
	private String mBTName; 
	private String mPin;
	private MediaServiceDevice mMediaServiceDevice;
	private int mDeviceID;
	private int mMode = 0;
	
	private static final int NO_DEVICE_OR_AGENT_MODE = 1;
	private static final int NO_GUEST_MODE = 2;
	private static final int STEPS_MODE = 3;
	
	@Override
	protected View getInnerContentView()
	{
		return _layoutInflater.inflate( R.layout.wmb_activity, null );
	}
	
	private void initializeView() {
		
		// updateMode must run first because the switch below reads mMode, room, device and
		// mBTName.
		updateMode();
		
		mStepsLayoutView = (LinearLayout)findViewById(R.id.steps_layout);
		mMessageText = (TextView) findViewById(R.id.message_layout);
		
		mTitle = (TextView) findViewById(R.id.title);
		TextView btname = (TextView) findViewById(R.id.steps2);
		
		// These are the settings for both message modes, and steps mode overrides them.
		mStepsLayoutView.setVisibility(android.view.View.GONE);
		mMessageText.setVisibility(android.view.View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.wmb_no_service_title));
																
		 switch (mMode) {	
			case NO_DEVICE_OR_AGENT_MODE: 
				mMessageText.setText(getResources().getString(R.string.wmb_no_service));
			break;
			case NO_GUEST_MODE:
				mMessageText.setText(getResources().getString(R.string.wmb_no_guest));
			break;
			case STEPS_MODE:
				mStepsLayoutView.setVisibility(android.view.View.VISIBLE);
				mMessageText.setVisibility(android.view.View.GONE);
				mTitle.setText(getResources().getString(R.string.wmb_step_title));
				if (btname!=null)
					btname.setText(getString(R.string.wmb_step2, mBTName, mPin));
				// room cannot be null here, since steps mode needs a device and a device is found
				// only when room is set.
				Device deviceToSelect = room.musicDeviceWithID( mDeviceID );
	            
	            if( deviceToSelect != null )
				{
	                room.selectDevice( deviceToSelect, Control4.listenDeviceCategory );
					
					//Launch NowPlaying
					mMediaServiceDevice = MediaServiceHelper.getActiveMediaServiceDevice( room, mDeviceID );
					if( mMediaServiceDevice != null )
					{
						// if not disconnected then play now playing
						if(device != null && !device.getMediaState().equals("Disconnected") && device.isOnline() == true)
							launchNowPlaying();
					}
				}
			break;
	 	}
	}
	
	/**
	 * Example: agent present, device online, hospitality enabled and PIN "1234567" (seven
	 * characters) gives NO_GUEST_MODE. A four-digit PIN gives STEPS_MODE. With hospitality off,
	 * steps are shown even with a null PIN.
	 */
	private void updateMode()
	{
		DirectorProject project = (_director == null) ? null : _director.getProject();
		
		agent = (project != null) ? project.getWMBAgent() : null;
		room = (project != null) ? project.getCurrentRoom() : null;
		device = (agent != null && room != null) ? agent.getDeviceForRoom( room.getId() ) : null;
		
		mPin =  (agent != null ) ? agent.getPINCode() : null;
		// -1 marks that there is no device, and mediaStateChanged uses it to look the device up
		// again.
		mDeviceID = (device != null) ? device.getDeviceId() : -1;
	
		if( agent == null || device == null || device.isOnline() == false) {
			// no device or agent available
			mMode = NO_DEVICE_OR_AGENT_MODE;
		} else {		
			// project is not null here because a non-null agent comes only from a project.
			if (project.isHospitalityEnabled() && (mPin == null || mPin.length() > 6)) {
				mMode = NO_GUEST_MODE;
			} else {
				mMode = STEPS_MODE;
				mBTName = (device != null) ? device.getBtName() : "";
			}
		}
	}
	
	/**
	 * Ends this screen before starting now playing, passing the device id and clearing screens
	 * above the target.
	 */
	public void launchNowPlaying()
	{
		finish();
		Intent intent = new Intent();
        intent.putExtra( "com.galdetix.ui.DeviceId", mDeviceID );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startImplicitActivity( "com.galdetix.listenandwatch.NOW_PLAYING_ACTIVITY", 5, intent );
	}
		
	@Subscribe
	public void mediaStateChanged(WMBAgent.WMBDeviceChangedEvent event) {
		if( room == null || device == null || mDeviceID == -1 ) {
			// not properly initialized, try again.
			DirectorProject project = (_director == null) ? null : _director.getProject();
			
			WMBAgent wmbAgent = (project != null) ? project.getWMBAgent() : null;
			room = (project != null) ? project.getCurrentRoom() : null;
			device = (wmbAgent != null  && room != null) ? wmbAgent.getDeviceForRoom( room.getId() ) : null;
			mDeviceID = (device != null) ? device.getDeviceId() : -1; 
		}
		
		if(mDeviceID != event.deviceId) // are we the states we care about?
			return;
		
		// An offline or disconnected device redraws through initializeView, which works out the
		// mode again. Any other state leaves for now playing.
		if(device == null || device.isOnline() == false || device.getMediaState().equals("Disconnected")) {
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					initializeView();
				}
			});
		} else {
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(getApplicationContext(), getString(R.string.wmb_toast), Toast.LENGTH_LONG).show();
				}
			});
			launchNowPlaying();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getBus().unregister(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registering then redrawing on every resume makes the mode follow changes made while the
		// screen was away.
		BusProvider.getBus().register(this);
		
		BackgroundUtil.setActivityBackground( this, "wp_music" );
		
		initializeView();
	}
}
