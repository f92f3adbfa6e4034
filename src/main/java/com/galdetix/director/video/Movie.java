package com.galdetix.director.video;

import com.galdetix.director.data.Result;

import java.util.ArrayList;

/**
 * Movie = video object. Only default device controls.
 */
public interface Movie extends Result
{

	/**
	 * In DirectorMovie this is null until details are loaded, and again after a flush.
	 */
	public ArrayList<String> getActorNames();
	
	/**
	 * Adds listener which will receive movie info retrieved callback. Will automatically be
	 * retained until the callback is received, at which point they are discarded. If you want to
	 * continue to receive updates, you must add yourself again.
	 * @param listener - listener to add - cannot be null.
	 */
	public void addOnMovieInfoRetrievedListener(Movie.OnMovieUpdateListener listener);
	
	public String getCompany();

	public String getDescription();

	public int getDeviceId();

	public ArrayList<String> getDirectorNames();

	public String getDuration();

	public String getGenre();
	
	public String getLocation();

	public String getRating();

	public String getReleaseDate();

	/**
	 * Returns true if the movie's cached info (thumbnail image, genre, etc) is dirty. It may need
	 * to be reloaded!
	 * @return true if info is dirty, otherwise false.
	 */
	public boolean isDetailedInfoDirty();

	/**
	 * Returns true if the movie is currently getting info (e.g. getMovieInfo).
	 * @return - true if currently getting movie info (like cast and crew).
	 */
	public boolean isGettingDetailedInfo();

	/**
	 * Plays this movie immediately.
	 * @return returns true if the command was sent successfully. False otherwise.
	 */
	public boolean play();

	/**
	 * In DirectorMovie this clears the detailed fields and marks the info dirty, even while the
	 * movie is displayed.
	 */
	public void flushDetails();
	
	/**
	 * Returns true at once when a request is already pending. Otherwise the listener is called
	 * once when retrieval finishes.
	 */
	public boolean retrieveDetailedInfo(Movie.OnMovieUpdateListener listener);

	
	/**
	 * Called once per registration; register again to receive later updates.
	 */
	interface OnMovieUpdateListener {
		public void onMovieDetailedInfoRetrieved(Movie movie);
	}

}
