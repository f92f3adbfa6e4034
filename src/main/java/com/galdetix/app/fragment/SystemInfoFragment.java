package com.galdetix.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.app.R;
import com.galdetix.app.activity.ConfigActivity;
import com.galdetix.app.component.BaseHomeMenuLayout;
import com.galdetix.app.dialog.SystemConnectionDialog;
import com.galdetix.commonui.component.C4EditText;
import com.galdetix.commonui.dialog.GeneralDialog;
import com.galdetix.commonui.fragment.RoomSelectorFragment;
import com.galdetix.commonui.util.ApplicationUtil;
import com.galdetix.commonui.util.PreferencesUtil;
import com.galdetix.director.Control4System;
import com.galdetix.director.Director;
import com.galdetix.director.data.Room;
import com.galdetix.net.data.C4Error;
import com.galdetix.service.SystemDetailsUpdateService;
import com.galdetix.util.Ln;
import com.galdetix.util.SystemVersion;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows and edits one Control4System: name and local address, account details, default room,
 * connect or synchronize, and the system password. Edit mode and room-picker visibility decide
 * which options menu is inflated.
 */
public class SystemInfoFragment extends SystemFragment implements View.OnClickListener, RoomSelectorFragment.IRoomSelector
{
    // Log/Trace info
    public static final String LOG = "systemInfoFragmentLog";
    public static final String TAG = "systemInfoFragment";

    // Static, so the edit mode is shared across fragment instances
    private static final String IS_EDIT_MODE = "isEditMode";
    /**
     * Also restored from saved state. onViewCreated applies it without saved state, so a new
     * instance starts in whatever mode the last one left.
     */
    private static boolean mIsEditMode = false;
    private static final String IS_ROOM_PICKER_VISIBLE = "isRoomPickerVisible";
    // Whether the system details should be refreshed on the next bind
    private static final String UPDATE_SYSTEM_DETAILS = "updateSystemDetails";
    /**
     * Starts true so the first bindView launches a details update. Cleared at the end of bindView
     * and only set true again from saved state.
     */
    private boolean mUpdateSystemDetails = true;

    private static final String CURRENT_SYSTEM_IN_VIEW = "currentSystemInView";
    private boolean mIsRoomPickerVisible = false;
    private Control4System.SystemCallbacks mSystemListener;
    private String mCurrentViewableSystemCommonName;

    private boolean mShowSystemPassword = false;

    // UI
    private Button mAdvanced;
    private Button mConnect;
    private Button mDefaultRoom;
    private TextView mController;
    private TextView mDirectorVersion;
    private TextView mEmailAddress;
    private C4EditText mIpAddress;
    private TextView mLicense;
    private TextView mRemoteAccess;
    private C4EditText mSystemName;
    private View mRootView;

    // Selection
    private Room mSelectedDefaultRoom;

    /**
     * The listener to help us know when we can perform the operation we want
     * after disconnecting from a different system
     */
    private Director.DirectorListener mDirectorListener = new Director.DirectorListener() {

        @Override
        public void onConnected()
        {
            // The listener is removed once a connection completes or the disconnect is handled.
            mDirector.removeDirectorListener(mDirectorListener);
        }

        @Override
        public void onDisconnected(boolean userInitiated, C4Error error)
        {
            // Reached after a disconnect started by onSystemConnectSelected or by a saved address
            // change. The stored last connection is cleared before the viewed system is offered
            // for connection.
            mDirector.removeDirectorListener(mDirectorListener);
            mPreferences.setLastSystemConnection(null);
            SystemConnectionDialog.show(getActivity(), getSystem(), false, true, mDirector);
        }

        @Override
        public void onItemsRetrieved()
        {
        }

        @Override
        public void onAuthenticateSuccess()
        {
        }

        @Override
        public void onAuthenticateFailure(String error)
        {
        }

        @Override
        public void onDisconnectDirectorEvents()
        {
        }

        @Override
        public void onDirectorEnabled()
        {
        }

        @Override
        public void onDirectorDisabled()
        {
        }
    };

