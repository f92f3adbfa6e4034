/*
 * Shows a security system device's keypad and extra buttons along with its state text. Button
 * presses are sent to the device, and the display is redrawn whenever the device reports an
 * update. onCreate resolves the room from the passed id, and leaves for home if there is none. It
 * then picks the tablet, large or phone layout, sets up two tabs unless in plain tablet mode,
 * looks up the device, registers the update listener, requests state and builds the buttons.
 * Device updates reach onDeviceUpdated, which runs updateSecurityState on the UI thread. onPause
 * detaches the listener and onResume reattaches it and asks for fresh info.
 */
package com.galdetix.security.activity;

import android.app.LocalActivityManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.Device.OnDeviceUpdateListener;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.director.device.SecuritySystem.SecuritySystemButton;
import com.galdetix.security.R;
import com.galdetix.util.Ln;

public class SecurityDeviceActivity extends DeviceActivity {
	/**
	 * Binds one on-screen Button to one device button; the view's label is only logged, and the
	 * press itself goes to the bound SecuritySystemButton.
	 */
	private class ButtonEventListener implements OnClickListener {
		private final SecuritySystemButton _securityButton;

		public ButtonEventListener( final SecuritySystemButton button ) {
			_securityButton = button;
		}

		@Override
		public void onClick( final View b ) {
			Ln.v( TAG, "Security button pressed: " + ( (Button) b ).getText() );
			_securityButton.pressButton();
		}
	}

	private SecuritySystem _securitySystem;
	private final static String STATES_KEY = "states";
	private final static String TAG = "NavigationActivity";
	private TextView _securityState, _securityStateOther;
	private TextView _securityText;
	private TextView _securityTextOther;
	private TabHost _tabHost;
	/**
	 * Both mode flags are set in onCreate before the button builders run, because the sizing in
	 * initializeKeypadButtons and initializeOtherButtons reads them.
	 */
	private boolean _tabletMode;
	private boolean _largeMode;

	/**
	 * Inflated with a null root so it is not attached here; the TabHost attaches it as the tab's
	 * indicator.
	 */
	private View getIndicatorView( final String label ) {
		View v = _layoutInflater.inflate( R.layout.com_tab_indicator, null );
		TextView tv = (TextView) v.findViewById( R.id.title );
		tv.setText( label );
		return v;
	}

	@Override
	protected View getInnerContentView() {
		return _layoutInflater.inflate( R.layout.security_device_activity, null );
	}

