package com.galdetix.listenandwatch.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.commonui.activity.SubTabActivity;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.video.Movie;
import com.galdetix.director.video.MovieActor;
import com.galdetix.director.video.MovieDirector;
import com.galdetix.director.video.MovieGenre;
import com.galdetix.director.video.MovieRating;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.listenandwatch.R;
import com.google.inject.Inject;

import javax.annotation.Nullable;

import roboguice.inject.InjectExtra;

/**
 * Grid of movies for the current room, optionally filtered by an actor, director, genre or rating
 * whose ID comes from the intent extras.
 */
public class MoviesGridActivity extends SubTabActivity {

    @SuppressWarnings("unused")
    private static final String TAG = MoviesGridActivity.class.getSimpleName();

    /** Navigator used to get the current room. */
    @Inject private Navigator _navigator;

    /** ID to use for retrieving _movieActor from the intent extras. */
    public static final String EXTRA_ACTOR_ID = "ArtistId";

    /** ID to use for retrieving _movieDirector from the intent extras. */
    public static final String EXTRA_DIRECTOR_ID = "DirectorId";

    /** ID to use for retrieving _movieGenre from the intent extras. */
    public static final String EXTRA_GENRE_ID = "GenreId";

    /** ID to use for retrieving _movieRating from the intent extras. */
    public static final String EXTRA_RATING_ID = "RatingId";

    /** The video library that contains the movies and movie related objects. */
    protected VideoLibrary _videoLibrary;

    /** The ID of the actor to filter movies on.  If non-null, only movies with this actor should show in the list */
    @Nullable
    @InjectExtra(value = EXTRA_ACTOR_ID, optional = true) private String _actorId;

    /** The actor to filter movies on.  If non-null, only movies with this actor should show in the list */
    private MovieActor _movieActor;

    /** The ID of the director to filter movies on.  If non-null, only movies with this director should show in the list */
    @Nullable
    @InjectExtra(value = EXTRA_DIRECTOR_ID, optional = true) private String _directorId;

    /** The director to filter movies on.  If non-null, only movies with this director should show in the list */
    private MovieDirector _movieDirector;

    /** The ID of the genre to filter movies on.  If non-null, only movies with this genre should show in the list */
    @Nullable
    @InjectExtra(value = EXTRA_GENRE_ID, optional = true) private String _genreId;

    /** The genre to filter movies on.  If non-null, only movies with this genre should show in the list */
    private MovieGenre _movieGenre;

    /** The ID of the rating to filter movies on.  If non-null, only movies with this rating should show in the list */
    @Nullable
    @InjectExtra(value = EXTRA_RATING_ID, optional = true) private String _ratingId;

    /** The rating to filter movies on.  If non-null, only movies with this rating should show in the list */
    private MovieRating _movieRating;

    /** The adaptor used to get rows and then items for the _gridView */
    private MoviesGridAdapter _adapter;

    /** The grid view that displays the data */
    private GridView _gridView;

    /** The title of the grid view */
    protected TextView _title;

    /** The progress bar used to indicate we are getting data */
    private ProgressBar _progressBar;

    /** The window we can show to display information about the movie that was selected, and provide the ability to play it. */
    private MovieWindow _movieWindow;

    /**
     * Does the search for the current movie objects using the current movie ID's.
     * These will get updated when new data is requested.
     */
    private void updateVideoLibraryAnd() {

        // If we don't have a current room, send the user back to the home screen
        if (null == _navigator.getCurrentRoom()) {
            // Returns without refreshing _videoLibrary or the filters, so both keep whatever an
            // earlier call left.
            onGoHome();
            return;
        }

        // The library is re-read on every call, so filters resolve against the current room's
        // library.
        _videoLibrary = _navigator.getCurrentRoom().getVideoLibrary();

        // An ID that is null or empty means no filter. If the lookup returns null, a filter
        // resolved by an earlier call is kept. Filters are never cleared here, so a resume only
        // replaces them and never removes them.
        if ((null != _actorId) && (0 < _actorId.length())) {
            MovieActor movieActor = _videoLibrary.getActorWithId(_actorId);
            if (null != movieActor) {
                _movieActor = movieActor;
            }
        }

        if ((null != _directorId) && (0 < _directorId.length())) {
            MovieDirector movieDirector = _videoLibrary.getDirectorWithId(_directorId);
            if (null != movieDirector) {
                _movieDirector = movieDirector;
            }
        }

        if ((null != _genreId) && (0 < _genreId.length())) {
            MovieGenre movie = _videoLibrary.getGenreWithId(_genreId);
            if (null != movie) {
                _movieGenre = movie;
            }
        }

        if ((null != _ratingId) && (0 < _ratingId.length())) {
            MovieRating movie = _videoLibrary.getRatingWithId(_ratingId);
            if (null != movie) {
                _movieRating = movie;
            }
        }
    }

