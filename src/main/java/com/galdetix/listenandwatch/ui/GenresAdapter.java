/*
 * Adapts the current room audio library's genres to a list view. It reports zero rows while genres
 * are being retrieved. updateListItems starts a genre retrieval, or joins one already running,
 * when the library has genres marked dirty. On completion it refreshes the list, hides the
 * progress bar and tells the OnGenresListener. Album media updates refresh the list too, through a
 * listener that addMediaUpdateListeners registers and removeMediaUpdateListeners removes. UI work
 * is posted with runOnUiThread, so the context is cast to Activity.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.Genre;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;
import com.google.inject.Inject;

public class GenresAdapter extends BaseAdapter
{
	/**
	 * Notified directly from the retrieval callback once all genres are retrieved.
	 */
	public static interface OnGenresListener
	{
		void onResultsRetrieved();
	}

	/**
	 * View holder kept in each row's tag, so a recycled row skips findViewById; position is the
	 * row it was last bound to.
	 */
	public class Holder
	{
		TextView name;
		public int position;
	}

	private static final String TAG = "GenresAdapter";
	protected AudioLibrary _audioLibrary;
	private final Context _context;
	private final LayoutInflater _layoutInflater;
	/**
	 * Only album updates refresh the list; playlist and song updates are ignored. Nothing happens
	 * when the context is not an Activity.
	 */
	private final AudioLibrary.OnAudioMediaUpdateListener _mediaUpdateListener = new AudioLibrary.OnAudioMediaUpdateListener() {

		public void onAlbumMediaUpdated( AudioLibrary library, int nitem )
		{
			if( GenresAdapter.this._context == null
					|| !( GenresAdapter.this._context instanceof Activity ) )
			{
				return;
			}
			( (Activity) GenresAdapter.this._context ).runOnUiThread( _notifyDataSetChanged );
			( (Activity) GenresAdapter.this._context ).runOnUiThread( _hideProgress );

		}

		public void onPlaylistMediaUpdated( AudioLibrary library, int nitem )
		{}

		public void onSongMediaUpdated( AudioLibrary library, int nitem )
		{}
	};
	private final Runnable _notifyDataSetChanged = new Runnable() {
		public void run()
		{
			// updateListItems runs after the refresh, so a library that is still dirty starts
			// another retrieval.
			GenresAdapter.this.notifyDataSetChanged();
			updateListItems();
		};
	};
	private final Runnable _showProgress = new Runnable() {
		public void run()
		{
			showProgress();
		}
	};

	private final Runnable _hideProgress = new Runnable() {
		public void run()
		{
			hideProgress();
		}
	};

	protected OnGenresListener _genresListener;

	private ProgressBar _progressBar;

	protected Room _room;

	/**
	 * The library is fetched only when a room is given. The updateListItems call at the end may
	 * begin a retrieval as soon as the adapter is built.
	 */
	@Inject
	public GenresAdapter( Context context, Room room )
	{
		_context = context;
		_layoutInflater = LayoutInflater.from( context );
		this._room = room;

		if( this._room != null )
		{
			this._audioLibrary = getAudioLibrary();
		}

		updateListItems();
	}

	public void addMediaUpdateListeners()
	{
		if( this._audioLibrary != null )
			this._audioLibrary.addOnAudioMediaUpdatedListener( this._mediaUpdateListener );
	}

	/**
	 * Reads the library from the room on each call and caches it; with no room it returns the
	 * cached value, which starts as null.
	 */
	protected AudioLibrary getAudioLibrary()
	{
		if( this._room != null )
		{
			this._audioLibrary = this._room.getAudioLibrary();
		}
		return this._audioLibrary;
	}

	public int getCount()
	{
		int count = 0;
		// Returns 0 during a retrieval, so the list shows no rows until the genres are complete.
		if( _audioLibrary != null && !_audioLibrary.isRetrievingGenres() )
		{
			count = _audioLibrary.numGenres();
		}
		return count;
	}

	public OnGenresListener getGenresListener()
	{
		return _genresListener;
	}

	public Object getItem( int position )
	{
		// Returns null when there is no library; getView then shows an empty name.
		return _audioLibrary != null ? _audioLibrary.getGenreAt( position ) : null;
	}

	public long getItemId( int position )
	{
		return position;
	}

	public View getView( final int position, View convertView, ViewGroup parent )
	{
		Holder holder;
		if( convertView == null )
		{
			convertView = _layoutInflater.inflate( R.layout.item_genre, null );
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById( R.id.genre_name );
			convertView.setTag( holder );
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}
		holder.position = position;
		final Genre item = (Genre) getItem( position );

		if( item != null )
		{
			holder.name.setText( item.getName() );
		}
		else
		{
			// Clears text that a recycled row may still hold.
			holder.name.setText( "" );
		}

		return convertView;
	}

	public void hideProgress()
	{
		if( _progressBar != null )
		{
			_progressBar.setVisibility( View.INVISIBLE );
		}
	}

	public boolean isGettingResults()
	{
		if( _audioLibrary != null && _audioLibrary.isRetrievingGenres() )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void removeMediaUpdateListeners()
	{
		if( this._audioLibrary != null )
			this._audioLibrary.removeOnAudioMediaUpdatedListener( this._mediaUpdateListener );
	}

	public void setGenresListener( OnGenresListener listener )
	{
		_genresListener = listener;
	}

	public void setProgressBar( ProgressBar p )
	{
		_progressBar = p;
	}

	public void showProgress()
	{
		if( _progressBar != null ) _progressBar.setVisibility( View.VISIBLE );
	}

	/**
	 * Progress shows only while genres are dirty. A new retrieval starts only when none is
	 * running; otherwise the listener joins the current one, so overlapping calls do not start a
	 * second fetch. When nothing is dirty, the progress bar is hidden.
	 */
	public void updateListItems()
	{
		boolean hideProgress = true;
		if( this._audioLibrary != null && this._audioLibrary.isGenresDirty() )
		{
			( (Activity) this._context ).runOnUiThread( _showProgress );
			hideProgress = false;
			final AudioLibrary.OnGenresUpdateListener listener = new AudioLibrary.OnGenresUpdateListener() {
				// The list refresh and progress hiding are posted to the UI thread, while the
				// genres listener is called directly on the thread that delivers this callback.
				public void onAllGenresRetrieved( AudioLibrary library )
				{
					( (Activity) _context ).runOnUiThread( _notifyDataSetChanged );
					( (Activity) _context ).runOnUiThread( _hideProgress );

					if( _genresListener != null )
					{
						_genresListener.onResultsRetrieved();
					}
				}
			};

			if( !this._audioLibrary.isRetrievingGenres() )
			{
				_audioLibrary.retrieveAllGenres( listener );
			}
			else
			{
				_audioLibrary.addOnAllGenresRetrievedListener( listener );
			}
		}
		if( hideProgress )
		{
			( (Activity) this._context ).runOnUiThread( _hideProgress );
		}
	}

}
