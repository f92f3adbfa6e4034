package com.galdetix.director.data;

/**
 * Adds no members; it only tags a Location as a floor.
 */
public interface Floor extends Location
{
	//Marker interface
}
