/*
 * Loads the door lock history off the main thread and returns it as a list that holds exactly one
 * untitled section, with one row object per history entry.
 */
package com.galdetix.security.recycler;

import android.content.Context;

import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.director.device.DoorLock;
import com.galdetix.security.data.LoaderBase;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Loader that requests the door lock history and returns it as a single section
 */
public class DoorlockHistoryRvLoader extends LoaderBase<List<RvSection<DoorlockHistoryFocusObject>>> {
    private final DoorLock mDoorlock;
    public DoorlockHistoryRvLoader(Context context, DoorLock mDoorlock) {
        super(context);
        this.mDoorlock = mDoorlock;

    }
    @Override
    public List<RvSection<DoorlockHistoryFocusObject>> loadInBackground() {
        List<RvSection<DoorlockHistoryFocusObject>> data = new ArrayList<RvSection<DoorlockHistoryFocusObject>>();
        RvSection<DoorlockHistoryFocusObject> section = new RvSection<>("");
        // When the request returns false the section stays empty but is still added, so the result
        // always has one section.
        if (mDoorlock.requestHistory()) {
            List<DoorLock.HistoryInfo> history = mDoorlock.getHistory();
            for (DoorLock.HistoryInfo info : history) {
                section.add(new DoorlockHistoryFocusObject(info));
            }
        }
        data.add(section);
        return data;
    }

    /**
     * The data holds no resources, so nothing is released.
     */
    @Override
    protected void onReleaseData(List<RvSection<DoorlockHistoryFocusObject>> data) {
    }
}
