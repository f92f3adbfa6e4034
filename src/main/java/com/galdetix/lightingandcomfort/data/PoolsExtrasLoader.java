/*
 * Loads the pool's auxiliary circuit buttons as a single section inside a one-element list. Each
 * load starts a fresh section and fills it with the non-null buttons from the pool's aux circuit
 * index in index order, so an empty index still yields one empty section.
 */
package com.galdetix.lightingandcomfort.data;

import android.content.Context;

import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.director.data.HashIndex;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.PoolControl;

import java.util.ArrayList;
import java.util.List;

public class PoolsExtrasLoader extends SupportLoaderBase<List<RvSection<PoolControl.PoolAuxButton>>>
{
    private final Device.OnDeviceUpdateListener mListener;
    private PoolControl mPool;

    private int mCurrentIndex;

    private RvSection<PoolControl.PoolAuxButton> mExtras;

    public PoolsExtrasLoader(Context context, PoolControl pool, Device.OnDeviceUpdateListener listener)
    {
        super(context);

        mPool = pool;
        mListener = listener;
    }

    private void addExtra(PoolControl.PoolAuxButton button)
    {
        mExtras.add(button);
        mCurrentIndex++;
    }

    private void loadExtras(PoolControl pool)
    {
        final HashIndex<Integer, PoolControl.PoolAuxButton> buttons = pool.getAuxCircuits();
        final int numButtons = buttons.size();
        for (int i = 0; i < numButtons; i++)
        {
            PoolControl.PoolAuxButton button = buttons.elementAt(i);
            // Null entries are skipped, so the section can hold fewer buttons than the index size.
            if (button != null)
            {
                addExtra(button);
            }
        }
    }

    @Override
    protected void onReleaseData(List<RvSection<PoolControl.PoolAuxButton>> data)
    {

    }

    @Override
    public List<RvSection<PoolControl.PoolAuxButton>> loadInBackground()
    {
        mCurrentIndex = 0;
        // A new section is made on each load, so a reload does not append to the section delivered
        // earlier.
        mExtras = new RvSection<PoolControl.PoolAuxButton>();

        loadExtras(mPool);

        List<RvSection<PoolControl.PoolAuxButton>> results = new ArrayList<RvSection<PoolControl.PoolAuxButton>>();
        results.add(mExtras);

        return results;
    }
}
