/*
 * Shows the light-levels step of the scene editing dialogs. It lists the lights chosen in the
 * activity's dialog lights selection, grouped by a room indexer, and has learn and preview buttons
 * that pass the activity's project to the list adapter. Next leads to the scene name step for a
 * new scene and to room visibility otherwise, while Back returns to light selection. When the
 * activity has no dialog selection, the adapter stays null, and both button handlers check for
 * that.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.app.FragmentManager;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.commonui.component.PinnedHeaderListView;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.EditLightingSceneActivity;
import com.galdetix.lightingandcomfort.adapter.EditAdjustLightsListAdapter;
import com.galdetix.lightingandcomfort.data.EditLightsSelection;
import com.galdetix.lightingandcomfort.widget.RoomIndexer;

import java.util.ArrayList;
import java.util.List;

public class EditAdjustLightsDialogFragment extends EditSelectorFragmentBase
{
    public static final String TAG = "EditAdjustLightsDialogFragment";

    private EditAdjustLightsListAdapter mAdapter;

    @Override
    protected void initializeBuilder()
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_scene_adjust_lights_dialog, null);
        builder = new C4Dialog.C4DialogBuilder(getActivity(), view);
        builder.setTitle(R.string.lac_light_levels)
                .setMessage(R.string.lac_light_levels_prompt)
                .setPositiveTitle(R.string.com_next).setNegativeTitle(R.string.lac_back);
        
        view.findViewById(R.id.learn_button).setOnClickListener(mLearnClickListener);
        view.findViewById(R.id.preview_button).setOnClickListener(mPreviewClickListener);

        final EditLightingSceneActivity activity = (EditLightingSceneActivity)getActivity();
        final EditLightsSelection selection = activity.getDialogLightsSelection();
        // Without a selection, no list data or adapter is set up, so mAdapter stays null and the
        // learn and preview buttons do nothing.
        if (selection != null)
        {
            List<Integer> itemIds = selection.getSelectedLightsOrdered();
            List<Integer> lightIds = new ArrayList<Integer>();

            // Builds a new list from the ordered selection ids, keeping their order, to use as the
            // adapter's rows.
            for (int id : itemIds)
            {
                lightIds.add(id);
            }
            
            // The same indexer groups the adapter's rows by room for the pinned headers.
            RoomIndexer roomIndexer = selection.getRoomIndexerForSelectedLights();

            PinnedHeaderListView listView = (PinnedHeaderListView) view.findViewById(R.id.lights_list);
            mAdapter = new EditAdjustLightsListAdapter(getActivity(), roomIndexer, false, activity.getDialogLightsSelection());
            mAdapter.setData(lightIds);
            listView.setAdapter(mAdapter);
        }

        // The base initialization runs only after the builder field has been created and
        // configured here.
        super.initializeBuilder();
    }
    
    @Override
    protected void showNextFragment(FragmentManager manager)
    {
        EditLightingSceneActivity activity = ((EditLightingSceneActivity)getActivity());
        
        // A new scene goes on to the name step, and an existing scene goes straight to room
        // visibility.
        if (activity.currentSceneIsNew())
        {
            new EditSceneNameDialogFragment().show(manager, "EditSceneNameDialogFragment");
        }
        else
        {
            new EditRoomVisibilityDialogFragment().show(manager, EditRoomVisibilityDialogFragment.TAG);
        }
    }

    @Override
    protected void showPreviousFragment(FragmentManager manager)
    {
        new EditLightsSelectorFragment().show(manager, EditLightsSelectorFragment.TAG);
    }
    
    private View.OnClickListener mLearnClickListener = new View.OnClickListener()
    {
        @Override
        public  void onClick(View v)
        {
            DirectorProject project = ((EditLightingSceneActivity)getActivity()).getProject();

            if (mAdapter == null)
            {
                return;
            }
            // After learning, the rows are redrawn and the dialog builder is invalidated, so both
            // show the learned levels.
            mAdapter.learnLightLevels(project);
            mAdapter.notifyDataSetChanged();
            builder.invalidate();
        }
    };

    private View.OnClickListener mPreviewClickListener = new View.OnClickListener()
    {
        @Override
        public  void onClick(View v)
        {
            DirectorProject project = ((EditLightingSceneActivity)getActivity()).getProject();
            if (mAdapter == null)
            {
                return;
            }
            mAdapter.previewLightLevels(project);
        }
    };

}
