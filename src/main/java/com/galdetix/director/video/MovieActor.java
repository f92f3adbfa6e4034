package com.galdetix.director.video;

/**
 * Interface to define media database info about a movie actor.
 */
public interface MovieActor extends MoviesCollection
{
	
}
