/*
 * A room-state home button for listening that does nothing until the director is authenticated. If
 * the current room has exactly one listen device and it is not a UIButtonProxy, the click opens
 * that device's media activity directly. Otherwise it logs the analytics event and opens the
 * listen list with category 4 and this class's name. The selected state follows the room's
 * isListening(). It is refreshed on registration and on every listen or media-info change.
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

public class ListenButton extends RoomStateHomeButton
{
    public ListenButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!_director.isAuthenticated())
                {
                    return;
                }

                Room currentRoom = getCurrentRoom();

                // A room with two listen devices, or with one that is a UIButtonProxy, goes to the
                // list instead. The direct launch returns before the analytics event is logged.
                if(currentRoom != null && currentRoom.numListenDevices() == 1)
                {
                    Device listenDevice = currentRoom.listenDeviceAt(0);
                    if(!(listenDevice instanceof UIButtonProxy))
                    {
                        MediaActivityHelper.launchActivityForDevice(
                                getContext(),
                                listenDevice,
                                _director,
                                currentRoom,
                                4
                        );
                        return;
                    }
                }

                Analytics.getInstance().logEvent(getContext(), "COP - Listen");

                Intent intent = new Intent("com.galdetix.listenandwatch.LISTEN_LIST_ACTIVITY");
                intent.putExtra("com.galdetix.ui.DeviceCategory", 4);
                // getClass() gives the runtime class, so a subclass passes its own name.
                intent.putExtra("className", getClass().getName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getContext().startActivity(intent);

            }
        });
    }

    private void updateIcon()
    {
        // Posted so that setSelected runs on the UI thread; with no current room the state stays
        // as it was.
        post(new Runnable()
        {
            @Override
            public void run()
            {

                Room currentRoom = getCurrentRoom();

                if(currentRoom != null)
                {
                    setSelected(currentRoom.isListening());
                }
            }
        });
    }

    @Override
    protected void onRoomListenChanged(Room room)
    {
        updateIcon();
    }

    @Override
    protected void onRoomMediaInfoChanged(Room room, int changed)
    {
        // Every media-info change triggers a refresh, whatever the changed value holds.
        updateIcon();
    }

    @Override
    protected void registerForEvents()
    {
        super.registerForEvents();

        updateIcon();
    }
}