    /**
     * Sets up the grid and updates the title
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This must run before setContentView, because the layout depends on which filter objects
        // were resolved.
        updateVideoLibraryAnd();
        if (null == _videoLibrary) {
            return;
        }

        // if there is no movie actor, movie director, movie genre, or movie rating we are showing the full list
        // without a title; otherwise the filtered list includes the title in the layout
        if ((null == _movieActor) && (null == _movieDirector) && (null == _movieGenre) && (null == _movieRating)) {
            setContentView(R.layout.my_music_grid_activity);
        } else {
            setContentView(R.layout.my_music_grid_activity_with_title);
        }
        // In the layout without a title this may be null. Every title update falls back to
        // setTitle in that case.
        this._title = (TextView)findViewById(R.id.title);

        this._progressBar = (ProgressBar)findViewById(R.id.progressBar);

        _adapter = new MoviesGridAdapter(this, _navigator.getCurrentRoom(), _movieActor, _movieDirector, _movieGenre, _movieRating);
        _adapter.setProgressBar(this._progressBar);

        _gridView = (GridView)findViewById(R.id.grid_view);
        _gridView.setAdapter(_adapter);

        // The item at the position is cast to Movie. A null item is ignored.
        _gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /** On a click of one of the movies, we'll show the movie window for it */
            @Override
            public void onItemClick(AdapterView<?> adapaterView, View view, int position, long id) {
                Movie selectedAlbum = (Movie) adapaterView.getItemAtPosition(position);
                if (null != selectedAlbum) {
                    // A new window is built for each click, after dismissing any window still held.
                    // onPause also dismisses and clears it.
                    if (null != _movieWindow) {
                        _movieWindow.dismiss();
                    }
                    _movieWindow = new MovieWindow(MoviesGridActivity.this, _navigator.getCurrentRoom(), selectedAlbum.getId());
                    _movieWindow.show(adapaterView);
                }
            }
        });

        // This listener shows the fast-scroll thumb while the grid scrolls and hides it DELAY ms
        // after scrolling stops.
        _gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private AbsListView view;
            private Handler h = new Handler();
            private Runnable r = new Runnable() {

                @Override
                public void run() {

                    view.setFastScrollAlwaysVisible(false);
                    // This drops the reference so the listener does not keep the view after the
                    // thumb is hidden.
                    view = null;
                }
            };
            // In milliseconds: the thumb stays visible for 2 seconds after the grid goes idle.
            private static final int DELAY = 2000;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // show the fast scroll thumb while scrolling, hide it again a while after scrolling stops
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    view.setFastScrollAlwaysVisible(true);
                    // Any pending hide is cancelled so the thumb does not vanish in the middle of
                    // a scroll.
                    h.removeCallbacks(r);
                } else {
                    // The view is stored only for the delayed hide. Setting it here and clearing
                    // it in the runnable keeps it held only while a hide is pending.
                    this.view = view;
                    h.postDelayed(r, DELAY);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Progress shows while movies are being fetched or are marked dirty. Only the first
        // non-null filter counts, in the order actor, director, genre, rating. A later filter's
        // title and progress are ignored when an earlier one is set.
        if ((null == _movieActor) && (null == _movieDirector) && (null == _movieGenre) && (null == _movieRating)) {
            if (_videoLibrary.isRetrievingMovies() || _videoLibrary.isMoviesDirty()) {
                _progressBar.setVisibility(View.VISIBLE);
            } else {
                _progressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            if (null != _movieActor) {
                if (null != this._title) {
                    this._title.setText(_movieActor.getName());
                } else {
                    setTitle(_movieActor.getName());
                }
                if (_movieActor.isGettingMovies() || _movieActor.isMoviesDirty()) {
                    _progressBar.setVisibility(View.VISIBLE);
                } else {
                    _progressBar.setVisibility(View.INVISIBLE);
                }
            } else if (null != _movieDirector) {
                if (null != this._title) {
                    this._title.setText(_movieDirector.getName());
                } else {
                    setTitle(_movieDirector.getName());
                }
                if (_movieDirector.isGettingMovies() || _movieDirector.isMoviesDirty()) {
                    _progressBar.setVisibility(View.VISIBLE);
                } else {
                    _progressBar.setVisibility(View.INVISIBLE);
                }
            } else if (null != _movieGenre) {
                if (null != this._title) {
                    this._title.setText(_movieGenre.getName());
                } else {
                    setTitle(_movieGenre.getName());
                }
                if (_movieGenre.isGettingMovies() || _movieGenre.isMoviesDirty()) {
                    _progressBar.setVisibility(View.VISIBLE);
                } else {
                    _progressBar.setVisibility(View.INVISIBLE);
                }
            } else if (null != _movieRating) {
                if (null != this._title) {
                    this._title.setText(_movieRating.getName());
                } else {
                    setTitle(_movieRating.getName());
                }
                if (_movieRating.isGettingMovies() || _movieRating.isMoviesDirty()) {
                    _progressBar.setVisibility(View.VISIBLE);
                } else {
                    _progressBar.setVisibility(View.INVISIBLE);
                }
            } else {
                if (null != this._title) {
                    this._title.setText("");
                }
            }
        }
    }

    /**
     * Lets the adapter clean up.
     */
    @Override
    protected void onDestroy() {
        // This covers an adapter that was never created.
        if (null != _adapter) {
            _adapter.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Clears the adapter's convert views and dismisses the movie window.
     */
    @Override
    protected void onPause() {
        // Convert views are cleared on pause. The window is dismissed and released, so a stale
        // window is not shown after resume.
        if (null != _adapter) {
            _adapter.clearConvertViews();
        }
        if (null != _movieWindow) {
            _movieWindow.dismiss();
            _movieWindow = null;
        }
        super.onPause();
    }

    /**
     * Updates the list upon app resume
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateList();
    }

    /**
     * Updates the list upon start of the app
     */
    @Override
    protected void onStart() {
        super.onStart();
        // onResume also calls updateList, so a normal start refreshes the list twice: once here
        // and once on resume.
        updateList();
    }

    /**
     * Refreshes all of the data to the latest list of movie objects in the system.
     */
    private void updateList() {

        // The filters are resolved again so the title and adapter reflect the room's current
        // library.
        updateVideoLibraryAnd();

        if (null != _movieActor) {
            if (null != this._title) {
                this._title.setText(_movieActor.getName());
            } else {
                setTitle(_movieActor.getName());
            }
        } else if (null != _movieDirector) {
            if (null != this._title) {
                this._title.setText(_movieDirector.getName());
            } else {
                setTitle(_movieDirector.getName());
            }
        } else if (null != _movieGenre) {
            if (null != this._title) {
                this._title.setText(_movieGenre.getName());
            } else {
                setTitle(_movieGenre.getName());
            }
        } else if (null != _movieRating) {
            if (null != this._title) {
                this._title.setText(_movieRating.getName());
            } else {
                setTitle(_movieRating.getName());
            }
        } else {
            if (null != this._title) {
                this._title.setText("");
            }
        }

        // notifyDataSetChanged comes last so the grid redraws only after both the convert views
        // and the list items are updated.
        if (null != _adapter) {
            // update the convert views, so that new data will be requested
            _adapter.updateConvertViews();
            // update the list items, so the list can be ordered, etc.
            _adapter.updateListItems();
            _adapter.notifyDataSetChanged();
        }
    }
}
