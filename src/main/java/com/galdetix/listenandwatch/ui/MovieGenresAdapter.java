/*
 * Backs a sectioned, fast-scrolling list of the video library's movie genres, with rows read
 * straight from the library. updateListItems starts a genre fetch when genres are dirty, or joins
 * a fetch already running; when genres are clean it rebuilds the section index from what is
 * loaded. When a fetch ends, the listener drops the old sections, rebuilds them, then posts a
 * data-changed notice and the progress-bar hide to the UI thread. Section lookups prefer the
 * library's lookup map and fall back to the letter-to-offset map that buildSections fills.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;

import com.galdetix.director.data.LookupAlpha;
import com.galdetix.director.data.LookupMap;
import com.galdetix.director.data.Results;
import com.galdetix.director.data.Room;
import com.galdetix.director.video.MovieGenre;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.HashMap;

public class MovieGenresAdapter extends MovieContainersAdapter
{
    private final static String TAG = "MovieGenresAdapter";

    @Inject
    public MovieGenresAdapter( Context context, final Room currentRoom, OnMovieContainerSelectedListener listener )
    {
        super( context, currentRoom, listener );
    }


    /**
     * Runs when a genre fetch ends. _sections must be cleared first because buildSections only
     * rebuilds while it is null, so without this the old letters would stay. View work goes
     * through runOnUiThread, and the inherited context must be an Activity or the cast fails.
     */
    private final VideoLibrary.OnMovieGenresUpdateListener _genresListener = new VideoLibrary.OnMovieGenresUpdateListener() {
        @Override
        public void onAllMovieGenresRetrieved( VideoLibrary library )
        {
            _sections = null;
            buildSections();
            ((Activity)_context).runOnUiThread( _notifyDataSetChanged );
            ((Activity)_context).runOnUiThread( _hideProgress );
        }
    };


    /**
     * Reporting zero during a fetch keeps the list empty rather than reading genres that are still
     * being filled in.
     */
    public int getCount()
    {
        int count = 0;
        if ( _videoLibrary.isRetrievingGenres() )
        {
            count = 0;
        }
        else
        {
            count = _videoLibrary.numGenres();
        }

        return( count );
    }


    /**
     * Positions are the library's genre indices, the same numbering the section offsets use.
     */
    public Object getItem( int pos )
    {
        return( _videoLibrary.getGenreAt( pos ) );
    }


    /**
     * Clamps the section into range: below zero becomes 0, and past the end becomes the last
     * section, so with 3 sections a request for 9 uses section 2. The section's own offset is used
     * when its entry exists; otherwise the counts before it are summed, so counts 5, 3 and 7 give
     * 8 for section 2. Without a lookup map the saved letter index is used, and an unknown letter
     * yields 0.
     */
    public int getPositionForSection( int section )
    {
        if ( section < 0 )
        {
            section = 0;
        }

        int count = 0;

        Results<MovieGenre> results = _videoLibrary.getGenres();
        LookupMap lookupMap = results != null ? results.getLookupMap() : null;
        if ( lookupMap != null )
        {
            if ( section >= lookupMap.numAlphas() )
            {
                section = lookupMap.numAlphas() - 1;
            }

            LookupAlpha alpha = lookupMap.getAlphaAt( section );
            if ( alpha != null )
            {
                count = alpha.getOffset();
            }
            else
            {
                int offset = 0;
                for ( int i = 0; i < lookupMap.numAlphas(); ++i )
                {
                    if ( section == i )
                    {
                        count = offset;
                        break;
                    }
                    offset += lookupMap.getAlphaAt( i ).getCount();
                }
            }
        }
        else if ( _alphaIndexer != null )
        {
            String sectionTitle = _sections[section];
            if ( _alphaIndexer.containsKey( sectionTitle ) )
            {
                count = _alphaIndexer.get( sectionTitle );
            }
        }

        return( count );
    }


    /**
     * Keeps a running start offset and returns the section whose range from offset up to offset
     * plus count holds the position. With counts 5, 3 and 7, position 6 lies in 5 to 7 and gives
     * section 1; a position past every range leaves -1.
     */
    public int getSectionForPosition( int position )
    {
        int section = -1;

        Results<MovieGenre> results = _videoLibrary.getGenres();
        LookupMap lookupMap = results != null ? results.getLookupMap() : null;
        if ( lookupMap != null )
        {
            int offset = 0;

            for ( int i = 0; i < lookupMap.numAlphas(); ++i )
            {
                LookupAlpha alpha = lookupMap.getAlphaAt( i );
                if ( (position >= offset) && (position < (offset + alpha.getCount())) )
                {
                    section = i;
                    break;
                }

                offset += alpha.getCount();
            }
        }
        else if ( _alphaIndexer != null )
        {
            section = -1;

            if ( _alphaIndexer != null )
            {
                // Counts the section starts that are at or below the position. Starts 0, 3 and 8
                // with position 4 give 1.
                for ( int i = 0, size = _sections.length; i < size; i++ )
                {
                    int alphaPos = _alphaIndexer.get( _sections[i] );
                    if ( alphaPos > position )
                    {
                        break;
                    }
                    section++;
                }
            }
        }

        return( section );
    }


    /**
     * Sections are built only when the lookup map has more than three letters; with three or
     * fewer, both the titles and the index are cleared, so no letter index is shown. Because it
     * fills only a null _sections, repeated calls keep the first build. A null letter entry leaves
     * a null title slot. The listener gets the finished sections on the UI thread.
     */
    private void buildSections()
    {
        Results<MovieGenre> results = _videoLibrary.getGenres();
        LookupMap lookupMap = results != null ? results.getLookupMap() : null;
        if ( (lookupMap != null) && (lookupMap.numAlphas() > 3) )
        {
            if ( _sections == null )
            {
                _alphaIndexer = new HashMap<String, Integer>();
                _sections = new String[lookupMap.numAlphas()];

                for ( int i = 0; i < _sections.length; ++i )
                {
                    LookupAlpha alpha = lookupMap.getAlphaAt( i );
                    if ( alpha != null )
                    {
                        _alphaIndexer.put( alpha.getLetter(), alpha.getOffset() );
                        _sections[i] = alpha.getLetter();
                    }
                }


                ( (Activity)_context ).runOnUiThread( new Runnable(){
                    public void run()
                    {
                        if ( _listener != null )
                        {
                            _listener.onLookupMapReady( getSections() );
                        }
                    }
                } );
            }
        }
        else
        {
            _alphaIndexer = null;
            _sections = null;
        }
    }


    /**
     * Progress is shown while genres are dirty and is hidden by the completion listener, not here.
     * A running fetch gets the listener added instead of starting a second fetch.
     */
    public void updateListItems()
    {
        boolean needsUpdate = false;

        if ( _videoLibrary.isGenresDirty() )
        {
            needsUpdate = true;
            ( (Activity)_context ).runOnUiThread( _showProgress );

            if ( !_videoLibrary.isRetrievingGenres() )
            {
                if ( !_videoLibrary.retrieveAllGenres( _genresListener ) )
                {
                    Ln.e( TAG, "Unable to retrieve all genres for the video library." );
                }
            }
            else
            {
                _videoLibrary.addOnAllGenresRetrievedListener( _genresListener );
            }
        }
        else
        {
            buildSections();
        }

        if ( !needsUpdate )
        {
            ( (Activity)_context ).runOnUiThread( _hideProgress );
        }
    }
}
