/*
 * Shows one guest service, picked by the name passed in the launching intent, and lets the guest
 * request or cancel it while the screen follows the service agent. init takes the agent from the
 * director project, looks up the service, then draws the name, description and request controls.
 * State 1 shows the animated button with the unrequest text, and any other state shows the plain
 * button. A tap or touch release asks the agent to change the service, and the screen stays as it
 * is until a bus event arrives. While resumed, bus events reread the service on the UI thread and
 * redraw it.
 */
package com.galdetix.hospitality.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import com.galdetix.bus.BusProvider;
import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.hospitality.GuestServicesAgent;
import com.galdetix.hospitality.R;
import com.galdetix.hospitality.util.BackgroundUtil;
import com.galdetix.util.Ln;

public class GuestServicesActivity extends DeviceActivity
{
	public static final String TAG = GuestServicesActivity.class.getSimpleName();
	public static final String GUEST_SERVICE_NAME = "GuestServiceName";
    private TextView _nameText;
	private TextView _descriptionText;
	private TextView _serviceRequestText;
	private ImageButton _requestButton;
	private ImageButton _requestPress;
	private ImageButton _requestHighlightPress;
	private AnimationDrawable _requestAnimation;
	private ImageButton _requestButtonAnimation;
	private ImageButton _cancelButton;
	private GuestServicesAgent _services;
	private GuestServicesAgent.GuestService _service;
	/**
	 * Until a service is found, type 6 picks the do-not-disturb background in getBackgroundImage.
	 */
	private int _type = 6;
	private String _description = "Description";
	private String _name = "Name";
	/**
	 * Before lookup the screen acts as if the service is requested, so a first tap sends a cancel.
	 */
	private int _state = 1;
	/**
	 * Picks click listeners and focus moves (true) or touch listeners with pressed images (false).
	 */
	private Boolean _isOnScreen = false;
    private DirectorProject _project;
	
	/**
	 * Focus is set from _state before the agent reports back, so it follows the state that was on
	 * screen when the tap came.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
	        Ln.d(TAG, "onClickListener");
	        changeService();
	        updateFocus();
		}
	};
	private View.OnClickListener mOnClickCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			finish();
		}
	};
	
	/**
	 * Returning updateTouch's result consumes down, up and cancel so the button gets the full
	 * gesture.
	 */
	private View.OnTouchListener  mOnTouchListener= new View.OnTouchListener()
	{
	
		@Override
		public boolean onTouch( View view, MotionEvent event )
		{
			return updateTouch(event.getAction());
		}
	};

	@Override
	protected View getInnerContentView()
	{
		return _layoutInflater.inflate(R.layout.guest_services_activity, null);
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		_isOnScreen = UiUtils.isOnScreen();
		init();
	}

	@Override
	public void onPause()
	{
		// Unregistering before super stops state events from reaching this screen after it leaves
		// the foreground.
		BusProvider.getBus().unregister(this);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// _type was set by init from the service, so the background matches the shown service.
		BackgroundUtil.setActivityBackground(this, getBackgroundImage(_type));
		BusProvider.getBus().register(this);
	}
	
	/**
	 * Events for other services are ignored, and the redraw is posted through updateUIhread so
	 * views change on the UI thread.
	 */
	@Subscribe
	public void onServicesStateChanged(GuestServicesAgent.GuestServiceStateChangedEvent event)
	{
		Ln.d(TAG, "onServicesStateChanged: " + event.serviceId);
		if (_service != null)
		{
			if (event.serviceId == _service.getId())
			{
				updateUIhread();
			}
		}
	}
	
	@Subscribe
	public void onServicesUpdated(GuestServicesAgent.GuestServicesUpdatedEvent event)
	{
		Ln.d(TAG, "onServicesUpdated");
		updateUIhread();
	}
	
	/**
	 * _state is not changed here, so the new state comes only from the agent's event. Example:
	 * state 0 calls requestService(id), and state 1 or any other value calls cancelService(id).
	 */
	private void changeService()
	{
		if (_services != null)
		{
			if (_service != null)
			{
				Ln.d(TAG, "changeService - state: " + _state);
				if (_state == 0)
				{
					_services.requestService(_service.getId());
				}
				else
				{
					_services.cancelService(_service.getId());
				}
			}
		}
	}
	
	/**
	 * If the name has no match, type, description and state keep their earlier values, so the
	 * defaults stay on screen with the intent's name.
	 */
	private void getServiceInfo()
	{
		if (_services == null)
		{
			Ln.d(TAG, "getSeriveInfo: no services defined");
			return;
		}
	
		_service = _services.findServiceByName(_name);
		if (_service == null)
		{
			Ln.d(TAG, "getSeriveInfo: no guest service defined");
			return;
		}
	
		_type = _service.getType();
		_description = _service.getDescription();
		_state = _service.getState();
	}
		
