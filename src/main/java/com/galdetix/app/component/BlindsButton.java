/*
 * Home menu button for blinds that opens the blinds screen when the director is authenticated, and
 * shows as selected while any blind in the current room is not fully closed. That selection is
 * refreshed when the view is attached, when it resumes and whenever a blind level change event
 * arrives.
 */
package com.galdetix.app.component;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.squareup.otto.Subscribe;

import com.galdetix.director.data.Room;
import com.galdetix.director.device.blind.BlindDevice;
import com.galdetix.director.device.blind.BlindLevels;
import com.galdetix.util.Analytics;

public class BlindsButton extends EventStateHomeButton
{
    public BlindsButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Clicks are ignored until the director is authenticated; otherwise the click is logged to
        // analytics before the activity starts.
        setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (!_director.isAuthenticated())
                {
                    return;
                }
                Analytics.getInstance().logEvent(getContext(), "COP - Blinds");
                Intent intent = new Intent("com.galdetix.lightingandcomfort.BLINDS_ACTIVITY");
                intent.addFlags(67108864);
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * False with no current room; true at the first blind whose levels are known and not closed,
     * while blinds without levels are skipped.
     */
    private boolean isOpen()
    {
        Room room = getCurrentRoom();
        if (room == null)
        {
            return false;
        }
        int counter = room.numBlindDevices();
        for (int i = 0; i < counter; i++)
        {
            BlindLevels levels = room.blindDeviceAt(i).getLevels();
            if (levels != null && !levels.isClosed())
                return true;
        }
        return false;
    }

    /**
     * post defers the check to the view's message queue, so the selection is always set on the UI
     * thread, even when the event was raised elsewhere.
     */
    private void updateIcon()
    {
        post(new Runnable()
        {
            public void run()
            {
                setSelected(isOpen());
            }
        });
    }

    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        updateIcon();
    }

    /**
     * Any blind level change re-checks the whole room rather than the one device in the event.
     */
    @Subscribe
    public void onBlindLevelChanged(BlindDevice.BlindLevelChangedEvent event)
    {
        updateIcon();
    }

    public void onResume()
    {
        super.onResume();
        updateIcon();
    }
}