	/**
	 * widthFactor scales widths and horizontal margins, while the local density scales heights,
	 * vertical margins and vertical padding. For example, a tablet at density 2.0 gets widthFactor
	 * 3.5 and a height factor of 2.5, so a button is 43 * 2.5 = 107 px tall. A phone at 2.0 uses
	 * 2.0 for both, giving 86 px.
	 */
	private void initializeKeypadButtons() {
		LinearLayout topRow = (LinearLayout) findViewById( R.id.table_ab );
		LinearLayout bottomRow = (LinearLayout) findViewById( R.id.table_cde );

		float density = getResources().getDisplayMetrics().density;
		float widthFactor; // Density-scaled factor for widths and horizontal margins
		float horizontalMargin = 5.0f,
			verticalMargin = 2.5f;
		int horizontalPadding = 5;
		if ( _tabletMode )
		{
			widthFactor = 1.75f * density;
			density = density * 1.25f; // Button text is bigger so button is bigger
		}
		else if ( _largeMode && getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM )
		{
			Ln.v( TAG, "* Increasing size of Security System buttons and margins for large-mdpi tablets." );
			widthFactor = density * 1.65f;
			density = density * 1.65f; // We want to increase the width and height, but not the text size
			horizontalPadding = 15;
			verticalMargin = 7.5f;
			horizontalMargin = 7.5f;
		}
		else if ( _largeMode && getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH )
		{
			Ln.v( TAG, "* Increasing size of Security System buttons and margins for large-hdpi tablets." );
			widthFactor = density * 1.25f;
			density = density * 1.25f; // We want to increase the width and height, but not the text size
		}
		else
		{
			widthFactor = density;
		}

		final int numButt = _securitySystem.numKeypadButtons();
		for ( int i = 0; i < numButt; ++i )
		{
			final SecuritySystemButton securityButton = _securitySystem.keypadButtonAt( i );
			final String cell = securityButton.getLocation();

			// Buttons with no location are skipped, so fewer buttons may be placed than
			// numKeypadButtons reports.
			if ( cell == null || cell.length() == 0 ) { continue; }

			Ln.d( TAG, "Adding button: " + securityButton );

			// Location is a column letter followed by a row digit, e.g. "A1"
			int col = cell.charAt( 0 ) - 'A';
			int row = cell.charAt( 1 ) - '1';

			final Button button = new Button( this );
			button.setBackgroundResource( R.drawable.ten_key_blank_button );
			button.setTextAppearance( this, R.style.SecurityButton );
			button.setText( securityButton.getText() );
			// Vertical padding scales with density, but horizontalPadding is a raw pixel count of
			// 5, or 15 on large-mdpi.
			final int padding = (int) ( density * 2.0 );
			button.setPadding( horizontalPadding, padding, horizontalPadding, padding );
			button.setOnClickListener( new ButtonEventListener( securityButton ) );

			//button size is proportional to length of text, which is not
			//good if you are used to muscle memory.  we'll just make sure
			//that all the buttons have the same size
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			params.gravity = Gravity.START;
			int minWidth;
			// With horizontalMargin 5 and widthFactor 2.0, each side gets 10 px.
			params.leftMargin = params.rightMargin = (int) ( horizontalMargin * widthFactor );
			params.topMargin = params.bottomMargin = (int) ( verticalMargin * density );

			LinearLayout parentLayout;
			if ( col == 0 || col == 1 )
			{
				parentLayout = (LinearLayout) topRow.getChildAt( row );
			}
			else
			{
				parentLayout = (LinearLayout) bottomRow.getChildAt( row );
				col -= 2;
			}
			// The tag is the column within its row container, and the insertion loop reads it
			// back, so every child of a row container must carry an Integer tag.
			button.setTag( col );
			if ( securityButton.getWidth() == 2 )
			{
				params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
				// A double-width button's minimum covers two single widths plus one pair of
				// margins, so it spans two single buttons and the gap between them. With
				// widthFactor 2 and 10 px margins, that is 280 + 20 = 300, matching 140 + 10 + 10
				// + 140.
				minWidth = (int) ( 140 * widthFactor ) + params.leftMargin + params.rightMargin;
			}
			else
			{
				params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
				minWidth = (int) ( 70 * widthFactor );
			}
			params.height = (int) ( 43 * density );

			// now, determine where to put it
			int index = 0;
			for ( int j = 0; j < parentLayout.getChildCount(); j++ )
			{
				final View childView = parentLayout.getChildAt( j );
				final int childTag = ( (Integer) childView.getTag() ).intValue();
				if ( childTag < col )
				{
					index = j + 1;
				}
			}
			Ln.d( TAG, "Inserting button at index " + index );
			parentLayout.addView( button, index, params );
			// View and TextView keep separate minimum widths, so both are set to the same value.
			button.setMinimumWidth( minWidth );
			button.setMinWidth( minWidth );
		}
	}

