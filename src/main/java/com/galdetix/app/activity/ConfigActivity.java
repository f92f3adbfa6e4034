/*
 * Runs a project update from the director behind a progress dialog, and first asks the user to
 * accept data charges or a version sync when needed. onCreate restores the last progress text,
 * adds the director listener and calls updateProject, which either starts UpdateProjectTask at
 * once or shows a dialog whose callback starts it. The task clears caches and calls
 * _director.updateProject off the UI thread; on success it shows progress, and on failure it opens
 * the systems list. The progress listener keeps the dialog text current and, on completion, goes
 * home or posts a notification. A poll started in onResume leaves for the systems list once the
 * director is disconnected, or is not updating and no prompt is pending.
 */
package com.galdetix.app.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.galdetix.app.MyHomeApplication;
import com.galdetix.app.R;
import com.galdetix.app.component.BaseHomeMenuLayout;
import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.commonui.dialog.DataChargesDialog;
import com.galdetix.commonui.dialog.ErrorDialog;
import com.galdetix.commonui.dialog.GeneralDialog;
import com.galdetix.director.Director;
import com.galdetix.director.command.Command;
import com.galdetix.net.data.C4Error;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.util.Ln;
import com.galdetix.corelib.net.NetUtils;
import com.google.inject.Inject;

import roboguice.inject.InjectResource;

public class ConfigActivity extends NavigationActivity implements DataChargesDialog.IDataChargesWarningListener, GeneralDialog.IGeneralDialogCallback, ErrorDialog.ErrorDialogCallback {

    /**
     * Poll period in milliseconds for checkIsUpdating: 10000 ms is 10 s between checks.
     */
    private final static int CHECK_IS_UPDATING_INTERVAL = 10000;

    @InjectResource(R.string.home_config_completed)
    private String _configCompleted;

    @InjectResource(R.string.home_config_completed_description)
    private String _configCompletedDescription;

    /**
     * Text shown in the progress dialog. onCreate seeds it with the saved-state value or the
     * updating string, onSaveInstanceState keeps it, startShowProgress reapplies it to a new
     * dialog, and completion clears it to null.
     */
    private String _lastProgressMessage;

    @Inject
    private MyHomeApplication _app;

    private ProgressDialog _progressDialog;

    @Inject
    private NotificationManager _notificationManager;

    private static final String STATE_LAST_MESSAGE = "LastProgressMessage"; // Activity instance state bundle key

    /**
     * Set only when updateProject shows the data-charges dialog, so onDataChargesSuccess starts
     * the task; it stays false when the dialog comes after the task, and then only progress is
     * shown.
     */
    private boolean _updateProject = false;

    /**
     * True while a sync or data-charges dialog waits for an answer; checkIsUpdating keeps polling
     * instead of leaving while it is set, even if the director is not updating yet.
     */
    private boolean _awaitingUserChoice = false;

    /**
     * The running update task, or null; onPostExecute and onDestroy set it back to null.
     */
    private volatile UpdateProjectTask _updateProjectTask;

    /**
     * Created on the UI thread with the activity, so the posted poll runs there.
     */
    private final Handler handler = new Handler();

    private final Runnable checkIsUpdatingRunnable = new Runnable() {

        public void run() {
            checkIsUpdating();
        }
    };

    /**
     * Re-posts itself every 10 s while the director is connected and updating or a user prompt is
     * pending. Otherwise it leaves for the systems list. onPause removes the pending post.
     */
    private void checkIsUpdating() {
        if (_director.isConnected() && (_awaitingUserChoice || _director.isUpdatingProject())) {
            handler.postDelayed(checkIsUpdatingRunnable, CHECK_IS_UPDATING_INTERVAL);
        } else {
            startSystemsActivity();
            finish();
        }
    }