    public SystemInfoFragment()
    {
        // The framework recreates fragments through this no-argument constructor, so a recreated
        // instance never reopens the password dialog.
        this(false);
    }

    public SystemInfoFragment(boolean showSystemPassword)
    {
        mShowSystemPassword = showSystemPassword;
    }

    // returns success/failure of the edit validation
    // controls the state of the "Done" menu item when the fields are not valid
    private boolean isEditValid()
    {
        // Both fields are always checked, even after the first fails, so every blank field shows
        // its error at once.
        boolean valid = true;
        // The system name cannot be blank
        if( TextUtils.isEmpty(this.mSystemName.getText()))
        {
            // So set an error so the text field stands out
            valid = false;
            this.mSystemName.setError(getString(R.string.home_error_no_system_name));
        }
        else
        {
            this.mSystemName.setError(null, null);
        }

        // The IP addresses cannot be blank
        if( TextUtils.isEmpty(this.mIpAddress.getText()))
        {
            valid = false;
            this.mIpAddress.setError(getString(R.string.home_error_no_ipaddress));
        }
        else
        {
            this.mIpAddress.setError(null, null);
        }

        return valid;
    }

    // Helper function to check whether the viewed system is the system the
    // Director is currently connected to.
    private boolean isViewedSystemCurrentSystem()
    {
        Control4System system = getSystem();
        if( null != mDirector && null != system)
        {
            final String currentSystemCommonName = mDirector.getCommonName();
            final String currentViewableSystemCommonName = system.getCommonName();

            // Stricter check as well as added protection against common names
            // potentially messing up.
            boolean isCurrentSystem = mDirector.isConnected() && !TextUtils.isEmpty(currentSystemCommonName)
                    && !TextUtils.isEmpty(currentViewableSystemCommonName)
                    && currentSystemCommonName.equals(currentViewableSystemCommonName);
            return isCurrentSystem;
        }
        else
        {
            return false;
        }
    }

    // Validates the edit fields, saves the default room and the edited system
    // values. Returns whether the edit was valid.
    private boolean onDoneSelected()
    {
        boolean result = isEditValid();
        if( result )
        {
            // A default room was picked
            if( null != mSelectedDefaultRoom )
            {
                // Save the user's selected default room
                final String commonName = mDirector.getCommonName();
                final String selectedDefaultRoomName = mSelectedDefaultRoom.getName();
                final int selectedDefaultRoomID = mSelectedDefaultRoom.getId();
                if( !TextUtils.isEmpty(commonName) && !TextUtils.isEmpty(selectedDefaultRoomName) )
                {
                    Ln.i(LOG, "Saving default room for Director (" + commonName + ")");
                    Ln.i(LOG, "Saving default room Name (" + selectedDefaultRoomName + ")");
                    Ln.i(LOG, "Saving default room ID (" + selectedDefaultRoomID + ")");

                    mPreferences.setDefaultRoomId(selectedDefaultRoomID, commonName);
                    mPreferences.setDefaultRoomName(selectedDefaultRoomName, commonName);
                    mDefaultRoom.setText(selectedDefaultRoomName);
                }
            }

            // Save the edited values to the system.
            final Control4System system = getSystem();
            if( null != system )
            {
                // Save the user entered values
                system.setDisplayName(this.mSystemName.getText().toString());
                // Must be computed before setLocalAddress below; afterwards the two values would
                // always compare equal.
                final boolean wasIpAddressChanged =
                        !TextUtils.equals(system.getLocalAddress(), this.mIpAddress.getText());
                system.setLocalAddress(this.mIpAddress.getText().toString());
                if( wasIpAddressChanged )
                {
                    // The flag is only ever set to true here. An unchanged address leaves the
                    // stored value as it was.
                    system.setIsUserEnteredAddress(wasIpAddressChanged);
                }

                system.startSave(getActivity().getContentResolver(), new Control4System.SystemCallbacks() {

                    @Override
                    public void onSystemSaved(Control4System system)
                    {
                        // When the IP address changed on a connected system,
                        // disconnect first
                        if( wasIpAddressChanged )
                        {
                            // On this path mSystemListener is not told about the save.
                            // mDirectorListener shows the connection dialog once the disconnect
                            // completes.
                            if( system.isConnected() )
                            {
                                mDirector.addDirectorListener(mDirectorListener);
                                mDirector.disconnect();// disconnect director
                            }
                            else
                            {
                                // The system is not connected so we can
                                // notify the listener directly.
                                mSystemListener.onSystemSaved(system);
                            }
                        }
                        else
                        {
                            // Nothing really out of the ordinary
                            // changed.
                            // Such as name updates.
                            mSystemListener.onSystemSaved(system);
                        }
                    }

                    @Override
                    public void onSystemDeleted(Control4System system)
                    {
                        // Do nothing.
                    }
                });
            }
        }

        return result;
    }

