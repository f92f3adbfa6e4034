/*
 * Dialog step in the scene editor where the user types the scene name, with Back and Next buttons
 * built on C4DialogBuilder. The input starts from mEditableCurrentSceneNameTxt's text when set,
 * otherwise empty. Each edit is checked against both scene agents, and Next is enabled only for a
 * non-empty, unused name. Moving forward stores the name in the activity, resets its visibility
 * selection and opens the room visibility dialog; moving back opens the adjust-lights dialog.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.BasicLightingSceneAgent;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.EditLightingSceneActivity;

public class EditSceneNameDialogFragment extends EditSelectorFragmentBase
{
    public final static String TAG = "EditSceneNameDialogFragment";

    private EditText mSceneNameEditText = null;
    private TextView mSceneNameErrorText = null;
    private EditText mEditableCurrentSceneNameTxt = null;

    @Override
    protected void initializeBuilder()
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View body = inflater.inflate(R.layout.fragment_edit_scene_name_dialog, null);

        builder = new C4Dialog.C4DialogBuilder(getActivity(), body);

        builder.setTitle(R.string.lac_name)
                .setNegativeTitle(R.string.lac_back)
                .setPositiveTitle(R.string.com_next);

        // The builder and its titles are set before the base class setup runs.
        super.initializeBuilder();

        mSceneNameEditText = (EditText) body.findViewById(R.id.sceneNameEditText);
        String sceneNameString = mEditableCurrentSceneNameTxt != null ? mEditableCurrentSceneNameTxt.getText().toString() : "";
        mSceneNameEditText.setText(sceneNameString);
        // The watcher is attached after setText, so the prefilled text is not validated until the
        // user edits it.
        mSceneNameEditText.addTextChangedListener(mNameChangedWatcher);

        mSceneNameErrorText = (TextView) body.findViewById(R.id.sceneNameErrorStatusTxt);

    }

    @Override
    protected void showNextFragment(FragmentManager fragmentManager)
    {
        String enteredName = mSceneNameEditText.getText().toString();
        EditLightingSceneActivity editLightingSceneActivity = (EditLightingSceneActivity) getActivity();

        editLightingSceneActivity.setEditSceneName(enteredName);
        editLightingSceneActivity.resetDialogVisibilitySelection();

        EditRoomVisibilityDialogFragment dialogFragment = new EditRoomVisibilityDialogFragment();
        dialogFragment.show(fragmentManager, "EditRoomVisibilityDialogFragment");
    }

    @Override
    protected void showPreviousFragment(FragmentManager fragmentManager)
    {
        EditAdjustLightsDialogFragment dialogFragment = new EditAdjustLightsDialogFragment();
        dialogFragment.show(fragmentManager, "EditAdjustLightsDialogFragment");
    }

    private TextWatcher mNameChangedWatcher = new TextWatcher()
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s)
        {
            // verifyInput writes any error message itself; this branch only clears the message for
            // a valid name.
            boolean isSceneNameValid = verifyInput( s.toString() );

            if (isSceneNameValid)
                mSceneNameErrorText.setText("");

            // The extra length check matters because verifyInput reports an empty name only when
            // one of the scene agents exists.
            builder.enableButton(C4Dialog.DIALOG_BUTTON.POSITIVE, isSceneNameValid && (s.toString().length() > 0));
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };

    /**
     * Checks the advanced agent first and consults the basic agent only while the name still
     * passes, so the message reflects the first failure. Unlike isSceneNameUnique in the start
     * fragment, the current scene's own name gets no exception. Example: "Reading" held only by
     * the basic agent passes the advanced check, then fails the basic one with the already-exists
     * message.
     */
    private boolean verifyInput(String sceneName)
    {
        DirectorProject project = ((EditLightingSceneActivity)getActivity()).getProject();
        BasicLightingSceneAgent advSceneAgent = project.getAdvLightingSceneAgent();
        boolean result = true;

        if ( advSceneAgent != null )
        {
            if ( advSceneAgent.getSceneByName(sceneName) != null)
            {
                mSceneNameErrorText.setText(getResources().getString(R.string.lac_edit_scene_name_already_exists, sceneName));
                result = false;
            }
            else if (sceneName.length() == 0)
            {
                mSceneNameErrorText.setText(R.string.lac_edit_scene_name_wrong_size);
                result = false;
            }
        }

        if (result == true)
        {
            BasicLightingSceneAgent sceneAgent = project.getBasicLightingSceneAgent();
            if (sceneAgent != null)
            {
                if ( sceneAgent.getSceneByName(sceneName) != null )
                {
                    mSceneNameErrorText.setText(getResources().getString(R.string.lac_edit_scene_name_already_exists,sceneName));
                    result = false;
                }
                else if (sceneName.length() == 0)
                {
                    mSceneNameErrorText.setText(R.string.lac_edit_scene_name_wrong_size);
                    result = false;
                }
            }
        }

        return result;
    }
}