    /**
     * Nulls the field after dismissing, so later calls do nothing. Any exception from dismiss is
     * logged and not rethrown.
     */
    private void dismissProgressDialog() {
        try {
            if (_progressDialog != null) {
                Ln.d("Dismissing progress dialog");
                _progressDialog.dismiss();
                _progressDialog = null;
            }
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    /**
     * Once true, later calls to returnToHome, from onProgressCompleted or from the command's
     * onComplete, do nothing.
     */
    private boolean _bGoneHome = false;

    private void returnToHome() {

        // Navigate home only once, even if this is triggered more than once.

        if (!_bGoneHome) {
            Ln.d("Navigating home");

            _bGoneHome = true;
            // CLEAR_TOP brings an existing HomeActivity to the front and drops the activities
            // above it. NEW_TASK goes with starting from the application context.
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * UI work in these callbacks is posted with runOnUiThread, so it runs on the main thread
     * whichever thread calls them.
     */
    private final Director.OnProgressUpdateListener _progressListener = new Director.OnProgressUpdateListener() {

        public void onProgressCompleted() {
            try {
                _lastProgressMessage = null;
                // With an activity in front, dismiss the dialog and go home. Otherwise the user is
                // not on screen, so a notification that opens HomeActivity is posted.
                if (_navigator != null && _navigator.hasActiveActivity()) {
                    runOnUiThread(
                            new Runnable() {

                                public void run() {
                                    dismissProgressDialog();
                                    returnToHome();
                                }
                            });
                } else {
                    Ln.d("No active activity, showing notification");

                    @SuppressWarnings("deprecation") final Notification notification = new Notification(R.mipmap.ic_launcher, _configCompleted, System.currentTimeMillis());
                    // Auto-cancel removes the notification once it is tapped.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    final Intent go = new Intent(_app, HomeActivity.class);
                    go.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notification.contentIntent = PendingIntent.getActivity(_app, 0, go, 0);
                    // Uses the fixed id 1, so a later completion replaces the earlier notification
                    // rather than adding a second one.
                    _notificationManager.notify(1, notification);
                }
            } catch (Exception e) {
                Ln.e(e);
            }
        }

        // Shows an error dialog; its OK button lands in onErrorDialogOkClicked, which opens the
        // systems list.
        public void onProgressFailed() {

            runOnUiThread(
                    new Runnable() {

                        public void run() {
                            try {
                                dismissProgressDialog();
                                Ln.v("Project Update failed.");
                                ErrorDialog.show(ConfigActivity.this, null, getString(R.string.home_unable_to_update_project));
                            } catch (Exception e) {
                                Ln.e(e);
                            }
                        }
                    });
        }

        public void onProgressUpdate(final String progress) {
            try {
                // Updates that arrive while no activity is active are dropped and not stored, so
                // the saved message keeps the last text shown.
                if (_navigator != null && _navigator.hasActiveActivity()) {
                    runOnUiThread(
                            new Runnable() {

                                public void run() {
                                    try {
                                        _lastProgressMessage = progress;
                                        if (_progressDialog != null) {
                                            _progressDialog.setMessage(progress);
                                        }
                                    } catch (Exception e) {
                                        Ln.e(e);
                                    }
                                }
                            });

                }
            } catch (Exception e) {
                Ln.e(e);
            }

        }
    };

    /**
     * Creates an indeterminate dialog that the user cannot cancel, reapplies the saved text, then
     * registers the listener so later updates reach this dialog.
     */
    private void startShowProgress() {
        try {
            Ln.d("startShowProgress");
            _progressDialog = ProgressDialog.show(this, null, null, true, false);
            if (null != _lastProgressMessage && _lastProgressMessage.length() > 0) {
                _progressDialog.setMessage(_lastProgressMessage);
            }
            _director.setOnProgressUpdateListener(_progressListener);
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    /**
     * Passed to _director.updateProject. Only onComplete acts, and it sends the user home.
     */
    private final Command.NotificationListener _listener = new Command.NotificationListener() {

        public void onStart() {

        }

        public void onUpdate(String message) {

        }

        public void onComplete() {
            returnToHome();
        }

    };

    private final Director.DirectorListener _directorListener = new Director.DirectorListener() {

        public void onConnected() {
        }

        // Only a disconnect the user chose is handled here; for any other disconnect, the poll in
        // checkIsUpdating finds isConnected false and leaves on its next tick.
        public void onDisconnected(boolean userActionDisconnect, C4Error error) {
            if (userActionDisconnect) {
                runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    Ln.d("Director disconnected in ConfigActivity, navigating to SystemsActivity");
                                    dismissProgressDialog();
                                    finish();
                                    startSystemsActivity();
                                } catch (Exception e) {
                                    Ln.e(e);
                                }
                            }
                        });
            }
        }

        public void onItemsRetrieved() {
        }

        public void onAuthenticateFailure(String reason) {
        }

        public void onAuthenticateSuccess() {
        }

        public void onDisconnectDirectorEvents() {
        }

        public void onDirectorDisabled() {
        }

        public void onDirectorEnabled() {
        }
    };

    /**
     * Registered in onResume and unregistered in onPause. Clearing the pending-choice flag lets
     * the next poll leave if no update is running.
     */
    private BroadcastReceiver mCancelDialogReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            _awaitingUserChoice = false;
            GeneralDialog.hide(ConfigActivity.this);
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_LAST_MESSAGE, _lastProgressMessage);
    }

