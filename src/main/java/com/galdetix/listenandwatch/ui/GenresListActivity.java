/*
 * Lists the genres of the current room in a fast-scrolling list and opens a genre's artists when
 * one is tapped. onCreate sends the user home when there is no room. Otherwise it builds a
 * GenresAdapter, gives it the progress bar, registers itself as the adapter's genres listener and
 * adds media update listeners, which onDestroy removes. The adapter reports finished results
 * through onResultsRetrieved, which updates the no-results label. onResume refreshes the adapter's
 * items.
 */
package com.galdetix.listenandwatch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.commonui.activity.SubTabActivity;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.Genre;
import com.galdetix.listenandwatch.R;
import com.google.inject.Inject;

public class GenresListActivity extends SubTabActivity implements AdapterView.OnItemClickListener, GenresAdapter.OnGenresListener
{
	private static final String TAG = "GenresListActivity";

	/**
	 * Intent extra key under which the tapped genre's id goes to ArtistsListActivity.
	 */
	protected static final String EXTRA_GENRE_ID = "GenreId";
	protected GenresAdapter _listAdapter;
	@Inject
	protected Navigator _navigator;

	private ListView	 _listView;
	private TextView	 _noResultsText;
	private ProgressBar _progressBar;

	@SuppressWarnings("unused")
	private final boolean listViewToggleFlag = false;
	private Genre _genreSelected;
	

	/**
	 * Overridable factory. onCreate calls it only after confirming that the current room is not
	 * null.
	 */
	protected GenresAdapter createListAdapter()
	{
		GenresAdapter adapter = new GenresAdapter( this, _navigator.getCurrentRoom() );
		return adapter;
	}

	protected AudioLibrary getAudioLibrary()
	{
		return _navigator.getCurrentRoom().getAudioLibrary();
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.list_activity_standard );

		_listView = (ListView) findViewById( R.id.list_view );
		_progressBar = (ProgressBar) findViewById( R.id.progressBar );
		_noResultsText = (TextView) findViewById( R.id.no_results_label );

		// Checked before the adapter is built, since both the adapter and getAudioLibrary read the
		// current room.
		if ( _navigator.getCurrentRoom() == null )
		{
			onGoHome();
			return;
		}

		_listAdapter = createListAdapter();
		_listAdapter.setProgressBar( _progressBar );
		_listAdapter.setGenresListener( this );
		// Paired with removeMediaUpdateListeners in onDestroy.
		_listAdapter.addMediaUpdateListeners();

		_listView.setAdapter( _listAdapter );
		_listView.setOnItemClickListener( this );
		_listView.setFastScrollEnabled( true );

		final AudioLibrary audioLibrary = getAudioLibrary();
		// The progress bar shows while genres are being retrieved or are still dirty.
		if ( !audioLibrary.isRetrievingGenres() && ! audioLibrary.isGenresDirty( ) )
		{
			_progressBar.setVisibility( View.INVISIBLE );
		}
		else
		{
			_progressBar.setVisibility( View.VISIBLE );
		}
	}

	@Override
	protected void onDestroy()
	{
		if ( _listAdapter != null )
		{
			_listAdapter.removeMediaUpdateListeners();
		}

		super.onDestroy();
	}

	@Override
	public void onItemClick( AdapterView< ? > parent, final View view, final int position, final long id )
	{
		final Genre genre = (Genre) _listAdapter.getItem( position );
		final Intent intent = new Intent( this, ArtistsListActivity.class );
		intent.putExtra( EXTRA_GENRE_ID, genre.getId());
		// Inside a tab group the activity opens as a sub-tab keyed by genre, for example "genre
		// artists12" for id 12; otherwise it starts normally.
		if ( _tabActivityGroup != null )
		{
			_tabActivityGroup.startSubTabActivity( intent, new StringBuilder( "genre artists" ).append( genre.getId() ).toString() );
		}
		else
		{
			startActivity( intent );
		}
	}

	@Override
	public void onResultsRetrieved()
	{
		// Posted to the UI thread so the label changes there, whatever thread the adapter reports
		// from.
		runOnUiThread( new Runnable()
		{
			@Override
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
		_listAdapter.updateListItems();
	}

	protected void updateNoResultsText()
	{
		boolean showLabel;
		// The label shows only once a fetch has finished with zero items, not while results are
		// still coming.
		if ( _listAdapter != null && !_listAdapter.isGettingResults() && _listAdapter.getCount() == 0 )
		{
			showLabel = true;
		}
		else
		{
			showLabel = false;
		}
		_noResultsText.setVisibility( showLabel ? View.VISIBLE : View.INVISIBLE );
	}

}
