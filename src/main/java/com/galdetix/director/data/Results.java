package com.galdetix.director.data;

import java.util.ArrayList;

// A set of Results
public interface Results<T extends Result> {

	/**
	 * Tied to setShouldCreateLookupMap, which controls whether a map keyed by item id is built for
	 * fast lookups.
	 */
	public LookupMap getLookupMap();
	public boolean hasMore(); // may allow unloaded result items
	public T resultAt(int index);
	
	// get a result with a specific id
	public T resultWithId(String idString);
	
	public ArrayList<T> results();	// WARNING: I don't know if it's a good idea for this to be public
	public int size();
	
	// the starting offset for this results set
	public int getStartingOffset();
	
	// the total number of items ultimately available...
	public int getTotalCountAvailable();

    // maintain description on results
    public String getDescription();

	// can auto-generate lookup map for fast indexing by item id
	public void setShouldCreateLookupMap(boolean shouldCreate);

	// check if busy
	public boolean isBusy();
	
	// arbitrary metadata stored by key
	public Object getMetaData(String key);
	/**
	 * Values are stored as Object, so callers must cast them when reading back with getMetaData.
	 */
	public void addMetaData(String key, Object value);
}