    // If the system address is not set, start the finish setup flow.
    // Otherwise disconnect from a different connected system first, or
    // connect to the viewed system.
    private void onSystemConnectSelected()
    {
        Control4System system = getSystem();
        if( null != system )
        {
            if( TextUtils.isEmpty(system.getLocalAddress()))
            {
                // A system without a local address cannot be connected, so the finish-setup flow
                // is started for it with the cancel/next option hidden.
                Intent discoveryIntent = new Intent("com.galdetix.ACTION_FINISH_SETUP", getSystemUri());
                discoveryIntent.putExtra("com.galdetix.director.extra.SYSTEM", getSystem());
                discoveryIntent.putExtra("show_cancel_next", false);
                startActivity(discoveryIntent);
            }
            else
            {
                Control4System currentSystem = mDirector.getOpenSystem();
                // Systems are compared by id. A different connected system is disconnected first.
                // When nothing is connected, or it is the same id, connectSystem is called
                // directly.
                if( null != currentSystem && mDirector.isConnected() && system.getId() != currentSystem.getId() )
                {
                    // The item selected is different than the currently
                    // connected to system
                    // So queue up our listener and start the disconnect
                    mDirector.addDirectorListener(mDirectorListener);
                    mDirector.disconnect();
                }
                else
                {
                    // Just connect to the system in view.
                    connectSystem(system);
                }
            }
        }
    }

    // Save the system password when selecting OK on the Advanced settings.
    private void onSystemPasswordChange(String nextCredential)
    {
        final Control4System system = getSystem();
        // getActivity() is needed for the content resolver, so nothing is saved once the fragment
        // is detached.
        if( null != system && isAdded())
        {
            system.setSystemPassword(nextCredential);
            system.startSave(getActivity().getContentResolver(), new Control4System.SystemCallbacks() {

                @Override
                public void onSystemSaved(Control4System system)
                {
                    // To let the user know that we have saved the
                    // password.
                    Toast.makeText(getActivity(), R.string.home_system_password_saved_toast, Toast.LENGTH_SHORT)
                            .show();
                }

                @Override
                public void onSystemDeleted(Control4System system)
                {
                    // Do nothing.
                }
            });
        }
    }

    // Control the main button and default room button enabled state
    private void updateConnectButton(final boolean isEnabled, final int stringID)
    {
        mConnect.setEnabled(isEnabled);
        mConnect.setText(stringID);
        mDefaultRoom.setEnabled(isEnabled);
    }

