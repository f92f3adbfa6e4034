/*
 * Describes a collection of broadcasts that is filled by a retrieval and then read by index or by
 * id. Callers register one kind of listener for completion of a retrieval and another for media
 * updates. The dirty and retrieving flags let a caller tell whether the contents are current or a
 * fetch is still under way.
 */
package com.galdetix.director.broadcast;

import com.galdetix.director.data.Results;

public interface BroadcastCollection {
    public interface OnBroadcastsUpdateListener {
        public void onAllBroadcastsRetrieved(BroadcastCollection broadcasts);
    }

    public interface OnBroadcastsMediaUpdateListener {
        public void onAllBroadcastMediaUpdated(BroadcastCollection broadcasts, int bundleId);
    }

    public void addOnAllBroadcastsRetrievedListener(OnBroadcastsUpdateListener listener);

    public void addOnAllBroadcastsUpdatedListener(OnBroadcastsMediaUpdateListener listener);

    public void flush();

    public Broadcast getBroadcastAt(int i);

    public Broadcast getBroadcastWithId(String bundleId);

    public Results<Broadcast> getBroadcasts();

    public boolean isBroadcastsDirty();

    public boolean isRetrievingBroadcasts();

    /**
     * In the shown implementation, this passes the given room id to each media-update listener as
     * its second argument.
     */
    public void notifyBroadcastMediaUpdated(int roomId);

    public int numBroadcasts();

    public void removeOnAllBroadcastsUpdatedListener(OnBroadcastsMediaUpdateListener listener);

    public boolean retrieveAllBroadcasts(OnBroadcastsUpdateListener listener);
}
