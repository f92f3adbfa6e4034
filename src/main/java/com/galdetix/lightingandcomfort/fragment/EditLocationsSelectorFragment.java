/*
 * Shows the first step of the edit flow, room selection, as a list dialog over the activity's
 * dialog locations selection. When no rooms are available, it shows a simple no-rooms dialog
 * instead and keeps that builder. Next is enabled only while at least one room is selected, and it
 * resets the activity's dialog lights selection before opening light selection. Back cancels the
 * dialog straight away unless there are dirty edits, in which case it asks for confirmation first.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.EditLightingSceneActivity;
import com.galdetix.lightingandcomfort.adapter.EditLocationsSelectorAdapter;
import com.galdetix.lightingandcomfort.data.EditLightsSelection;
import com.galdetix.lightingandcomfort.data.EditLocationsSelection;

public class EditLocationsSelectorFragment extends EditSelectorFragmentBase implements EditLocationsSelectorAdapter.SelectionCountChangedListener
{
    public static final String TAG = "EditLocationsSelectorFragment";
    private EditLocationsSelectorAdapter mAdapter;

    private boolean isDirty()
    {
        // A new scene with changed ramp levels, or any changed lights or visibility
        // selection, counts as dirty and asks for confirmation before going back.
        EditLightingSceneActivity activity = (EditLightingSceneActivity)getActivity();
        EditLightsSelection lightsSelection = activity.getDialogLightsSelection();
        EditLocationsSelection visibilitySelection = activity.getDialogVisibilitySelection();
        return (activity.currentSceneIsNew() && lightsSelection.isRampLevelsDirty()) 
            || lightsSelection.isDirty()
            || visibilitySelection.isDirty();
    }

    @Override
    protected void initializeBuilder()
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_locations_selector, null);
        final EditLightingSceneActivity activity = (EditLightingSceneActivity)getActivity();
        final EditLocationsSelection selection = activity.getDialogLocationsSelection();

        // With zero rooms, the list, adapter and base initialization are all skipped, so mAdapter
        // stays null.
        if (selection.getRoomsAvailable() == 0)
        {
            // No rooms available
            final C4Dialog.C4SimpleDialogBuilder noRoomBuilder = new C4Dialog.C4SimpleDialogBuilder(activity);
            
            noRoomBuilder.setTitle(R.string.title_no_rooms)
                         .setMessage(R.string.message_no_rooms);
            // The no-rooms dialog is shown right away, and its builder is stored so that the
            // builder field is set on both branches.
            noRoomBuilder.create().show();
            builder = noRoomBuilder;
        }
        else
        {
            builder = new C4Dialog.C4DialogBuilder(getActivity(), view);
            builder.setTitle(R.string.lac_select_rooms).setMessage(R.string.lac_select_rooms_subtitle)
                    .setPositiveTitle(R.string.com_next).setNegativeTitle(R.string.lac_back);

            final ListView listView = (ListView) view.findViewById(R.id.select_list);
            super.initializeBuilder();
            mAdapter = new EditLocationsSelectorAdapter(activity, selection);
            mAdapter.SetSelectionCountChangedListener(this);
            // Applies the starting count at once, so Next starts disabled when the stored
            // selection holds no rooms.
            selectionCountChanged(mAdapter.getNumRoomsSelected());
        
            listView.setAdapter(mAdapter);
        }
    }
    
    @Override
    protected void onBackClicked()
    {
        if (isDirty())
        {
            showConfirmationDialog();
        }
        else
        {
            // There is no earlier step to return to, so a clean back press simply cancels.
            getDialog().cancel();
        }
        
    }

    @Override
    public void selectionCountChanged(int numNowSelected)
    {
        builder.enableButton(C4Dialog.DIALOG_BUTTON.POSITIVE, numNowSelected > 0);
    }

    @Override
    protected void showNextFragment(FragmentManager manager)
    {
        ((EditLightingSceneActivity)getActivity()).resetDialogLightsSelection();
        // The reset happens before this step is shown, so its initializeBuilder reads the reset
        // lights selection.
        new EditLightsSelectorFragment().show(manager, EditLightsSelectorFragment.TAG);
    }

    @Override
    protected void showPreviousFragment(FragmentManager manager)
    {
        // ignore, no other fragments
    }

}
