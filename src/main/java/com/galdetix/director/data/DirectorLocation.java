/*
 * Keeps a location's id, name and parent id, plus its children indexed by id so they can be found
 * by id or by position. Children are attached only from outside through addChild. getUpdatedInfo
 * and the two variable callbacks do nothing at this level. setChanged and isChanged share one
 * flag. A timer clears that flag again and then calls getUpdatedInfo, so a user change blocks
 * director values only for a while.
 */
package com.galdetix.director.data;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A location of the project tree (site, building, floor or room). The project adds each location
 * to its parent, so a site holds its buildings, a building its floors and a floor its rooms.
 */
public class DirectorLocation implements Location
{
    /**
     * After a user change, values from the director are ignored this long (ms), then fetched anew.
     */
    private static final long CHANGED_RESET_MS = 10000;

    /**
     * Stays -1 when the no-argument constructor is used; the same holds for the parent id.
     */
    protected int _id = -1;
    protected String _name;
    protected int _parentID = -1;

    /**
     * Children are keyed by their own id, so childWithID and indexForChildWithID need the child's
     * id to be set before addChild.
     */
    private final HashIndex<Integer, Location> _children = new HashIndex<Integer, Location>();
    private boolean _changed = false;
    private Timer _changedTimer;

    public DirectorLocation()
    {
    }

    public DirectorLocation(int id, String name, int parentID)
    {
        _id = id;
        _name = name;
        _parentID = parentID;
    }

    public void addChild(Location child)
    {
        _children.put(child.getId(), child);
    }

    public void clearChildren()
    {
        _children.clear();
    }

    @Override
    public Location childAt(int index)
    {
        return _children.elementAt(index);
    }

    @Override
    public Location childWithID(int locationId)
    {
        return _children.get(locationId);
    }

    @Override
    public int indexForChildWithID(Location childLocation)
    {
        // Looks the child up by id first, so another object with the same id finds the stored
        // child's index; a null child gives -1.
        return childLocation != null ? _children.indexFor(_children.get(childLocation.getId())) : -1;
    }

    @Override
    public int numChildren()
    {
        return _children.size();
    }

    @Override
    public int getId()
    {
        return _id;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public int getParentID()
    {
        return _parentID;
    }

    /**
     * Locations other than rooms hold no state of their own to fetch.
     */
    @Override
    public void getUpdatedInfo()
    {
    }

    public void onDataToUI(Variable variable, boolean isUserChange)
    {
    }

    public void onVariableChanged(Variable variable, boolean isUserChange)
    {
    }

    /**
     * Marks a change the user just made; the mark clears itself after CHANGED_RESET_MS, and then
     * the location fetches its state again.
     */
    public synchronized void setChanged(boolean changed)
    {
        _changed = changed;
        // Any pending reset is cancelled first, so at most one timer is pending and each new
        // change restarts the full 10 s window.
        if (_changedTimer != null)
        {
            _changedTimer.cancel();
            _changedTimer = null;
        }
        // Calling with false clears the flag at once and fetches nothing.
        if (changed)
        {
            _changedTimer = new Timer();
            _changedTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The flag is cleared before fetching so the fetched values are not ignored;
                    // cancelling this timer from its own task still lets this run finish.
                    setChanged(false);
                    getUpdatedInfo();
                }
            }, CHANGED_RESET_MS);
        }
    }

    public boolean isChanged()
    {
        return _changed;
    }

    @Override
    public String toString()
    {
        return _name + " (" + _id + ")";
    }
}
