/*
 * Shows one movie's details, chosen by the movie id extra, from the current room's video library.
 * updateMovie resolves the movie, trying the given genre first and then the whole library, and
 * marks it as displayed. updateMovieInfo then redraws every view from that movie. When the
 * detailed info is dirty, onCreate starts a background fetch for it. That fetch and the cover art
 * download both call updateMovieInfo again on the UI thread. The displayed flag is set on create
 * and resume and cleared on pause and destroy.
 */
package com.galdetix.listenandwatch.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.director.data.Result;
import com.galdetix.director.data.Room;
import com.galdetix.director.video.Movie;
import com.galdetix.director.video.MovieGenre;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.Ln;

import java.util.ArrayList;

import roboguice.inject.InjectExtra;

public class MovieActivity extends NavigationActivity
{
	/**
	 * Intent extra keys; only the movie and genre keys are injected into this activity.
	 */
	public static final String		EXTRA_MOVIE_ID				= "MovieId";
	public static final String		EXTRA_GENRE_ID				= "GenreId";
	public static final String		EXTRA_RATING_ID				= "RatingId";
	public static final String		EXTRA_ACTOR_ID				= "ActorId";
	public static final String		EXTRA_DIRECTOR_ID			= "ActorId";

	private static final String		TAG							= "MovieActivity";

	// cover art, title, duration, company, description, and play button
	// plot, show data.
	@InjectExtra(value = EXTRA_MOVIE_ID, optional = false)
	private String					_movieId;
	/**
	 * Optional; when set, updateMovie searches this genre's movies before the whole library.
	 */
	@InjectExtra(value = EXTRA_GENRE_ID, optional = true)
	private String					_genreId;

	/**
	 * Replaced by each updateMovie call; stays null when the id matched nothing or no room or
	 * library was available, and updateMovieInfo then blanks the screen.
	 */
	private Movie				_movie;

	// TODO localize all these strings: '()' etc.
	// elements
	private ImageView				_coverArt;
	private TextView				_title;
	private TextView				_company;
	private TextView				_genre;
	private TextView				_rating;
	private TextView				_duration;
	private ImageView				_play;
	/**
	 * Looked up once from _genreId and kept, so later updateMovie calls reuse the same genre
	 * object.
	 */
	private MovieGenre				_movieGenre;
	private ProgressBar				_progress;

	// add some cast info
	private TextView				_director1;
	private TextView				_director2;
	private TextView				_director3;
	private TextView				_cast1;
	private TextView				_cast2;
	private TextView				_cast3;
	private TextView				_description;

	/**
	 * Waits a few seconds and then, if the activity is no longer active,
	 * resets the cover art to the default image.
	 */
	private final Runnable			_flushCoverArtRunnable		= new Runnable()
																{
																	public void run()
																	{
																		try
																		{
																			Thread.sleep(4000);
																		}
																		catch (InterruptedException e)
																		{
																			Ln.e(TAG, com.galdetix.util.Ln.getStackTraceString(e));
																		}

																		runOnUiThread(new Runnable()
																		{
																			public void run()
																			{
																				if (!_isActive)
																				{
																					if (_coverArt != null)
																					{

																						_coverArt.setImageResource(R.drawable.movie_cover_art_default);
																					}
																				}
																			}
																		});
																	}
																};

	/**
	 * Called in onCreate before the first updateMovieInfo, which uses these fields without null
	 * checks.
	 */
	private void getViewElements()
	{
		_coverArt = (ImageView) findViewById(R.id.cover_art);
		_title = (TextView) findViewById(R.id.movie_title);
		_company = (TextView) findViewById(R.id.company);
		_genre = (TextView) findViewById(R.id.genre);
		_rating = (TextView) findViewById(R.id.rating);
		_duration = (TextView) findViewById(R.id.duration);
		_play = (ImageView) findViewById(R.id.play);
		_cast1 = (TextView) findViewById(R.id.cast1);
		_cast2 = (TextView) findViewById(R.id.cast2);
		_cast3 = (TextView) findViewById(R.id.cast3);
		_director1 = (TextView) findViewById(R.id.director1);
		_director2 = (TextView) findViewById(R.id.director2);
		_director3 = (TextView) findViewById(R.id.director3);
		_description = (TextView) findViewById(R.id.movie_description);
		_progress = (ProgressBar) findViewById(R.id.progressBar);
	}

