/*
 * Runs home navigation. execute() either starts the home activity or shows the access-code keypad.
 * The entered code goes to the agent, whose answer either hides the keypad and goes home or marks
 * the entry as failed.
 */
package com.galdetix.commonui.accessagent;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.galdetix.commonui.dialog.AccessAgentDialog;
import com.galdetix.director.device.AccessAgent;

/**
 * The navigation bar's home button: opens the home activity, behind the access code when the
 * agent locks home.
 */
public class C4HomeButtonCommand extends BaseAccessAgentCommand {
    private Fragment frag;

    public C4HomeButtonCommand(Fragment frag, AccessAgent agent) {
        super(agent);
        this.frag = frag;
    }

    private void goHome() {
        Intent intent = new Intent("com.galdetix.app.activity.HOME_ACTIVITY");
        // CLEAR_TOP finishes the activities above an existing home activity instead of stacking a
        // new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        frag.getActivity().startActivity(intent);
    }

    @Override
    public void execute() {
        if (mAgent != null && mAgent.getHomeLocked()) {
            AccessAgentDialog.show(frag.getActivity(), this, mAgent.getHideDigits());
        } else {
            goHome();
        }
    }

    @Override
    public void keypadCanceled() {
        AccessAgentDialog.hide(frag.getActivity());
    }

    @Override
    public void keypadSelectionResult(String result) {
        // Reached only after execute() showed the keypad, which needs a non-null agent.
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
        goHome();
    }

    @Override
    public void onAccessRefused(AccessAgent agent) {
        AccessAgentDialog.keypadCodeEntryFailed(frag.getActivity());
    }
}
