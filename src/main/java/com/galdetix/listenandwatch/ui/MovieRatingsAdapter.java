/*
 * Backs a sectioned, fast-scrolling list of the library's movie ratings, with rows read directly
 * from the library. updateListItems fetches ratings when they are dirty, or joins a fetch already
 * in flight; otherwise it builds the section index from loaded data. The completion listener
 * resets and rebuilds the sections, then notifies the list and hides progress on the UI thread.
 * Section queries use the library's lookup map first, and the saved letter-to-offset map second.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;

import com.galdetix.director.data.LookupAlpha;
import com.galdetix.director.data.LookupMap;
import com.galdetix.director.data.Results;
import com.galdetix.director.data.Room;
import com.galdetix.director.video.MovieRating;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.HashMap;

public class MovieRatingsAdapter extends MovieContainersAdapter
{
    private final static String TAG = "MovieRatingsAdapter";

    @Inject
    public MovieRatingsAdapter( Context context, final Room currentRoom, OnMovieContainerSelectedListener listener )
    {
        super( context, currentRoom, listener );
    }


    /**
     * _sections is nulled so buildSections rebuilds from the fresh ratings instead of keeping the
     * previous titles. The inherited context is cast to Activity for UI-thread posting, so it must
     * be one.
     */
    private final VideoLibrary.OnMovieRatingsUpdateListener _ratingsListener = new VideoLibrary.OnMovieRatingsUpdateListener() {
        @Override
        public void onAllMovieRatingsRetrieved( VideoLibrary library )
        {
            _sections = null;
            buildSections();
            ((Activity)_context).runOnUiThread( _notifyDataSetChanged );
            ((Activity)_context).runOnUiThread( _hideProgress );
        }
    };


    /**
     * While a fetch runs the list claims no rows, so it never reads partly loaded ratings.
     */
    public int getCount()
    {
        int count = 0;
        if ( _videoLibrary.isRetrievingRatings() )
        {
            count = 0;
        }
        else
        {
            count = _videoLibrary.numRatings();
        }

        return( count );
    }


    /**
     * Positions index the library's rating list directly.
     */
    public Object getItem( int pos )
    {
        return( _videoLibrary.getRatingAt( pos ) );
    }


    /**
     * Out-of-range sections are pinned: negative becomes 0, and too large becomes the last, so
     * with 4 sections a request for 6 uses 3. The entry's offset is returned when it exists; if
     * not, counts of earlier sections are added, so counts 2, 4 and 1 give 6 for section 2. With
     * no lookup map the saved index answers, and 0 is the default.
     */
    public int getPositionForSection( int section )
    {
        if ( section < 0 )
        {
            section = 0;
        }

        int count = 0;

        Results<MovieRating> results = _videoLibrary.getRatings();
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
     * Accumulates section counts and returns the first section whose span contains the position.
     * With counts 2, 4 and 1, position 3 falls in 2 to 5 and gives section 1. Positions beyond all
     * spans return -1.
     */
    public int getSectionForPosition( int position )
    {
        int section = -1;

        Results<MovieRating> results = _videoLibrary.getRatings();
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
                // Increments once for every saved start at or below the position. Starts 0 and 4
                // with position 5 give 1.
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
     * Any non-null lookup map yields sections, however few letters it has; a null map clears both
     * the titles and the index. Filling happens only while _sections is null, so later calls keep
     * it. Null letter entries leave empty slots, and the listener hears about the new sections on
     * the UI thread.
     */
    private void buildSections()
    {
        Results<MovieRating> results = _videoLibrary.getRatings();
        LookupMap lookupMap = results != null ? results.getLookupMap() : null;
        if ( lookupMap != null )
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
     * Only the dirty path leaves progress showing; the completion listener hides it. A fetch in
     * progress gets the listener added rather than a new fetch.
     */
    public void updateListItems()
    {
        boolean needsUpdate = false;

        if ( _videoLibrary.isRatingsDirty() )
        {
            needsUpdate = true;
            ( (Activity)_context ).runOnUiThread( _showProgress );

            if ( !_videoLibrary.isRetrievingRatings() )
            {
                if ( !_videoLibrary.retrieveAllRatings( _ratingsListener ) )
                {
                    Ln.e( TAG, "Unable to retrieve all ratings for the video library." );
                }
            }
            else
            {
                _videoLibrary.addOnAllRatingsRetrievedListener( _ratingsListener );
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
