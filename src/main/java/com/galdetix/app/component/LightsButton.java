/*
 * A room-state home button that opens the lighting list, and only while the director is
 * authenticated. It shows itself as selected when the current room's lights are on. The selected
 * state is refreshed when the button registers for events and on every lights-changed callback.
 */
package com.galdetix.app.component;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.galdetix.director.data.Room;
import com.galdetix.util.Analytics;

public class LightsButton extends RoomStateHomeButton
{
    public LightsButton(Context context, AttributeSet attrs)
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

                Analytics.getInstance().logEvent(getContext(), "COP - Lights");

                // CLEAR_TOP brings an existing lighting list activity forward and removes any
                // activities above it instead of stacking another copy.
                Intent intent = new Intent("com.galdetix.lightingandcomfort.LIGHTING_LIST_ACTIVITY");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getContext().startActivity(intent);
            }
        });
    }

    private void updateIcon()
    {
        // View.post runs the check on the UI thread through the view's queue, so setSelected never
        // runs on the thread that delivered the event. With no current room the state stays as it
        // was.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                Room currentRoom = getCurrentRoom();

                if(currentRoom != null)
                {
                    setSelected(currentRoom.isLightsOn());
                }
            }
        });
    }

    @Override
    public void onRoomLightsChanged(Room room)
    {
        updateIcon();
    }

    @Override
    protected void registerForEvents()
    {
        super.registerForEvents();

        updateIcon();
    }
}
