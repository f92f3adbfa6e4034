/*
 * Navigates back in a BaseNavigationActivity, gated by an access agent's back lock. When the agent
 * locks back navigation, execute shows a keypad dialog. The entered code goes to the agent for
 * verification, with this command as the callback. Only a granted result hides the dialog and
 * navigates.
 */
package com.galdetix.commonui.accessagent;

import android.support.v4.app.Fragment;

import com.galdetix.commonui.activity.BaseNavigationActivity;
import com.galdetix.commonui.dialog.AccessAgentDialog;
import com.galdetix.director.device.AccessAgent;

@SuppressWarnings("unused")
public class C4BackButtonCommand extends BaseAccessAgentCommand {
    private Fragment frag;

    public C4BackButtonCommand(Fragment frag, AccessAgent agent) {
        super(agent);
        this.frag = frag;
    }

    private void goBack() {
        // Posting through runOnUiThread lets this run from any thread. The cast requires the host
        // activity to be a BaseNavigationActivity.
        frag.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((BaseNavigationActivity)frag.getActivity()).onNavBackClicked(true);
            }
        });
    }

    @Override
    public void execute() {
        if (mAgent != null) {
            if (mAgent.getBackLocked()) {
                // Show the dialog which will require a user-code before triggering the action
                AccessAgentDialog.show(frag.getActivity(), this, mAgent.getHideDigits());
            } else {
                goBack();
            }
        } else {
            // There is no access agent so just go back directly
            goBack();
        }
    }

    @Override
    public void keypadCanceled() {
        AccessAgentDialog.hide(frag.getActivity());
    }

    @Override
    public void keypadSelectionResult(String result) {
        // This is reached from the dialog, which execute shows only when an agent exists, so
        // mAgent is set here.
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
        // Code passed, so the command can be executed
        AccessAgentDialog.hide(frag.getActivity());
        goBack();
    }

    @Override
    public void onAccessRefused(AccessAgent agent) {
        // Code failed, show warning
        AccessAgentDialog.keypadCodeEntryFailed(frag.getActivity());
    }
}
