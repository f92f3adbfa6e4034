package com.galdetix.director.video;

/**
 * Interface to define media database info about a movie director.
 */
public interface MovieDirector extends MoviesCollection
{
	
}
