/*
 * Android screen for an intercom station. On creation it takes the intercom agent, the station
 * list and this station's own device from the current project through an injected director
 * provider, then builds a toolbar whose tabs or single page depend on whether this device has an
 * enabled dial pad. Toolbar items open settings, pass edit clicks to a registered ActionListener,
 * or open a group dialog. The dialog's listener either starts a transmit-only custom call or asks
 * for a group name, which is checked and then saved through the agent. A static instance_, set at
 * the end of onCreate, lets other code reach the activity, and onResume closes the screen while a
 * call session is still live.
 */
package com.galdetix.intercom.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.director.Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.IntercomAgent;
import com.galdetix.director.device.IntercomDevice;
import com.galdetix.director.device.IntercomGroup;
import com.galdetix.intercom.IntercomSession;
import com.galdetix.intercom.IntercomSessionProvider;
import com.galdetix.intercom.R;
import com.galdetix.intercom.activity.session.CallUnavailableActivity;
import com.galdetix.intercom.dialog.IntercomGroupDialog;
import com.galdetix.intercom.fragment.DialPad;
import com.galdetix.intercom.fragment.QuickDial;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class IntercomActivity extends NavigationActivity implements C4Toolbar.C4MenuItemClick,
        C4Toolbar.C4TabFragmentChanged, IntercomAgent.IntercomAgentListener {
    private static final String TAG = IntercomActivity.class.getSimpleName();

    /**
     * Tab tags passed to the toolbar builder; onTabFragmentSelected compares the selected tag
     * against the first two to show or hide toolbar actions.
     */
    public static final String QUICK_DIAL_TAG = "QUICK_DIAL";
    public static final String DIAL_PAD_TAG = "DIAL_PAD";
    public static final String GROUP_TAG = "GROUP";
    public static final String EDIT_TAG = "EDIT";
    public static final String SETTINGS_TAG = "SETTINGS";

    /**
     * Replaced by a new listener in init and on every onResume, so getGroupCreatedListener may
     * return a different object over time.
     */
    private GroupDialogListener mGroupCreatedListener;

    /**
     * When true, onBackPressed sends the press to actionListener instead of leaving, so
     * setEditActionListener must have been called before this is set.
     */
    public boolean isInEditMode;

    /**
     * Returns the activity stored at the end of onCreate; before any onCreate has run it throws a
     * RuntimeException, so callers that may run earlier should check isInstantiated first.
     */
    public static final IntercomActivity instance() {
        if (instance_ == null) {
            throw new RuntimeException("AcceptCallActivity not instantiated yet");
        }
        return instance_;
    }

    public static final boolean isInstantiated() {
        return instance_ != null;
    }

    /**
     * Rebuilds state from scratch: the list starts empty and is replaced only if the director, the
     * project and the agent are all non-null. If any link is null, _agent and _intercomDevice keep
     * their previous values. When an agent exists, this activity registers as its listener, so
     * callers must remove any earlier registration first.
     */
    private void init() {
        intercomList = new ArrayList<IntercomDevice>();
        mGroupCreatedListener = new GroupDialogListener();
        Director director = this._directorProvider.get();
        if (director != null) {
            DirectorProject project = director.getProject();
            if (project != null) {
                _agent = project.getIntercomAgent();
                if (_agent != null) {
                    _agent.addIntercomAgentListener(this);
                    synchronized (intercomList) {
                        intercomList = _agent.getIntercomList();
                    }
                    // Resolves this station's own device object from the project by the id the
                    // agent reports; the cast assumes that id belongs to an intercom device.
                    _intercomDevice = (IntercomDevice) project.deviceWithID(_agent.getIntercomDeviceId(), true,
                            _director.getProjectDatabase());
                }
            }
        }
        // Logs 0 when the director, the project or the agent was missing.
        Log.i(TAG, String.format("Intercom list size %d", intercomList.size()));
    }

    /**
     * Reads _intercomDevice, so init must run first, as onCreate does.
     */
    private void initializeToolbar() {
        final C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
        if (toolbar != null) {
            final C4Toolbar.C4ToolbarBuilder c4ToolbarBuilder = new C4Toolbar.C4ToolbarBuilder<>(toolbar);
            c4ToolbarBuilder.addActionMenu(R.menu.intercom_activity_menu);
            c4ToolbarBuilder.setMenuItemClickListener(IntercomActivity.this);
            c4ToolbarBuilder.showIcons(true);

            // Tabs appear only if all three checks pass. For example, a device with dial pad UI
            // but the dial pad disabled falls through to the single quick dial page.
            if (_intercomDevice != null && _intercomDevice.getHasDialPadUI() && _intercomDevice.getDialPadEnabled()) {
                c4ToolbarBuilder.addIconTab(IntercomActivity.QUICK_DIAL_TAG, getString(R.string.int_quick_dial),
                        R.drawable.int_act_icotab_speeddial_up, "", QuickDial.class, new Bundle());
                c4ToolbarBuilder.addIconTab(IntercomActivity.DIAL_PAD_TAG, getString(R.string.int_dial_pad),
                        R.drawable.int_act_icotab_dialpad_up, "", DialPad.class, new Bundle());
                c4ToolbarBuilder.setTabFragmentListener(this);
                c4ToolbarBuilder.setDefaultTab(IntercomActivity.QUICK_DIAL_TAG);
            } else {
                (findViewById(R.id.c4actionbar_content_container_id)).setVisibility(View.VISIBLE);
                // no tabs: show only the quick dial page
                QuickDial frag = new QuickDial();
                // Without tabs, the content container is made visible and one QuickDial fragment
                // is placed in it directly.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.c4actionbar_content_container_id, frag);
                fragmentTransaction.commit();
            }

            c4ToolbarBuilder.addTitle(getString(R.string.int_intercom));
            c4ToolbarBuilder.build();
        }
    }

    /**
     * find() rejects a name that contains a backtick or an at sign anywhere, so both "a@b" and "@"
     * fail.
     */
    private static final Pattern GROUP_REGEX = Pattern.compile("[`@]");

    @Override
    public void onMenuItemClick(View view, int menuId) {
        // Settings needs the agent for the device id, which is passed to the settings screen as an
        // extra; without an agent the click does nothing.
        if (menuId == R.id.int_settings) {
            if (_agent == null) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("com.galdetix.ui.DeviceId", _agent.getIntercomDeviceId());
            Intent intent = new Intent(this, IntercomSettingsActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (menuId == R.id.int_edit) {
            // Edit handling is left to whichever fragment registered through
            // setEditActionListener; with none registered the click is ignored.
            if (actionListener != null) {
                actionListener.onEditActionClicked();
            }
        } else if (menuId == R.id.int_group) {
            // A null group with the CREATE_GROUP purpose asks the dialog for a new group. The
            // dialog gets the current station list and a fresh listener rather than
            // mGroupCreatedListener.
            IntercomGroupDialog groupCreationPopUp = new IntercomGroupDialog(this, null, intercomList,
                    IntercomGroupDialog.IntercomDialogPurpose.CREATE_GROUP, _agent);
            groupCreationPopUp.setIntercomGroupDialogListener(new GroupDialogListener());
            groupCreationPopUp.show();
        }
    }

    @Override
    public void onTabFragmentSelected(Fragment fragment, String tag) {
        final C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
        if (toolbar != null) {
            // Only these two tags change the actions; any other tag leaves the toolbar as it was.
            if (tag.equals(QUICK_DIAL_TAG)) {
                toolbar.showAction(R.id.int_edit);
                toolbar.showAction(R.id.int_group);
            } else if (tag.equals(DIAL_PAD_TAG)) {
                toolbar.hideAction(R.id.int_edit);
                toolbar.hideAction(R.id.int_group);
            }
        }
    }

    @Override
    public void onTabFragmentInstantiated(Fragment fragment, String tagIn) {
    }

    /**
     * A null group means create: a new group gets the name. An existing group is renamed through
     * the agent instead. A null device list is saved as an empty list, and then the group is saved
     * through the agent.
     */
    private void saveGroup(IntercomGroup intercomGroup, List<IntercomDevice> list, String str) {
        IntercomGroup group = intercomGroup;
        if (group == null) {
            group = new IntercomGroup();
            group.setGroupName(str);
        } else {
            group.renameGroup(this._agent, str);
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        group.setIntercomDeviceDeviceList(list);
        group.save(this._agent);
    }

    /**
     * Lazily runs init when no agent is set yet. This also resets intercomList and the group
     * listener and registers this activity with the agent again.
     */
    public IntercomAgent getAgent() {
        if (_agent == null) {
            init();
        }
        return _agent;
    }

    public GroupDialogListener getGroupCreatedListener() {
        return mGroupCreatedListener;
    }

    @Override
    protected View getInnerContentView() {
        return getLayoutInflater().inflate(R.layout.com_c4_toolbar_custom_container_layout, null);
    }

    public IntercomDevice getIntercomDevice() {
        return _intercomDevice;
    }

    public List<IntercomDevice> getIntercomList() {
        return intercomList;
    }

    /**
     * Returns true at the first station other than this device (compared by reference) that is not
     * in do-not-disturb and whose state is neither OFFLINE nor MAX_CALLS. For example, [own
     * device, B in DND, C OFFLINE] gives false, and adding one more idle station D gives true. A
     * null or empty list gives false.
     */
    public boolean hasAvailableStations(List<IntercomDevice> list) {
        if (list != null && list.size() > 0) {
            for (IntercomDevice deviceInfo : list) {
                if (deviceInfo != this._intercomDevice
                        && !deviceInfo.getInDnd()
                        && deviceInfo.getIntercomState() != IntercomDevice.IntercomState.OFFLINE
                        && deviceInfo.getIntercomState() != IntercomDevice.IntercomState.MAX_CALLS) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (isInEditMode) {
            actionListener.onEditActionClicked();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * init runs before initializeToolbar because the tab choice depends on _intercomDevice.
     * instance_ is set last, so instance() keeps throwing until setup is done.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        init();
        initializeToolbar();
        instance_ = this;
    }

    @Override
    public void onDestroy() {
        // Unregisters from the agent so it stops calling back into a destroyed activity.
        if (_agent != null) {
            _agent.removeIntercomAgentListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onDirectorConnected() {
        super.onDirectorConnected();
        // Removes the old registration before init adds this listener again, which avoids a
        // duplicate registration after a reconnect.
        if (_agent != null) {
            _agent.removeIntercomAgentListener(this);
        }
        init();
    }

    @Override
    public void onIntercomClicked(View view) {
        // With an active session, broadcasts that session's id with a reopen extra so a receiver
        // can bring the call back; without one the click does nothing.
        if (IntercomSessionProvider.hasSessions()) {
            Bundle bundle = new Bundle();
            bundle.putString("com.galdetix.intercom.reopen.session", "Welcome to the grid");
            bundle.putInt("com.galdetix.ui.Session", IntercomSessionProvider.getSession().getSessionId());

            Intent intent = new Intent("com.galdetix.intercom.call.broadcast");
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mGroupCreatedListener = new GroupDialogListener();
        boolean hasSessions = IntercomSessionProvider.hasSessions();
        if (hasSessions) {
            IntercomSession session = IntercomSessionProvider.getSession();
            // A session in any state other than ENDED closes this screen, so the list is not shown
            // over a live call.
            if (session.getCallState() != IntercomSession.CallState.ENDED) {
                finish();
            }
        }
    }

    @Override
    public void receivedDevices(IntercomAgent agent) {
        // Reloads the list from _agent, not from the agent passed in.
        synchronized (intercomList) {
            intercomList = _agent.getIntercomList();
        }
    }

    @Override
    public void intercomUpdated(IntercomDevice intercomDevice) {
    }

    @Override
    public void receivedGroups(IntercomAgent intercomAgent) {
    }

    @Override
    public void receivedIntercomListForGroup(IntercomGroup intercomGroup) {
    }

    public void setEditActionListener(ActionListener listener) {
        actionListener = listener;
    }

    private static IntercomActivity instance_;

    @Inject
    private Provider<Director> _directorProvider;

    private IntercomAgent _agent = null;
    private IntercomDevice _intercomDevice = null;

    private List<IntercomDevice> intercomList;

    private ActionListener actionListener;

    public interface ActionListener {

        void onEditActionClicked();
    }

    /**
     * Handles results from IntercomGroupDialog. The constructor is private, so only this activity
     * creates instances.
     */
    public class GroupDialogListener implements IntercomGroupDialog.IntercomGroupDialogListener {

        @Override
        public void onCreated(List<IntercomDevice> list, IntercomGroupDialog.IntercomDialogPurpose intercomDialogPurpose) {
            switch (intercomDialogPurpose) {
                // If no station is reachable, shows CallUnavailableActivity with NO_STATIONS.
                // Otherwise it collects the ids of every listed device, unreachable ones included,
                // and starts an audio-transmit-only call with no video.
                case CUSTOM_CALL:
                    if (!hasAvailableStations(list)) {
                        Intent intent = new Intent(IntercomActivity.instance(), CallUnavailableActivity.class);
                        intent.putExtra("com.galdetix.intercom.status",
                                CallUnavailableActivity.Status.NO_STATIONS);
                        IntercomActivity.instance().startActivity(intent);
                        return;
                    }
                    ArrayList<Integer> activeDeviceIDs = new ArrayList<>();
                    for (IntercomDevice deviceInfo : list) {
                        activeDeviceIDs.add(deviceInfo.getId());
                    }

                    // Without this station's own device no call is started, and the selection is
                    // dropped without notice.
                    if (_intercomDevice != null) {
                        _intercomDevice.setSendVideoForSession(false);
                        IntercomDevice.IntercomAudioVideoType audioType = IntercomDevice.IntercomAudioVideoType.TRANSMIT_ONLY;
                        IntercomDevice.IntercomAudioVideoType videoType = IntercomDevice.IntercomAudioVideoType.NONE;
                        _intercomDevice.startCustomCall(audioType, videoType, activeDeviceIDs);
                        return;
                    }
                    return;
                case CREATE_GROUP:
                    // Passing null as the group makes the later save create a new group.
                    showEditText(null, list);
                    return;
            }
        }

        @Override
        public void onUpdated(IntercomGroup intercomGroup, List<IntercomDevice> list, IntercomGroupDialog.IntercomDialogPurpose intercomDialogPurpose) {
            // Prefills the current name; saving then renames the group and replaces its device
            // list.
            showEditText(intercomGroup, list);
        }

        private GroupDialogListener() {
        }
    }

    /**
     * Builds a single-line text field with 20-pixel side and top margins and shows it in a
     * save/cancel dialog. The dialog stays open on any validation error, because only the final
     * branch dismisses it.
     */
    private void showEditText(final IntercomGroup intercomGroup, final List<IntercomDevice> newGroupList) {
        final EditText input = new EditText(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(20, 20, 20, 0);
        input.setLayoutParams(lp);
        input.setSingleLine(true);
        if (intercomGroup != null) {
            input.setText(intercomGroup.getGroupName());
        }
        new C4Dialog.C4DialogBuilder(this, input)
                .setTitle(R.string.intercom_group_name)
                .setMessage(R.string.intercom_name_group)
                .setPositiveTitle(R.string.com_save)
                .setPositiveListener(new C4Dialog.C4DialogListener() {
                    @Override
                    public void onClick(Dialog dialog, View v) {
                        final String groupName = input.getText().toString();
                        // Checks run in order: empty, then reserved names, then forbidden
                        // characters. TextUtils.isEmpty is true only for zero length, so a name of
                        // spaces passes this check.
                        if (TextUtils.isEmpty(input.getText())) {
                            input.setError(dialog.getContext().getString(R.string.intercom_cant_be_empty));
                        } else if (groupName.equalsIgnoreCase(dialog.getContext().getString(R.string.intercom_all)) ||
                                groupName.equalsIgnoreCase("all") ||
                                groupName.equalsIgnoreCase(dialog.getContext().getString(R.string.custom_call))) {
                            input.setError(String.format(dialog.getContext().getString(R.string.intercom_invalid_name), groupName));
                        } else {
                            // Reserved names are the localized "all" string, the literal "all" and
                            // the custom call label, all compared ignoring case.
                            if (GROUP_REGEX.matcher(groupName).find()) {
                                input.setError(dialog.getContext().getString(R.string.intercom_invalid_character));
                            } else {
                                dialog.dismiss();
                                // Dismisses before saving, so a later failure inside saveGroup no
                                // longer shows the dialog.
                                saveGroup(intercomGroup, newGroupList, groupName);
                            }
                        }
                    }
                })
                .setNegativeTitle(R.string.com_cancel)
                .create()
                .show();
    }
}
