/*
 * Hosts the music browser as three tabs, for albums, genres and artists, and each tab runs its own
 * activity group. onCreate marks the room's audio library as displayed by incrementing its
 * counter. onDestroy decrements that counter and schedules a background task that waits 2.5
 * seconds, then flushes the library only if no screen still displays it. Static helpers build the
 * shared play options dialog, which reports PLAY_NOW or ADD_TO_QUEUE to the listener it is given.
 * updateRoomControls copies the current tab's top screen title into the room label.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.galdetix.commonui.activity.NavigationTabActivity;
import com.galdetix.commonui.activity.SubTabActivity;
import com.galdetix.commonui.activity.TabActivityGroup;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.Ln;

public class BrowseCdActivity extends NavigationTabActivity
{
	/**
	 * Values passed as which to the dialog listener; ArtistsListActivity switches on them.
	 */
	public static final int PLAY_NOW = 0;
	public static final int ADD_TO_QUEUE = 1;
	/**
	 * Dialog id used with showDialog and removeDialog for the managed play options dialog.
	 */
	public static final int PLAY_OPTIONS_DIALOG = 77;

	private static final String TAG = "BrowseCdActivity";
	/**
	 * The 2500 ms wait gives a screen opened during that time the chance to call
	 * incrementIsDisplayed, and flush then leaves the library alone. If the sleep is interrupted,
	 * the error is logged and the flush runs at once.
	 */
	private final Runnable _flushLibraryRunnable = new Runnable() {
		public void run()
		{
			try
			{
				Thread.sleep( 2500 );
			}
			catch( InterruptedException e )
			{
				Ln.e( TAG, Ln.getStackTraceString( e ) );
			}
			flush();
		}
	};

	public static Dialog createPlayOptionsDialog( final Activity activity,
			final DialogInterface.OnClickListener listener, final String name )
	{
		final Dialog res = new Dialog( activity );
		res.setContentView( R.layout.play_options_dialog );
		res.setCanceledOnTouchOutside( true );
		res.setOnDismissListener( new DialogInterface.OnDismissListener() {
			public void onDismiss( DialogInterface dialog )
			{
				// Removing the managed dialog on dismiss means the next showDialog builds it fresh
				// instead of reusing this one.
				activity.removeDialog( PLAY_OPTIONS_DIALOG );
			}
		} );

		preparePlayOptionsDialog( activity, listener, res, name );

		return res;
	}

	/**
	 * Wires both buttons and also shows the dialog; the name becomes its title. Each button
	 * dismisses the dialog, passes its code to the listener with the dialog as the
	 * DialogInterface, and removes the managed dialog.
	 */
	public static void preparePlayOptionsDialog( final Activity activity,
			final DialogInterface.OnClickListener listener, final Dialog res, final String name )
	{

		Button play = (Button) res.findViewById( R.id.play );
		Button addToQueue = (Button) res.findViewById( R.id.add );

		res.setTitle( name );

		play.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v )
			{
				res.dismiss();
				listener.onClick( res, PLAY_NOW );
				activity.removeDialog( PLAY_OPTIONS_DIALOG );
			}
		} );

		addToQueue.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v )
			{
				res.dismiss();
				listener.onClick( res, ADD_TO_QUEUE );
				activity.removeDialog( PLAY_OPTIONS_DIALOG );
			}
		} );
		res.show();
	}

	/**
	 * Portrait uses the horizontal indicator layout and other orientations use the vertical one.
	 * The icon is set only if the inflated layout has an icon view.
	 */
	private View createIndicatorView( TabHost tabHost, CharSequence label, Drawable icon )
	{
		final LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final Resources resources = getResources();
		Configuration config = resources.getConfiguration();

		int layout;
		if( config.orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			layout = R.layout.com_tab_indicator_no_image;
		}
		else
		{
			layout = R.layout.com_tab_indicator_no_image_vertical;
		}

		final View tabIndicator = inflater.inflate( layout, tabHost.getTabWidget(), false );
		final TextView title = (TextView) tabIndicator.findViewById( R.id.title );
		title.setText( label );
		final ImageView iv = (ImageView) tabIndicator.findViewById( R.id.icon );
		if( iv != null )
		{
			iv.setImageDrawable( icon );
		}

		return tabIndicator;
	}

	/**
	 * Tabs are added as albums, genres, artists, so their indices are 0, 1 and 2, the values
	 * onCreate restores from "activeTab".
	 */
	private void createTabs()
	{
		Intent intent;
		View tabIndicator;
		final Resources resources = getResources();

		intent = new Intent( this, AlbumsActivityGroup.class );
		tabIndicator = createIndicatorView( _tabHost, resources.getString( R.string.dir_albums ),
				resources.getDrawable( R.drawable.albums_tabicon ) );
		_tabHost.addTab( _tabHost.newTabSpec( "albums" ).setIndicator( tabIndicator ).setContent( intent ) );

		intent = new Intent( this, GenresActivityGroup.class );
		tabIndicator = createIndicatorView( _tabHost, resources.getString( R.string.dir_genres ),
				resources.getDrawable( R.drawable.genres_tabicon ) );
		_tabHost.addTab( _tabHost.newTabSpec( "genres" ).setIndicator( tabIndicator ).setContent( intent ) );

		intent = new Intent( this, ArtistsActivityGroup.class );
		tabIndicator = createIndicatorView( _tabHost, resources.getString( R.string.dir_artists ),
				resources.getDrawable( R.drawable.artists_tabicon ) );
		_tabHost.addTab( _tabHost.newTabSpec( "artists" ).setIndicator( tabIndicator ).setContent( intent ) );
	}

	private void flush()
	{
		final AudioLibrary audioLibrary = getAudioLibrary();
		if( audioLibrary != null )
		{
			// Skipped while any screen still counts as displaying the library.
			if( !audioLibrary.isDisplayed() ) audioLibrary.flush();
		}
	}

	protected AudioLibrary getAudioLibrary()
	{
		if( _navigator.getCurrentRoom() != null )
		{
			return _navigator.getCurrentRoom().getAudioLibrary();
		}
		else
		{
			return null;
		}
	}

	protected boolean getShowBackgroundImage()
	{
		return false;
	}

	protected View getInnerContentView()
	{
		// Inflated with no parent; the base class decides where it goes.
		return this._layoutInflater.inflate( R.layout.browse_cd_activity, null );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// The media type is set and the display counter raised before the tabs are created. The
		// counter increment pairs with the decrement in onDestroy.
		super.onCreate( savedInstanceState );
		int selectedTabIndex = 0;
		final AudioLibrary audioLibrary = getAudioLibrary();
		if( audioLibrary != null )
		{
			audioLibrary.setCurrentMediaType( "ALBUM_CD" );
			audioLibrary.incrementIsDisplayed();
		}
		createTabs();
		_tabHost.setOnTabChangedListener( this );

		// Restores the tab index saved under "activeTab"; with no saved state the albums tab,
		// index 0, is selected.
		if( savedInstanceState != null )
			selectedTabIndex = savedInstanceState.getInt( "activeTab" );

		_tabHost.setCurrentTab( selectedTabIndex );
		_tabHost.setup();
		Configuration config = getResources().getConfiguration();
		// Outside portrait the tab widget stacks vertically, to match the vertical indicator
		// layout.
		if( config.orientation != Configuration.ORIENTATION_PORTRAIT )
		{
			_tabWidget.setOrientation( LinearLayout.VERTICAL );
		}

	}

	@Override
	public void onDestroy()
	{
		final AudioLibrary audioLibrary = getAudioLibrary();
		if( audioLibrary != null )
		{
			// The counter is decremented before the flush task is queued, so the task does not
			// count this screen.
			audioLibrary.decrementIsDisplayed();
		}
		_director.executeInBackground( _flushLibraryRunnable );
		super.onDestroy();
	}

	@Override
	protected void onDirectorConnected()
	{
		// With no audio library this heads home, and the call is still forwarded to the current
		// tab's group afterward.
		if( getAudioLibrary() == null ) onNavHomeClicked( null );

		final TabActivityGroup tabGroup = getCurrentTabActivityGroup();

		if( tabGroup != null )
		{
			tabGroup.onDirectorConnected();
		}
	}

	@Override
	public void onLowMemory()
	{
		Ln.w( TAG, "*** My Music Activity is Low on Memory.", new Object[] {} );
		super.onLowMemory();
	}

	@Override
	protected void updateRoomControls()
	{
		super.updateRoomControls();

		// If the current tab's content is not a TabActivityGroup, only the base update happens.
		// The top screen's title replaces the room label unless it is the home title.
		final Context context = _tabHost.getCurrentView().getContext();

		Activity topActivity;
		if( context == null || !( context instanceof TabActivityGroup ) )
		{
			return;
		}
		topActivity = ( (TabActivityGroup) context ).getTopActivity();

		if( topActivity != null )
		{
			final CharSequence topActivityTitle = topActivity.getTitle();
			if( topActivityTitle != null && !topActivityTitle.equals( SubTabActivity.MY_HOME_ACTIVITY_TITLE ) )
			{
				_roomText.setText( topActivityTitle );
			}
		}
	}

}
