/*
 * Shows a cancellable progress dialog while a background task connects the director to a chosen
 * system, then sends the user on according to the outcome. show() gives the director and system to
 * a new fragment as plain fields rather than through the arguments bundle. onActivityCreated
 * either handles an already open system at once or starts the task a single time. The task's
 * call() runs in the background and turns a ConnectionException into one of the error codes in
 * mException. onSuccess then reads that code together with the shared mCanceled flag to choose an
 * error dialog, a setup screen, a local network search or the home screen.
 */
package com.galdetix.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ProgressDialogBuilder;
import com.galdetix.android.ui.dialog.ProgressDialogFragment;
import com.galdetix.app.R;
import com.galdetix.app.activity.ConfigActivity;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.commonui.dialog.ErrorMessage;
import com.galdetix.commonui.dialog.FindSystemDialog;
import com.galdetix.commonui.dialog.NoInternetConnectionDialog;
import com.galdetix.commonui.util.ApplicationUtil;
import com.galdetix.connection.ConnectionException;
import com.galdetix.director.Control4System;
import com.galdetix.director.Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.util.BuildFlags;
import com.galdetix.util.Ln;

import roboguice.util.SafeAsyncTask;

public class SystemConnectionDialog extends ProgressDialogFragment {

    /**
     * Error codes that call() stores in the task's mException and that onSuccess switches on; they
     * only need to differ from each other and from 0.
     */
    private final static int RAS_GENERAL_EXCEPTION = 1000;
    private final static int RAS_AUTHENTICATION_EXCEPTION = 1001;
    private final static int RAS_NO_CONNECTION_EXCEPTION = 1002;
    private final static int RAS_SSL_EXCEPTION = 1003;
    private final static int INVALID_SYSTEM_PASSWORD = 1004;

    /**
     * Used both as the fragment manager tag that getDialog looks up and as the log tag.
     */
    public static String TAG = "SystemConnectionDialog";

    /**
     * Assigned directly by show() and not saved in the arguments, so they survive only as long as
     * this instance does, which setRetainInstance in onCreate extends across configuration
     * changes.
     */
    private Director mDirector;
    private Control4System mSystem;
    private boolean mShouldForceUpdate;
    private boolean mUseSSDP;

    /**
     * Set by onCancel and by the Cancel button; the running task is never stopped, so its
     * callbacks read this flag to disconnect instead of navigating.
     */
    private boolean mCanceled = false;
    private SystemConnectionTask mTask;

    /**
     * Returns whichever fragment is registered under TAG, or null when none is showing.
     */
    public static SystemConnectionDialog getDialog(FragmentActivity activity) {
        final Fragment f = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (f != null) return (SystemConnectionDialog) f;
        return null;
    }

    /**
     * At most one dialog is shown: if one already exists the call does nothing, so the new system
     * and director are ignored; showAllowingStateLoss lets this run even after the activity has
     * saved its state.
     */
    public static void show(FragmentActivity activity, Control4System system, boolean shouldForceUpdate, boolean useSSDP, Director dir) {
        final Bundle args = new Bundle();
        args.putBoolean("should_force_update", shouldForceUpdate);
        args.putBoolean("use_ssdp", useSSDP);

        if (getDialog(activity) == null) {
            SystemConnectionDialog dialog = new SystemConnectionDialog();
            dialog.setArguments(args);
            dialog.mDirector = dir;
            dialog.mSystem = system;
            dialog.showAllowingStateLoss(activity.getSupportFragmentManager(), TAG);
        }
    }

