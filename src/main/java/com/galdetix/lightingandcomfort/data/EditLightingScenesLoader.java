/*
 * Loads the ids of the project's named lighting scenes as a single recycler section, sorted by
 * scene name. Scenes with a null name are dropped first. The sort then looks each id up again in
 * the project to compare names. The result holds one section, or is an empty list when no scene
 * has a name.
 */
package com.galdetix.lightingandcomfort.data;

import android.content.Context;

import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.LightingScene;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EditLightingScenesLoader extends SupportLoaderBase<List<RvSection<Integer>>> {
    
    private final DirectorProject mProject;
    
    public EditLightingScenesLoader(Context context, DirectorProject project) {
        super(context);
        
        mProject = project;
    }

    @Override
    public List<RvSection<Integer>> loadInBackground() {
        RvSection<Integer> scenes = new RvSection<Integer>();

        List<LightingScene> lightingScenes = mProject.getLightingScenes().getList();
        
        for(LightingScene lightingScene : lightingScenes) {
            // Unnamed scenes are never listed, so in normal use the comparator's null branches
            // only run if a scene changes or disappears during the sort.
            if(lightingScene.getName() == null) {
                continue;
            } 
            scenes.add(lightingScene.getId());
        }
        
        // Sorts the section's backing list in place by case-insensitive name, so "alpha" comes
        // before "Beta". An id whose scene or name is missing sorts after all named ones and is
        // logged.
        Collections.sort(scenes.getContent(), new Comparator<Integer>() {
            @Override
            public int compare(Integer scene1, Integer scene2) {
                LightingScene light1 = mProject.lightingSceneWithID(scene1);
                LightingScene light2 = mProject.lightingSceneWithID(scene2);
                String name1 = null;
                if (light1 != null){
                    name1 = light1.getName();
                } 
                String name2 = null;
                if (light2 != null){
                    name2 = light2.getName();
                }
                
                if (name1 == null && name2 == null){
                    Ln.i(getClass().toString(), "both scene Ids were undefined during sort comparison: scene1="+scene1+", scene2="+scene2);
                    return 0;
                } else if (name1 == null){
                    Ln.i(getClass().toString(), "Scene ID undefined during sort comparison: scene1="+scene1);
                    return 1;
                } else if(name2 == null){
                    Ln.i(getClass().toString(), "Scene ID undefined during sort comparison: scene2="+scene2);
                    return -1;
                } else {
                    return name1.compareToIgnoreCase(name2);
                }
            }});
        

        List<RvSection<Integer>> sections = new ArrayList<RvSection<Integer>>();
        
        // When no scene is named, the caller gets an empty list rather than an empty section.
        if(scenes.size() > 0) {
            sections.add(scenes);
        }
        
        return sections;
    }

    @Override
    protected void onReleaseData(List<RvSection<Integer>> data) {
        // nada to release
    }
}
