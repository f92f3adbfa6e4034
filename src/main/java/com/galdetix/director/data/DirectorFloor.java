package com.galdetix.director.data;

/**
 * This is a default implementation of the Floor interface.
 * <p>
 *
 * @see DirectorLocation
 */
public class DirectorFloor extends DirectorLocation implements Floor {

	/**
	 * Passes all values to DirectorLocation; this class only adds the Floor type.
	 */
	public DirectorFloor(int id, String name, int parentID) {
		super(id, name, parentID);
	}
}
