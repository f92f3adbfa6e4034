package com.galdetix.commonui.accessagent;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.galdetix.commonui.dialog.AccessAgentDialog;
import com.galdetix.director.device.AccessAgent;
import com.galdetix.util.Ln;

public class SettingsActivityCommand extends BaseAccessAgentCommand {
    private Fragment frag;
    private boolean alwaysCheckCode = false; // the code always needs to be checked if true
                                 // passed into ctor as 2nd arg.



    // If the app code doesn't want the code passed to the ctor checked, then use this
    public SettingsActivityCommand(Fragment frag, AccessAgent agent) {
        this(frag, agent, false);
    }

    public SettingsActivityCommand(Fragment frag, AccessAgent agent, boolean alwaysCheckCode) {
        super(agent);

        this.frag = frag;
        this.alwaysCheckCode = alwaysCheckCode;
    }

    private void navigateToMoreActivity() {
        // The target is named by explicit package and class, so it resolves only when
        // com.galdetix.app with MoreActivity is installed; otherwise ActivityNotFoundException is
        // thrown.
        frag.getActivity().startActivity(new Intent().setComponent(
                new ComponentName("com.galdetix.app", "com.galdetix.app.activity.MoreActivity")));
    }

    @Override
    public void execute() {
        if (mAgent != null) {
            // alwaysCheckCode forces the keypad even when settings are unlocked; it has no effect
            // without an agent, which always opens settings directly.
            if (!alwaysCheckCode && !mAgent.getSettingsLocked()) {
                navigateToMoreActivity();
            } else {
                // Show the dialog which will require a user-code before triggering the action
                AccessAgentDialog.show(frag.getActivity(), this, mAgent.getHideDigits());
            }
        } else {
            // There is no access agent so just launch the settings activity directly
            navigateToMoreActivity();
        }
    }

    @Override
    public void keypadCanceled() {
        AccessAgentDialog.hide(frag.getActivity());
    }

    @Override
    public void keypadSelectionResult(String result) {
        // The keypad is shown from execute only when mAgent is set, so it is non-null here.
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
        try {
            // A missing target on this path is logged rather than thrown, and the dialog below is
            // still hidden.
            navigateToMoreActivity();
        } catch (ActivityNotFoundException e) {
            Ln.e("Intent failed to trigger " + e);
        }
        AccessAgentDialog.hide(frag.getActivity());
    }

    @Override
    public void onAccessRefused(AccessAgent agent) {
        // Code failed, show warning
        AccessAgentDialog.keypadCodeEntryFailed(frag.getActivity());
    }
}
