/*
 * Fetches a room's radio stations by sending one audio-only GetBroadcastsCommand tagged with this
 * collection under the "collection" metadata key. Callers that arrive while a fetch is pending
 * only add their listener.
 */
package com.galdetix.director.broadcast;

import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetBroadcastsCommand;

/**
 * The radio stations of a room, fetched from the controller on request.
 */
public class RadioStationsCollection extends DirectorBroadcastCollection {

    @Override
    public boolean retrieveAllBroadcasts(OnBroadcastsUpdateListener listener) {
        addOnAllBroadcastsRetrievedListener(listener);
        // A fetch is already pending and the listener was registered above, so no second command
        // is sent.
        if (_isRetrievingBroadcasts) {
            return true;
        }
        GetBroadcastsCommand command = CommandFactory.GetBroadcastsProvider.get();
        command.setLocationID(_roomId);
        command.setAudioOnly(true);
        command.addMetaData("collection", this);
        setIsRetrievingBroadcasts(true);
        boolean sent = _director.sendCommand(command);
        // Clears the pending flag on failure; otherwise every later call would return true without
        // ever sending a request.
        if (!sent) {
            setIsRetrievingBroadcasts(false);
        }
        return sent;
    }
}
