/*
 * Shows one movie's details in a popup laid exactly over a list row. The constructor finds the
 * movie by id in the room's video library, registers for library media updates, and builds the
 * popup. show places the popup, then either fills it at once or waits for a detail fetch whose
 * listener fills it on the UI thread. Cover art arrives later through the image listener when it
 * has to be downloaded. The popup closes itself when the shown movie's media changes, and its
 * dismiss handler unregisters the media listener.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdetix.director.data.Result;
import com.galdetix.director.data.Room;
import com.galdetix.director.video.Movie;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.listenandwatch.R;

import java.util.ArrayList;

public class MovieWindow
{
    private static final String TAG = "MovieWindow";

    private final Context _context;
    private final PopupWindow _window;
    private final WindowManager _windowManager;
    private final Movie _movie;
    private final RelativeLayout _root;
    private final ProgressBar _progressBar;
    private final ImageView _coverArtView;
    /**
     * Called when a detail fetch ends; filling the views is posted to the UI thread, which needs
     * _context to be an Activity.
     */
    final Movie.OnMovieUpdateListener _movieUpdateListener = new Movie.OnMovieUpdateListener() {
        @Override
        public void onMovieDetailedInfoRetrieved( Movie movie )
        {
            ( (Activity)_context ).runOnUiThread( new Runnable() {
                public void run()
                {
                    displayMovie();
                    _progressBar.setVisibility( View.GONE );
                }
            } );
        }
    };
    private final Room _currentRoom;

    /**
     * Receives the thumbnail after the download or load that displayMovie starts, and swaps it in
     * for the default cover on the UI thread.
     */
    final Result.OnImageUpdateListener _imageListener = new Result.OnImageUpdateListener(){
        private void displayImage( final Result result )
        {
            ( (Activity)_context ).runOnUiThread( new Runnable(){
                public void run()
                {
                    _coverArtView.setImageBitmap( result.getThumbnailImage() );
                }
            } );
        }

        @Override
        public void onImageDownloaded( Result result )
        {
            displayImage( result );
        }

        @Override
        public void onImageLoaded( Result result )
        {
            displayImage( result );
        }
    };


    /**
     * The media listener is registered even when no movie matches the id; only the popup's dismiss
     * handler removes it. An unknown id leaves _movie null, and show then displays nothing.
     */
    public MovieWindow( Context context, Room currentRoom, String id )
    {
        _context = context;
        _currentRoom = currentRoom;
        _window = new PopupWindow( context );
        _windowManager = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );

        //Add media listener.
        VideoLibrary videoLibrary = currentRoom.getVideoLibrary();
        if ( videoLibrary != null )
        {
            // Though declared below the constructor, _mediaUpdateListener is set before the
            // constructor body runs, as every field initializer is, so it is non-null here; the
            // same holds for _popupDismissListener.
            videoLibrary.addOnAllMoviesUpdatedListener( _mediaUpdateListener );
        }
        _movie = videoLibrary != null ? videoLibrary.getMovieWithId( id ) : null;
        if ( _movie != null )
        {
            _movie.setIsBeingDisplayed( true );
        }

        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        _root = (RelativeLayout) inflater.inflate( R.layout.movie_popup, null );
        _window.setContentView( _root );

        _window.setTouchable( true );
        _window.setFocusable( true );
        _window.setOutsideTouchable( true );
        _window.setOnDismissListener( _popupDismissListener );

        _progressBar = (ProgressBar) _root.findViewById( R.id.progressBar );
        _coverArtView = (ImageView)_root.findViewById( R.id.cover_art );
    }


    /**
     * Fires for any movie's media update. The numeric id is compared as text, ignoring case, so id
     * 42 matches a movie id "42". Only a match closes the popup, and the close runs on the UI
     * thread.
     */
    private final VideoLibrary.OnMovieMediaUpdateListener _mediaUpdateListener = new VideoLibrary.OnMovieMediaUpdateListener() {
        @Override
        public void onAllMoviesMediaUpdated( VideoLibrary library, int id )
        {
            //Dismiss this window when the media of the displayed movie is updated.
            if ( (_movie != null) && (_movie.getId().equalsIgnoreCase( Integer.toString( id ) )) )
            {
                if ( _window != null )
                {
                    ( (Activity)_context ).runOnUiThread( new Runnable(){
                        public void run()
                        {
                            if ( _window != null )
                            {
                                _window.dismiss();
                            }
                        }
                    } );
                }
            }
        }
    };


    /**
     * Called only after the details are loaded. Missing text shows as empty, and a missing or
     * empty rating shows the unknown-rating string.
     */
    private void displayMovie()
    {
        TextView movieTitle = (TextView) _root.findViewById( R.id.movie_title );
        TextView rating = (TextView) _root.findViewById( R.id.rating );
        TextView company = (TextView) _root.findViewById( R.id.company );
        TextView genre = (TextView) _root.findViewById( R.id.genre );
        TextView duration = (TextView) _root.findViewById( R.id.duration );
        TextView description = (TextView) _root.findViewById( R.id.movie_description );
        TextView cast1 = (TextView) _root.findViewById( R.id.cast1 );
        TextView cast2 = (TextView) _root.findViewById( R.id.cast2 );
        TextView cast3 = (TextView) _root.findViewById( R.id.cast3 );
        TextView director1 = (TextView) _root.findViewById( R.id.director1 );
        TextView director2 = (TextView) _root.findViewById( R.id.director2 );
        TextView director3 = (TextView) _root.findViewById( R.id.director3 );
        ImageView playButton = (ImageView) _root.findViewById( R.id.play );

        String str = _movie.getName();
        movieTitle.setText( str == null ? "" : str );

        str = _movie.getRating();
        rating.setText( str == null || str.length() == 0 ? _context.getResources().getString( R.string.law_movie_unknown_rating ) : str );

        str = _movie.getCompany();
        company.setText( str == null ? "" : str );

        String movieGenre = _movie.getGenre();
        String year = _movie.getReleaseDate();
        movieGenre = movieGenre != null ? movieGenre : "";
        // Genre "Drama" with year "1999" gives "Drama (1999)"; a missing genre with that year
        // gives " (1999)".
        if ( year != null && year.length() > 0 )
        {
            movieGenre = movieGenre + " (" + year + ")";
        }
        genre.setText( movieGenre );

        str = _movie.getDuration();
        // A duration of "120" shows as "120" followed by the minutes label; a null duration shows
        // nothing.
        duration.setText( str != null ? (str + " " + _context.getResources().getString( R.string.law_movie_minutes )) : "" );

        str = _movie.getDescription();
        // The description is parsed as HTML, so its markup is rendered rather than shown as tags.
        description.setText( Html.fromHtml( str != null ? str : "" ) );

        String cast1Name = "";
        String cast2Name = "";
        String cast3Name = "";
        // At most three actors appear; missing ones leave their fields blank, and names past the
        // third are dropped. Directors below follow the same rule.
        ArrayList<String> actors = _movie.getActorNames();
        if ( actors != null )
        {
            final int actorsSize = actors.size();
            if ( actorsSize > 0 )
            {
                cast1Name = actors.get( 0 );
            }
            if ( actorsSize > 1 )
            {
                cast2Name = actors.get( 1 );
            }
            if ( actorsSize > 2 )
            {
                cast3Name = actors.get( 2 );
            }
        }
        cast1.setText( cast1Name );
        cast2.setText( cast2Name );
        cast3.setText( cast3Name );

        String director1Name = "";
        String director2Name = "";
        String director3Name = "";
        ArrayList<String> directors = _movie.getDirectorNames();
        if ( directors != null )
        {
            final int directorsSize = directors.size();
            if ( directorsSize > 0 )
            {
                director1Name = directors.get( 0 );
            }
            if ( directorsSize > 1 )
            {
                director2Name = directors.get( 1 );
            }
            if ( directorsSize > 2 )
            {
                director3Name = directors.get( 2 );
            }
        }
        director1.setText( director1Name );
        director2.setText( director2Name );
        director3.setText( director3Name );

        Bitmap coverArtBitmap;
        coverArtBitmap = _movie.getThumbnailImage();
        // A missing thumbnail starts a download that reports to _imageListener; the default cover
        // is shown until then.
        if ( coverArtBitmap == null )
        {
            //Download the image of the CoverArt.
            _movie.downloadThumbnailImage( true, _imageListener );
        }

        //In case the coverArt is just now being downloaded, load the default image until the new one arrives.
        if ( coverArtBitmap == null )
        {
            _coverArtView.setImageResource( R.drawable.movie_cover_art_default );
        }
        else
        {
            _coverArtView.setImageBitmap( coverArtBitmap );
        }

        playButton.setOnClickListener( new View.OnClickListener(){
            public void onClick( View v )
            {
                _movie.play();
            }
        } );
    }


    /**
     * Runs however the popup closes, whether through dismiss, an outside touch or the media-update
     * close, so the library stops calling this window.
     */
    private final PopupWindow.OnDismissListener _popupDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss()
        {
            if ( _currentRoom != null )
            {
                VideoLibrary videoLibrary = _currentRoom.getVideoLibrary();
                if ( videoLibrary != null )
                {
                    videoLibrary.removeOnAllMoviesUpdatedListener( _mediaUpdateListener );
                }
            }
        }
    };


    public void dismiss()
    {
        _window.dismiss();
    }


    /**
     * The popup takes the row's size and screen corner, so a 480 by 96 row at (0, 240) gets a 480
     * by 96 popup at (0, 240). With no movie it hides the bar and stops. Dirty details start a
     * fetch, or join one already running, and the fetch listener fills the popup; clean details
     * are shown at once.
     */
    public void show( View listItem )
    {
        final int w = listItem.getWidth();
        final int h = listItem.getHeight();

        final int[] loc = new int[2];
        listItem.getLocationOnScreen( loc );

        _window.setWidth( w );
        _window.setHeight( h );

        _window.showAtLocation( listItem, Gravity.TOP | Gravity.LEFT, loc[0], loc[1] );

        _progressBar.setVisibility( View.VISIBLE );

        if ( _movie == null )
        {
            _progressBar.setVisibility( View.INVISIBLE );
            return;
        }

        if ( _movie.isDetailedInfoDirty() )
        {
            _progressBar.setVisibility( View.VISIBLE );

            if ( !_movie.isGettingDetailedInfo() )
            {
                _movie.retrieveDetailedInfo( _movieUpdateListener );
            }
            else
            {
                _movie.addOnMovieInfoRetrievedListener( _movieUpdateListener );
            }
        }
        else
        {
            displayMovie();
            _progressBar.setVisibility( View.INVISIBLE );
        }
    }
}
