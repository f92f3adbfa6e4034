/*
 * Reuses the TV channel list adapter for radio, changing only the collection it reads so rows come
 * from the room's radio stations library.
 */
package com.galdetix.listenandwatch.ui;

import android.content.Context;
import android.widget.ProgressBar;

import com.galdetix.director.broadcast.BroadcastCollection;
import com.galdetix.director.data.Room;

public class RadioStationsListAdapter extends TVChannelsListAdapter
{
    public RadioStationsListAdapter(Context context, Room room, ProgressBar progressBar)
    {
        super(context, room, progressBar);
    }

    @Override
    protected BroadcastCollection getChannels()
    {
        // All listing behavior is inherited; only the data source differs from the TV adapter.
        return _room.getRadioStationsLibrary();
    }
}
