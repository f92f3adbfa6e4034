/*
 * Shows the room visibility step, either as the last step of the room-and-lights flow or on its
 * own, as chosen by the constructor flag, which defaults to true. The activity first derives its
 * dialog visibility selection from the room selection, and the list edits that copy. Next copies
 * the selected room ids into the activity's visibility selection, then either adds a new scene or,
 * in the room-and-lights flow, saves rooms and lights. After that it refreshes the lights list's
 * saving state and dismisses the dialog. When the step stands alone, Back asks for confirmation
 * before a dirty selection is discarded, and confirming undoes its changes.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.EditLightingSceneActivity;
import com.galdetix.lightingandcomfort.adapter.EditLocationsSelectorAdapter;
import com.galdetix.lightingandcomfort.data.EditLocationsSelection;

public class EditRoomVisibilityDialogFragment extends EditSelectorFragmentBase implements EditLocationsSelectorAdapter.SelectionCountChangedListener
{
    public static final String TAG = "EditRoomVisibilityDialogFragment";

    /**
     * True shows Back and uses the base back handling. False shows Cancel and asks for
     * confirmation before cancelling a dirty selection.
     */
    private boolean mRoomAndLights = true;

    public EditRoomVisibilityDialogFragment()
    {
        this(true);
    }

    public EditRoomVisibilityDialogFragment(boolean showRoomName)
    {
        mRoomAndLights = showRoomName;
    }
    
    private EditLocationsSelection mVisibilitySelection;

    private EditLocationsSelectorAdapter mAdapter;

    @Override
    protected void initializeBuilder()
    {
        final EditLightingSceneActivity activity = (EditLightingSceneActivity)getActivity();
        // This must run before getDialogVisibilitySelection, so the list shows the visibility
        // derived from the current room selection.
        activity.setDialogVisibilitySelectionByRoomSelection();
        
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_locations_selector, null);
        mVisibilitySelection = activity.getDialogVisibilitySelection();

        builder = new C4Dialog.C4DialogBuilder(getActivity(), view);
        builder.setTitle(R.string.lac_room_visibility).setMessage(R.string.lac_select_room_visibility_subtitle)
                .setNegativeTitle(mRoomAndLights ? R.string.lac_back : R.string.com_cancel).setPositiveTitle(R.string.com_next);

        super.initializeBuilder();

        if (mVisibilitySelection != null)
        {
            mAdapter = new EditLocationsSelectorAdapter(activity, mVisibilitySelection);
            mAdapter.SetSelectionCountChangedListener(this);

            final ListView listView = (ListView) view.findViewById(R.id.select_list);
            listView.setAdapter(mAdapter);
        }
    }
    
    @Override
    protected void onBackClicked()
    {
        if (mRoomAndLights)
        {
            super.onBackClicked();
        }
        else
        {
            if (mVisibilitySelection.isDirty())
            {
                showConfirmationDialog();
            }
            else
            {
                getDialog().cancel();
            }
        }
    }
    
    @Override
    protected void onNextClicked()
    {
        final EditLightingSceneActivity activity = (EditLightingSceneActivity)getActivity();
        activity.getVisibilitySelection().applyLocationsSelectionMap(mVisibilitySelection.getSelectedRoomIds());
        // A new scene is added whatever the flag says. An existing scene is saved here only in the
        // room-and-lights flow, and when the step stands alone only the visibility selection is
        // updated.
        if (activity.currentSceneIsNew())
        {
            activity.onAddSceneSaveClicked();
        }
        else if(mRoomAndLights)
        {
            activity.onSaveRoomAndLightsClicked();
        }
        if (mVisibilitySelection != null)
        {
            activity.getLightsListFragment().refreshSavingState();
        }
        getDialog().dismiss();
    }
    
    @Override
    public void onYes()
    {
        if (mVisibilitySelection != null)
        {
            // The edits are undone before the base onYes runs, so the discarded changes are
            // reverted first.
            mVisibilitySelection.undoChanges();
        }
        super.onYes();
    }

    @Override
    public void selectionCountChanged(int numNowSelected)
    {
        builder.enableButton(C4Dialog.DIALOG_BUTTON.POSITIVE, numNowSelected > 0);
    }

    @Override
    protected void showNextFragment(FragmentManager manager)
    {
    }

    @Override
    protected void showPreviousFragment(FragmentManager manager)
    {
        // Only a new scene has an earlier step here, the name step. For an existing scene, nothing
        // is opened.
        if(((EditLightingSceneActivity)getActivity()).currentSceneIsNew())
        {
            new EditSceneNameDialogFragment().show(manager, "EditSceneNameDialogFragment");
        }
    }

}