    private void startSystemsActivity() {
        // Opens the systems list by its content URI. NEW_TASK with CLEAR_TASK replaces the whole
        // task, so Back does not return here.
        Intent listIntent = new Intent(Intent.ACTION_VIEW, HomeControlContract.Systems.CONTENT_URI);
        listIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(listIntent);
    }

    @Override
    protected View getInnerContentView() {
        return LayoutInflater.from(this).inflate(R.layout.home_config_activity, null);
    }

    @Override
    protected void checkForEmptyProject() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake for as long as this activity's window is shown, which covers a
        // long update.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // If this intent is started for one time RAS access charge
        // show it here.
        Intent intent = getIntent();
        // Read only when the extra is present; otherwise the field keeps its current value.
        if (null != intent && intent.hasExtra("com.galdetix.ui.ShowDataCharges")) {
            _showRASDataCharges = intent.getBooleanExtra("com.galdetix.ui.ShowDataCharges", false);
        }

        // A restored instance keeps the message it last showed instead of going back to the
        // generic updating text.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_LAST_MESSAGE)) {
            _lastProgressMessage = savedInstanceState.getString(STATE_LAST_MESSAGE);
        } else {
            _lastProgressMessage = getString(R.string.home_updating);
        }
        // Removed again in onDestroy.
        _director.addDirectorListener(_directorListener);

        // do we need to update 
        updateProject(intent);

    }

    /**
     * Reached from one of two prompts. From updateProject (_updateProject true), the task has not
     * run yet, so it starts now. From onPostExecute (flag false), the update has already started,
     * so only the progress dialog is shown.
     */
    @Override
    public void onDataChargesSuccess() {
        _awaitingUserChoice = false;
        _showRASDataCharges = false;
        if (_updateProject) {
            _updateProject = false;
            _updateProjectTask = new UpdateProjectTask();
            _updateProjectTask.execute();
        } else {
            startShowProgress();
        }
    }

    /**
     * Declining clears both prompt flags, disconnects a connected or connecting director, clears
     * the stored last system connection and opens the systems list.
     */
    @Override
    public void onDataChargesFailure() {
        _awaitingUserChoice = false;
        _showRASDataCharges = false;
        _updateProject = false;
        if (_director.isConnected() || _director.isConnecting()) {
            _director.disconnect();
        }
        _preferences.setLastSystemConnection(null);
        startSystemsActivity();
    }

    @Override
    public void onDestroy() {
        _director.removeDirectorListener(_directorListener);
        if (_updateProjectTask != null) {
            // cancel(true) may interrupt doInBackground; its catch then returns false. AsyncTask
            // calls onCancelled instead of onPostExecute after a cancel.
            synchronized (_updateProjectTask) {
                if (_updateProjectTask != null) {
                    _updateProjectTask.cancel(true);
                    _updateProjectTask = null;
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public void onErrorDialogOkClicked() {
        // After the update failure dialog, OK leads to the systems list.
        startSystemsActivity();
    }

    /**
     * doInBackground clears caches and starts the director update off the UI thread;
     * onPostExecute, on the UI thread, chooses between progress, the charges prompt or the systems
     * list.
     */
    private class UpdateProjectTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Ln.d("calling Director.updateProject");
                // Cached menu data for this director and the Picasso image cache are cleared
                // before the new project is fetched.
                BaseHomeMenuLayout.clearCache(ConfigActivity.this, _director.getCommonName());
                // Set before the update and cleared in onPostExecute only on success; a failed
                // start leaves it set to true.
                _preferences.setIsProjectSyncStarted(true);  //update flag about sync starting
                MyHomeApplication app = (MyHomeApplication) getApplication();
                if (null != app) {
                    app.clearPicassoCache();
                }
                // True means the update was started; how it ends is reported later through
                // _progressListener and _listener.
                final boolean success = _director.updateProject(_listener);
                if (!success) {
                    Ln.v("Unable to update project from director.");
                }

                return success;
            } catch (Exception e) {
                Ln.e(e, "Unable to update project from director.");
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Never null, because doInBackground returns either the result of updateProject or
            // false.
            final boolean success = result.booleanValue();

            if (success) {
                _preferences.setIsProjectSyncStarted(false);  //update flag sync finished
                Ln.d("Successfully initiated director update. Show progress");
                // Charges are asked after the update has started. Setting _updateProject false
                // makes onDataChargesSuccess only show progress instead of starting a second task.
                if (_showRASDataCharges) {
                    // Get user's agreement to project sync charges.
                    _updateProject = false;
                    DataChargesDialog.maybeShow(ConfigActivity.this);
                } else {
                    startShowProgress();
                }
            } else {
                Ln.d("Failed to start update process, starting SystemsActivity");
                dismissProgressDialog();
                finish();
                startSystemsActivity();
            }
            _updateProjectTask = null;
        }

    }


    /**
     * Checks run in order: it returns early if an update is already running (onResume shows its
     * progress), shows an error if the director is not authenticated, then either prompts for a
     * version sync, prompts for data charges, or starts the task.
     */
    private void updateProject(Intent intent) {

        if (_director.isUpdatingProject()) {
            return;
        }
        if (!_director.isAuthenticated()) {
            Ln.v("Not updating project since director is not authenticated.");
            final String errorMessage = getString(R.string.home_unable_to_update_project_device_not_authenticated);
            ErrorDialog.show(this, null, errorMessage);
            return;
        }

        // do we need to update because server has changed
        boolean isMajorMinorChange = intent.hasExtra("com.galdetix.extras.VERSION_INCREMENT");
        if (isMajorMinorChange) {
            // show the message and continue to update if user accepts.
            _awaitingUserChoice = true;
            // A mobile network gets a message different from the one shown on other networks.
            String message = NetUtils.isNetworkMobile(this) ? getString(R.string.com_sync_data_message) : getString(R.string.com_sync_message);
            // The sync-now answer reaches onPositiveClick and the later answer reaches
            // onNegativeClick; no neutral label is given.
            GeneralDialog.show(this, getString(R.string.com_sync_title),
                    message,
                    getString(R.string.com_sync_now),
                    null,
                    getString(R.string.com_later),
                    false, this);
        }

        if (!isMajorMinorChange) {
            // If this call is not due to server project version change,
            // Check if data charges are to be shown.
            if (_showRASDataCharges) {
                // This is RAS connection. Ask user for agreement.
                _updateProject = true;
                _awaitingUserChoice = true;
                DataChargesDialog.maybeShow(this);
            } else {
                _updateProjectTask = new UpdateProjectTask();
                _updateProjectTask.execute();
            }

        }
    }

    @Override
    public void onNeutralClick(int which) {
        // Do nothing
    }

    @Override
    public void onNegativeClick(int which) {
        _awaitingUserChoice = false;
        // if user cancels the sync to update to new version
        // Save the project version back with decremented number.
        int versionNum = _preferences.getProjectVersionStoredNum(_director.getCommonName());
        // Cancelling writes back one less than the stored version for this director's common name;
        // for example, a stored 7 becomes 6.
        _preferences.setProjectVersionNum(versionNum - 1, _director.getCommonName());
        GeneralDialog.getDialog(this).dismiss();
        finish();
    }

    @Override
    public void onPositiveClick(int which) {
        _awaitingUserChoice = false;
        // The user accepted the sync, so the update task starts now.
        _updateProjectTask = new UpdateProjectTask();
        _updateProjectTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCancelDialogReceiver != null) {
            // Pairs with the registerReceiver call in onResume; unregistering a receiver that is
            // not registered throws IllegalArgumentException.
            unregisterReceiver(mCancelDialogReceiver);
        }
        // Stops the poll while paused; onResume posts it again.
        handler.removeCallbacks(checkIsUpdatingRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        //done to listen to cancel dialog
        registerReceiver(mCancelDialogReceiver, new IntentFilter("com.galdetix.CANCEL_PROJECT_VERSION_DIALOG"));

        //if update is in progress then show it
        if (_director.isConnected() && _director.isAuthenticated() && _director.isUpdatingProject()) {
            startShowProgress();
        } else {
            dismissProgressDialog();
        }
        // The first check runs 10 s after resume and then repeats through checkIsUpdating.
        handler.postDelayed(checkIsUpdatingRunnable, CHECK_IS_UPDATING_INTERVAL);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The dialog is dropped on stop; onResume rebuilds it if the update is still running.
        dismissProgressDialog();
    }
}
