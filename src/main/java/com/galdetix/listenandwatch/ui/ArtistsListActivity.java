/*
 * Shows a list of artists from the current room's audio library: all of them, or only one genre's
 * artists when a genre id arrives as an intent extra. onCreate resolves that genre, picks a
 * layout, and wires an ArtistsAdapter that loads the rows and drives the progress bar. Tapping a
 * row opens that artist's albums, inside the tab group when there is one. A row's play button
 * stores the artist in _artistSelected and asks the tab group to show the play options dialog. The
 * dialog's choice comes back through onClick, which plays or queues that artist and clears the
 * selection. Media update listeners are added in onCreate and removed in onDestroy.
 */
package com.galdetix.listenandwatch.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.commonui.activity.SubTabActivity;
import com.galdetix.commonui.activity.TabActivityGroup;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.audio.Artist;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.Genre;
import com.galdetix.director.data.Identifiable;
import com.galdetix.listenandwatch.R;
import com.google.inject.Inject;

import javax.annotation.Nullable;

import roboguice.inject.InjectExtra;

public class ArtistsListActivity extends SubTabActivity implements AdapterView.OnItemClickListener,
		ArtistsAdapter.OnArtistSelectedListener, DialogInterface.OnClickListener
{
	/**
	 * Extra key that onItemClick writes so the albums screen knows which artist was tapped.
	 */
	protected static final String EXTRA_ARTIST_ID = "ArtistId";
	/**
	 * Read here by injection and also passed on to the albums screen, so a genre filter carries
	 * through.
	 */
	protected static final String EXTRA_GENRE_ID = "GenreId";
	private static final String TAG = "ArtistsListActivity";
	/**
	 * Set by onPlayArtistSelected and read and cleared by onClick, so a dialog answer applies only
	 * to the last artist whose play button was pressed.
	 */
	private Artist _artistSelected;
	protected Genre _genre;
	/**
	 * When absent or empty, no genre is resolved and all artists are listed.
	 */
	@InjectExtra(value = EXTRA_GENRE_ID, optional = true) @Nullable
	protected String _genreId;
	protected ArtistsAdapter _listAdapter;
	private AmazingListView _listView;
	@Inject protected Navigator _navigator;
	private TextView _noResultsText;
	private ProgressBar _progressBar;
	private TextView _title;
	/**
	 * Flips on every onLookupMapReady call so the list width alternates between two values.
	 */
	private boolean listViewToggleFlag = false;

	/**
	 * Keeps the previous _genre when the id is null or empty or there is no library, so an earlier
	 * match is not lost.
	 */
	private void updateGenre()
	{
		final AudioLibrary audioLib = getAudioLibrary();
		if( _genreId != null && _genreId.length() > 0 && audioLib != null )
		{
			this._genre = audioLib.getGenreWithId( _genreId );
		}
	}

	/**
	 * Must run after updateGenre; _genre is still null here when no genre id was given.
	 */
	protected ArtistsAdapter createListAdapter()
	{
		return new ArtistsAdapter( this, _navigator.getCurrentRoom(), this._genre );
	}

	/**
	 * Returns null when there is no current room, so callers must check the result.
	 */
	protected AudioLibrary getAudioLibrary()
	{
		if( _navigator.getCurrentRoom() == null )
		{
			return null;
		}
		return _navigator.getCurrentRoom().getAudioLibrary();
	}

	/**
	 * The which value is PLAY_NOW or ADD_TO_QUEUE from the play options dialog. Any other value
	 * returns early and keeps the selection. Clearing the selection after playing makes a second
	 * answer do nothing.
	 */
	public void onClick( DialogInterface dialog, int which )
	{
		if( this._artistSelected == null )
		{
			return;
		}
		boolean playNow;
		switch( which )
		{
			case BrowseCdActivity.PLAY_NOW:
			{
				playNow = true;
				break;
			}
			case BrowseCdActivity.ADD_TO_QUEUE:
			{
				playNow = false;
				break;
			}
			default:
			{
				return;
			}
		}
		_artistSelected.play( playNow, _genreId );
		_artistSelected = null;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// The genre must be known before the layout is chosen, because only a genre list uses the
		// layout with a title.
		updateGenre();

		if( _genre == null )
		{
			setContentView( R.layout.artists_list_activity );
		}
		else
		{
			setContentView( R.layout.list_activity_with_title );
		}

		_listView = (AmazingListView) findViewById( R.id.list_view );
		_progressBar = (ProgressBar) findViewById( R.id.progressBar );
		// findViewById returns null when the chosen layout has no such view; the _title checks
		// below handle that case.
		_title = (TextView) findViewById( R.id.title );
		_noResultsText = (TextView) findViewById( R.id.no_results_label );

		// Without a current room there is nothing to list, so go home.
		if( _navigator.getCurrentRoom() == null )
		{
			// Returning here leaves _listAdapter null, which onDestroy allows for.
			onGoHome();
			return;
		}

		this._listAdapter = createListAdapter();
		this._listAdapter.setProgressBar( _progressBar );
		this._listAdapter.setArtistSelectedListener( this );
		this._listAdapter.addMediaUpdateListeners();
		_listView.setAdapter( _listAdapter );
		_listView.setOnItemClickListener( this );
		// Only the full artist list gets a pinned section header.
		if( _genre == null )
		{
			final LayoutInflater inflater = LayoutInflater.from( this );
			final View header = inflater.inflate( R.layout.item_header, _listView, false );
			_listView.setPinnedHeaderView( header );
		}
		else
		{
			_listView.setPinnedHeaderView( null );
		}
		_listView.setFastScrollEnabled( true );

		if( _genre != null )
		{
			// In a genre list the spinner shows while that genre is still fetching its artists.
			if( _genre.isGettingArtists() )
				_progressBar.setVisibility( View.VISIBLE );
			else
				_progressBar.setVisibility( View.INVISIBLE );

			if( _title != null )
			{
				_title.setText( _genre.getName() );
			}
			else
			{
				setTitle( _genre.getName() );
			}

		}
		else
		{
			final AudioLibrary audioLibrary = getAudioLibrary();
			if( audioLibrary != null )
			{
				// In the full list the spinner shows while artists are being fetched or while the
				// library has them marked dirty.
				if( audioLibrary.isRetrievingArtists() || audioLibrary.isArtistsDirty() )
				{
					_progressBar.setVisibility( View.VISIBLE );
				}
				else
				{
					_progressBar.setVisibility( View.INVISIBLE );
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// The adapter is null when onCreate returned early without a room.
		if( this._listAdapter != null )
			this._listAdapter.removeMediaUpdateListeners();
		super.onDestroy();
	}

	public void onItemClick( AdapterView<?> a, View view, int position, long id )
	{
		final Artist item = (Artist) _listAdapter.getItem( position );

		Intent intent;
		// Tablets open a grid of albums and phones open a list.
		if( UiUtils.isTablet( this ) )
		{
			intent = new Intent( this, AlbumsGridActivity.class );
		}
		else
		{
			intent = new Intent( this, AlbumsActivity.class );
		}
		intent.putExtra( EXTRA_ARTIST_ID, item.getId() );
		if( _genreId != null )
		{
			intent.putExtra( EXTRA_GENRE_ID, _genreId );
		}

		// In a tab group the albums screen is pushed under a key built from the artist id, plus
		// the genre id when there is one. For example, artist "12" and genre "5" give "genre
		// artist albums125". Without a group, the screen starts as a normal activity.
		if( _tabActivityGroup != null )
		{
			if( _genreId != null && _genreId.length() > 0 )
			{
				_tabActivityGroup.startSubTabActivity( intent, "genre artist albums" + item.getId()
						+ ( ( _genreId == null ) ? "" : _genreId ) );
			}
			else
			{
				_tabActivityGroup.startSubTabActivity( intent, "artist albums" + item.getId() );
			}
		}
		else
		{
			startActivity( intent );
		}
	}

	/**
	 * Turning fast scroll off and on again resets the scroller. Each call also sets new layout
	 * params with a different width, which makes the list lay itself out again.
	 */
	public void onLookupMapReady( String[] muckyLookupMap )
	{
		this._listView.setFastScrollEnabled( false );
		this._listView.setFastScrollEnabled( true );

		// Example: on the first call the flag is false, so a list 480 px wide gets width 479. The
		// next call restores FILL_PARENT, and the calls keep alternating.
		int expandedWidth = ( this.listViewToggleFlag ) ? ViewGroup.LayoutParams.FILL_PARENT
				: this._listView.getWidth() - 1;

		FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams( expandedWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT );
		this._listView.setLayoutParams( parms );
		this.listViewToggleFlag = !this.listViewToggleFlag;
	}

	public void onPlayArtistSelected( Artist artist )
	{
		this._artistSelected = artist;
		showPlayOptions();
	}

	public void onResultsRetrieved()
	{
		// Posts the label update to the UI thread, so it runs there whichever thread delivers this
		// callback.
		runOnUiThread( new Runnable() {
			public void run()
			{
				updateNoResultsText();
			}
		} );
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Resolved again because the library may not have been available during onCreate.
		updateGenre();

		String title = null;
		if( _genre != null )
		{
			title = _genre.getName();
		}

		if( _title != null )
		{
			// With no genre the title is null, which clears any text left in the title view.
			_title.setText( title );
		}
		else
		{
			if( title != null )
			{
				setTitle( title );
			}
		}
		// Refreshes the adapter's rows on every resume.
		this._listAdapter.updateListItems();
	}

	public void showPlayOptions()
	{
		// The dialog title is the selected artist's name, or the common play string when no artist
		// is selected. Without a tab group no dialog is shown, and the choice still arrives later
		// through onClick.
		if( _tabActivityGroup != null && _tabActivityGroup instanceof MusicTabActivityGroup )
		{
			String title = getResources().getString( R.string.law_common_play );
			if( this._artistSelected != null )
			{
				title = this._artistSelected.getName();
			}
			( (MusicTabActivityGroup) this._tabActivityGroup ).setPlayOptionsTitle( title );
		}
		if( _tabActivityGroup != null )
		{
			_tabActivityGroup.showDialog( BrowseCdActivity.PLAY_OPTIONS_DIALOG );
		}
	}

	protected void updateNoResultsText()
	{
		// The label shows only when an adapter exists, has finished loading and has zero rows.
		// INVISIBLE keeps the label's space in the layout.
		final boolean showNoResultsText = this._listAdapter != null && !this._listAdapter.isGettingResults()
				&& this._listAdapter.getCount() == 0;
		this._noResultsText.setVisibility( showNoResultsText ? View.VISIBLE : View.INVISIBLE );
	}
}
