package com.galdetix.director.data;

/**
 * This is a default implementation of the Building interface.
 */
public class DirectorBuilding extends DirectorLocation implements Building {

	/**
	 * Passes all values to DirectorLocation; this class only adds the Building type.
	 */
	public DirectorBuilding(int id, String name, int parentID) {
		super(id, name, parentID);
	}
}
