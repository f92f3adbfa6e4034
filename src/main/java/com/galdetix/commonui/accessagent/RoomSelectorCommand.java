package com.galdetix.commonui.accessagent;

import android.support.v4.app.Fragment;

import com.galdetix.commonui.dialog.AccessAgentDialog;
import com.galdetix.commonui.fragment.RoomSelectorFragment;
import com.galdetix.director.device.AccessAgent;

public class RoomSelectorCommand extends BaseAccessAgentCommand {
    private Fragment frag;

    public RoomSelectorCommand(Fragment frag, AccessAgent agent) {
        super(agent);

        this.frag = frag;
    }

    @Override
    public void execute() {
        if (mAgent != null) {
            boolean isEnabled = mAgent.getRoomsEnabled();
            boolean isLocked = mAgent.getRoomsLocked();
            // With an agent, disabled rooms mean nothing happens, locked or not; only enabled
            // rooms open directly or behind the code.
            if (isEnabled && !isLocked) {
                RoomSelectorFragment.showRoomSelector(frag.getActivity());
            } else if (isEnabled && isLocked) {
                // Show the dialog which will require a user-code before triggering the action
                AccessAgentDialog.show(frag.getActivity(), this, mAgent.getHideDigits());
            }
        } else {
            // if a controller has no access agent device attached, we allow the user
            // to the proceed with the room selection.
            RoomSelectorFragment.showRoomSelector(frag.getActivity());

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
        AccessAgentDialog.hide(frag.getActivity());
        // The selector opens without rechecking getRoomsEnabled, which was true when the keypad
        // was shown.
        RoomSelectorFragment.showRoomSelector(frag.getActivity());
    }

    @Override
    public void onAccessRefused(AccessAgent agent) {
        // Code failed, show warning
        AccessAgentDialog.keypadCodeEntryFailed(frag.getActivity());
    }
}
