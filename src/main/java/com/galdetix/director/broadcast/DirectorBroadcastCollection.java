/*
 * Abstract base that stores broadcasts and tracks whether a retrieval is under way. Subclasses add
 * entries through addBroadcast and bracket a fetch with setIsRetrievingBroadcasts(true) and then
 * (false). The false call notifies the waiting retrieval listeners and clears them, and a
 * 35-second timer forces that call if the fetch never finishes. flush empties the list and marks
 * it dirty so callers know to fetch again. _broadcastsLock guards the list, while the object
 * monitor guards the retrieval flag, the timer and the retrieval listeners.
 */
package com.galdetix.director.broadcast;

import com.galdetix.director.Control4Director;
import com.galdetix.director.data.Cache;
import com.galdetix.director.data.DirectorResults;
import com.galdetix.director.data.Results;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class DirectorBroadcastCollection implements BroadcastCollection {
    @Inject
    protected Control4Director _director;

    /**
     * Created by the first addBroadcast and null until then, which the getters treat as empty.
     */
    protected DirectorResults<Broadcast> _broadcasts;

    /**
     * Starts true so a new collection reports that it needs retrieving, and flush sets it back to
     * true.
     */
    protected boolean _isBroadcastsDirty = true;

    protected boolean _isRetrievingBroadcasts = false;
    protected int _roomId = 0;

    /**
     * The timer exists only while a retrieval is pending, and the task field lets a timeout that
     * has been replaced recognise itself.
     */
    protected Timer _gettingBroadcastsTimer;
    protected TimerTask _gettingBroadcastsTimerTask;

    protected ArrayList<OnBroadcastsUpdateListener> _onBroadcastsUpdateListeners;
    protected ArrayList<OnBroadcastsMediaUpdateListener> _onMediaUpdateListeners;

    protected final Object _broadcastsLock = new Object();

    public void addBroadcast(DirectorBroadcast broadcast) {
        try {
            // Broadcasts that are null or have no id are ignored without any notice.
            if (broadcast != null && broadcast.getId() != null) {
                synchronized (_broadcastsLock) {
                    if (_broadcasts == null) {
                        _broadcasts = new DirectorResults<Broadcast>();
                        // The container is configured only once, when it is created, to disallow
                        // duplicates and skip building a lookup map.
                        _broadcasts.setAllowDuplicates(false);
                        _broadcasts.setShouldCreateLookupMap(false);
                        // The first broadcast added sets the label for the whole list, so an
                        // audio-only first entry labels it as radio stations.
                        _broadcasts.setDescription(broadcast.isAudioOnly() ? "radio stations" : "tv channels");
                    }
                    _broadcasts.addResult(broadcast);
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller gets no sign that the add failed.
            Ln.e(e);
        }
    }

    /**
     * Retrieval listeners are one-shot, because setIsRetrievingBroadcasts(false) calls each one
     * and then clears the list.
     */
    public synchronized void addOnAllBroadcastsRetrievedListener(OnBroadcastsUpdateListener listener) {
        if (listener == null) {
            return;
        }
        if (_onBroadcastsUpdateListeners == null) {
            _onBroadcastsUpdateListeners = new ArrayList<OnBroadcastsUpdateListener>();
        }
        _onBroadcastsUpdateListeners.add(listener);
    }

    public void addOnAllBroadcastsUpdatedListener(OnBroadcastsMediaUpdateListener listener) {
        if (listener == null) {
            return;
        }
        if (_onMediaUpdateListeners == null) {
            _onMediaUpdateListeners = new ArrayList<OnBroadcastsMediaUpdateListener>();
        }
        _onMediaUpdateListeners.add(listener);
    }

    public void flush() {
        try {
            // With nothing stored yet, only the dirty flag is set.
            if (_broadcasts == null) {
                _isBroadcastsDirty = true;
            } else {
                synchronized (_broadcastsLock) {
                    int numBroadcasts = numBroadcasts();
                    for (int i = 0; i < numBroadcasts; i++) {
                        // Each entry is flushed as a Cache.Cacheable before the list itself is
                        // cleared.
                        Cache.Cacheable broadcast = getBroadcastAt(i);
                        if (broadcast != null) {
                            broadcast.flush();
                        }
                    }
                    _broadcasts.clear();
                    _isBroadcastsDirty = true;
                }
            }
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    public Broadcast getBroadcastAt(int index) {
        // Returns null before the first add, and indexes out of range are left to resultAt.
        return _broadcasts != null ? _broadcasts.resultAt(index) : null;
    }

    public Broadcast getBroadcastWithId(String bundleId) {
        return _broadcasts != null ? _broadcasts.resultWithId(bundleId) : null;
    }

    public Results<Broadcast> getBroadcasts() {
        // May be null before the first add; the same container is later cleared by flush rather
        // than replaced.
        return _broadcasts;
    }

    public int getRoomId() {
        return _roomId;
    }

    public boolean isBroadcastsDirty() {
        return _isBroadcastsDirty;
    }

    public boolean isRetrievingBroadcasts() {
        return _isRetrievingBroadcasts;
    }

    public void notifyBroadcastMediaUpdated(int roomId) {
        if (_onMediaUpdateListeners != null) {
            for (OnBroadcastsMediaUpdateListener listener : _onMediaUpdateListeners) {
                if (listener != null) {
                    listener.onAllBroadcastMediaUpdated(this, roomId);
                }
            }
        }
    }

    public int numBroadcasts() {
        // Returns zero before the first addBroadcast.
        return _broadcasts != null ? _broadcasts.size() : 0;
    }

    public void removeOnAllBroadcastsUpdatedListener(OnBroadcastsMediaUpdateListener listener) {
        if (listener != null && _onMediaUpdateListeners != null) {
            synchronized (_onMediaUpdateListeners) {
                _onMediaUpdateListeners.remove(listener);
            }
        }
    }

    public void setBroadcastsDirty(boolean dirty) {
        _isBroadcastsDirty = dirty;
    }

    /**
     * Synchronized on this object, which the timeout task also locks, so the flag, the timer and
     * the listener list change together.
     */
    public synchronized void setIsRetrievingBroadcasts(boolean isRetrieving) {

        _isRetrievingBroadcasts = isRetrieving;

        // Any pending timeout is cancelled first, so a second true call restarts the 35-second
        // wait instead of stacking two timeouts.
        if (_gettingBroadcastsTimerTask != null) {
            _gettingBroadcastsTimerTask.cancel();
        }

        if (isRetrieving) {
            if (_gettingBroadcastsTimer == null) {
                _gettingBroadcastsTimer = new Timer();
            }

            // Stop waiting for broadcasts after a timeout
            _gettingBroadcastsTimerTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (DirectorBroadcastCollection.this) {
                        // A task replaced by a later true call finds a different task in the field
                        // and does nothing.
                        if (_gettingBroadcastsTimerTask == this) {
                            setIsRetrievingBroadcasts(false);
                        }
                    }
                }
            };
            // Example: if a retrieval gets no reply, after 35000 ms this task calls the method
            // with false, and the waiting listeners are notified as if the fetch had ended.
            _gettingBroadcastsTimer.schedule(_gettingBroadcastsTimerTask, 35000);
        } else {
            if (_onBroadcastsUpdateListeners != null) {
                for (OnBroadcastsUpdateListener listener : _onBroadcastsUpdateListeners) {
                    if (listener != null) {
                        listener.onAllBroadcastsRetrieved(this);
                    }
                }
                // Every false call notifies the listeners, even when no retrieval was running, and
                // clearing afterwards means each registration gets at most one callback.
                _onBroadcastsUpdateListeners.clear();
            }

            if (_gettingBroadcastsTimer != null) {
                // The timer's thread is stopped on every false call, and a new Timer is created on
                // the next true call.
                _gettingBroadcastsTimer.cancel();
                _gettingBroadcastsTimer = null;
            }
        }
    }

    public void setRoomId(int roomId) {
        _roomId = roomId;
    }
}