    @Override
    public void dismiss() {
        // Every dismiss, including those from task callbacks that can arrive after
        // onSaveInstanceState, goes through the state-loss variant so it does not throw
        // IllegalStateException.
        dismissAllowingStateLoss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Neither field is in the arguments bundle, so a fragment the framework recreates from
        // saved state has nothing to connect to and closes itself.
        if (mDirector == null || mSystem == null) {
            dismissAllowingStateLoss();
            return;
        }

        final Control4System openSystem = mDirector.getOpenSystem();
        // -1 stands for no open system, so the comparison below cannot match when nothing is open.
        long openSystemId = openSystem != null ? openSystem.getId() : -1L;
        // If the requested system is already the open one, no new connection is made; the dialog
        // closes and goes home only if that connection is live or in progress.
        if (openSystemId != -1L && mSystem.getId() == openSystemId) {
            final FragmentActivity activity = getActivity();
            dismissAllowingStateLoss();
            if (mDirector.isConnected() || mDirector.isConnecting()) {
                final Intent home = new Intent(activity, HomeActivity.class);
                home.putExtra("com.galdetix.ui.ShowDataCharges", true);
                // CLEAR_TOP reuses an existing HomeActivity in the task and removes the activities
                // above it.
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
            }
        } else if (mTask == null) {
            mTask = new SystemConnectionTask(mSystem);
            mTask.execute();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or outside-touch cancel only flags the request; the task's callbacks act on it
        // later.
        mCanceled = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the instance, with its fields and running task, is kept
        // across configuration changes.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Both options default to false when the key is absent.
            mShouldForceUpdate = getArguments().getBoolean("should_force_update", false);
            mUseSSDP = getArguments().getBoolean("use_ssdp", false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // mSystem can be null here because the dialog is built before onActivityCreated gets the
        // chance to dismiss it.
        final String systemName = mSystem == null ? "" : mSystem.getDisplayName();
        final String MESSAGE = getString(R.string.com_connecting_progress) + "\n" + systemName;

        C4ProgressDialogBuilder builder = new C4ProgressDialogBuilder(getActivity());
        builder.setTitle(getString(R.string.com_connect_system)).setCancellable(true).setMessage(MESSAGE)
                .setNegativeButton(getString(R.string.com_cancel), new C4Dialog.C4DialogListener() {
                    @Override
                    public void onClick(Dialog dialog, View view) {
                        // The flag is set first so the task's later result is discarded; any live
                        // or pending connection is dropped, and the user is sent to the systems
                        // list.
                        mCanceled = true;
                        if (mDirector.isConnected() || mDirector.isConnecting()) {
                            mDirector.disconnect();
                        }
                        SystemConnectionDialog.this.startActivity(new Intent(Intent.ACTION_VIEW, HomeControlContract.Systems.CONTENT_URI));
                        dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * Connects off the UI thread; call() yields true only when the director returned by connect
     * reports itself connected.
     */
    private class SystemConnectionTask extends SafeAsyncTask<Boolean> implements SystemCommonNameDialog.CommonNameListener {

        private final Control4System mSystem;
        /**
         * 0 means no ConnectionException was caught, which sends onSuccess to its default branch.
         */
        private int mException = 0;

        public SystemConnectionTask(Control4System system) {
            mSystem = system;
        }

        /**
         * Empty or null on either side counts as a mismatch: ("abc", "abc") gives true, while ("",
         * "abc") and ("abc", null) give false.
         */
        private Boolean compareCommonNames(String savedName, String directorsName) {
            Ln.d(TAG, "compareCommonNames");

            if (TextUtils.isEmpty(savedName) == false && TextUtils.isEmpty(directorsName) == false) {
                return (savedName.compareTo(directorsName) == 0) ? true : false;
            }
            return false;
        }

        /**
         * Runs from onSuccess once the open system has an auth token, and decides between the
         * common name check, a forced update and the home screen.
         */
        private void onAuthTokenSuccess() {
            final String name = "onAuthTokenSuccess";
            Ln.d(TAG, name);

            // The user cancelled while connecting, so the new connection is dropped and nothing is
            // opened.
            if (mCanceled) {
                if (mDirector.isConnected()) {
                    mDirector.disconnect();
                }
            } else {
                final Activity activity = getActivity();
                // Upgraded systems skip the CommonName check
                if (mSystem.isUpgrade() == false && TextUtils.isEmpty(mDirector.getCommonName()) == false
                        && compareCommonNames(mDirector.getCommonName(), mSystem.getCommonName()) == false) {
                    // Common name mismatch, ask what to do
                    mDirector.disconnect();
                    // The connection has already been closed at this point, so whatever the user
                    // chooses in this dialog starts from a disconnected director.
                    SystemCommonNameDialog.show(getActivity(), mSystem);
                } else {
                    // Common names match continue
                    dismiss();
                    // A forced update opens ConfigActivity instead of the home screen.
                    if (mShouldForceUpdate) {
                        Intent i = new Intent(activity, ConfigActivity.class);
                        i.putExtra("com.galdetix.extras.FORCE_UPDATE", true);
                        i.putExtra("com.galdetix.ui.ShowDataCharges", true);
                        startActivity(i);
                    } else {
                        DirectorProject project = mDirector.getProject();
                        if (project != null) {
                            // The project's media database is cleared before the home screen
                            // opens.
                            project.clearMediaDatabase(mDirector.getMediaDatabase());
                        }

                        final Intent home = new Intent(activity, HomeActivity.class);
                        home.putExtra("com.galdetix.ui.ShowDataCharges", true);
                        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(home);
                    }

                    // The host activity is finished after the next screen is started, so Back does
                    // not return to it.
                    activity.finish();
                }
            }
        }

        @Override
        protected void onException(Exception e) {
            // Receives only exceptions that escape call(); ConnectionException and
            // InterruptedException are caught inside call() and reach onSuccess as false.
            Ln.d(TAG, "onException: " + e.getMessage());
            dismiss();
        }

        @Override
        protected void onInterrupted(Exception e) {
            Ln.d(TAG, "onInterrupted: " + e.getMessage());
            dismiss();
        }

        @Override
        public void onOk(Control4System system) {
            // The activity is captured now because the save callback runs later and uses this same
            // reference.
            final Activity activity = getActivity();

            system.setLocalAddress("");
            system.startSave(activity.getContentResolver(), new Control4System.SystemCallbacks() {
                @Override
                public void onSystemSaved(Control4System newSystem) {
                    final Intent i = new Intent("com.galdetix.ACTION_FINISH_SETUP", newSystem.toUri());
                    i.putExtra("com.galdetix.director.extra.SYSTEM", newSystem);
                    startActivity(i);
                    activity.finish();
                }

                @Override
                public void onSystemDeleted(Control4System system) {
                    // Not used
                }
            });
        }

        @Override
        public Boolean call() {
            Ln.d(TAG, "call");
            try {
                // Returns whether the director that connect() hands back is connected; a false
                // result with no exception falls through to return false.
                return mDirector.connect(mSystem).isConnected();
            } catch (final ConnectionException e) {
                // Maps each failure cause to a code for onSuccess; causes without their own case,
                // such as an unlisted one, become RAS_GENERAL_EXCEPTION.
                switch (e.getConnectionErrorCause()) {
                    case NETWORK:
                        mException = RAS_NO_CONNECTION_EXCEPTION;
                        break;

                    case SSL_EXCEPTION:
                        mException = RAS_SSL_EXCEPTION;
                        break;

                    case NOT_AUTHORIZED:
                        mException = RAS_AUTHENTICATION_EXCEPTION;
                        break;
                    
                    case INVALID_SYSTEM_PASSWORD:
                        mException = INVALID_SYSTEM_PASSWORD;
                        break;

                    default:
                        mException = RAS_GENERAL_EXCEPTION;
                        break;
                }
            } catch (InterruptedException e) {
                // An interruption leaves mException at 0, so onSuccess treats it as an ordinary
                // failed connection in its default branch.
                Ln.e(TAG, "Exception: " + e);
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onSuccess(Boolean connected) {
            final String name = "onSuccess";
            Ln.d(TAG, name);

            // A cancelled request opens nothing; a connection that succeeded anyway is dropped.
            if (mCanceled) {
                // If the request was cancelled, we should disconnect any open systems
                if (connected) {
                    mDirector.disconnect();
                }
            } else {
                // If the request has not been cancelled, we need to determine whether
                // or not the request was successful, or if it failed due to an error,
                // authentication, etc.
                Ln.d(TAG, "Exception: " + mException);
                switch (mException) {
                // Opens the system's own screen with the password prompt, in a new task that
                // replaces the current one.
                case INVALID_SYSTEM_PASSWORD:
                    Intent intent = new Intent(Intent.ACTION_VIEW, mSystem.toUri());
                    intent.putExtra("com.galdetix.extras.SHOW_SYSTEM_PASSWORD", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getActivity().startActivity(intent);
                    break;

                // Network and general failures both go to the finish-setup flow with the
                // credentials and troubleshooting options turned on.
                case RAS_NO_CONNECTION_EXCEPTION:
                case RAS_GENERAL_EXCEPTION:
                    dismiss();
                    final Intent intentAuthTokenFailure = new Intent("com.galdetix.ACTION_FINISH_SETUP", mSystem.toUri());
                    intentAuthTokenFailure.putExtra("com.galdetix.director.extra.SYSTEM", mSystem);
                    intentAuthTokenFailure.putExtra("com.galdetix.extras.CREDENTIALS", true);
                    intentAuthTokenFailure.putExtra("show_troubleshoot", true);
                    startActivity(intentAuthTokenFailure);
                    break;
                // An authorization failure is reported with the common-name mismatch title and
                // message.
                case RAS_AUTHENTICATION_EXCEPTION: {
                    dismiss();
                    ErrorMessagesDialog.show(getActivity(), mSystem, ErrorMessage.newMessage(403, -13,
                            R.string.com_common_name_mismatch_title, R.string.com_common_name_mismatch_message));
                }
                    break;

                // An SSL failure is reported as a certificate mismatch.
                case RAS_SSL_EXCEPTION:
                        SystemConnectionDialog.this.dismiss();
                        ErrorMessagesDialog.show(getActivity(), mSystem, ErrorMessage.newMessage(
                                23, -1,
                                R.string.com_certificate_mismatch_exception_title,
                                R.string.com_certificate_mismatch_exception_message));
                    break;

                // Reached when mException is still 0, meaning either a real connection or a
                // failure with no ConnectionException.
                default:
                    if (connected) {
                        final Control4System openSystem = mDirector.getOpenSystem();
                        if (openSystem != null) {
                            // Upgraded systems continue only once they have an auth token
                            if (openSystem.isUpgrade() == false || openSystem.hasAuthToken()) {
                                // A non-empty token continues through onAuthTokenSuccess;
                                // otherwise the user is sent back to the systems list.
                                if (!TextUtils.isEmpty(openSystem.getAuthToken())) {
                                    onAuthTokenSuccess();
                                } else {
                                    SystemConnectionDialog.this.dismiss();
                                    SystemConnectionDialog.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                            HomeControlContract.Systems.CONTENT_URI));
                                }
                            }
                        } else {
                            SystemConnectionDialog.this.dismiss();
                            SystemConnectionDialog.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                    HomeControlContract.Systems.CONTENT_URI));
                        }
                    } else {
                        // Connection failed; try to find the system on the local network or report the error
                        SystemConnectionDialog.this.dismiss();
                        // The local network search runs only when the caller enabled SSDP and the
                        // system has a common name to search for.
                        if (mSystem != null && mUseSSDP && !TextUtils.isEmpty(mSystem.getCommonName())) {
                            FindSystemDialog.show(getActivity(), mSystem.getCommonName(), 5000L, new FindSystemDialog.IFindSystemDialogListener() {
                                @Override
                                public void onSystemFound(final String address) {
                                    // A user-entered address is kept; only otherwise does the
                                    // discovered address replace the stored one.
                                    if (!mSystem.isUserEnteredAddress()) {
                                        mSystem.setLocalAddress(address);
                                    }

                                    // The search callback can arrive after the activity is gone,
                                    // in which case the found address is not saved.
                                    if (getActivity() != null) {
                                        mSystem.startSave(getActivity().getContentResolver(), new Control4System.SystemCallbacks() {

                                            @Override
                                            public void onSystemDeleted(Control4System system) {}

                                            @Override
                                            public void onSystemSaved(Control4System newSystem) {
                                                // Retries with the saved system with force update
                                                // and SSDP both off, so a second failure does not
                                                // start another search.
                                                SystemConnectionDialog.show(getActivity(), newSystem, false,false, mDirector);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onSystemNotFound() {
                                    if (getActivity() == null) {
                                        Ln.e("System not found - activity is null");
                                        return;
                                    }

                                    // The error handling below runs only when
                                    // NoInternetConnectionDialog.show returns false.
                                    if (!NoInternetConnectionDialog.show(getActivity(), 0)) {
                                        final Control4System openSystem = mDirector.getOpenSystem();
                                        if (openSystem != null) {
                                            // The token is read from mSystem, but the finish-setup
                                            // intent carries the director's open system.
                                            if(!TextUtils.isEmpty(mSystem.getAuthToken())) {
                                                SystemConnectionDialog.this.dismiss();
                                                final Intent intentAuthTokenFailure = new Intent("com.galdetix.ACTION_FINISH_SETUP",
                                                        openSystem.toUri());
                                                intentAuthTokenFailure.putExtra("com.galdetix.director.extra.SYSTEM", openSystem);
                                                intentAuthTokenFailure.putExtra("com.galdetix.extras.CREDENTIALS", true);
                                                intentAuthTokenFailure.putExtra("show_troubleshoot", true);
                                                startActivity(intentAuthTokenFailure);
                                            } else {
                                                ErrorMessagesDialog.show(getActivity(), null, ErrorMessage.newMessage(403,
                                                        0, R.string.com_no_connection_title, R.string.com_no_connection_title));
                                            }
                                        } else {
                                            ErrorMessagesDialog.show(getActivity(), null, ErrorMessage.newMessage(403,
                                                    0, R.string.com_no_connection_title, R.string.com_no_connection_title));
                                        }
                                    }
                                }
                            });
                        } else if (!NoInternetConnectionDialog.show(getActivity(), 0)) {
                            if (mSystem != null) {
                                // The general connection error appears only when the version check
                                // is on and the director's major version passes it; otherwise
                                // nothing is shown.
                                if (BuildFlags.doVersionCheck()) {
                                    if (ApplicationUtil.isVersionValid(mDirector.getMajorVersion()).isValid()) {
                                        // Show the General Connection Error message
                                        ErrorMessagesDialog.show(getActivity(), mSystem, ErrorMessage.newMessage(
                                                403, 0,
                                                R.string.com_no_connection_title, R.string.com_no_connection_message));
                                    }
                                }
                            } else {
                                // Without a system there is nothing to show in an error dialog, so
                                // a short toast is used instead.
                                Toast.makeText(getActivity(), R.string.com_no_internet_connection_title, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
}
