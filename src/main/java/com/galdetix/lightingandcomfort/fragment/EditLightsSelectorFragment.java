/*
 * Shows the light selection step as a list dialog over the activity's dialog lights selection. The
 * positive button reads Next for a new scene and Done otherwise, and it is enabled only while the
 * adapter reports at least one selected light. For a new scene, Next opens the light-levels step.
 * For an existing scene, it applies the adapter's selection map to the activity's lights selection
 * and saves at once. Back reopens room selection.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.EditLightingSceneActivity;
import com.galdetix.lightingandcomfort.adapter.EditLightsSelectorAdapter;
import com.galdetix.lightingandcomfort.data.EditLightsSelection;

public class EditLightsSelectorFragment extends EditSelectorFragmentBase implements EditLightsSelectorAdapter.SelectionCountChangedListener
{
    public static final String TAG = "EditLightsSelectorFragment";
    private EditLightsSelectorAdapter mAdapter;
    
    @Override
    protected void initializeBuilder()
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_locations_selector, null);
        final EditLightingSceneActivity activity = (EditLightingSceneActivity)getActivity();
        final EditLightsSelection selection = activity.getDialogLightsSelection();
    
        final ListView listView = (ListView) view.findViewById(R.id.select_list);
        builder = new C4Dialog.C4DialogBuilder(getActivity(), view);
        builder.setTitle(R.string.lac_select_lights).setMessage(R.string.lac_select_lights_subtitle)
                .setPositiveTitle(activity.currentSceneIsNew() ? R.string.com_next : R.string.com_done)
                .setNegativeTitle(R.string.lac_back);

        super.initializeBuilder();
        
        // The adapter and its count listener are set up only after the base initialization has
        // used the builder.
        mAdapter = new EditLightsSelectorAdapter(activity, selection);
        mAdapter.SetSelectionCountChangedListener(this);
        listView.setAdapter(mAdapter);
    }

    @Override
    public void selectionCountChanged(int numNowSelected)
    {
        // Example: dropping to zero selected lights disables Next or Done, and selecting one light
        // enables it again.
        builder.enableButton(C4Dialog.DIALOG_BUTTON.POSITIVE, numNowSelected > 0);
    }

    @Override
    protected void showNextFragment(FragmentManager manager)
    {
        EditLightingSceneActivity activity = ((EditLightingSceneActivity)getActivity());
        
        if (activity.currentSceneIsNew())
        {
            new EditAdjustLightsDialogFragment().show(manager, EditAdjustLightsDialogFragment.TAG);
        }
        else
        {
            // The map is applied before the save call, so the save sees the updated lights
            // selection.
            activity.getLightsSelection().applyLightsSelectionMap(mAdapter.getLightsSelectionMap());
            activity.onSaveRoomAndLightsClicked();
        }
    }

    @Override
    protected void showPreviousFragment(FragmentManager manager)
    {
        new EditLocationsSelectorFragment().show(manager, EditLocationsSelectorFragment.TAG);
    }
    
}
