/*
 * Loads the door lock's users on a background thread and wraps each one in a
 * DoorlockUserFocusObject. All users go into one section with an empty title. When requestUsers
 * fails, the result still holds that one section with no items.
 */
package com.galdetix.security.recycler;

import android.content.Context;

import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.director.device.DoorLock;
import com.galdetix.security.data.LoaderBase;

import java.util.ArrayList;
import java.util.List;

public class DoorlockUserRvLoader extends LoaderBase<List<RvSection<DoorlockUserFocusObject>>>
{
    private final DoorLock mDoorlock;

    public DoorlockUserRvLoader(Context context, DoorLock doorlock) {
        super(context);
        mDoorlock = doorlock;
    }

    /**
     * Nothing is released, because the result holds only wrappers around the lock's user objects.
     */
    @Override
    protected void onReleaseData(List<RvSection<DoorlockUserFocusObject>> data) {

    }

    @Override
    public List<RvSection<DoorlockUserFocusObject>> loadInBackground() {
        List<RvSection<DoorlockUserFocusObject>> listToLoad = new ArrayList<>();
        RvSection<DoorlockUserFocusObject> rvSection =
                new RvSection<DoorlockUserFocusObject>("");
        if(mDoorlock.requestUsers()) {
            for(DoorLock.UserInfo user : mDoorlock.getUsers()) {
                rvSection.add(new DoorlockUserFocusObject(user));
            }
        }

        listToLoad.add(rvSection);
        return listToLoad;
    }
}