	private void init()
	{
		_project = _director.getProject();
		_services = _project.getGuestServicesAgent();
		Intent intent = getIntent();
		if (intent != null)
		{
			if (intent.hasExtra(GUEST_SERVICE_NAME))
			{
				_name = (String) intent.getStringExtra(GUEST_SERVICE_NAME);
			}
		}
		_nameText = (TextView) findViewById(R.id.service_name);
		_descriptionText = (TextView) findViewById(R.id.service_description);
		_serviceRequestText = (TextView) findViewById(R.id.service_request_text);
		_requestButton = (ImageButton) findViewById(R.id.service_request);
		_requestPress = (ImageButton) findViewById(R.id.service_pressed);
		_requestHighlightPress = (ImageButton) findViewById(R.id.service_highlight_pressed);
		_requestButtonAnimation = (ImageButton)findViewById( R.id.service_request_animation );
		_cancelButton = (ImageButton) findViewById(R.id.cancel_button);
		// The cast needs the animation button's drawable to be an AnimationDrawable in the layout.
		_requestAnimation = (AnimationDrawable)_requestButtonAnimation.getDrawable();
		_cancelButton.setOnClickListener(mOnClickCancelListener);
		if( !_isOnScreen )
		{
			_requestButton.setOnTouchListener( mOnTouchListener );
			_requestButtonAnimation.setOnTouchListener( mOnTouchListener );
		}
		else
		{
			_requestButton.setOnClickListener( mOnClickListener );
			_requestButtonAnimation.setOnClickListener( mOnClickListener );
		}
		// Pressed images start hidden, and only the touch path shows them.
		_requestPress.setVisibility(View.INVISIBLE);
		_requestHighlightPress.setVisibility(View.INVISIBLE);
		// getServiceInfo must run first so the text and buttons use the looked-up values, not the
		// defaults.
		getServiceInfo();
		updateDisplayText();
		updateServiceInfo();
	}
	
	private void updateDisplayText()
	{
		_nameText.setText(_name);
		_descriptionText.setText(_description);
	}
	
	/**
	 * Focus is moved only in on-screen mode, to whichever of the two request buttons is visible.
	 */
	private void updateFocus()
	{
		if( _isOnScreen )
		{
			if( _state == 1 )
			{
				_requestButtonAnimation.requestFocus();
			}
			else
			{
				_requestButton.requestFocus();
			}
		}
	}
	
	private void updateServiceInfo()
	{
		
		if (_state == 1)
		{
			_serviceRequestText.setText(R.string.hos_unrequest);
			_requestButton.setVisibility(View.GONE);
			_requestButtonAnimation.setVisibility(View.VISIBLE);
			_requestAnimation.start();
		}
		else
		{
			_serviceRequestText.setText(R.string.hos_request);
			// The animation is stopped before its button is hidden so it does not keep running off
			// screen.
			_requestAnimation.stop();
			_requestButtonAnimation.setVisibility(View.GONE);
			_requestButton.setVisibility(View.VISIBLE);
		}
		updateFocus();
	}
	
	/**
	 * Down swaps the visible button for a pressed image. Up and cancel hide both pressed images
	 * and redraw. Only up sends the change, so a cancelled touch does nothing.
	 */
	private boolean updateTouch(int action)
	{
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			if (_state == 1)
			{
				_requestAnimation.stop();
				_requestButtonAnimation.setVisibility(View.GONE);
				_requestPress.setVisibility(View.VISIBLE);
			}
			else
			{
				_requestButton.setVisibility(View.GONE);
				_requestHighlightPress.setVisibility(View.VISIBLE);
			}
			return true;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			_requestPress.setVisibility(View.INVISIBLE);
			_requestHighlightPress.setVisibility(View.INVISIBLE);
			// The buttons are restored for the current state here. They change to the new state
			// when the state-changed event arrives.
			updateServiceInfo();
			if (action == MotionEvent.ACTION_UP)
			{
				changeService();
			}
			return true;
		}
		default: {
			break;
		}
		}
		// Other actions, such as moves, are not consumed.
		return false;
	}
	
	/**
	 * Rereads the service before redrawing because the event carries no state, only an id.
	 */
	private void updateUIhread()
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				getServiceInfo();
				updateServiceInfo();
			}
		});
	}
	
	/**
	 * Maps a service type to a background name. Example: type 3 gives wp_valet, and any type
	 * outside 0 to 6 keeps wp_service_room.
	 */
	private String getBackgroundImage(int type)
	{
		String bgImage = "wp_service_room";
		switch (type)
		{
			case 6:
				bgImage = "wp_do_not_disturb";
				break;
			case 5:
				bgImage = "wp_rollaway_bed";
				break;
			case 4:
				bgImage = "wp_turndown";
				break;
			case 3:
				bgImage = "wp_valet";
				break;
			case 2:
				bgImage = "wp_linens";
				break;
			case 1:
				bgImage = "wp_bellman";
				break;
			case 0:
				bgImage = "wp_housekeeping";
				break;
		}
		return bgImage;
	}
}
