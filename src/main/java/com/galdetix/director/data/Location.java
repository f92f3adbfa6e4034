/*
 * Node in a location tree, addressed by integer IDs, that knows its parent's ID and exposes its
 * children by position and by ID.
 */
package com.galdetix.director.data;

public interface Location {
    public abstract Location childAt(int index);
    public abstract Location childWithID(int locationId);
    public abstract int getId();
    public abstract String getName();
    public abstract int getParentID();
    public abstract void getUpdatedInfo();
    public abstract int indexForChildWithID(Location childLocation);
    public abstract int numChildren();
}
