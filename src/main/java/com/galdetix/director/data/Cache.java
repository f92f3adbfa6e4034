package com.galdetix.director.data;

/**
 * A Cache is a collection of objects that support flushing. When
 * a Cache is flush()ed, it iterates over its contents and invokes
 * the <code>flush()</code> method on each of the contents.
 * <P>
 * Call touch() and add() to add new objects to the cache.
 * touch() moves an object that already exists in the Cache to the
 * newest position, otherwise it adds it.
 * add() adds the object, or touches it if it is already present.
 */
public interface Cache {

    /**
     * Display name of this cache; DirectorCache defaults it to "Cache".
     */
    public String getName();

    public void setName(String name);

    /** Add (or touch) a cacheable object. Touching the object means
     * that the object will have longer to live, and that the oldest
     * object may be flush()ed/removed. */
    public boolean touch(Cacheable obj);

    /** Add a cacheable object, touching it if it is already present. */
    public boolean add(Cacheable obj);

    /** Removes (and optionally flushes) a cacheable object identified
     * by the given objectID. */
    public boolean remove(Object objectID, boolean shouldFlush);

    /** Returns true if the Cacheable object is present in the cache. */
    public boolean contains(Cacheable obj);

    /** Set the maximum number of entries in the cache. */
    public void setMaxSize(int num);

    /** Get the maximum number of entries in the cache. */
    public int getMaxSize();

    /** Flush the cache. This calls flush on each entry in the cache.
    * This is not the same thing as resetting the cache. */
    public void flush();


    /**
     * Objects which are to be cached in a Cache should extend
     * this interface. The Cache calls flush() on Cacheable objects
     * when the cache has been told to flush() itself, or when an old
     * entry ages out of the cache.
     */
    public interface Cacheable {

        /**
         * Called by the owning cache on a cache-wide flush and when this entry is evicted to make
         * room for a new one.
         */
        public void flush();

        /**
         * Key of this entry in the cache; remove() takes this same value as its objectID, and a
         * null ID keeps the object out of DirectorCache.
         */
        public String getId();
    }
}
