/*
 * Loads the heat modes held in the given HashIndex as a list, through LoaderBase's caching, and
 * delivers null when no index was given.
 */
package com.galdetix.lightingandcomfort.data;

import android.content.Context;

import com.galdetix.director.data.HashIndex;
import com.galdetix.director.device.PoolControl;

import java.util.ArrayList;

public class PoolHeatModesLoader extends LoaderBase<ArrayList<PoolControl.HeatMode>>
{
    private PoolControl mPool;
    private HashIndex<Integer, PoolControl.HeatMode> mButtons;

    public PoolHeatModesLoader(Context context, PoolControl pool, HashIndex<Integer, PoolControl.HeatMode> buttons)
    {
        super(context);

        mPool = pool;
        mButtons = buttons;
    }

    @Override
    public ArrayList<PoolControl.HeatMode> loadInBackground()
    {
        ArrayList<PoolControl.HeatMode> sections = null;
        if (mButtons != null)
        {
            // The list comes straight from the index's getList, with no filtering or ordering
            // applied here.
            sections = mButtons.getList();
        }
        return sections;
    }

    @Override
    protected void onReleaseData(ArrayList<PoolControl.HeatMode> data)
    {
    }
}
