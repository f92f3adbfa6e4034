/*
 * Runs the same gate as the home button, checked against the scene-editing lock. execute() opens
 * the editor or shows the keypad. The agent's answer to the entered code either hides the keypad
 * and opens the editor or reports a failed entry.
 */
package com.galdetix.commonui.accessagent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.galdetix.commonui.dialog.AccessAgentDialog;
import com.galdetix.director.device.AccessAgent;
import com.galdetix.util.ActivityId;
import com.galdetix.util.Ln;

/**
 * Opens the lighting scene editor, behind the access code when the agent locks scene editing.
 */
public class LightingScenesEditCommand extends BaseAccessAgentCommand {
    private Fragment frag;

    public LightingScenesEditCommand(AccessAgent agent, Fragment frag) {
        super(agent);
        this.frag = frag;
    }

    private void editScenes() {
        // When no activity handles the editor action, the failure is logged and nothing opens. On
        // a grant, the keypad has already been hidden either way.
        try {
            frag.getActivity().startActivity(new Intent(ActivityId.LIGHTING_EDIT_SCENES_ACTIVITY));
        } catch (ActivityNotFoundException e) {
            Ln.e("Intent failed to trigger " + e);
        }
    }

    @Override
    public void execute() {
        if (mAgent != null && mAgent.getEditLightScenesLocked()) {
            AccessAgentDialog.show(frag.getActivity(), this, mAgent.getHideDigits());
        } else {
            editScenes();
        }
    }

    @Override
    public void keypadCanceled() {
        AccessAgentDialog.hide(frag.getActivity());
    }

    @Override
    public void keypadSelectionResult(String result) {
        // mAgent is non-null here, because the keypad only shows when execute() found an agent.
        mAgent.verifyCode(result, this);
    }

    @Override
    public void keypadErrorAlertStarted() {
    }

    @Override
    public void keypadErrorAlertFinished() {
    }

    @Override
    public void onAccessGranted(AccessAgent agent) {
        AccessAgentDialog.hide(frag.getActivity());
        editScenes();
    }

    @Override
    public void onAccessRefused(AccessAgent agent) {
        AccessAgentDialog.keypadCodeEntryFailed(frag.getActivity());
    }
}