	@Override
	protected boolean getShowBackgroundImage()
	{
		return false;
	}

	@Override
	protected View getInnerContentView()
	{
		return _layoutInflater.inflate(R.layout.movie_activity, null);
	}

	@Override
	protected void onDirectorConnected()
	{
		// The library may only be reachable once the director connects, so the movie is resolved
		// again here; if it still cannot be found there is nothing to show and the activity backs
		// out.
		updateMovie();

		if (_movie == null)
		{
			onBackPressed();
		}
		else
		{
			updateMovieInfo();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getViewElements();

		hideZonesToolbar();

		// Fails when there is no current room or library yet, or when neither the genre nor the
		// library knows the id.
		updateMovie();

		if (_movie == null)
		{
			// couldn't update the movie somehow. go home.
			onNavHomeClicked(_navHome);
			return;
		}

		// if the movie's detailed info is dirty, re-retrieve it
		if (_movie.isDetailedInfoDirty())
		{
			// The fetch is started through the director's background executor, and the listener
			// posts updateMovieInfo to the UI thread before any view is touched.
			_director.executeInBackground(new Runnable()
			{
				public void run()
				{
					Movie.OnMovieUpdateListener l = new Movie.OnMovieUpdateListener()
					{
						@Override
						public void onMovieDetailedInfoRetrieved(final Movie movie)
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									updateMovieInfo();
								}
							});
						}
					};

					// If a fetch is already running, the listener joins it instead of starting a
					// second one.
					if (_movie.isGettingDetailedInfo() == false)
						_movie.retrieveDetailedInfo(l);
					else
						_movie.addOnMovieInfoRetrievedListener(l);
				}
			});
		}

		// Draws the cached info at once; the progress bar stays visible while the detailed info is
		// dirty or being fetched.
		updateMovieInfo();
	}

	@Override
	public void onDestroy()
	{
		// Clears the displayed flag that updateMovie and onResume set.
		if (_movie != null)
			_movie.setIsBeingDisplayed(false);
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (_movie != null)
			_movie.setIsBeingDisplayed(false);
	}

	public void onPlayClicked(View view)
	{
		_movie.play();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// update and get the latest movie info
		updateMovie();

		// update UI based on current movie info and start the download of the
		// cover art
		if (_movie != null)
			_movie.setIsBeingDisplayed(true);
		// Also runs when _movie is null, blanking every field.
		updateMovieInfo();

	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Swaps the shown bitmap for the default image once hidden; a later updateMovieInfo can
		// put the cached bitmap back.
		if (_coverArt != null)
		{
			_coverArt.setImageResource(R.drawable.movie_cover_art_default);
		}
	}

	/**
	 * With a genre id, the movie is looked up first in that genre and then in the whole library,
	 * so a genre that is found but lacks the id still yields the library's copy. Without a room or
	 * library, _movie keeps its previous value.
	 */
	private void updateMovie()
	{

		Room currentRoom = _navigator.getCurrentRoom();
		if (currentRoom != null)
		{
			VideoLibrary videoLibrary = currentRoom.getVideoLibrary();

			if (videoLibrary != null)
			{
				if (_genreId != null)
				{
					if (_movieGenre == null)
					{
						_movieGenre = videoLibrary.getGenreWithId(_genreId);
					}

					if (_movieGenre != null)
					{
						_movie = (Movie) _movieGenre.getMovie(_movieId);
					}

					if (_movie == null)
					{
						_movie = videoLibrary.getMovieWithId(_movieId);
					}
				}
				else
				{
					_movie = videoLibrary.getMovieWithId(_movieId);
				}
			}
		}

		// Marks the movie as on screen each time it is resolved, including in onCreate and
		// onDirectorConnected.
		if (_movie != null)
			_movie.setIsBeingDisplayed(true);
	}

	/**
	 * Called from the lifecycle methods and from fetch and download callbacks posted to the UI
	 * thread, so it can run many times while the screen is open.
	 */
	private void updateMovieInfo()
	{
		// update UI elemnt to current movie info
		String movieTitle;
		String company;
		String genre;
		String rating;
		String duration;
		String desc;
		String cast1, cast2, cast3;
		String director1, director2, director3;
		// no movie. just create empty elements.
		if (_movie == null)
		{
			_progress.setVisibility(View.INVISIBLE);
			_title.setText("");
			_rating.setText("");
			_company.setText("");
			_genre.setText("");
			_company.setText("");
			_duration.setText("");
			_description.setText("");
			_cast1.setText("");
			_cast2.setText("");
			_cast3.setText("");
			_director1.setText("");
			_director2.setText("");
			_director3.setText("");
			_coverArt.setImageResource(R.drawable.movie_cover_art_default);

			return;
		}

		// The spinner reflects the detailed info only, not the cover art download.
		if (_movie.isDetailedInfoDirty() || _movie.isGettingDetailedInfo())
			_progress.setVisibility(View.VISIBLE);
		else
			_progress.setVisibility(View.INVISIBLE);

		movieTitle = _movie.getName();
		if (movieTitle == null)
			movieTitle = "";

		_title.setText(movieTitle);

		rating = _movie.getRating();
		// An empty rating shows the unknown-rating string; other missing text fields show as
		// empty.
		if (rating == null || rating.length() == 0)
			rating = getResources().getString(R.string.law_movie_unknown_rating);
		_rating.setText(rating);

		company = _movie.getCompany();
		if (company == null)
			company = "";
		_company.setText(company);

		genre = _movie.getGenre();
		if (genre == null)
			genre = "";
		String releaseDate = _movie.getReleaseDate();
		// The release date is appended in parentheses: genre Drama with date 1999 shows Drama
		// (1999), and an empty genre shows just (1999) after a space.
		if (releaseDate != null && releaseDate.length() > 0)
		{
			genre = genre + " (" + releaseDate + ")";
		}
		_genre.setText(genre);

		// A duration of 120 shows as 120 followed by the localized minutes word.
		duration = _movie.getDuration();
		if (duration != null)
			duration = duration + " " + getResources().getString(R.string.law_movie_minutes);
		else
			duration = "";
		_duration.setText(duration);

		desc = _movie.getDescription();
		if (desc == null)
			desc = "";
		_description.setText(Html.fromHtml(desc));

		cast1 = "";
		cast2 = "";
		cast3 = "";
		// Only the first three actor names are shown; with two names the third slot is set to
		// empty, which also clears a name left from an earlier redraw.
		ArrayList<String> actors = _movie.getActorNames();
		if (actors != null)
		{
			int cnt = actors.size();

			if (cnt > 0)
				cast1 = actors.get(0);

			if (cnt > 1)
				cast2 = actors.get(1);

			if (cnt > 2)
				cast3 = actors.get(2);
		}
		_cast1.setText(cast1);
		_cast2.setText(cast2);
		_cast3.setText(cast3);

		director1 = "";
		director2 = "";
		director3 = "";
		// Directors fill their three slots the same way as the cast.
		ArrayList<String> directors = _movie.getDirectorNames();
		if (directors != null)
		{
			int cnt = directors.size();
			if (cnt > 0)
				director1 = directors.get(0);

			if (cnt > 1)
				director2 = directors.get(1);

			if (cnt > 2)
				director3 = directors.get(2);
		}
		_director1.setText(director1);
		_director2.setText(director2);
		_director3.setText(director3);

		// Cover art
		Bitmap bmp = _movie.getThumbnailImage();
		// A download starts when no bitmap is cached or the cached one is not the large version,
		// and only if none is running, so repeated redraws do not stack requests. When it
		// finishes, the listener redraws and picks up the new bitmap.
		if (bmp == null || _movie.isLargeThumbnailImage() == false)
		{
			// start downloading this movie's cover art with this activity as
			// the
			// listener if one is not already being downloaded
			if (_movie.isDownloadingThumbnailImage() == false)
			{
				Result.OnImageUpdateListener l = new Result.OnImageUpdateListener()
				{
					@Override
					public void onImageLoaded(Result result)
					{
					}

					@Override
					public void onImageDownloaded(Result result)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								updateMovieInfo();
							}
						});
					}
				};
				_movie.downloadThumbnailImage(true, l);
			}
		}

		// A cached bitmap is shown only while _isActive is set; otherwise the default art is used.
		if (_isActive && bmp != null)
		{

			_coverArt.setImageBitmap(bmp);
		}
		else
		{
			_coverArt.setImageResource(R.drawable.movie_cover_art_default);
		}
	}
}
