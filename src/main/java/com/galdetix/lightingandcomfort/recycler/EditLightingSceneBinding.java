/*
 * Binds lighting scene ids to selectable rows and tracks which single row is selected.
 * setSelectedHolder unselects the previous row before selecting the new one, and
 * deselectCurrentHolder clears the selection. So at most one row set through this binding shows
 * the selected look. Rows are inflated from the scene item layout and share the agent given at
 * construction, which they use to look up scene names.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.director.device.AdvLightingSceneAgent;
import com.galdetix.lightingandcomfort.R;

public class EditLightingSceneBinding extends DefaultBinding<Integer, EditLightingSceneViewHolder>
{
    private final AdvLightingSceneAgent mAdvLightingSceneAgent;
    private final Context mContext;

    /**
     * Null while nothing is selected.
     */
    private EditLightingSceneViewHolder mSelectedHolder = null;

    public EditLightingSceneBinding(AdvLightingSceneAgent agent, Context context)
    {
        super(context);
        mAdvLightingSceneAgent = agent;
        mContext = context;
    }

    public void deselectCurrentHolder()
    {
        if (mSelectedHolder != null)
        {
            mSelectedHolder.setSelected(false);
        }
        mSelectedHolder = null;
    }

    public void setSelectedHolder(EditLightingSceneViewHolder holder)
    {
        if (mSelectedHolder != null)
        {
            mSelectedHolder.setSelected(false);
        }

        // Passing null clears the selection just as deselectCurrentHolder does.
        mSelectedHolder = holder;

        if (mSelectedHolder != null)
        {
            mSelectedHolder.setSelected(true);
        }
    }

    @Override
    public EditLightingSceneViewHolder bindContentViewHolder(
            EditLightingSceneViewHolder viewHolder,
            Integer advSceneId)
    {
        viewHolder.bind(advSceneId);
        return viewHolder;
    }

    @Override
    public EditLightingSceneViewHolder createContentViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated without attaching, because the RecyclerView adds the row to the parent itself.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.list_item_select_scene, parent, false);
        return new EditLightingSceneViewHolder(mAdvLightingSceneAgent, itemView);
    }
}
