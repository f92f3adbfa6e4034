/*
 * Shows the current room's audio-library genres in a grid, one name per cell, and supplies the
 * letter sections that drive fast scrolling. The constructor either starts a genre retrieval,
 * showing the progress bar, or indexes the genres already held. When a retrieval finishes,
 * _genreListener queues three runnables on the UI thread in order: build the section index, notify
 * the grid, hide the progress bar. getCount reports nothing while a retrieval runs. The section
 * index maps each letter to the position of its first genre, and the two SectionIndexer lookups
 * read it.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.Genre;
import com.galdetix.director.data.LookupAlpha;
import com.galdetix.director.data.LookupMap;
import com.galdetix.director.data.Results;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;

import java.util.HashMap;

public class GenresGridAdapter extends BaseAdapter implements SectionIndexer
{
	/**
	 * Optional; both progress runnables check it for null before changing its visibility.
	 */
	private final ProgressBar	 _progressBar;
	private final LayoutInflater _layoutInflater;
	private final Context		 _context;
	/**
	 * Stays null when the constructor gets no room, in which case getCount reports 0 and no
	 * retrieval starts.
	 */
	private AudioLibrary		 _audioLibrary;
	/**
	 * Maps each section letter to the position of its first genre. It is null until the lookup map
	 * has been read, and both section lookups treat null as having no index.
	 */
	private HashMap<String, Integer> _alphaIndexer;
	/**
	 * Section letters in lookup-map order, so index i here is section i; it starts as an empty
	 * array.
	 */
	private String[]		 _sections;
	private final Room       _room;

	/**
	 * Fill in the section index from the genres lookup map.
	 */
	private final Runnable _populateSectionAdapter = new Runnable()
	{
		@Override
		public void run()
		{
			// Returns early without touching the current sections when there are no genre results
			// or no lookup map yet.
			Results<Genre> genresResults = _audioLibrary.getGenres();
			if ( null == genresResults )
			{
				return;
			}

			final LookupMap lookupMap = genresResults.getLookupMap();
			if ( lookupMap == null )
			{
				return;
			}

			final int numLetters = lookupMap.numAlphas();

			// A new array and map replace the old ones on each run, so letters that are gone drop
			// out of the index.
			_sections = new String[numLetters];
			_alphaIndexer = new HashMap<String, Integer>();
			
			for ( int i = 0; i < numLetters; i++ )
			{
				LookupAlpha alpha = lookupMap.getAlphaAt( i );
				if ( alpha == null )
				{
					continue;
				}
				// A letter B with offset 5 makes fast-scrolling to B jump to position 5.
				_alphaIndexer.put( alpha.getLetter( ), alpha.getOffset( ) );

				_sections[i] = alpha.getLetter();
			}
		}
	};

	/**
	 * Show the genre loading progress bar.
	 */
	private final Runnable _showProgress = new Runnable()
	{
		public void run()
		{
			if ( null != _progressBar )
			{
				_progressBar.setVisibility( View.VISIBLE );
			}
		}
	};

	/**
	 * Hide the genre loading progress bar.
	 */
	private final Runnable _hideProgress = new Runnable()
	{
		public void run()
		{
			if ( null != _progressBar )
			{
				_progressBar.setVisibility( View.INVISIBLE );
			}
		}
	};

	/**
	 * Tell all listeners that an update has occurred to the data.
	 */
	private final Runnable _notifyDataSetChanged = new Runnable()
	{
		public void run()
		{
			notifyDataSetChanged();
		}
	};


	private final AudioLibrary.OnGenresUpdateListener _genreListener = new AudioLibrary.OnGenresUpdateListener()
	{
		// Sections are rebuilt before notifyDataSetChanged so the grid reads the new index along
		// with the new count, and the progress bar hides last.
		public void onAllGenresRetrieved( AudioLibrary audioLibrary )
		{
			// Each listener runs on the UI Thread.
			( (Activity) _context ).runOnUiThread( _populateSectionAdapter );
			( (Activity) _context ).runOnUiThread( _notifyDataSetChanged );
			( (Activity) _context ).runOnUiThread( _hideProgress );
		}
	};

	public GenresGridAdapter( Context context, ProgressBar progressBar, Room room )
	{
		super();
		_context = context;
		_progressBar = progressBar;
		_room = room;
		_layoutInflater = LayoutInflater.from( context );
		_sections = new String[] {};
		if ( null != _room )
		{
			_audioLibrary = _room.getAudioLibrary();
			// The context is cast to Activity here and in the listener, so it must be an Activity.
			// Dirty genres start a retrieval that finishes through _genreListener; otherwise the
			// held genres are indexed at once.
			if ( _audioLibrary.isGenresDirty( ) )
			{
				( (Activity) _context ).runOnUiThread( _showProgress );
				_audioLibrary.retrieveAllGenres( _genreListener );
			} 
			else
			{
				( (Activity) _context ).runOnUiThread( _populateSectionAdapter );
				( (Activity) _context ).runOnUiThread( _hideProgress );
			}
		}
	}

	@Override
	public int getCount()
	{
		int count = 0;
		// Reports no items while a retrieval runs, so the grid stays empty until the listener
		// notifies it.
		if ( null == _audioLibrary || _audioLibrary.isRetrievingGenres() )
		{
			count = 0;
		}
		else
		{
			count = _audioLibrary.numGenres();
		}
		return count;
	}

	@Override
	public Object getItem( int position )
	{
		return _audioLibrary.getGenreAt( position );
	}

	@Override
	public long getItemId( int position )
	{
		return position;
	}

	public int getPositionForSection( int section )
	{
		// Falls back to position 0 when there is no index or the letter was never recorded.
		if ( _alphaIndexer == null || !_alphaIndexer.containsKey( _sections[section] ) )
		{
			return 0;
		}
		return _alphaIndexer.get( _sections[section] );
	}

	public int getSectionForPosition( int position )
	{
		// Counts the sections whose start offset is at or before position. With A=0, B=5 and C=9,
		// position 7 counts 2 and gives section 1.
		int count = 0;

		if ( _alphaIndexer != null )
		{
			for ( int i = 0, numSections = _sections.length; i < numSections; ++i )
			{
				Integer offset = _alphaIndexer.get( _sections[i] );
				if ( offset != null && offset > position )
				{
					break;
				}

				++count;
			}
		}
		// A position before the first offset counts 0 and is clamped to section 0.
		return Math.max( 0, count - 1 );
	}

	public Object[] getSections()
	{
		return _sections;
	}

	@Override
	public View getView( int position, View rowView, ViewGroup parent )
	{
		Holder holder;

		if ( rowView == null )
		{
			holder = new Holder();
			rowView = _layoutInflater.inflate( R.layout.my_music_grid_item, null );

			holder.name = (TextView) rowView.findViewById( R.id.name );

			rowView.setTag( holder );

		} 
		else
		{
			holder = (Holder) rowView.getTag();
		}

		// A genre without a name shows as blank text.
		String name = ( (Genre) getItem( position ) ).getName();
		if ( null == name )
		{
			name = "";
		}
		holder.name.setText( name );
		
		return rowView;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	/**
	 * Caches the name view in the row's tag so that recycled rows skip findViewById.
	 */
	private static class Holder
	{
		TextView	name;
	}

}
