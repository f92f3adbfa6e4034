package com.galdetix.director.video;

/**
 * Interface to define media database info about a movie rating.
 */
public interface MovieRating extends MoviesCollection
{
	
}
