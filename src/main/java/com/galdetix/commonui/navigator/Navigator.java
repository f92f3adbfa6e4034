/*
 * Holds the app-wide navigation state as an injected singleton: it reads the project and databases
 * from the Director, tracks the chosen room and building, and notifies its listeners. startup
 * registers for the controller-update broadcast; shutdown undoes that and cancels any reconnect. A
 * reconnect runs on its own thread, and _reconnectThread, guarded by the object's monitor, marks
 * the one attempt that may report back; cancelReconnect relies on that to silence stale attempts.
 * Room changes and reconnect starts are reported on the caller's thread, and a reconnect finishes
 * on the main thread.
 */
package com.galdetix.commonui.navigator;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galdetix.director.Control4;
import com.galdetix.director.Director;
import com.galdetix.director.data.Building;
import com.galdetix.director.data.Floor;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.galdetix.director.data.Site;
import com.galdetix.factory.BroadcastFactory;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.Ln;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where the user is in the app: the project of the connected director, the room entered, the
 * building chosen; it reconnects to the last system in the background, tells its listeners about
 * room changes, reconnects, controller updates and a disabled app, and counts the app's visible
 * activities.
 */
@Singleton
public class Navigator
{
    private static final String TAG = "Navigator";

    public interface NavigatorListener
    {
        void onCurrentRoomChanged(Room oldRoom, Room newRoom);

        void onReconnectStarted();

        void onReconnectFinished(boolean connected);

        void onReconnectCanceled();

        void onDirectorUpdateStarted(String updateVersion);

        void onDisableAppExecution(int disabledCode, String message);
    }

    @Inject private Director _director;
    @Inject private Application _context;
    @Inject private PreferenceService _preferences;

    /**
     * A copy-on-write list lets callbacks add or remove listeners while a notification loop is
     * running, and lets other threads iterate it without locking.
     */
    private final List<NavigatorListener> _listeners = new CopyOnWriteArrayList<NavigatorListener>();
    private Building _currentBuilding;
    /**
     * Non-null from the start of an attempt until its finish is posted back or it is cancelled; it
     * is read and written only under the monitor.
     */
    private Thread _reconnectThread;
    /**
     * Volatile because the reconnect thread reads it while disableAppExecution sets it on another
     * thread.
     */
    private volatile boolean _isDisablingAppExecution = false;
    private int _activeActivities = 0;
    /**
     * Keeps startup and shutdown from registering or unregistering the receiver twice.
     */
    private boolean _started = false;

