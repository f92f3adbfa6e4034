/*
 * Adapts lighting scenes to recycler rows. createContentViewHolder inflates a scene row and builds
 * its holder, and bindContentViewHolder binds a scene to a holder and records that holder under
 * the scene id. notifySceneChanged uses that record to pass a scene's change mask to the holder
 * last bound to it.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.director.data.LightingScene;
import com.galdetix.lightingandcomfort.R;

import java.util.HashMap;

import roboguice.fragment.RoboFragment;

public class LightingSceneBinding extends DefaultBinding<LightingScene, LightingSceneViewHolder>
{


    private RoboFragment mFragment;

    /**
     * Maps a scene id to the holder last bound for it. Binding replaces an entry and nothing here
     * removes one. An id that was never bound returns null, so notifySceneChanged does nothing for
     * it.
     */
    private HashMap<Integer, LightingSceneViewHolder> mLightingSceneHoldersMap;
	
	final Context mContext;

	public LightingSceneBinding(Context context, RoboFragment fragment)
    {

		super(context);

        this.mContext = context;

        mFragment = fragment;

        this.mLightingSceneHoldersMap = new HashMap<Integer, LightingSceneViewHolder>();
	}

    public void notifySceneChanged(int sceneId, int changeMask)
    {
        LightingSceneViewHolder scenehodler = this.mLightingSceneHoldersMap.get(sceneId);

        if(scenehodler != null){
            scenehodler.notifySceneChanged(changeMask);
        }
    }

	@Override
	public LightingSceneViewHolder bindContentViewHolder(final LightingSceneViewHolder holder, final LightingScene lightingScene)
    {

        holder.bind(lightingScene, mFragment);

        this.mLightingSceneHoldersMap.put(lightingScene.getId(), holder);

        return holder;
	}

	@Override
	public LightingSceneViewHolder createContentViewHolder(ViewGroup parent, int viewType)
    {
		View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_lighting_scene, parent, false);

        // View type -2 still gets a holder, but its row is hidden with GONE and takes no space.
        if(viewType == -2)
        {
            view.setVisibility(View.GONE);
        }

		return new LightingSceneViewHolder(mContext instanceof Activity ? (Activity) mContext : null, view,  mFragment);
	}

}
