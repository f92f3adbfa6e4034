/*
 * Shows the movies of the current room's video library, either all of them or only those of the
 * actor, director, genre or rating whose id arrives as an optional intent extra. Each time the
 * activity is created or resumed, updateVideoLibraryAnd resolves those ids into filter objects,
 * and onCreate then builds a MoviesAdapter from them on an AmazingListView. When the adapter's
 * section lookup is ready, the pinned header and fast scroll are rebuilt. Tapping a row opens
 * MovieActivity. Choosing play from a row stores _selectedMovie and opens a play-options dialog,
 * and confirming that dialog plays the movie and clears the selection.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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
 * Activity that shows a list of movies, either the whole library or
 * the movies of one actor, director, genre or rating.
 */
public class MoviesActivity extends SubTabActivity implements
		AdapterView.OnItemClickListener, MoviesAdapter.OnMovieSelectedListener, DialogInterface.OnClickListener
{
	/**
	 * Null when there is no current room; onCreate then stops before setting any layout.
	 */
	protected VideoLibrary _videoLibrary;
	protected TextView _title;
	
	private static final String TAG = "MoviesActivity";

	public static final String EXTRA_ACTOR_ID = "ArtistId";
	public static final String EXTRA_DIRECTOR_ID = "DirectorId";
	public static final String EXTRA_GENRE_ID = "GenreId";
	public static final String EXTRA_RATING_ID = "RatingId";

	@InjectExtra(value = EXTRA_ACTOR_ID, optional = true)
	@Nullable
        private String _actorId;

	@InjectExtra(value = EXTRA_DIRECTOR_ID, optional = true)
	@Nullable
        private String _directorId;

	@InjectExtra(value = EXTRA_GENRE_ID, optional = true)
	@Nullable
        private String _genreId;
	
	@InjectExtra(value = EXTRA_RATING_ID, optional = true)
	@Nullable
        private String _ratingId;
	
	@Inject
	private Navigator _navigator;

	/**
	 * Set to -1 whenever the selection comes from the play action or is cleared after playing.
	 */
	private int _selectedMovieIndex;
	private Movie _selectedMovie;

	private AmazingListView _listView;
	private ProgressBar _progressBar;
	
	private MoviesAdapter _listAdapter;
	
	/**
	 * Only the filters whose extra resolves are set; more than one can be non-null, and each
	 * caller decides which one wins.
	 */
	private MovieActor _movieActor;
	private MovieDirector _movieDirector;
	private MovieGenre _movieGenre;
	private MovieRating _movieRating;
	
	/**
	 * Flips on every relayout in onLookupMapReady so that consecutive calls alternate between two
	 * widths.
	 */
	private boolean listViewToggleFlag = false;

	/**
	 * Kept so that onPrepareDialog can apply the current title to a dialog that was built earlier.
	 */
	private String _playOptionsTitle;
	private Dialog _playOptionsDialog;
	
	/**
	 * With no current room it clears the library and every filter and navigates home. Otherwise it
	 * resolves each non-empty id on its own. A lookup that returns null leaves the field at its
	 * previous value rather than clearing it.
	 */
	private void updateVideoLibraryAnd()
	{
		if (_navigator.getCurrentRoom() == null)
		{
			_videoLibrary = null;
			_movieActor = null;
			_movieDirector = null;
			_movieGenre = null;
			_movieRating = null;
			onGoHome();
			return;
		}
		_videoLibrary = _navigator.getCurrentRoom().getVideoLibrary();
		
		if (_actorId != null && _actorId.length() > 0)
		{
			MovieActor actor = _videoLibrary.getActorWithId(_actorId);
			if (actor != null)
			{
				_movieActor = actor;
			}
		}

		if (_directorId != null && _directorId.length() > 0)
		{
			MovieDirector director = _videoLibrary.getDirectorWithId(_directorId);
			if (director != null)
			{
				_movieDirector = director;
			}
		}
		if (_genreId != null && _genreId.length() > 0)
		{
			MovieGenre genre = _videoLibrary.getGenreWithId(_genreId);
			if (genre != null)
			{
				_movieGenre = genre;
			}
		}
		if (_ratingId != null && _ratingId.length() > 0)
		{
			MovieRating rating = _videoLibrary.getRatingWithId(_ratingId);
			if (rating != null)
			{
				_movieRating = rating;
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Runs for any button, because the which argument is not used, and it relies on
		// _selectedMovie having been set by onPlayMovieSelected.
		_selectedMovie.play();
		_selectedMovie.getDeviceId();
		
		// Clearing the selection makes a later showPlayOptions without a new selection fall back
		// to the generic play title.
		_selectedMovieIndex = -1;
		_selectedMovie = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before the adapter is built, because the adapter takes the resolved filters;
		// the early return covers the case where onGoHome was triggered.
		updateVideoLibraryAnd();
		if (_videoLibrary == null)
			return;
		// The choice of layout here also decides which LayoutParams class onLookupMapReady uses.
		if (_movieActor != null || _movieDirector != null || _movieGenre != null || _movieRating != null)
		{
			// We show a header for filtered lists
			setContentView(R.layout.list_activity_with_title);
		}
		else
		{
			setContentView(R.layout.artists_list_activity);
		}

		_listView = (AmazingListView)findViewById(R.id.list_view);
		_title = (TextView)findViewById(R.id.title);
		_progressBar = (ProgressBar)findViewById(R.id.progressBar);

		_listAdapter = new MoviesAdapter(MoviesActivity.this, _navigator.getCurrentRoom(), _movieActor, _movieDirector, _movieGenre, _movieRating, this);
		_listAdapter.setProgressBar(_progressBar);
		_listAdapter.setMovieSelectedListener(this);
		_listView.setAdapter(_listAdapter);
		_listView.setOnItemClickListener(this);
		_listView.setFastScrollEnabled(true);

		// Loads items before the sections are read below, so the pinned header can be set up right
		// away if sections already exist.
		_listAdapter.updateListItems();

		if (_movieActor != null || _movieDirector != null || _movieGenre != null || _movieRating != null)
		{
			// Precedence is actor, then director, then genre, then rating. The name goes to the
			// header view if the layout has one, else to the window title. The spinner shows while
			// the filter is fetching or its movies are marked dirty.
			if (_movieActor != null)
			{
				if (_title != null) _title.setText(_movieActor.getName());
				else setTitle(_movieActor.getName());
				if (_movieActor.isGettingMovies() || _movieActor.isMoviesDirty())
					_progressBar.setVisibility(View.VISIBLE);
				else
					_progressBar.setVisibility(View.INVISIBLE);
			}
			else if (_movieDirector != null)
			{
				if (_title != null) _title.setText(_movieDirector.getName());
				else setTitle(_movieDirector.getName());
				if (_movieDirector.isGettingMovies() || _movieDirector.isMoviesDirty())
					_progressBar.setVisibility(View.VISIBLE);
				else
					_progressBar.setVisibility(View.INVISIBLE);
			}
			else if (_movieGenre != null)
			{
				if (_title != null) _title.setText(_movieGenre.getName());
				else setTitle(_movieGenre.getName());
				if (_movieGenre.isGettingMovies() || _movieGenre.isMoviesDirty())
					_progressBar.setVisibility(View.VISIBLE);
				else
					_progressBar.setVisibility(View.INVISIBLE);
			}
			else if (_movieRating != null)
			{
				if (_title != null) _title.setText(_movieRating.getName());
				else setTitle(_movieRating.getName());
				if (_movieRating.isGettingMovies() || _movieRating.isMoviesDirty())
					_progressBar.setVisibility(View.VISIBLE);
				else
					_progressBar.setVisibility(View.INVISIBLE);
			}
			else if (_title != null)
			{
				_title.setText("");
			}
		}
		else
		{
			if (_videoLibrary.isRetrievingMovies() || _videoLibrary.isMoviesDirty())
				_progressBar.setVisibility(View.VISIBLE);
			else
				_progressBar.setVisibility(View.INVISIBLE);
		}

		// Sections may still be empty at this point; onLookupMapReady repeats this setup once the
		// adapter reports them.
		String[] sectionArray = _listAdapter.getSections();
		if (sectionArray == null || sectionArray.length == 0)
		{
			_listView.setPinnedHeaderView(null);
		}
		else
		{
			LayoutInflater inflater = LayoutInflater.from(MoviesActivity.this);
			_listView.setPinnedHeaderView(inflater.inflate(R.layout.item_header, _listView, false));
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id)
    	{
	    	case MyMoviesActivity.PLAY_OPTIONS_DIALOG:
	    		// The shared MyMoviesActivity helper builds the dialog with this activity as its
	    		// click listener, and the reference is kept so that the state-save hooks can
	    		// dismiss it.
	    		_playOptionsDialog = MyMoviesActivity.createPlayOptionsDialog(this, this,
	    				_playOptionsTitle);
	    		return _playOptionsDialog;
    	}
    	return super.onCreateDialog(id);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id)
	{
		_selectedMovieIndex = position;
		Movie movie = (Movie)_listAdapter.getItem(position);
    	Intent intent = new Intent(MoviesActivity.this, MovieActivity.class);
		// Unlike the title logic, the genre filter takes precedence here when choosing which
		// filter id goes with the movie id.
		intent.putExtra("MovieId", movie.getId());
    	if (_movieGenre != null)
    		intent.putExtra("GenreId", _movieGenre.getId());
    	else if (_movieActor != null)
    		intent.putExtra("ActorId", _movieActor.getId());
    	else if (_movieDirector != null)
    		intent.putExtra("ActorId", _movieDirector.getId());
    	else if (_movieRating != null)
    		intent.putExtra("RatingId", _movieRating.getId());
		startActivity(intent);
	}
	
	/**
	 * Called by the adapter with the finished section index; a null or empty array removes the
	 * pinned header.
	 */
	@Override
	public void onLookupMapReady(String[] sectionArray)
	{
		if (sectionArray == null || sectionArray.length == 0)
		{
			_listView.setPinnedHeaderView(null);
		}
		else
		{
			LayoutInflater inflater = LayoutInflater.from(MoviesActivity.this);
			_listView.setPinnedHeaderView(inflater.inflate(R.layout.item_header, _listView, false));
		}
		// Turning fast scroll off and on again makes the list pick up the new sections.
		_listView.setFastScrollEnabled(false);
		_listView.setFastScrollEnabled(true);

		// Toggle the list width to force a relayout
		if (_movieActor != null || _movieDirector != null || _movieGenre != null || _movieRating != null)
		{
			// Width alternates between the list's current width minus one and FILL_PARENT. For
			// example, a 480-pixel list is set to 479 on the first call and back to FILL_PARENT on
			// the next, so each call changes the params and forces a layout pass.
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(listViewToggleFlag ?
					LinearLayout.LayoutParams.FILL_PARENT : _listView.getWidth() - 1,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			listViewToggleFlag = !listViewToggleFlag;
			_listView.setLayoutParams(parms);
		}
		else
		{
			FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(listViewToggleFlag ?
					FrameLayout.LayoutParams.FILL_PARENT : _listView.getWidth() - 1,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			listViewToggleFlag = !listViewToggleFlag;
			_listView.setLayoutParams(parms);
		}
	}
    @Override
    protected void onPause()
    {
		// The adapter is null when onCreate returned early for lack of a room.
		if (_listAdapter != null)
			_listAdapter.clearConvertViews();
    	super.onPause();
    }

	@Override
	public void onPlayMovieSelected(Movie movie)
	{
		_selectedMovie = movie;
		// An index of -1 marks this as a play request rather than a row tap.
		_selectedMovieIndex = -1;
		showPlayOptions();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case MyMoviesActivity.PLAY_OPTIONS_DIALOG:
				// Re-applies the current title every time, since onCreateDialog builds the dialog
				// only once per id.
				MyMoviesActivity.preparePlayOptionsDialog(this,
						this, dialog, _playOptionsTitle);
				break;
		}
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		// A showing play-options dialog is dismissed and removed rather than carried across the
		// state save or restore.
		if (_playOptionsDialog != null && _playOptionsDialog.isShowing())
		{
			_playOptionsDialog.dismiss();
			removeDialog(77);
		}
    	super.onRestoreInstanceState(state);
	}
    @Override
    protected void onResume()
    {
    	super.onResume();

    	// Re-resolved on every resume, so a change or loss of the current room is picked up; with
    	// no room this navigates home.
    	updateVideoLibraryAnd();

		if (_movieActor != null)
		{
			if (_title != null) _title.setText(_movieActor.getName());
			else setTitle(_movieActor.getName());
		}
		else if (_movieDirector != null)
		{
			if (_title != null) _title.setText(_movieDirector.getName());
			else setTitle(_movieDirector.getName());
		}
		else if (_movieGenre != null)
		{
			if (_title != null) _title.setText(_movieGenre.getName());
			else setTitle(_movieGenre.getName());
		}
		else if (_movieRating != null)
		{
			if (_title != null) _title.setText(_movieRating.getName());
			else setTitle(_movieRating.getName());
		}
		else if (_title != null)
		{
			_title.setText("");
		}
		
		// Refreshes the recycled views and the items so that changes made while paused are shown.
		if (_listAdapter != null)
		{
			_listAdapter.updateConvertViews();
	    	_listAdapter.updateListItems();
	    	_listAdapter.notifyDataSetChanged();
		}
 	 }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
		if (_playOptionsDialog != null && _playOptionsDialog.isShowing())
		{
			_playOptionsDialog.dismiss();
			removeDialog(77);
		}
    	super.onSaveInstanceState(state);
	}
	
	public void showPlayOptions()
	{
		// Falls back to the generic play string when no movie is selected.
		String title = getResources().getString(R.string.law_common_play);
		if (_selectedMovie != null)
			title = _selectedMovie.getName();
		_playOptionsTitle = title;
		
		// When hosted in a tab group, the group shows the dialog and receives the title through
		// setPlayOptionsTitle if it is a MoviesTabActivityGroup. Otherwise this activity shows the
		// dialog itself through onCreateDialog and onPrepareDialog.
		if (_tabActivityGroup != null)
		{
			if (_tabActivityGroup instanceof MoviesTabActivityGroup)
			{
				((MoviesTabActivityGroup)_tabActivityGroup).setPlayOptionsTitle(title);
			}
			_tabActivityGroup.showDialog(MyMoviesActivity.PLAY_OPTIONS_DIALOG);
		}
		else
			showDialog(MyMoviesActivity.PLAY_OPTIONS_DIALOG);
	}
}
