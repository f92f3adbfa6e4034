/*
 * Keeps the identifiers a device screen needs: the device id, an optional device category and an
 * optional room id, filled from intent extras by RoboGuice's @InjectExtra. On creation it logs the
 * extras and makes sure a room id present in the intent is stored. A later intent can switch the
 * room: the id is looked up in the navigator's current project and made the current room.
 */
package com.galdetix.commonui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.galdetix.util.Debug;
import com.galdetix.util.Ln;

import javax.annotation.Nullable;

import roboguice.inject.InjectExtra;

public abstract class DeviceActivity extends NavigationActivity
{
    @Nullable @InjectExtra(value = "com.galdetix.ui.DeviceCategory", optional = true) protected Integer _deviceCategory;
    /**
     * Declared without optional, unlike the two fields around it, so the intent is expected to
     * carry this extra.
     */
    @InjectExtra("com.galdetix.ui.DeviceId") protected int _deviceId;
    @Nullable @InjectExtra(value = "com.galdetix.ui.RoomId", optional = true) protected Integer _roomId;

    @Override
    public int getDeviceId()
    {
        return _deviceId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Debug.logBundle(getIntent().getExtras());
        super.onCreate(savedInstanceState);
        try
        {
            // Only fills a room id that injection left null, so an injected value wins; if the
            // extra exists but is not an int, getIntExtra yields -1, which is stored as is.
            if (getIntent().hasExtra("com.galdetix.ui.RoomId") && _roomId == null)
                _roomId = getIntent().getIntExtra("com.galdetix.ui.RoomId", -1);
        }
        catch (Exception e)
        {
            Ln.e(e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // -1 stands for "no room id", so an intent without the extra keeps the previous _roomId,
        // and that room is applied again below.
        int roomId = intent.getIntExtra("com.galdetix.ui.RoomId", -1);
        if (roomId != -1)
            _roomId = Integer.valueOf(roomId);

        if (_roomId != null)
        {
            Ln.d(new StringBuilder("Room id passed to activity:").append(_roomId).toString());
            Project project = _navigator.getCurrentProject();
            // Nothing changes if there is no project or the id matches no room.
            if (project != null)
            {
                Room room = project.roomWithID(_roomId);
                if (room != null)
                {
                    setCurrentRoom(room);
                }
            }
        }
    }
}
