/*
 * A home button that is selected while the current room's WMB device is online and its media state
 * is not "Disconnected". A click opens the WMB activity once the director is authenticated.
 * updateWMBButton recomputes the room and device from the project every time. It runs after
 * inflation, on resume, and posted after device-change events.
 */
package com.galdetix.app.component;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.squareup.otto.Subscribe;

import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.hospitality.WMBAgent;
import com.galdetix.util.Analytics;
import com.galdetix.util.Ln;

public class WMBHomeButton extends EventStateHomeButton
{
	protected static final String TAG = "WMBHomeButton";
	
	/**
	 * Cached from the latest update and used to filter device events.
	 */
	private WMBAgent.WMBDevice mDevice;
	private Room mRoom;

	public WMBHomeButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
    
    @Subscribe
    public void mediaStateChanged(WMBAgent.WMBDeviceChangedEvent event)
    {
    	// if we have a device and the device id is not equal to the event's device id, return
    	if(mDevice!=null && mDevice.getDeviceId() != event.deviceId) return;
    	// When mDevice is null, any device event causes a refresh, so a device that appears later
    	// is picked up. post moves the update onto the UI thread.
    	post(new Runnable()
    	{
			@Override
			public void run()
			{
				updateWMBButton();
			}
    	});
    }
    
    @Override
    protected void onFinishInflate()
    {
    	super.onFinishInflate();

    	updateWMBButton();

        // The click listener is attached after the first update.
        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onWMBClicked();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        updateWMBButton();
    }

    public void onWMBClicked()
    {
        if (!_director.isAuthenticated())
        {
            return;
        }
        
        Analytics.getInstance().logEvent(getContext(), "COP - WMB");
        // A failed launch, such as ActivityNotFoundException when nothing handles the action, is
        // logged instead of propagating.
        try
        {
	        Intent launchIntent = new Intent("com.galdetix.hospitality.activity.WMB_ACTIVITY");
	        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getContext().startActivity(launchIntent);
        }
        catch(Exception e)
        {
        	Ln.e(TAG, e);
        }
    }
    
    public void updateWMBButton()
    {
    	// Every lookup is null-guarded. A missing director, project, agent, room or device leaves
    	// mDevice null and the button unselected.
    	DirectorProject project = _director == null ? null : _director.getProject();
    	WMBAgent wmbAgent = project != null ? project.getWMBAgent() : null;
    	mRoom = project != null ? project.getCurrentRoom() : null;
		mDevice = wmbAgent == null || mRoom == null ? null : wmbAgent.getDeviceForRoom(mRoom.getId());

    	// Example: an online device in any state other than "Disconnected" is selected; an offline
    	// device, or one reporting "Disconnected", is not.
    	setSelected(mDevice != null && mDevice.isOnline() && !mDevice.getMediaState().equals("Disconnected"));
    	// We should not highlight the button when state is disconnected.
    }
}
