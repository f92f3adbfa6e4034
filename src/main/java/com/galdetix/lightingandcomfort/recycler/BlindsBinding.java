/*
 * Connects BlindDevice items to BlindsViewHolder rows in a recycler list. Each new row is inflated
 * from the blinds item layout and given the UUID passed at construction, and binding a row hands
 * it the device.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.content.Context;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.director.device.blind.BlindDevice;
import com.galdetix.lightingandcomfort.R;

import java.util.UUID;

public class BlindsBinding extends DefaultBinding<BlindDevice, BlindsViewHolder>
{
    private static final String TAG = "BlindsBinding";
    private UUID mUUID;

    public BlindsBinding(Context context, UUID uuid)
    {
        super(context);
        mUUID = uuid;
    }

    @Override
    public BlindsViewHolder bindContentViewHolder(BlindsViewHolder viewHolder, BlindDevice blindDevice)
    {
        viewHolder.bind(blindDevice);
        return viewHolder;
    }

    @Override
    public BlindsViewHolder createContentViewHolder(ViewGroup parent, int viewType)
    {
        // Every row gets the same UUID, which BlindsViewHolder compares against the UUID carried
        // by edit-mode change events.
        return new BlindsViewHolder(inflate(R.layout.blinds_list_item, parent), mUUID);
    }
}
