/*
 * Loads the current room's TV channel collection off the UI thread and posts it on the event bus.
 * In doInBackground, a collection that is null or not dirty is returned at once. Otherwise the
 * task either starts a retrieval or attaches to one already running, then blocks on a one-count
 * latch until the collection's all-retrieved callback releases it. onPostExecute then posts a
 * ChannelsRetrievedEvent carrying whatever was returned, on the UI thread.
 */
package com.galdetix.hospitality.task;

import android.os.AsyncTask;
import android.util.Log;

import com.galdetix.bus.BusProvider;
import com.galdetix.director.broadcast.BroadcastCollection;
import com.galdetix.director.data.Room;
import com.galdetix.hospitality.event.ChannelsRetrievedEvent;

import java.util.concurrent.CountDownLatch;

/**
 * Retrieve the channels of the current room and post them on the bus.
 */
public class ChannelLoadTask extends AsyncTask<Void, Void, BroadcastCollection>
{
    private final Room currentRoom;

    private static final String TAG = ChannelLoadTask.class.getSimpleName();

    /**
     * Count of one: the first onAllBroadcastsRetrieved call releases the waiting background
     * thread, and any later calls have no effect.
     */
    private final CountDownLatch retrieved = new CountDownLatch( 1 );

    /**
     * Passed to the collection both when this task starts a retrieval and when it joins one in
     * progress, so either way completion lands here.
     */
    private final BroadcastCollection.OnBroadcastsUpdateListener listener =
            new BroadcastCollection.OnBroadcastsUpdateListener()
            {
                @Override
                public void onAllBroadcastsRetrieved( BroadcastCollection broadcastCollection )
                {
                    retrieved.countDown();
                }
            };

    public ChannelLoadTask( Room currentRoom )
    {
        this.currentRoom = currentRoom;
    }

    @Override
    protected BroadcastCollection doInBackground( Void... params )
    {
        BroadcastCollection tvChannelsLibrary = currentRoom.getTVChannelsLibrary();

        // Only a dirty collection is refreshed; a clean one is returned as is without waiting.
        if( tvChannelsLibrary != null && tvChannelsLibrary.isBroadcastsDirty() )
        {
            boolean waiting = true;

            // If a retrieval is already running, a second one is not started; the listener is
            // added so this task is released by that run's completion.
            if( !tvChannelsLibrary.isRetrievingBroadcasts() )
            {
                // A false return means no retrieval started and no callback will come, so waiting
                // is turned off to avoid blocking on the latch forever.
                if( !tvChannelsLibrary.retrieveAllBroadcasts( listener ) )
                {
                    Log.e( TAG, "Unable to retrieve channels." );
                    waiting = false;
                }
            }
            else
            {
                tvChannelsLibrary.addOnAllBroadcastsRetrievedListener( listener );
            }

            if( waiting )
            {
                try
                {
                    // No timeout: the background thread stays here until the listener counts down.
                    retrieved.await();
                }
                catch( InterruptedException e )
                {
                    // On interruption the collection is returned anyway, possibly still holding
                    // old data.
                    Log.e( TAG, "Interrupted while waiting for channels" );
                }
            }
        }

        // May be null when the room has no channel library; that null is posted unchanged.
        return tvChannelsLibrary;
    }

    @Override
    protected void onPostExecute( BroadcastCollection result )
    {
        // Runs on the UI thread after doInBackground, so subscribers receive the event there.
        BusProvider.getBus().post( new ChannelsRetrievedEvent( result ) );
    }
}
