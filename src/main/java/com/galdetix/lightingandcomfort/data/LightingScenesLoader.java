/*
 * Builds the lighting scenes under a root location, grouped into one section per room.
 * loadScenesFromLocation walks the location tree depth first and stops at rooms. Each room becomes
 * a section titled with its name that holds its non-null scenes, and rooms with none are left out.
 * Sections follow the tree's child order.
 */
package com.galdetix.lightingandcomfort.data;

import android.content.Context;

import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.director.data.LightingScene;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Room;

import java.util.ArrayList;
import java.util.List;

public class LightingScenesLoader extends SupportLoaderBase<List<RvSection<LightingScene>>>
{
    private final Location mRoot;

    public LightingScenesLoader(Context context, Location root)
    {
        super(context);
        mRoot = root;
    }

    /** Add all the scenes in a location to a list of sections. */
    private void loadScenesFromLocation(Location location, List<RvSection<LightingScene>> scenesList)
    {
        // A room is a leaf of the walk; its own children are not visited.
        if (location instanceof Room)
        {
            Room room = (Room) location;
            loadScenesFromRoom(room, scenesList);
        }
        else
        {
            int count = location.numChildren();
            for (int i = 0; i < count; i++)
            {
                loadScenesFromLocation(location.childAt(i), scenesList);
            }
        }
    }

    /** Add all the scenes in a room to a list of sections. */
    private void loadScenesFromRoom(Room room, List<RvSection<LightingScene>> scenesList)
    {
        RvSection<LightingScene> scenesSection = new RvSection<LightingScene>(room.getName());
        int numScenes = room.numLightingScenes();
        for (int i = 0; i < numScenes; i++)
        {
            LightingScene scene = room.lightingSceneAt(i);
            if (scene != null)
            {
                scenesSection.add(scene);
            }
        }
        // A room with no scenes, or only null ones, adds no empty section.
        if (scenesSection.size() > 0)
        {
            scenesList.add(scenesSection);
        }
    }

    @Override
    protected void onReleaseData(List<RvSection<LightingScene>> data)
    {
    }

    @Override
    public List<RvSection<LightingScene>> loadInBackground()
    {
        ArrayList<RvSection<LightingScene>> sections = new ArrayList<RvSection<LightingScene>>();
        // A new list is built on each load; if the root is itself a room, the result holds at most
        // one section.
        loadScenesFromLocation(mRoot, sections);

        return sections;
    }
}
