/*
 * A home-screen button base that follows the project's current room. Its constructor injects the
 * director and navigator through RoboGuice. It attaches one room update listener to the current
 * room and one navigator listener, and each room callback is forwarded to an empty protected hook
 * that subclasses override. Listeners are registered on attach and resume and removed on detach
 * and pause. The room listener's add and remove are posted to the view's queue, while navigator
 * listener changes happen at once. When the navigator reports a new current room, the room
 * listener moves from the old room to the new one.
 */
package com.galdetix.app.component;

import android.content.Context;
import android.util.AttributeSet;

import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.Control4Director;
import com.galdetix.director.data.Room;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class RoomStateHomeButton extends HomeButton implements PauseResumeLifecycleListener
{
    @Inject
    protected Control4Director _director;

    @Inject
    protected Navigator _navigator;

    public RoomStateHomeButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // _director and _navigator stay null until this line runs, so nothing reached from the
        // super constructor may rely on them.
        RoboGuice.getInjector(context).injectMembers(this);
    }

    protected Room getCurrentRoom()
    {
        // Returns null while no project is loaded, so every caller must null-check the result.
        return _director.getProject() != null ? _director.getProject().getCurrentRoom() : null;
    }

    /**
     * A single instance is shared by registerForEvents, unregisterForEvents and
     * onCurrentRoomChanged, so each remove call passes the same object that was added; each
     * callback only forwards to the matching hook below.
     */
    protected final Room.OnRoomUpdateListener _roomUpdateListener = new Room.OnRoomUpdateListener()
    {
    	@Override
        public void onRoomBusyChanged(Room room)
        {
            RoomStateHomeButton.this.onRoomBusyChanged(room);
        }
		
		@Override
        public void onRoomCurrentVolumeChanged(Room room)
        {
            RoomStateHomeButton.this.onRoomCurrentVolumeChanged(room);
        }

		@Override
        public void onRoomMediaInfoChanged(Room room, int deviceCategory)
        {
			RoomStateHomeButton.this.onRoomMediaInfoChanged(room, deviceCategory);
        }

		@Override
        public void onRoomListenChanged(Room room)
        {
			RoomStateHomeButton.this.onRoomListenChanged(room);
        }

		@Override
        public void onRoomWatchChanged(Room room)
        {
			RoomStateHomeButton.this.onRoomWatchChanged(room);
        }

		@Override
        public void onRoomIsDirtyChanged(Room room)
        {
			RoomStateHomeButton.this.onRoomIsDirtyChanged(room);
        }

		@Override
        public void onRoomSecurityChanged(Room room)
        {
			RoomStateHomeButton.this.onRoomSecurityChanged(room);
        }

		@Override
        public void onRoomComfortChanged(Room room)
        {
			RoomStateHomeButton.this.onRoomComfortChanged(room);
        }

		@Override
        public void onRoomMoreChanged(Room room)
        {
			RoomStateHomeButton.this.onRoomMoreChanged(room);
        }

		@Override
        public void onRoomShowCurrentDeviceControls(Room room)
        {
			RoomStateHomeButton.this.onRoomShowCurrentDeviceControls(room);
        }

		@Override
        public void onRoomChanged(Room room)
        {
			RoomStateHomeButton.this.onRoomChanged(room);
        }

		@Override
        public void onRoomCameraChanged(Room room)
        {
			RoomStateHomeButton.this.onRoomCameraChanged(room);
        }

		@Override
        public void onRoomLightsChanged(Room room)
        {
			RoomStateHomeButton.this.onRoomLightsChanged(room);
        }

		@Override
        public void onRoomVolumeInfoChanged(Room room)
        {
			RoomStateHomeButton.this.onRoomVolumeInfoChanged(room);
        }
    };
    
    /**
     * Only onCurrentRoomChanged acts; every other callback here does nothing.
     */
    protected final Navigator.NavigatorListener _navigatorListener = new Navigator.NavigatorListener()
    {

        @Override
        public void onDisableAppExecution(int alertStringId, String logMessage)
        {
        }

        @Override
        public void onReconnectCanceled()
        {
        }

        @Override
        public void onReconnectFinished(boolean isDirectorConnected)
        {
        }

        @Override
        public void onReconnectStarted()
        {
        }

        @Override
        public void onCurrentRoomChanged(Room oldRoom, Room newRoom)
        {
            // oldRoom may be null, in which case there is nothing to detach from.
            if(oldRoom != null)
            {
                oldRoom.removeOnUpdateListener(_roomUpdateListener);
            }
            
            newRoom.addOnUpdateListener(_roomUpdateListener);
        }

        @Override
        public void onDirectorUpdateStarted(String alertTitle)
        {
        }
    };

	/**
	 * The hooks do nothing by default; a subclass overrides just the ones it reacts to, as
	 * WatchButton does for watch and media-info changes.
	 */
	protected void onRoomBusyChanged(Room room) { }
	protected void onRoomCurrentVolumeChanged(Room room) { }
	protected void onRoomMediaInfoChanged(Room room, int deviceCategory) { }
	protected void onRoomListenChanged(Room room) { }
	protected void onRoomWatchChanged(Room room) { }
	protected void onRoomIsDirtyChanged(Room room) { }
	protected void onRoomSecurityChanged(Room room) { }
	protected void onRoomComfortChanged(Room room) { }
	protected void onRoomMoreChanged(Room room) { }
	protected void onRoomShowCurrentDeviceControls(Room room) { }
	protected void onRoomChanged(Room room) { }
	protected void onRoomCameraChanged(Room room) { }
	protected void onRoomLightsChanged(Room room) { }
	protected void onRoomVolumeInfoChanged(Room room) { }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        registerForEvents();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        
        unregisterForEvents();
    }

    /**
     * Pause and resume mirror detach and attach, so room and navigator callbacks stop while the
     * host is paused.
     */
    @Override
    public void onPause()
    {
        unregisterForEvents();
    }

    @Override
    public void onResume()
    {
        registerForEvents();
    }

    protected void registerForEvents()
    {
        // The room is resolved now and captured as final, so the posted runnable acts on the room
        // that was current at call time even if the current room changes before it runs.
        final Room currentRoom = getCurrentRoom();
        if (currentRoom != null)
        {
        	// post defers the room registration to the view's message queue; the navigator
        	// registration below runs immediately.
        	post(new Runnable()
        	{
				@Override
				public void run()
				{
					currentRoom.addOnUpdateListener(_roomUpdateListener);
				}
        	});
        }
        
        _navigator.addNavigatorListener(_navigatorListener);
    }

    protected void unregisterForEvents()
    {
        // As in registerForEvents, the room is fixed before the posted removal runs, so it
        // detaches from the room current at this moment.
        final Room currentRoom = getCurrentRoom();
        if (currentRoom != null)
        {
        	post(new Runnable()
        	{
				@Override
				public void run()
				{
					currentRoom.removeOnUpdateListener(_roomUpdateListener);
				}
        	});
        }
        
        _navigator.removeNavigatorListener(_navigatorListener);
    }
}
