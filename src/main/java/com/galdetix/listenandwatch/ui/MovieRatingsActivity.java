/*
 * Lists the current room's movie ratings and opens the movies of a tapped rating. onCreate builds
 * a MovieRatingsAdapter for the room, attaches it to the list, and asks it to load. Once the
 * adapter knows the section letters, it calls onLookupMapReady, which sets a pinned header and
 * forces the list to lay itself out again. With no current room, the activity goes home instead.
 */
package com.galdetix.listenandwatch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.galdetix.commonui.activity.SubTabActivity;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.video.MovieRating;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

public class MovieRatingsActivity extends SubTabActivity implements AdapterView.OnItemClickListener,
    MovieContainersAdapter.OnMovieContainerSelectedListener
{
    private static final String TAG = "MovieRatingsActivity";

    protected VideoLibrary _videoLibrary;
    private AmazingListView _listView;
    private ProgressBar _progressBar;
    private boolean listViewToggleFlag = false;

    private MovieRatingsAdapter _listAdapter;
    @Inject private Navigator _navigator;

    /** Called when the activity is first created. */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.artists_list_activity );

        _listView = (AmazingListView)findViewById( R.id.list_view );
        _progressBar = (ProgressBar)findViewById( R.id.progressBar );

        // Without a room there is no library to list, so the activity leaves at once and no
        // adapter is created.
        if ( _navigator.getCurrentRoom() == null )
        {
            onGoHome();
            return;
        }
        else
        {
            // Get the room's video library.
            _videoLibrary = _navigator.getCurrentRoom().getVideoLibrary();
            _listAdapter = new MovieRatingsAdapter( this, _navigator.getCurrentRoom(), this );
            _listAdapter.setNavigator( _navigator );
            _listAdapter.setProgressBar( _progressBar );
            // Paired with removeMediaUpdateListeners in onDestroy; both must stay together.
            _listAdapter.addMediaUpdateListeners();
            _listView.setAdapter( _listAdapter );
            _listView.setOnItemClickListener( this );
            _listView.setFastScrollEnabled( true );

            _listAdapter.updateListItems();

            // The bar stays visible while ratings are being fetched or are still dirty. The
            // adapter's completion listener hides it later.
            if ( !_videoLibrary.isRetrievingRatings() && !_videoLibrary.isRatingsDirty() )
            {
                _progressBar.setVisibility( View.INVISIBLE );
            }
            else
            {
                _progressBar.setVisibility( View.VISIBLE );
            }
        }

        // No pinned header until onLookupMapReady supplies sections.
        _listView.setPinnedHeaderView( null );
    }


    @Override
    protected void onDestroy()
    {
        // The adapter is null when onCreate left early for lack of a room.
        if ( _listAdapter != null )
        {
            _listAdapter.removeMediaUpdateListeners();
        }

        super.onDestroy();
    }


    /**
     * Opens a grid on tablets and a list otherwise, both given the rating id as "RatingId". Inside
     * a tab group the screen opens as a sub-tab named from the id, so rating 7 gives "rating
     * albums7"; otherwise it starts as a normal activity.
     */
    public void onItemClick( AdapterView<?> parent, View view, int position, long rowId )
    {
        MovieRating rating = (MovieRating) _listAdapter.getItem( position );

        Intent intent = null;

        if ( UiUtils.isTablet( this ) )
        {
            intent = new Intent( this, MoviesGridActivity.class );
            intent.putExtra( "RatingId", rating.getId() );
        }
        else
        {
            intent = new Intent( this, MoviesActivity.class );
            intent.putExtra( "RatingId", rating.getId() );
        }

        if ( _tabActivityGroup != null )
        {
            String id = new StringBuilder( "rating albums" ).append( rating.getId() ).toString();
            _tabActivityGroup.startSubTabActivity( intent, id );
        }
        else
        {
            startActivity( intent );
        }
    }


    /**
     * Null or empty sections remove the pinned header; otherwise a fresh header view is inflated
     * against the list.
     */
    public void onLookupMapReady( String[] sections )
    {
        if ( sections == null || sections.length == 0 )
        {
            _listView.setPinnedHeaderView( null );
        }
        else
        {
            LayoutInflater inflater = LayoutInflater.from( this );

            View header = inflater.inflate( R.layout.item_header, _listView, false );

            _listView.setPinnedHeaderView( header );
        }

        // refresh the fast scroll bar
        _listView.setFastScrollEnabled( false );
        // Switching fast scroll off and on makes the list read its sections again.
        _listView.setFastScrollEnabled( true );

        // Toggle the width on every call to force the list view to lay itself out again
        int viewWidth = listViewToggleFlag ? FrameLayout.LayoutParams.FILL_PARENT : _listView.getWidth() - 1;

        // A 480-pixel-wide list gets 479 on the first call and fill-parent on the next.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( viewWidth, FrameLayout.LayoutParams.WRAP_CONTENT );
        _listView.setLayoutParams( params );

        listViewToggleFlag = !listViewToggleFlag;
    }


    @Override
    public void onLowMemory()
    {
        Ln.w( TAG, "*** Movie Ratings Activity is Low on Memory." );
        super.onLowMemory();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloads on return, so ratings that became dirty while the activity was paused are
        // fetched again.
        _listAdapter.updateListItems();
    }
}