    // Remote access status shows
    // 1) the date remote access is enabled through
    // 2) call dealer for 0 or -1
    // 3) unavailable for any other value
    private void updateRemoteAccessStatus(long remoteAccess)
    {
        // A positive value is read as epoch milliseconds. The "MMM d, yyyy" pattern gives an
        // abbreviated month, an unpadded day and a four-digit year, in the default locale. Any
        // negative value below -1, such as -2, shows as unavailable.
        if( remoteAccess > 0 )
        {
            Date date = new Date(remoteAccess);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
            String formattedDate = sdf.format(date);

            // Check for null.
            if( formattedDate != null )
            {
                mRemoteAccess.setText(getActivity().getResources().getString(R.string.com_through) + " "
                        + sdf.format(date));
            }
            else
            {
                // Default to this instead. Just in case formatted date could
                // not be resolved.
                mRemoteAccess.setText(R.string.com_enabled);
            }
        }
        // 0 and -1 both mean call dealer.
        else if( remoteAccess == 0 || remoteAccess == -1 )
        {
            mRemoteAccess.setText(R.string.home_call_dealer);
        }
        else
        {
            // Any other value
            mRemoteAccess.setText(R.string.com_unavailable);
        }
    }

    @Override
    protected void bindView(Control4System system)
    {
        // Start a system details update when requested
        if( mUpdateSystemDetails )
        {
            // When an update is started, the remote access text below stays "Retrieving" and is
            // not filled from the system here.
            SystemDetailsUpdateService.startSystemDetailsUpdate(getActivity(), system);
        }

        // Leave edit mode when a different system comes into view.
        final String currentSystemCommonName = system.getCommonName();
        // An empty common name never resets edit mode. The name is remembered so later binds of
        // the same system keep the current mode.
        if( !TextUtils.isEmpty(currentSystemCommonName) && !currentSystemCommonName.equals(mCurrentViewableSystemCommonName))
        {
            mCurrentViewableSystemCommonName = currentSystemCommonName;
            updateViewState(false);
        }

        // Disable the connect button for unsupported Director versions
        if( ApplicationUtil.VersionResult.VERSION_INVALID
                == ApplicationUtil.isVersionValid(SystemVersion.getParsedVersion(system.getDirectorVersion())))
        {
            updateConnectButton(false, R.string.com_upgrade_unsupported_system);
        }
        else if( isViewedSystemCurrentSystem())
        {
            // For the connected system the button is enabled only in edit mode, where it
            // synchronizes.
            updateConnectButton(mIsEditMode, (mIsEditMode ? R.string.home_synchronize_system
                    : R.string.home_connected));
        }
        else
        {
            updateConnectButton(true, R.string.com_connect_system);
            // This overrides the true set by updateConnectButton, so the default room button
            // follows edit mode for systems that are not current.
            mDefaultRoom.setEnabled(mIsEditMode);
        }

        this.mConnect.setOnClickListener(this);

        // ------------------------------------------------------------------
        // "System"
        // ------------------------------------------------------------------
        this.mSystemName.setText(system.getDisplayName());
        this.mIpAddress.setText(system.getLocalAddress());

        // ------------------------------------------------------------------
        // "Account"
        // ------------------------------------------------------------------
        this.mDirectorVersion.setText(system.getDirectorVersion());
        this.mEmailAddress.setText(system.getUserEmail());

        // Show 'Retrieving' until the remote access status is known.
        // Check updateRemoteAccessStatus() for the possible states
        this.mRemoteAccess.setText(R.string.home_retrieving);

        this.mLicense.setText(formatAvailableLicenses(getActivity(), system));
        this.mController.setText(system.getCommonName());

        // When no update was requested, use the status stored on the system
        if( !mUpdateSystemDetails )
        {
            updateRemoteAccessStatus(system.getRemoteAccessStatus());
        }

        // The key is "defaultRoomName_" plus the viewed system's common name, for example
        // "defaultRoomName_abc" for a Director named "abc".
        final String defaultRoomLastVisitedString =
                PreferencesUtil.loadPreference(getActivity(),
                        new StringBuilder("defaultRoomName_").append(system.getCommonName()).toString(), null);
        if( !TextUtils.isEmpty(defaultRoomLastVisitedString))
        {
            mDefaultRoom.setText(defaultRoomLastVisitedString);
        }
        else
        {
            mDefaultRoom.setText(R.string.com_default_room_last_visited);
        }

        // Later binds reuse the stored remote access status instead of starting another update.
        mUpdateSystemDetails = false;
        // When the fragment was created to show the system password,
        // show the SystemPasswordDialog once.
        if( mShowSystemPassword )
        {
            SystemPasswordDialog.show(getSystem().getSystemPassword(), this, getFragmentManager());
            // Reset so a later bind does not reopen the dialog.
            mShowSystemPassword = false;
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // If the activity does not implement SystemCallbacks, mSystemListener stays unset.
        if( activity instanceof Control4System.SystemCallbacks )
        {
            mSystemListener = (Control4System.SystemCallbacks)activity;
        }
    }

    @Override
    public void onClick(View view)
    {
        switch( view.getId())
        {
            // If the viewed system is the connected one, synchronize it.
            // Otherwise connect to the viewed system.
            case R.id.connect :
                if( isViewedSystemCurrentSystem())
                {
                    Intent configActivity = new Intent(getActivity(), ConfigActivity.class);
                    // Asks ConfigActivity to update even when it would otherwise skip it.
                    configActivity.putExtra("com.galdetix.extras.FORCE_UPDATE", true);
                    startActivity(configActivity);
                }
                else
                {
                    // Connect to the viewed system
                    onSystemConnectSelected();
                }
                break;

            // Default room can only be picked for the current system
            case R.id.default_room :
                if( isViewedSystemCurrentSystem())
                {
                    mIsRoomPickerVisible = true;
                    // The stored default room id is passed so the selector can preselect it.
                    int defaultRoomID = mPreferences.getDefaultRoomId(mDirector.getCommonName());
                    RoomSelectorFragment.showRoomSelector(getActivity(), this, true, defaultRoomID);
                    // Rebuilds the menu so onCreateOptionsMenu hides the edit items while the
                    // picker is visible.
                    getActivity().supportInvalidateOptionsMenu();
                }
                else
                {
                    // The default room can only be set if this is the system that is connected
                    GeneralDialog.show(
                            getActivity(),
                            getString(R.string.home_default_room_dialog_title),
                            getString(R.string.home_default_room_dialog_message),
                            getString(R.string.com_ok),
                            null,
                            null,
                            true);
                }
                break;

            // Advanced should always be able to launch
            case R.id.advanced :

                // On the offhand chance that the system doesn't exist and the advanced button is pressed
                Control4System system = getSystem();
                if( null != system && isAdded() )
                {
                    SystemPasswordDialog.show(system.getSystemPassword(), this, getFragmentManager());
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The instance is not retained. Edit state comes back through onSaveInstanceState and
        // onViewStateRestored instead.
        setRetainInstance(false);
        setHasOptionsMenu(true);
    }

    // Configures the menu item and provides it through the action item
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // While the room picker is visible do not provide these menu items
        if( !mIsRoomPickerVisible )
        {
            // Changing the menu between the edit/done options that should
            // reflect their current status
            if( mIsEditMode )
            {
                inflater.inflate(R.menu.menu_edit_system, menu);
            }
            else
            {
                inflater.inflate(R.menu.menu_system, menu);
            }
        }
        // The items are inflated before calling super, so they are added ahead of anything the
        // super class adds.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.home_fragment_system_info, container, false);

        this.mConnect = (Button)mRootView.findViewById(R.id.connect);
        this.mAdvanced = (Button)mRootView.findViewById(R.id.advanced);
        this.mDefaultRoom = (Button)mRootView.findViewById(R.id.default_room);
        this.mAdvanced.setOnClickListener(this);
        this.mDefaultRoom.setOnClickListener(this);

        this.mSystemName = (C4EditText)mRootView.findViewById(R.id.system_name);
        this.mIpAddress = (C4EditText)mRootView.findViewById(R.id.ip_address);
        this.mDirectorVersion = (TextView)mRootView.findViewById(R.id.director_version);
        this.mEmailAddress = (TextView)mRootView.findViewById(R.id.email_address);
        this.mRemoteAccess = (TextView)mRootView.findViewById(R.id.remote_access);
        this.mLicense = (TextView)mRootView.findViewById(R.id.license);
        this.mController = (TextView)mRootView.findViewById(R.id.controller);

        return mRootView;
    }

    public void onNewIntent(Intent intent)
    {
        final String action = intent.getAction();
        // If we have an action, we should do something with it
        if( !TextUtils.isEmpty(action))
        {
            // ...with view, turn off edit mode...
            if( action.equals(Intent.ACTION_VIEW))
            {
                updateViewState(false);// view-mode - no editing
            }
            // ..., with edit, turn on edit mode.
            else if( action.equals(Intent.ACTION_EDIT))
            {
                updateViewState(true);// edit mode
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch( item.getItemId())
        {
        // Handle the confirm delete
            case R.id.menu_confirm_delete :
                // Edit mode is left before the system is removed.
                updateViewState(false);

                if( null != getSystem())
                {
                    // The cache and the project version are cleared under the viewed system's
                    // common name.
                    BaseHomeMenuLayout.clearCache(getActivity(), getSystem().getCommonName());
                    mPreferences.removeProjectVersionNum(getSystem().getCommonName());

                    getSystem().delete(getActivity().getContentResolver(), this.mSystemListener);
                }
                return true;

            // Show the fields as un-editable again when the edit is valid
            case R.id.menu_done :
                // An invalid edit keeps edit mode so the field errors stay visible.
                if( onDoneSelected())
                {
                    updateViewState(false);
                }
                return true;

            case R.id.menu_edit :
                updateViewState(true);
                return true;

            // The menu item isn't handled here so let the super class handle it
            default :
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // ==========================================================================
    // IRoomSelector Methods
    // ==========================================================================

    @Override
    public void onRoomSelected(Room room)
    {
        // The selection is still recorded when the fragment is detached; only the picker and menu
        // updates need the activity.
        if( null != getActivity())
        {
            mIsRoomPickerVisible = false;

            RoomSelectorFragment.removeRoomSelector(getActivity());
            getActivity().supportInvalidateOptionsMenu();
        }
        // Held only in memory; it is written to preferences when Done is selected.
        this.mSelectedDefaultRoom = room;

        // Update the default button so user knows that the default room was set
        final String selectedDefaultRoomName = this.mSelectedDefaultRoom.getName();

        // Just in case, only update the button title when the room name is valid
        if( !TextUtils.isEmpty(selectedDefaultRoomName))
        {
            mDefaultRoom.setText(selectedDefaultRoomName);
        }
    }

    @Override
    public void onRoomSelectorClosed()
    {
        if( null != getActivity())
        {
            mIsRoomPickerVisible = false;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_EDIT_MODE, mIsEditMode);
        outState.putBoolean(IS_ROOM_PICKER_VISIBLE, mIsRoomPickerVisible);
        outState.putBoolean(UPDATE_SYSTEM_DETAILS, mUpdateSystemDetails);
        outState.putString(CURRENT_SYSTEM_IN_VIEW, mCurrentViewableSystemCommonName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // With saved state, onViewStateRestored runs after this and applies the restored mode, so
        // it is not applied twice.
        if( savedInstanceState == null )
        {
            updateViewState(mIsEditMode);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        if( savedInstanceState != null )
        {
            mIsEditMode = savedInstanceState.getBoolean(IS_EDIT_MODE);
            mIsRoomPickerVisible = savedInstanceState.getBoolean(IS_ROOM_PICKER_VISIBLE);
            mUpdateSystemDetails = savedInstanceState.getBoolean(UPDATE_SYSTEM_DETAILS);
            mCurrentViewableSystemCommonName = savedInstanceState.getString(CURRENT_SYSTEM_IN_VIEW);
            // Applied only after every restored field is set, because the view update reads the
            // current-system state.
            updateViewState(mIsEditMode);
        }
    }

    public void updateViewState(boolean isEditMode)
    {
        // Stored before the root view check, so a call made before the view exists still takes
        // effect when onViewCreated applies it.
        mIsEditMode = isEditMode;

        // When the root view has not been set yet, we aren't ready to update.
        if( null == mRootView )
        {
            return;
        }

        // Update the menus for the new mode
        getActivity().supportInvalidateOptionsMenu();

        this.mSystemName.setEnabled(mIsEditMode);
        this.mIpAddress.setEnabled(mIsEditMode);
        if( isViewedSystemCurrentSystem())
        {
            if( isEditMode )
            {
                updateConnectButton(true, R.string.home_synchronize_system);
            }
            else
            {
                // The connected system in view mode cannot be pressed, and its default room button
                // is disabled too.
                updateConnectButton(false, R.string.home_connected);
            }
        }
        else
        // Otherwise the system should be enabled for default room
        // selection and connectable
        {
            // Unlike bindView, this enables the default room button for a system that is not
            // current, whatever the mode.
            updateConnectButton(true, R.string.com_connect_system);
        }
    }

    /**
     * A password dialog will be shown allowing the system password for a {@link Control4System} instance
     * to be subsequently updated.
     */
    public static final class SystemPasswordDialog extends DialogFragment
    {
        private static final String TAG = "SystemPasswordDialog";
        private static final String SYSTEM_PASSWORD = "system_password";

        private EditText mSystemPassword;

        private final TextView.OnEditorActionListener mEditActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Accepts the IME Done action or an Enter key press; the key-up half of Enter is
                // ignored.
                if( actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {

                    onOKSelected();

                    // Hide the soft keyboard.
                    InputMethodManager inputMethodManager =
                            (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
                    inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    // Dismissed after the save has been started.
                    dismiss();
                    return true;
                }
                return false;
            }
        };

        public static SystemPasswordDialog newInstance(String systemPassword)
        {
            SystemPasswordDialog newFragment = new SystemPasswordDialog();
            Bundle bundle = new Bundle();
            // Passed through the arguments so the value is still there when the dialog is
            // recreated.
            bundle.putString(SYSTEM_PASSWORD, systemPassword);
            newFragment.setArguments(bundle);
            return newFragment;
        }

        private void onOKSelected()
        {
            // Notify the calling fragment with the new password.
            SystemInfoFragment target = (SystemInfoFragment)getTargetFragment();
            if( null != target )
            {
                target.onSystemPasswordChange(mSystemPassword.getText().toString());
            }
        }

        public static void show(String currentCredential, Fragment targetFragment, FragmentManager manager)
        {
            final FragmentTransaction transaction = manager.beginTransaction();
            final Fragment previous = manager.findFragmentByTag(TAG);

            if( null != previous )
            {
                transaction.remove(previous);
            }

            // Added to the back stack so Back closes the dialog before leaving the screen.
            transaction.addToBackStack(null);
            SystemPasswordDialog newFragment = SystemPasswordDialog.newInstance(currentCredential);

            // The target is how onOKSelected finds the fragment to save the password to.
            newFragment.setTargetFragment(targetFragment, 0);
            // Allows the dialog to be shown even after the host's state was saved; the transaction
            // can then be lost on recreation.
            transaction.add(newFragment, TAG);
            transaction.commitAllowingStateLoss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            View layout = View.inflate(getActivity(), R.layout.home_fragment_advanced_security, null);

            mSystemPassword = (EditText)layout.findViewById(R.id.system_password);
            // Prefilled with the current password, so pressing OK without changes saves the same
            // value again.
            mSystemPassword.setText(getArguments().getString(SYSTEM_PASSWORD));
            mSystemPassword.setOnEditorActionListener(mEditActionListener);

            return new C4Dialog.C4DialogBuilder(getActivity(), layout)
                    .setTitle(R.string.home_advanced_security_title).setPositiveTitle(R.string.com_ok)
                    .setPositiveListener(new C4Dialog.C4DialogListener() {
                        @Override
                        public void onClick(Dialog dialog, View clickedView)
                        {
                            // Both OK and the keyboard Done action go through onOKSelected.
                            onOKSelected();
                        }
                    }).setNegativeTitle(R.string.com_cancel).create();
        }
    }
}
