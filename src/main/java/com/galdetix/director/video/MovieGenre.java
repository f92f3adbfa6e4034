package com.galdetix.director.video;

/**
 * Interface to define media database info about a movie genre.
 */
public interface MovieGenre extends MoviesCollection
{
	
}
