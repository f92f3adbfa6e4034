/*
 * One row of the scene list: bind looks up the scene by id through the agent and shows its name,
 * and setSelected switches the row between the default and selected background and text colour.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.View;
import android.widget.TextView;

import com.galdetix.director.data.LightingScene;
import com.galdetix.director.device.AdvLightingSceneAgent;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.util.ArgumentsUtil;

public class EditLightingSceneViewHolder extends LACFocusableViewHolder
{
    final TextView mNameTextView;
    private static final int mListItemDefaultBackground = R.drawable.list_item_edit_scene_selector;
    private static final int mListItemSelectedBackground = R.drawable.list_item_down;
    private static final int mListItemDefaultTextColor = R.color.select_scene_name_text_color_default;
    private static final int mListItemSelectedTextColor = R.color.select_scene_name_text_color_selected;
    private final AdvLightingSceneAgent mAdvLightingSceneAgent;

    public EditLightingSceneViewHolder(AdvLightingSceneAgent advLightingSceneAgent, View itemView)
    {
        super(itemView);

        mAdvLightingSceneAgent = advLightingSceneAgent;
        mNameTextView = (TextView) itemView.findViewById(R.id.name);

        // A new row starts with the default look before it is ever bound.
        setSelected(false);
    }

    @Override
    public void bind(Object... args)
    {
        if (!ArgumentsUtil.verifyArgs(args, Integer.class))
        {
            // When ArgumentsUtil rejects the arguments (a single Integer is expected), the row is
            // left unchanged.
            return;
        }

        Integer sceneId = (Integer) args[0];

        // Lets code that holds only the view get back to this holder.
        itemView.setTag(this);

        LightingScene scene = mAdvLightingSceneAgent.getSceneById(sceneId);

        // An id the agent does not know keeps the previous text, which on a recycled row is the
        // earlier scene's name.
        if (scene != null)
        {
            mNameTextView.setText(scene.getName());
        }

        setParentFocusable(false);
    }

    public void setSelected(boolean selected)
    {
        // Both the background and the text colour switch together, so the two looks never mix.
        if (selected)
        {
            itemView.setBackgroundResource(mListItemSelectedBackground);
            mNameTextView.setTextColor(mNameTextView.getResources().getColor(mListItemSelectedTextColor));
        }
        else
        {
            itemView.setBackgroundResource(mListItemDefaultBackground);
            mNameTextView.setTextColor(mNameTextView.getResources().getColor(mListItemDefaultTextColor));
        }
    }
}
