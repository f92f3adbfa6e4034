package com.galdetix.director.data;

import com.galdetix.util.Ln;

/**
 * This class is the implementation of the Cache interface found in
 * com.galdetix.director.data.Cache.
 * The backing store is created by setMaxSize().
 */
public class DirectorCache implements Cache {

  private static final int DEFAULT_MAX_SIZE = 50;

  /**
   * Stays null until setMaxSize() is called; until then each operation fails inside its try block,
   * is logged and reports false.
   */
  private HashIndex<Object,Cacheable> _cache = null;
  private int      _maxSize     = DEFAULT_MAX_SIZE;
  /**
   * Slot to replace next; it wraps to 0 at _maxSize, so slots are reused round-robin, oldest
   * first.
   */
  private int      _nextIndex   = 0;
  private String   _name        = "Cache";
  private final Object _lock = new Object();

  // If the slot at the next index is taken, flush the old object and put the
  // new one in its place (making sure to bump up the index)
  private boolean addObject(Cacheable obj,boolean bumpOnFind) {
    boolean status = false;

    try { 
      // Objects without an ID cannot be keyed and are rejected with false.
      if (obj != null && obj.getId() != null) {
        synchronized (_lock) {
          Cacheable testObj = _cache.get(obj.getId());
          if (testObj == null) {
            // With max 3, A, B and C fill slots 0 to 2 and the index wraps to 0; adding D flushes
            // A and puts D at slot 0.
            Cacheable oldestObj = oldestToReplace();
            if (oldestObj != null) {
              oldestObj.flush(); // flush it if it's there
              _cache.putAt (obj.getId(), obj, _nextIndex);
            }
            else {
              _cache.put (obj.getId(), obj);
            }
          	_nextIndex++;
            if (_nextIndex >= _maxSize) _nextIndex = 0;       
            status = true;
			    }
			    else if (bumpOnFind){
          	// touch() calls back here with bumpOnFind false, which ends the recursion.
          	status = touch(testObj);
			    }
			    else {
			      status = true;
			    }
        }
      }
    } catch(Exception e) { Ln.e(e); }
    return(status);
  }

  // oldest one is in the forfront of array next
  private Cacheable oldestToReplace() {
    Cacheable obj = null;
    // While the store holds fewer entries than _nextIndex, there is nothing to evict, and the new
    // entry is appended.
    if (_nextIndex < _cache.size()) { // try not to have an array overrun....
      obj = _cache.elementAt(_nextIndex);
    }
    return(obj);
  }

  private void resetCache() {
    try { 
      _cache = new HashIndex<Object, Cacheable>(_maxSize);
    }
    catch(Exception e) { Ln.e(e); }
  }

  // ----------------
  // CACHE interface
  // ----------------
  
  public boolean add(Cacheable obj) {
    return(addObject(obj,true));
  }

  public boolean contains(Cacheable obj) {
  	boolean status = false;
    try { 
      status = _cache.containsKey(obj.getId());
    } catch(Exception e) { Ln.e(e); }
    return(status);
  }

  public void flush() {
    try { 
      synchronized(_lock) {
        int sz = _cache.size();
        for (int x=0;x<sz;x++) {
          Cacheable obj = _cache.elementAt(x);
          if (obj != null) obj.flush();
        }
      }
    } catch(Exception e) { Ln.e(e); }
  }

  public int getMaxSize() { return(_maxSize); }
  
  public String getName() { return(_name); }
  
  public boolean remove(Object objectID,boolean shouldFlush) {
    boolean status = false;

    // A null ID matches nothing and returns false without locking.
    if (objectID == null) return(false);

    try { 
      synchronized(_lock) {
        Cacheable obj = _cache.get(objectID);
        if (obj != null) {
          int ind = _cache.indexFor(obj);
          if (ind >= 0) {
            _cache.remove(objectID);
            // now shuffle things appropriately, if next is greater that will be automatic
        	if (_nextIndex > ind) _nextIndex--;
          }
          // Flushing happens only after the entry is out of the store; the result is true whenever
          // the key was present.
          if (shouldFlush) obj.flush();
          status = true;
        }
      }
    }
    catch(Exception e) { Ln.e(e); }

    return(status);
  }
  
  /**
   * Replaces the store with an empty one, dropping all entries without flushing them; _nextIndex
   * keeps its value.
   */
  public void setMaxSize(int maxJar) {
    _maxSize = maxJar;
    resetCache();
  }
  
  public void setName(String name) { _name = name; }
   
  public boolean touch(Cacheable obj) {
    boolean status = false;
    if (obj == null) return(status);

    try { 
      // addObject() and remove() take _lock again from here; Java monitors are reentrant, so this
      // does not deadlock.
      synchronized(_lock) { 
        int ind = _cache.indexFor(obj);
        if (ind < 0) {
          status = addObject(obj,false); // newly touched
        }
        else	{
          // Stepping past _nextIndex keeps this entry from being the next one evicted.
          if (_nextIndex == ind) { // already the oldest slot: just step past it
            _nextIndex++;
            if (_nextIndex >= _maxSize) _nextIndex = 0;
            status = true;
          }
          else {
            // Otherwise the entry is removed without flushing and added again, taking the slot at
            // _nextIndex.
            remove(obj.getId(),false);
            status = addObject(obj,false);
          }
        }
      }
    }
    catch(Exception e) { Ln.e(e); }

    return(status);
  }

}
