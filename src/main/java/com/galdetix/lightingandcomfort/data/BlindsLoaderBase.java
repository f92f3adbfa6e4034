/*
 * Builds the blinds list for one location as recycler sections, one section per room that has at
 * least one blind. loadInBackground resets mBlinds and then walks the location tree depth-first
 * from mLocation. Each Room found adds its non-null blind devices to a section titled with the
 * room name, and mBlinds collects those sections.
 */
package com.galdetix.lightingandcomfort.data;

import android.content.Context;

import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.director.data.Building;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.blind.BlindDevice;

import java.util.ArrayList;
import java.util.List;

public class BlindsLoaderBase extends LoaderBase<List<RvSection<BlindDevice>>>{
   
    protected final Location mLocation;
    private final boolean    mShowFloorName;
    protected List<RvSection<BlindDevice>>  mBlinds;
    
    public BlindsLoaderBase(Context context, Location l) {
        super(context);

        mLocation      = l;
        // Computed once from the root location. A Building with two floors gives true; a Floor, a
        // Room or a one-floor Building gives false.
        mShowFloorName = showFloorNames(mLocation);

    }
    
    private static boolean showFloorNames(Location l) {
        // hide floor names if not top level or only 1 floor
        return (l instanceof Building) && (l.numChildren() > 1);
    }
    
    protected String getRoomName(Room room, Location parent) {
        String name = room.getName();
        
        if(mShowFloorName) {
            // The parent is the location that directly holds the room. For example, floor
            // "Upstairs" and room "Den" give "Upstairs - Den".
            name = parent.getName() + " - " + name;
        }
        
        return name;
    }
    
    protected void loadBlindsFromLocation(Location location, Location parent) {
        if(location instanceof Room) {
            loadBlindsFromRoom((Room) location, parent);
        } else {
            // Each non-room location recurses into its children and passes itself as their parent,
            // so each room is titled by the location that encloses it.
            int n = location.numChildren();
            
            for(int i = 0; i < n; ++i) {
                loadBlindsFromLocation(location.childAt(i), location);
            }
        }
    }

    protected void loadBlindsFromRoom(Room room, Location parent) {
        RvSection<BlindDevice> blinds = new RvSection<BlindDevice>(getRoomName(room, parent));

        int n = room.numBlindDevices();

        for(int i = 0; i < n; ++i) {
            BlindDevice light = room.blindDeviceAt(i);

            if(light != null) {
                blinds.add(light);
            }
        }

        // A room with no non-null blinds adds no section, so the result has no empty sections.
        if(blinds.size() > 0) {
            mBlinds.add(blinds);
        }
    }

    @Override
    public List<RvSection<BlindDevice>> loadInBackground() {
        // A fresh list on each load; loadBlindsFromRoom appends to mBlinds, so it must be set
        // before the walk.
        mBlinds = new ArrayList<>();

        // The root is passed as its own parent. If the root is a Room, mShowFloorName is false, so
        // no prefix is added.
        loadBlindsFromLocation(mLocation, mLocation);

        return mBlinds;
    }

    @Override
    protected void onReleaseData(List<RvSection<BlindDevice>> data) {
        // nada to release
    }
}