	/**
	 * Extra buttons are stacked full-width in list order. Only tablet mode enlarges them; large
	 * mode does not. The value 20 * density serves as both horizontal padding and side margin, and
	 * the bottom margin equals the vertical padding.
	 */
	private void initializeOtherButtons() {
		LinearLayout tableLayout = (LinearLayout) findViewById( R.id.other_layout );
		float density = getResources().getDisplayMetrics().density;
		if ( _tabletMode )
		{
			density = density * 1.25f;
		}
		final int numButt = _securitySystem.numOtherButtons();
		for ( int i = 0; i < numButt; ++i )
		{
			final SecuritySystemButton securityButton = _securitySystem.otherButtonAt( i );

			final Button button = new Button( this );
			button.setBackgroundResource( R.drawable.ten_key_blank_button );
			button.setTextAppearance( this, R.style.SecurityButton );
			button.setText( securityButton.getText() );
			final int padding = (int) ( 10.0 * density );
			final int margin = (int) ( 20.0 * density );
			button.setPadding( margin, padding, margin, padding );
			button.setOnClickListener( new ButtonEventListener( securityButton ) );

			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT );
			params.setMargins( margin, 0, margin, padding );
			tableLayout.addView( button, params );
		}
	}

	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		_securityState = (TextView) findViewById( R.id.security_state );
		_securityStateOther = (TextView) findViewById( R.id.security_state_other );
		_securityText = (TextView) findViewById( R.id.security_text );
		_securityTextOther = (TextView) findViewById( R.id.security_text_other );

		// Select the room passed to this activity, if it still exists
		if ( _roomId != null )
		{
			Ln.d( TAG, "Room id passed to activity:" + _roomId );
			Project sys = _navigator.getCurrentProject();
			if ( sys != null )
			{
				Room r = sys.roomWithID( _roomId );
				if ( r != null )
				{
					setCurrentRoom( r );
				}
			}
		}

		// Returning here leaves _securitySystem null, which is why onPause checks for null.
		if ( _navigator.getCurrentRoom() == null )
		{ // Invalid roomId
			onGoHome();
			return;
		}

		_tabletMode = UiUtils.isTablet( this );
		_largeMode = ( getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		// The Nook tablet is treated as a large screen rather than a tablet
		if ( _tabletMode && Build.PRODUCT.equalsIgnoreCase( "NOOKTablet" ) )
		{
			Ln.v( TAG, "Recognizing xlarge screen with 600dp sw as not xlarge!" );
			_tabletMode = false;
			_largeMode = true;
		}
		// Plain tablet mode shows the keypad and the extra buttons at once. Every other mode,
		// including the Nook case above, uses tabs.
		if ( _tabletMode && !_largeMode )
		{
			// nothing to do - all is displayed at once
		}
		else
		{
			final LocalActivityManager mLocalActivityManager = new LocalActivityManager( this, true );
			// The manager's state is restored from the saved bundle under STATES_KEY when there is
			// one.
			mLocalActivityManager.dispatchCreate( savedInstanceState != null ? savedInstanceState.getBundle( STATES_KEY ) : null );
			_tabHost = (TabHost) findViewById( android.R.id.tabhost );
			_tabHost.setup( mLocalActivityManager );
			// The tab tags "keypad" and "other" are the values that onSaveInstanceState stores and
			// onRestoreInstanceState matches.
			TabSpec spec = _tabHost.newTabSpec( "keypad" );
			spec.setIndicator( getIndicatorView( getString( R.string.sec_tab_keypad ) ) );
			spec.setContent( R.id.keypad );
			_tabHost.addTab( spec );

			spec = _tabHost.newTabSpec( "other" );
			spec.setIndicator( getIndicatorView( getString( R.string.sec_tab_other ) ) );
			spec.setContent( R.id.other );
			_tabHost.addTab( spec );

			_tabHost.setCurrentTab( 0 );
		}
		// The cast requires the device with _deviceId in the current room to be a SecuritySystem.
		// The listener is registered before sendGetState so the reply is not missed.
		_securitySystem = (SecuritySystem) _navigator.getCurrentRoom().deviceWithID( _deviceId );
		Ln.v( TAG, "Security device: " + _securitySystem );
		_securitySystem.setOnUpdateListener( _securitySystemUpdateListener );
		_securitySystem.sendGetState();
		initializeKeypadButtons();
		initializeOtherButtons();
	}

	@Override
	public void onPause() {
		super.onPause(); // Always call the superclass method first
		if ( _securitySystem != null )
		{ // Null in case room selection failed
			_securitySystem.setOnUpdateListener( null );
		}
	}

	@Override
	protected void onRestoreInstanceState( final Bundle state ) {
		super.onRestoreInstanceState( state );
		if ( _tabHost == null )
		{ // No tabs in tablet mode
			return;
		}
		// An unmatched tag can leave no tab selected, and the check below falls back to the first
		// tab.
		final String tag = state.getString( "currentTab" );
		if ( tag != null )
		{
			_tabHost.setCurrentTabByTag( tag );
		}
		if ( _tabHost.getCurrentTab() < 0 )
		{
			_tabHost.setCurrentTab( 0 );
		}
	}

	@Override
	public void onResume() {
		super.onResume(); // Always call the superclass method first
		_securitySystem.setOnUpdateListener( _securitySystemUpdateListener );
		_securitySystem.getUpdatedInfo();
	}

	/**
	 * When the room's device lists are ready, the device is looked up again so the field refers to
	 * the device in the new lists, then the listener is re-registered and state is requested. The
	 * buttons built in onCreate are not rebuilt.
	 */
	@Override
	protected void onRoomDeviceListsReady( final Room room ) {
		if ( !room.isHidden() && room.hasSecurity() )
		{
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					_securitySystem = (SecuritySystem) _navigator.getCurrentRoom().deviceWithID( _deviceId );
					Ln.v( TAG, "Security device: " + _securitySystem );
					_securitySystem.setOnUpdateListener( _securitySystemUpdateListener );
					_securitySystem.sendGetState();
				}
			} );
		}
	}

	@Override
	protected void onSaveInstanceState( final Bundle outState ) {
		super.onSaveInstanceState( outState );
		if ( _tabHost == null )
		{ // No tabs in tablet mode
			return;
		}
		final String tag = _tabHost.getCurrentTabTag();
		if ( tag != null )
		{
			outState.putString( "currentTab", tag );
		}
	}

	/**
	 * The update may arrive on any thread; runOnUiThread posts the redraw unless already on the UI
	 * thread.
	 */
	private final OnDeviceUpdateListener _securitySystemUpdateListener = new OnDeviceUpdateListener() {
		@Override
		public void onDeviceUpdated( final Device d ) {
			Ln.v( TAG, "Security System device updated: " + d.getName() + " going to display state text." );
			runOnUiThread( _updateSecurityStateRunnable );
		}
	};

	/**
	 * A single instance is reused for every update instead of allocating one per call.
	 */
	private final Runnable _updateSecurityStateRunnable = new Runnable() {
		@Override
		public void run() {
			updateSecurityState();
		}
	};

	/**
	 * Maps raw partition states to localized labels. For example, ARMED with armed type AWAY
	 * becomes sec_away. ARMED with a null or unknown armed type matches no branch, so the raw
	 * "ARMED" is shown and logged.
	 */
	private void updateSecurityState() {
		String currentState = _securitySystem.getCurrentState();
		final String currentArmedType = _securitySystem.getArmedType();
		final String currentDisplayText = _securitySystem.getDisplayTextCombined();
		final String currentTroubleText = _securitySystem.getTroubleText();
		Ln.v( TAG, "Showing Security System Display Text: " + currentDisplayText + ".  current state: " + _securitySystem.getCurrentState()
				+ ", trouble text: " + currentTroubleText );
		if ( currentState != null )
		{
			if ( currentState.equalsIgnoreCase( "ALARM" ) )
			{
				currentState = getString( R.string.sec_alarm_name );
			}
			else if ( ( currentState.equalsIgnoreCase( "ARMED" ) && "AWAY".equalsIgnoreCase( currentArmedType ) )
					|| currentState.equalsIgnoreCase( "AWAY" ) )
			{
				currentState = getString( R.string.sec_away );
			}
			else if ( ( ( currentState.equalsIgnoreCase( "DISARMED_READY" ) || currentState.equalsIgnoreCase( "DISARMED_NOT_READY" ) ) )
					|| currentState.equalsIgnoreCase( "DISARMED" ) )
			{
				currentState = getString( R.string.sec_disarmed );
			}
			else if ( ( currentState.equalsIgnoreCase( "ARMED" ) && "HOME".equalsIgnoreCase( currentArmedType ) )
					|| currentState.equalsIgnoreCase( "HOME" ) )
			{
				currentState = getString( R.string.sec_home );
			}
			else
			{
				Ln.v( TAG,
						"Unknown security partition state: " + currentState + ", armed type: " + currentArmedType );
			}
		}
		if ( _securityState != null )
		{
			Ln.v( TAG, "Updating Security State display:" + currentState );
			// A null state shows as an empty string, and both state views always receive the same
			// text.
			_securityState.setText( currentState != null ? currentState : "" );
		}
		if ( _securityStateOther != null )
		{
			Ln.v( TAG, "Updating Security State Other display:" + currentState );
			_securityStateOther.setText( currentState != null ? currentState : "" );
		}
		final StringBuilder displayText = new StringBuilder();
		// A null or empty combined display text yields an empty string, so the text views are
		// cleared rather than left showing old text.
		if ( currentDisplayText != null && currentDisplayText.length() > 0 )
		{
			displayText.append( currentDisplayText );
		}
		if ( _securityText != null )
		{
			Ln.v( TAG, "Updating security Text display:" + displayText.toString() );
			_securityText.setText( displayText.toString() );
		}
		else
		{
			Ln.e( TAG, "Security Display Text View is null." );
		}
		if ( _securityTextOther != null )
		{
			Ln.v( TAG, "Updating security state display (other):" + displayText.toString() );
			_securityTextOther.setText( displayText.toString() );
		}
		else
		{
			Ln.v( TAG, "Security Other Text View is null." );
		}
	}
}