    private final BroadcastReceiver _updateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            for (NavigatorListener listener : _listeners)
            {
                // Each listener gets the version named in the broadcast's update_version extra.
                listener.onDirectorUpdateStarted(intent.getStringExtra("update_version"));
            }
        }
    };

    /**
     * Starts telling the listeners when the controller starts updating itself.
     */
    public synchronized void startup()
    {
        if (!_started)
        {
            _context.registerReceiver(_updateReceiver, new IntentFilter(BroadcastFactory.DIRECTOR_UPDATE_STARTED));
            _started = true;
        }
    }

    public synchronized void shutdown()
    {
        if (_started)
        {
            _context.unregisterReceiver(_updateReceiver);
            _started = false;
        }
        // Shutdown also stops any running reconnect, whether or not startup ran.
        cancelReconnect();
    }

    public void addNavigatorListener(NavigatorListener listener)
    {
        if (listener != null && !_listeners.contains(listener))
        {
            _listeners.add(listener);
        }
    }

    public void removeNavigatorListener(NavigatorListener listener)
    {
        _listeners.remove(listener);
    }

    // The app's activities

    public synchronized void activityResumed()
    {
        _activeActivities++;
    }

    public synchronized void activityPaused()
    {
        // Clamped so an extra pause never drives the count below zero; one resume after it then
        // reads as active.
        _activeActivities = Math.max(0, _activeActivities - 1);
    }

    public synchronized boolean hasActiveActivity()
    {
        return _activeActivities > 0;
    }

    // Where the user is

    public Director getDirector()
    {
        return _director;
    }

    public Project getCurrentProject()
    {
        return _director.getProject();
    }

    public SQLiteDatabase getCurrentProjectDatabase()
    {
        return _director.getProjectDatabase();
    }

    public SQLiteDatabase getCurrentMediaDatabase()
    {
        return _director.getMediaDatabase();
    }

    /**
     * Until a room is chosen, the first ask enters the project's default room.
     */
    public Room getCurrentRoom()
    {
        Project project = getCurrentProject();
        // A room id of -1 means no room is chosen. Nothing is entered while the project is loading
        // or has no rooms, and the check repeats on later calls.
        if (project != null && project.getCurrentRoomId() == -1 && !project.isLoading() && project.numRooms() > 0)
        {
            enterRoom(project.getDefaultRoom(true), null);
        }
        return project != null ? project.getCurrentRoom() : null;
    }

    /**
     * Makes the room the current one and fetches its state; the listener follows it from the room
     * left, and the navigator's listeners hear of the change.
     */
    public void enterRoom(Room room, Room.OnRoomUpdateListener listener)
    {
        Project project = getCurrentProject();
        if (project == null || room == null)
        {
            return;
        }
        Room oldRoom = project.getCurrentRoom();
        // The listener is taken off the room being left before it joins the new one, so it is not
        // left on the old room.
        if (oldRoom != null && listener != null)
        {
            oldRoom.removeOnUpdateListener(listener);
        }
        project.setCurrentRoomId(room.getId());
        // Clearing the chosen building makes getCurrentBuilding follow the new room again.
        _currentBuilding = null;
        if (!room.isRegisteredForEvents())
        {
            // Event registration happens once per room; entering a room again skips it.
            room.registerForEvents();
        }
        room.getUpdatedInfo();
        if (listener != null)
        {
            room.addOnUpdateListener(listener);
        }
        for (NavigatorListener navigatorListener : _listeners)
        {
            // oldRoom may be null, and it equals room when the same room is entered again.
            navigatorListener.onCurrentRoomChanged(oldRoom, room);
        }
    }

    public Floor getCurrentFloor()
    {
        Project project = getCurrentProject();
        Room room = getCurrentRoom();
        return project != null && room != null ? project.floorWithID(room.getParentID()) : null;
    }

    /**
     * The building the user chose, else the current room's.
     */
    public Building getCurrentBuilding()
    {
        Project project = getCurrentProject();
        Floor floor = getCurrentFloor();
        // When the floor or project is missing, the result is the chosen building, which may be
        // null.
        if (_currentBuilding != null || project == null || floor == null)
        {
            return _currentBuilding;
        }
        return project.buildingWithID(floor.getParentID());
    }

    public void setCurrentBuilding(Building building)
    {
        _currentBuilding = building;
    }

    public Site getCurrentSite()
    {
        Project project = getCurrentProject();
        Building building = getCurrentBuilding();
        return project != null && building != null ? project.siteWithID(building.getParentID()) : null;
    }

    // Connecting

    /**
     * The welcome screen shows while there is no system to connect to.
     */
    public boolean displayWelcome()
    {
        // Both conditions must hold: a connected director, or one that has an earlier system to
        // connect to, hides the welcome screen.
        return !_director.isConnected() && !_director.isPreviousToConnectTo();
    }

    /**
     * Opens the video that introduces the app.
     */
    public void directToWelcomeVideo()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Control4.GetIntroVideoURLWebService));
        // The intent starts from the application context, which has no task of its own, so the
        // new-task flag is required.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(intent);
    }

    public synchronized boolean isReconnecting()
    {
        return _reconnectThread != null;
    }

    /**
     * Connects to the last system in the background; a failure goes to the screen that explains
     * it (ReconnectExceptionHandler).
     */
    public synchronized void reconnect()
    {
        // Only one attempt runs at a time; a second call while one is running does nothing and
        // notifies no one.
        if (_reconnectThread != null)
        {
            return;
        }
        for (NavigatorListener listener : _listeners)
        {
            // Listeners hear of the start on the calling thread, before the worker is started.
            listener.onReconnectStarted();
        }
        _reconnectThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean connected = false;
                try
                {
                    // Any status other than CONNECTED counts as not connected, but only an
                    // exception reaches the error screen.
                    connected = _director.connectToPrevious() == Director.ConnectStatusCode.CONNECTED;
                }
                catch (Exception e)
                {
                    Ln.w(TAG, "Reconnect failed: " + e);
                    boolean current;
                    synchronized (Navigator.this)
                    {
                        // Checked under the monitor, so an attempt that was cancelled or replaced
                        // shows no error.
                        current = _reconnectThread == Thread.currentThread();
                    }
                    // No error screen is shown either while disableAppExecution is running.
                    if (current && !_isDisablingAppExecution)
                    {
                        new ReconnectExceptionHandler(_context).handleException(
                                _preferences.getLastSystemConnection(_context.getContentResolver()), e);
                    }
                }
                final boolean finished = connected;
                final Thread attempt = Thread.currentThread();
                // Ends on the main thread, as the listeners expect, after the attempt's own
                // disconnect notices: they find it still running and start no other attempt.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (Navigator.this)
                        {
                            // A cancelled attempt, or one replaced by a newer reconnect, reports
                            // nothing to the listeners.
                            if (_reconnectThread != attempt)
                            {
                                return;
                            }
                            _reconnectThread = null;
                        }
                        for (NavigatorListener listener : _listeners)
                        {
                            listener.onReconnectFinished(finished);
                        }
                    }
                });
            }
        }, "navigator-reconnect");
        _reconnectThread.start();
    }

    public void cancelReconnect()
    {
        Thread thread;
        synchronized (this)
        {
            thread = _reconnectThread;
            // The field is cleared under the lock, but the interrupt and the callbacks run outside
            // it.
            _reconnectThread = null;
        }
        if (thread != null)
        {
            thread.interrupt();
            // Listeners hear of a cancel only when an attempt was actually running.
            for (NavigatorListener listener : _listeners)
            {
                listener.onReconnectCanceled();
            }
        }
    }

    /**
     * Stops the app talking to the director (the director has disabled this app) and tells the
     * listeners, which show why.
     */
    public void disableAppExecution(int disabledCode, String message)
    {
        // Set first so that a reconnect thread failing during the disconnect below shows no error
        // screen.
        _isDisablingAppExecution = true;
        try
        {
            cancelReconnect();
            if (_director.isConnected() || _director.isConnecting())
            {
                _director.disconnect();
            }
            for (NavigatorListener listener : _listeners)
            {
                listener.onDisableAppExecution(disabledCode, message);
            }
        }
        finally
        {
            // Reset in finally, so the flag clears even if a listener throws.
            _isDisablingAppExecution = false;
        }
    }

    public boolean isDisablingAppExecution()
    {
        return _isDisablingAppExecution;
    }
}
