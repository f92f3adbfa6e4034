/*
 * A room-state button that is selected while the current room is watching. A click opens a single
 * watch device's controls directly when that device is not a UI Button. Otherwise it opens the
 * watch list with device category 5. It overrides the watch and media-info hooks and
 * registerForEvents so each refreshes the selection through a posted update.
 */
package com.galdetix.app.component;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.UIButtonProxy;
import com.galdetix.listenandwatch.util.MediaActivityHelper;
import com.galdetix.util.Analytics;

public class WatchButton extends RoomStateHomeButton
{
    public WatchButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (!_director.isAuthenticated())
                {
                    return;
                }
                Room currentRoom = getCurrentRoom();
                // Example: a room with exactly one watch device that is not a UIButtonProxy
                // launches that device directly, without the analytics event. No room, zero or
                // several devices, or a single UIButtonProxy all fall through to the list.
                if(currentRoom != null && currentRoom.numWatchDevices() == 1)
                {
                    Device watchDevice = currentRoom.watchDeviceAt(0);
                    if(!(watchDevice instanceof UIButtonProxy))
                    {
                        // A single watch device that is not a UI Button opens its own controls directly
                        MediaActivityHelper.launchActivityForDevice(getContext(), watchDevice, _director, currentRoom, 5);
                        return;
                    }
                }
                Analytics.getInstance().logEvent(getContext(), "COP - Watch");
                Intent launchIntent = new Intent("com.galdetix.listenandwatch.WATCH_LIST_ACTIVITY");
                // Uses the same category value as the direct launch. className carries this
                // object's runtime class name, which is a subclass name when subclassed.
                launchIntent.putExtra("com.galdetix.ui.DeviceCategory", 5);
                launchIntent.putExtra("className", getClass().getName());
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getContext().startActivity(launchIntent);
            }
        });
    }

    /**
     * Any media-info change refreshes the icon; deviceCategory is not inspected.
     */
    @Override
    public void onRoomMediaInfoChanged(Room room, int deviceCategory)
    {
        updateIcon();
    }

    @Override
    public void onRoomWatchChanged(Room room)
    {
        updateIcon();
    }

    @Override
    protected void registerForEvents()
    {
        super.registerForEvents();

        // Refreshing on every registration lets the selection catch up with changes missed while
        // unregistered.
        updateIcon();
    }

    private void updateIcon()
    {
        // The posted read runs after the room-listener registration that super.registerForEvents
        // posted first, since the view's queue runs runnables in order.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                Room room = getCurrentRoom();
                // Without a current room, the selection is left as it was.
                if(room != null)
                {
                    setSelected(room.isWatching());
                }
            }
        });
    }
}
