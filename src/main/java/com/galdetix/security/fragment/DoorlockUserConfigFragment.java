/*
 * Lets the user add, edit or delete one door-lock user: a name, a passcode, an active flag and an
 * optional restricted schedule of weekdays or a date range plus a time window. The change is sent
 * to every lock whose access checkbox is ticked. The form's controls write into the working copy
 * mUserInfo, and setSchedule and checkValidData redraw the schedule views and show the accept
 * button only while the data is valid. Accept, or a confirmed delete, runs one of three
 * AsyncTasks. Off the UI thread, the task checks each ticked lock, sends the lock commands, and
 * records per-lock selection, failure and error text in arrays indexed like mDoorLockList. An
 * immediate failure shows a result dialog; otherwise a 30-second timer starts, and the first
 * update from the activity's lock re-reads the selected locks to verify the change before the
 * activity finishes.
 */
package com.galdetix.security.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.commonui.util.GenericTimer;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DoorLock;
import com.galdetix.security.R;
import com.galdetix.security.activity.LockUserActivity;
import com.galdetix.security.adapter.DoorlockAccessAdapter;
import com.galdetix.security.dialog.ConfigurationErrorDialog;
import com.galdetix.security.dialog.DayPickerDialog;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * DoorlockUserConfigFragment is responsible for adding, editing or deleting users
 */
public class DoorlockUserConfigFragment extends Fragment implements DayPickerDialog.OnDaysSelectedListener,
		CalendarDatePickerDialog.OnDateSetListener, RadialTimePickerDialog.OnTimeSetListener, Device.OnDeviceUpdateListener,
		GenericTimer.GenericTimerListeners {

	private static final String TAG = "DoorlockUserConfigFragment";

	/**
	 * Fragment-manager tags for the date and time picker dialogs that the schedule buttons open.
	 */
	private static final String DATE_TAG = "DoorlockDatePickerFragment";
	private static final String TIME_TAG = "DoorlockTimePickerFragment";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreateView; the four date and
	 * time keys are written only for non-null values, so the restore side checks containsKey
	 * before reading them.
	 */
	private static final String USER_ID = "userId";
	private static final String USERNAME = "username";
	private static final String PASSCODE = "passcode";
	private static final String IS_ACTIVE = "isActive";
	private static final String IS_RESTRICTED = "isRestricted";
	private static final String SCHEDULE_TYPE = "scheduleType";
	private static final String DAYS = "days";
	private static final String START_DATE = "startDate";
	private static final String END_DATE = "endDate";
	private static final String START_TIME = "startTime";
	private static final String END_TIME = "endTime";

	/**
	 * Characters the user-name InputFilter rejects; typed or pasted text that contains any one of
	 * them is dropped whole and a toast is shown.
	 */
	private static final String _escapeCharacterSet = "&<>'\"";
	
	private Spinner mScheduleTypeSpinner = null;
	/**
	 * Spinner position last applied to mUserInfo.scheduleType: 0 is DAILY, 1 is DATE_RANGE. It
	 * starts at -1, so the first setScheduleType call from initView always moves the spinner.
	 */
	private int mLastScheduleTypeIndex = -1;

	/**
	 * The two grays come from resources, and the two whites are copied from the current text
	 * colors of views in the inflated layout, so they follow that layout's styling.
	 */
	private int mColorDefaultGray;
	private int mColorInactiveGray;
	private int mColorActiveWhite;
	private int mColorInactiveWhite;

	private LockUserActivity mActivity = null;
	private DoorLock mDoorLock = null;
	/**
	 * Working copy of the user being entered; in edit mode it is built from the activity's user,
	 * which stays untouched and is read back later for the original name and passcode.
	 */
	private DoorLock.UserInfo mUserInfo = null;

	private TextView mPasscodeTextView = null;

	private EditText mUsernameText = null;
	private EditText mPasscodeText = null;
	private CheckBox mShowCodeCheckBox = null;

	private Switch mAccessSwitch = null;
	private Switch mRestrictedSwitch = null;

	private View mScheduleTypeView = null;
	private View mScheduleDaysView = null;
	private View mScheduleDatesView = null;
	private View mScheduleTimesView = null;

	private View mRestrictedScheduleView = null;
	private Button mSelectDaysButton = null;
	private CheckBox mAllDayCheckBox = null;
	private Button mSelectStartTimeButton = null;
	private Button mSelectEndTimeButton = null;
	private Button mSelectStartDateButton = null;
	private Button mSelectEndDateButton = null;

	private String[] mDaysOfWeek = null;
	private String mSelectDaysStr = null;
	private String mSetStartDateStr = null;
	private String mSetEndDateStr = null;
	private String mSetStartTimeStr = null;
	private String mSetEndTimeStr = null;
	private String mUserUnavailableStr = null;
	private String mUserCodeUnavailableStr = null;

	/**
	 * ADD_USER, EDIT_USER or DELETE_USER, set by the task that last sent commands; onDeviceUpdated
	 * picks the matching validator by it, and displayFailedMessage resets it to -1.
	 */
	private int mOperationType = -1;

	/**
	 * The date and time pickers share one callback each, so these flags record which button opened
	 * the picker; setDateRange and setTimeRange also read them to decide which field to highlight.
	 */
	private boolean mIsStartTime = false;
	private boolean mIsEndTime = false;
	private boolean mIsStartDate = false;
	private boolean mIsEndDate = false;

	/**
	 * Set by a task once its commands are sent without an immediate failure; onDeviceUpdated
	 * clears it on the first update, so later updates do not start validation again.
	 */
	private boolean mWaitingForUpdate = false;

	/**
	 * Scratch calendar shared by the time buttons, onDateSet and setTimeRange; each one sets its
	 * time or fields before reading from it.
	 */
	private Calendar mCalendar = Calendar.getInstance();

	/**
	 * First year offered by the date pickers; they allow this year through ten years later.
	 */
	private int mCurrentYear = 0;

	private ImageButton mDeleteButton = null;
	private ImageButton mAcceptButton = null;

	private DoorlockAccessAdapter mAdapter = null;

	private List<DoorLock> mDoorLockList = null;

	/**
	 * An AsyncTask instance can run only once, so the accept and delete handlers build a fresh
	 * task before each execute; these initial instances are replaced there.
	 */
	private DeviceEditUserTask mDeviceEditUserTask = new DeviceEditUserTask();
	private DeviceAddUserTask mDeviceAddUserTask = new DeviceAddUserTask();
	private DeviceDeleteUserTask mDeviceDeleteUserTask = new DeviceDeleteUserTask();

	/**
	 * Parallel per-lock results: entry i belongs to mDoorLockList.get(i). They are allocated in
	 * each task's doInBackground and cleared in onPreExecute and displayFailedMessage.
	 */
	private boolean[] mIsLockFailed = null;
	private boolean[] mIsLockSelected = null;
	private String[] mLockError = null;
	/**
	 * Count of true entries in mIsLockSelected; it sizes the arrays that displayFailedMessage
	 * passes to the dialog.
	 */
	private int mNumLocksSelected = 0;
	private boolean mIsFailed = false;

	private static final int ADD_USER = 0;
	private static final int EDIT_USER = 1;
	private static final int DELETE_USER = 2;

	/**
	 * Name the user had before this edit, read from the activity; the edit and delete paths use it
	 * to find the same user on other locks, since mUserInfo.userName may have changed.
	 */
	private String originalUserName = "";

	private GenericTimer mTimer = null;
	/**
	 * Seconds to wait for a lock update after sending commands before onDone closes the screen.
	 */
	private int mDismissTime = 30; // seconds 
	
	/**
	 * Sends an add command for the new user, or an edit command where a user with the same name
	 * already exists, to each ticked lock that supports the chosen schedule.
	 */
	private class DeviceAddUserTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Clears the previous run's results so nothing stale is read, then locks the form and
			// shows progress while commands are sent.
			mIsLockFailed = null;
			mIsLockSelected = null;
			mLockError = null;
			mNumLocksSelected = 0;
			mIsFailed = false;
			setControlsEnabled(false);
			mActivity.setShowProgress(true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(final Void... params) {
			boolean userAlreadyExists;
			int index = -1;

			// Sized to the whole lock list; unticked locks keep false and an empty error string.
			mIsLockFailed = new boolean[mDoorLockList.size()];
			mIsLockSelected = new boolean[mDoorLockList.size()];
			mLockError = new String[mDoorLockList.size()];

			// check the user on all selected locks and send an add or edit command
			for (DoorLock doorlock : mDoorLockList) {
				userAlreadyExists = false;
				index++;
				mIsLockFailed[index] = false;
				mIsLockSelected[index] = false;
				mLockError[index] = "";
				// The tick state is read from the adapter's row holder for this lock on the
				// background thread.
				if (mAdapter.getHolder(doorlock).isAccessCheckBox.isChecked()) {
					// A restricted date-range schedule is not sent to a lock without date-range
					// support; such a lock is not counted as selected, gets no command and is left
					// out of the result dialog.
					if (!(mUserInfo.isRestrictedSchedule && mUserInfo.scheduleType == DoorLock.ScheduleType.DATE_RANGE && !doorlock.hasDateRangeSchedule())) { 
						mIsLockSelected[index] = true;
						mNumLocksSelected++;
						// The activity's own lock already has a listener and its user list. Other
						// locks are registered for events, have their listener cleared, and are
						// asked for users; a false return fails the lock with empty error text.
						if (doorlock.getId() != mActivity.getDeviceId()) {
							if (!doorlock.isRegisteredForEvents()) {
								doorlock.registerForEvents();
							}
							doorlock.setOnUpdateListener(null);
							if (!doorlock.requestUsers()) {
								mIsLockFailed[index] = true;
							}
						}
						// Need to check that the passcode is unique and whether the user name already exists
						for (DoorLock.UserInfo userInfo : doorlock.getUsers()) {
							// The passcode test comes before the name test, so an entry that
							// matches both the name and the passcode still fails this lock with
							// the code-unavailable text; the scan stops only at a name match.
							if (userInfo.passcode.equals(mUserInfo.passcode)) {
								mIsLockFailed[index] = true;
								mLockError[index] = mUserCodeUnavailableStr;
							}
							if (userInfo.userName.equals(mUserInfo.userName)) {
								userAlreadyExists = true;
								// Takes this lock's id for the existing user so the edit targets
								// that entry; the id is overwritten for each lock, so after the
								// loop it holds the last matched one.
								mUserInfo.userID = userInfo.userID;
								break;
							}
						}
						if (!mIsLockFailed[index]) {
							if (userAlreadyExists) {
								doorlock.requestEditUser(mUserInfo, false);
							} else {
								// A new user is added only if the lock has a free slot, for
								// example 3 users with a maximum of 3 fails with the
								// no-users-available text.
								if (doorlock.getUsers().size() >= doorlock.maxUsers()) {
									mIsLockFailed[index] = true;
									mLockError[index] = mUserUnavailableStr;
								} else {
									doorlock.requestAddUser(mUserInfo, false);
								}
							}
						}
						if (mIsLockFailed[index]) {
							mIsFailed = true;
						}
					}
				}
			}

			mOperationType = ADD_USER;

			// By this point, locks that passed their checks have already been sent their commands.
			if (mIsFailed) {
				displayFailedMessageOnUiThread();
			} else {
				// Just be optimistic and don't display the failed message yet.
				// Set the flag to wait for a response from the devices.
				// If no response before the timer runs out, close the screen.
				mWaitingForUpdate = true;
				// If no lock update arrives before the timer ends, onDone finishes the activity
				// with RESULT_OK.
				startTimer();
			}

			return null;
		}
	}

	/**
	 * Sends the edited user to each ticked lock that supports the chosen schedule. It edits the
	 * user where the original name is found and adds the user where it is missing.
	 */
	private class DeviceEditUserTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			mIsLockFailed = null;
			mIsLockSelected = null;
			mLockError = null;
			mNumLocksSelected = 0;
			mIsFailed = false;
			setControlsEnabled(false);
			mActivity.setShowProgress(true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(final Void... params) {
			boolean userAlreadyExists;
			boolean addUser;
			// save these before modifying locks
			int currentUserId = mUserInfo.userID;
			// Passcode before editing, taken from the activity's unedited user; it is used only to
			// tell whether the code changed.
			String currentPasscode = mActivity.getUserInfo().passcode;
			int index = -1;
			originalUserName = mActivity.getUserInfo().userName;

			mIsLockFailed = new boolean[mDoorLockList.size()];
			mIsLockSelected = new boolean[mDoorLockList.size()];
			mLockError = new String[mDoorLockList.size()];

			// check the user on all selected locks and send an edit command, or an add command where the user is missing
			for (DoorLock doorlock : mDoorLockList) {
				userAlreadyExists = false;
				addUser = false;
				index++;
				mIsLockFailed[index] = false;
				mIsLockSelected[index] = false;
				mLockError[index] = "";
				if (mAdapter.getHolder(doorlock).isAccessCheckBox.isChecked()) {
					if (!(mUserInfo.isRestrictedSchedule && mUserInfo.scheduleType == DoorLock.ScheduleType.DATE_RANGE && !doorlock.hasDateRangeSchedule())) {
						mIsLockSelected[index] = true;
						mNumLocksSelected++;
						if (doorlock.getId() != mActivity.getDeviceId()) {
							if (!doorlock.isRegisteredForEvents()) {
								doorlock.registerForEvents();
							}
							doorlock.setOnUpdateListener(null);
							if (!doorlock.requestUsers()) {
								mIsLockFailed[index] = true;
							}
						}
						// Need to check that the passcode is unique if changed
						if (!currentPasscode.equals(mUserInfo.passcode)) {
							// Runs only when the code changed; any user on the lock already
							// holding the new code fails the lock.
							for (DoorLock.UserInfo userInfo : doorlock.getUsers()) {
								if (userInfo.passcode.equals(mUserInfo.passcode)) {
									mIsLockFailed[index] = true;
									mLockError[index] = mUserCodeUnavailableStr;
								} 
							}
						}
						// On other locks the user is looked up by the original name and its id
						// adopted, and a missing user becomes an add; the activity's own lock
						// always gets an edit under the current id.
						if (doorlock.getId() != mActivity.getDeviceId()) {
							for (DoorLock.UserInfo userInfo : doorlock.getUsers()) {
								if (userInfo.userName.equals(originalUserName)) {
									userAlreadyExists = true;
									mUserInfo.userID = userInfo.userID;
									break;
								}
							}
							addUser = !userAlreadyExists;
						} else {
							// Use the current id for this lock
							mUserInfo.userID = currentUserId;
						}
						if (!mIsLockFailed[index]) {
							if (addUser) {
								// Same free-slot rule as in the add task.
								if (doorlock.getUsers().size() >= doorlock.maxUsers()) {
									mIsLockFailed[index] = true;
									mLockError[index] = mUserUnavailableStr;
								} else {
									doorlock.requestAddUser(mUserInfo, false);
								}
							} else {
								doorlock.requestEditUser(mUserInfo, false);
							}
						} 
						if (mIsLockFailed[index]) {
							mIsFailed = true;
						} 
					}
				} 
			}

			// Restore the current lock's user id
			mUserInfo.userID = currentUserId;
			// Set after the loop so validation starts only once every command has gone out.
			mOperationType = EDIT_USER;

			if (mIsFailed) {
				displayFailedMessageOnUiThread();
			} else {
				// Just be optimistic and don't display the failed message yet.
				// Set the flag to wait for a response from the devices.
				// If no response before the timer runs out, close the screen.
				mWaitingForUpdate = true;
				startTimer();
			}

			return null;
		}
	}

	/**
	 * Sends a delete for the user's original name to each ticked lock. Unlike add and edit, every
	 * ticked lock counts as selected, whatever schedule it supports.
	 */
	private class DeviceDeleteUserTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			mIsLockFailed = null;
			mIsLockSelected = null;
			mLockError = null;
			mNumLocksSelected = 0;
			mIsFailed = false;
			setControlsEnabled(false);
			mActivity.setShowProgress(true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(final Void... params) {
			boolean userAlreadyExists;
			int userAlreadyExistsUserId = -1;
			int index = -1;
			originalUserName = mActivity.getUserInfo().userName;

			mIsLockFailed = new boolean[mDoorLockList.size()];
			mIsLockSelected = new boolean[mDoorLockList.size()];
			mLockError = new String[mDoorLockList.size()];

			// find the user on all selected locks and send a delete command
			for (DoorLock doorlock : mDoorLockList) {
				userAlreadyExists = false;
				index++;
				mIsLockFailed[index] = false;
				mIsLockSelected[index] = false;
				mLockError[index] = "";
				if (mAdapter.getHolder(doorlock).isAccessCheckBox.isChecked()) {
					mIsLockSelected[index] = true;
					mNumLocksSelected++;
					// On other locks the user is found by the original name; if it is absent, no
					// command is sent and the lock is not marked failed.
					if (doorlock.getId() != mActivity.getDeviceId()) {
						if (!doorlock.isRegisteredForEvents()) {
							doorlock.registerForEvents();
						}
						doorlock.setOnUpdateListener(null);
						if (!doorlock.requestUsers()) {
							mIsLockFailed[index] = true;
						} else {
							for (DoorLock.UserInfo userInfo : doorlock.getUsers()) {
								if (userInfo.userName.equals(originalUserName)) {
									userAlreadyExists = true;
									userAlreadyExistsUserId = userInfo.userID;
									break;
								}
							}
						}
					} else {
						// Use the current id for this lock
						userAlreadyExists = true;
						// The activity's own lock deletes by the id held in the working copy.
						userAlreadyExistsUserId = mUserInfo.userID;
					}
					if (!mIsLockFailed[index]) {
						if (userAlreadyExists) {
							doorlock.requestDeleteUser(userAlreadyExistsUserId, false);
						} 
					}
					if (mIsLockFailed[index]) {
						mIsFailed = true;
					}
				}
			}

			mOperationType = DELETE_USER;

			if (mIsFailed) {
				displayFailedMessageOnUiThread();
			} else {
				// Just be optimistic and don't display the failed message yet.
				// Set the flag to wait for a response from the devices.
				// If no response before the timer runs out, close the screen.
				mWaitingForUpdate = true;
				startTimer();
			}

			return null;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Layout that onCreateView inflates; protected so a subclass can supply a different one.
	 */
	protected int getFragmentLayoutResource() {
		return R.layout.doorlock_fragment_user_config;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		// The host must be a LockUserActivity; any other host throws ClassCastException here.
		this.mActivity = (LockUserActivity) getActivity();
		this.mDoorLock = this.mActivity.getDoorLock();
		if (this.mActivity.isEditUser()) {
			this.mUserInfo = new DoorLock.UserInfo(this.mActivity.getUserInfo());
		} else {
			this.mUserInfo = new DoorLock.UserInfo();
			this.mUserInfo.isActive = true;
		}

		// Saved values overwrite the fresh copy after a recreation; the schedule type comes back
		// from the ordinal that onSaveInstanceState stored.
		if (savedInstanceState != null) {
			mUserInfo.userID = savedInstanceState.getInt(USER_ID);
			mUserInfo.userName = savedInstanceState.getString(USERNAME);
			mUserInfo.passcode = savedInstanceState.getString(PASSCODE);
			mUserInfo.isActive = savedInstanceState.getBoolean(IS_ACTIVE);
			mUserInfo.isRestrictedSchedule = savedInstanceState.getBoolean(IS_RESTRICTED);
			mUserInfo.scheduleType = DoorLock.ScheduleType.valueOf(savedInstanceState.getInt(SCHEDULE_TYPE));
			mUserInfo.days = savedInstanceState.getBooleanArray(DAYS);
			if (savedInstanceState.containsKey(START_DATE)) {
				mUserInfo.startDate = new Date (savedInstanceState.getLong(START_DATE));
			}
			if (savedInstanceState.containsKey(END_DATE)) {
				mUserInfo.endDate = new Date (savedInstanceState.getLong(END_DATE));
			}
			if (savedInstanceState.containsKey(START_TIME)) {
				mUserInfo.startTime = new Date (savedInstanceState.getLong(START_TIME));
			}
			if (savedInstanceState.containsKey(END_TIME)) {
				mUserInfo.endTime = new Date (savedInstanceState.getLong(END_TIME));
			}
		}

		mCalendar.setTime(new Date());
		mCurrentYear = mCalendar.get(Calendar.YEAR);

		final Resources res = getResources();
		
		mDaysOfWeek = res.getStringArray(R.array.sec_doorlock_days_title);
		mSelectDaysStr = res.getString(R.string.sec_doorlock_select_days);
		mSetStartDateStr = res.getString(R.string.sec_doorlock_set_start_date);
		mSetEndDateStr = res.getString(R.string.sec_doorlock_set_end_date);
		mSetStartTimeStr = res.getString(R.string.sec_doorlock_start_time);
		mSetEndTimeStr = res.getString(R.string.sec_doorlock_end_time);
		mUserUnavailableStr = res.getString(R.string.sec_no_users_available);
		// Error text for a taken passcode, built from two strings joined by " - ".
		mUserCodeUnavailableStr = res.getString(R.string.sec_doorlock_user_code) + " - " + res.getString(R.string.com_unavailable);

		// When UiUtils reports on-screen mode the form is read-only: enableUserInteraction(false)
		// runs and both action buttons are hidden, and checkValidData keeps accept hidden.
		final boolean onScreen = UiUtils.isOnScreen();

		final int resid = getFragmentLayoutResource();

		final View schedule = inflater.inflate(resid, null);
		mPasscodeTextView = (TextView) schedule.findViewById(R.id.passcodeTextView);
		mUsernameText = (EditText) schedule.findViewById(R.id.usernameEditText);
		mPasscodeText = (EditText) schedule.findViewById(R.id.passcodeEditText);
		mShowCodeCheckBox = (CheckBox) schedule.findViewById(R.id.showCodeCheckBox);
		mAccessSwitch = (Switch) schedule.findViewById(R.id.userAccessSwitch);
		mRestrictedSwitch = (Switch) schedule.findViewById(R.id.restrictedScheduleSwitch);
		mScheduleTypeSpinner = (Spinner) schedule.findViewById(R.id.scheduleTypeSpinner);
		mScheduleTypeView = schedule.findViewById(R.id.scheduleTypeContainer);
		mScheduleDaysView = schedule.findViewById(R.id.scheduleDaysContainer);
		mScheduleDatesView = schedule.findViewById(R.id.scheduleDatesContainer);
		mScheduleTimesView = schedule.findViewById(R.id.scheduleTimesContainer);
		mRestrictedScheduleView = schedule.findViewById(R.id.restrictedDividerView);
		mSelectDaysButton = (Button) schedule.findViewById(R.id.selectDaysButton);
		mAllDayCheckBox = (CheckBox) schedule.findViewById(R.id.allDayCheckBox);
		mSelectStartTimeButton = (Button) schedule.findViewById(R.id.selectStartTimeButton);
		mSelectEndTimeButton = (Button) schedule.findViewById(R.id.selectEndTimeButton);
		mSelectStartDateButton = (Button) schedule.findViewById(R.id.selectStartDateButton);
		mSelectEndDateButton = (Button) schedule.findViewById(R.id.selectEndDateButton);

		mColorDefaultGray = res.getColor(R.color.sec_default_data_gray);
		mColorInactiveGray = res.getColor(R.color.sec_inactive_data_gray);
		// Reads text colors from views before any listener changes them.
		mColorActiveWhite = mSelectEndDateButton.getCurrentTextColor();
		mColorInactiveWhite = mPasscodeTextView.getCurrentTextColor();

		mDeleteButton = this.mActivity.getDeleteButton();
		mAcceptButton = this.mActivity.getAcceptButton();

		if (onScreen) {
			enableUserInteraction(!onScreen);
			mDeleteButton.setVisibility(View.GONE);
			mAcceptButton.setVisibility(View.GONE);
		}

		this.mDoorLockList = getAllDoorLocks();

		// Grow the list container to one row height per lock
		final View accessListContainer = schedule.findViewById(R.id.lockAccessListContainer);

		final ViewGroup.LayoutParams params = accessListContainer.getLayoutParams();
		// For example, 3 locks and a layout height of 60 give a container height of 180, so all
		// rows fit without scrolling inside the list.
		params.height = mDoorLockList.size() * params.height;

		// The adapter gets the activity's lock id and the working copy; the tasks and
		// setControlsEnabled later look up each lock's row through getHolder.
		mAdapter = new DoorlockAccessAdapter(
				this.mActivity, this.mActivity.getDeviceId(), this.mUserInfo);

		final ListView lockAccessListView = (ListView) schedule.findViewById(R.id.lockAccessListView);

		lockAccessListView.setAdapter(mAdapter);
		if (UiUtils.hasGingerbread()) {
			lockAccessListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		}

		// update data
		mAdapter.setData(mDoorLockList);

		// Without passcode-edit permission, the code field and its show checkbox stay disabled;
		// setControlsEnabled and enableUserInteraction keep that rule.
		if (mDoorLock.isEditUserPasscodeEnabled()) {
			mShowCodeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					// Unchecked masks the code with dots; checked shows it in plain text, with the
					// label color switched to match.
					if (!isChecked) {
						mPasscodeText.setTransformationMethod(PasswordTransformationMethod.getInstance());
						mShowCodeCheckBox.setTextColor(mColorDefaultGray);
					} else {
						mPasscodeText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						mShowCodeCheckBox.setTextColor(mColorActiveWhite);
					}
				}
			});

		}  else {
			mPasscodeText.setEnabled(false);
			mShowCodeCheckBox.setEnabled(false);
		}

		mAccessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				mUserInfo.isActive = mAccessSwitch.isChecked();
				checkValidData();
			}
		});

		// The adapter is refreshed as well as the schedule views when the restriction changes.
		mRestrictedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				mUserInfo.isRestrictedSchedule = mRestrictedSwitch.isChecked();
				mAdapter.notifyDataSetChanged();
				setSchedule();
			}
		});

		// The spinner's positions must stay in the order the selection handler maps: 0 for DAILY,
		// 1 for DATE_RANGE.
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.sec_doorlock_schedule_type, android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mScheduleTypeSpinner.setAdapter(adapter);
		mScheduleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Ignore a selection of the current type
				if (position == mLastScheduleTypeIndex) {
					// This also swallows the callback that follows setScheduleType's own
					// setSelection, since the index already matches.
					return;
				}
				mLastScheduleTypeIndex = position;

				if (mLastScheduleTypeIndex == 0) {
					mUserInfo.scheduleType = DoorLock.ScheduleType.DAILY;
				} else if (mLastScheduleTypeIndex == 1) {
					mUserInfo.scheduleType = DoorLock.ScheduleType.DATE_RANGE;
				} 
				mAdapter.notifyDataSetChanged();
				setSchedule();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mSelectDaysButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// get the current days of the week and open dialog with the current days preselected
				DayPickerDialog.show(getFragmentManager(), 
						mUserInfo.days, DoorlockUserConfigFragment.this);
			}
		});

		mSelectStartDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Sets the flags first so the shared onDateSet callback stores the picked date as
				// the start date.
				mIsStartDate = true;
				mIsEndDate = false;
				final CalendarDatePickerDialog df = new CalendarDatePickerDialog();
				df.setRetainInstance(true);
				df.setOnDateSetListener(DoorlockUserConfigFragment.this);
				df.setYearRange(mCurrentYear, mCurrentYear + 10);
				df.setThemeDark(true);
				df.show(getFragmentManager(), DATE_TAG);
			}
		});

		mSelectEndDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mIsEndDate = true;
				mIsStartDate = false;
				final CalendarDatePickerDialog df = new CalendarDatePickerDialog();
				df.setRetainInstance(true);
				df.setOnDateSetListener(DoorlockUserConfigFragment.this);
				df.setYearRange(mCurrentYear, mCurrentYear + 10);
				df.setThemeDark(true);
				df.show(getFragmentManager(), DATE_TAG);
			}
		});

		mSelectStartTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mIsStartTime = true;
				mIsEndTime = false;

				final RadialTimePickerDialog tpd = new RadialTimePickerDialog();
				tpd.setRetainInstance(true);
				tpd.setThemeDark(true);
				tpd.setOnTimeSetListener(DoorlockUserConfigFragment.this);
				// Opens the picker at the current start time when one exists; otherwise the
				// picker's own default is used.
				if (mUserInfo.startTime != null) {
					mCalendar.setTime(mUserInfo.startTime);
					tpd.setStartTime(mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
				}
				tpd.show(getFragmentManager(), TIME_TAG);	
			}
		});

		mSelectEndTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mIsEndTime = true;
				mIsStartTime = false;

				final RadialTimePickerDialog tpd = new RadialTimePickerDialog();
				tpd.setRetainInstance(true);
				tpd.setThemeDark(true);
				tpd.setOnTimeSetListener(DoorlockUserConfigFragment.this);
				// Same preset as the start picker, using the end time.
				if (mUserInfo.endTime != null) {
					mCalendar.setTime(mUserInfo.endTime);
					tpd.setStartTime(mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
				}
				tpd.show(getFragmentManager(), TIME_TAG);	
			}
		});

		mAllDayCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Checking the box sets a 00:00 to 23:59 window. Unchecking changes no times, so
				// if they are still 00:00 and 23:59, setTimeRange ticks the box again.
				if (mAllDayCheckBox.isChecked()) {
					// SimpleDateFormat parses a time alone onto its base day in the default zone,
					// so all stored times share one day and compare by getTime.
					final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
					try {
						mUserInfo.startTime = timeFormat.parse("00:00");
						mUserInfo.endTime = timeFormat.parse("23:59");
					} catch (ParseException e) {}
				}
				setSchedule();
			}
		});

		mAcceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Edit mode runs the edit task and add mode the add task, each on a fresh
				// instance.
				if (mActivity.isEditUser()) {
					mDeviceEditUserTask = new DeviceEditUserTask();
					mDeviceEditUserTask.execute();
				} else {
					mDeviceAddUserTask = new DeviceAddUserTask();
					mDeviceAddUserTask.execute();
				}
			}
		});

		// Only enable the delete if have add/remove user and edit user authority
		if (mDoorLock.isAddOrRemoveUserEnabled() && mDoorLock.isEditUserEnabled()) {
			mDeleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// In edit mode a confirmation dialog runs the delete task; in add mode the
					// button just resets the form to a blank, active user.
					if (mActivity.isEditUser()) {
						new C4Dialog.C4SimpleDialogBuilder(mActivity)
						.setTitle(R.string.sec_doorlock_delete)
						.setMessage(mActivity.getResources().getString(
								R.string.sec_doorlock_delete) + " "
								+ mActivity.getUserInfo().userName + "?")
								.setPositiveTitle(R.string.com_ok)
								.setPositiveListener(new C4Dialog.C4DialogListener() {

									@Override
									public void onClick(final Dialog dialog, final View v) {
										mDeviceDeleteUserTask = new DeviceDeleteUserTask();
										mDeviceDeleteUserTask.execute();
										dialog.dismiss();
									}
								})
								.setNegativeTitle(R.string.com_cancel)
								.setIcon(R.drawable.sec_lck_delete).create().show();
					} else {
						mUserInfo = new DoorLock.UserInfo();
						mUserInfo.isActive = true;
						initView();
					}
				}
			});
		} else {
			// Hide the delete button otherwise
			mDeleteButton.setVisibility(View.GONE);
		}

		mUsernameText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				// Every keystroke copies the name into the working copy; afterTextChanged then
				// rechecks whether accept may show.
				mUserInfo.userName = mUsernameText.getText().toString();
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				checkValidData();
			}

		});

		final InputFilter filter = new InputFilter() {

			@Override
			public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
				// Returning an empty string replaces the inserted range with nothing, while null
				// keeps it; pasting "a&b" as one chunk drops all three characters.
				if (!TextUtils.isEmpty(source)) {
					// Reject the input if any of its characters is not allowed
					for (int i = start; i < end; i++) {
						if (_escapeCharacterSet.indexOf(source.charAt(i)) >= 0) {
							showInvalidCharaterMessage();
							return "";
						}
					}
				}

				// No changes are made
				return null;
			}
		};
		mUsernameText.setFilters(new InputFilter[] { filter });

		mPasscodeText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				// A non-empty code shorter than 4 or longer than 8 turns the label yellow and is
				// not copied into the working copy. Typing "1", "12", "123" keeps the previous
				// value until "1234"; clearing the field stores an empty code.
				if ((mPasscodeText.getText().length() > 0) &&
						((mPasscodeText.getText().length() < 4) || (mPasscodeText.getText().length() > 8))) {
					mPasscodeTextView.setTextColor(Color.YELLOW);
				} else {
					mPasscodeTextView.setTextColor(mColorInactiveWhite);
					mUserInfo.passcode = mPasscodeText.getText().toString();
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				checkValidData();
			}

		});

		initView();

		return schedule;
	}

	/**
	 * Short toast shown by the user-name filter for a rejected character.
	 */
	private void showInvalidCharaterMessage() {
		final Resources res = getResources();
		final String message = res.getString(R.string.sec_doorlock_invalid_character);
		Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnDaysSelected(final boolean[] days) {
		// Copies element by element into the existing days array, stopping after 7 entries or at
		// the end of the picker's array.
		for (int i = 0; i < 7 && i < days.length; i++) {
			mUserInfo.days[i] = days[i];
		}
		setSchedule();
	}

	@Override
	public void onTimeSet(final RadialTimePickerDialog view, final int hour, final int minute) {
		final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		// Hour 9 and minute 5 give "9:5", which the HH:mm format parses as 09:05 on its base day;
		// a parse failure leaves the stored time unchanged.
		final String timeValue = hour + ":" + minute;
		try {
			if (mIsStartTime) {
				mUserInfo.startTime = timeFormat.parse(timeValue);
			} else if (mIsEndTime) {
				mUserInfo.endTime = timeFormat.parse(timeValue);
			}
		} catch (ParseException e) {}
		setSchedule();
	}

	@Override
	public void onDateSet(CalendarDatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
		// The picker's month is zero-based like Calendar's, and the time of day is zeroed so equal
		// dates compare equal in validation.
		mCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		if (mIsStartDate) {
			mUserInfo.startDate = mCalendar.getTime();
		} else if (mIsEndDate) {
			mUserInfo.endDate = mCalendar.getTime();
		}
		setSchedule();
	}

	/**
	 * Saves the user being edited
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the working copy is saved; the lock results and pending operation are not.
		if (this.mUserInfo != null) {
			outState.putInt(USER_ID, this.mUserInfo.userID);
			outState.putString(USERNAME, this.mUserInfo.userName);
			outState.putString(PASSCODE, this.mUserInfo.passcode);
			outState.putBoolean(IS_ACTIVE, this.mUserInfo.isActive);
			outState.putBoolean(IS_RESTRICTED, this.mUserInfo.isRestrictedSchedule);
			// Stored as an ordinal and turned back into the enum with
			// DoorLock.ScheduleType.valueOf(int) in onCreateView.
			outState.putInt(SCHEDULE_TYPE, this.mUserInfo.scheduleType.ordinal());
			outState.putBooleanArray(DAYS, this.mUserInfo.days);
			if (this.mUserInfo.startDate != null) {
				outState.putLong(START_DATE, this.mUserInfo.startDate.getTime());
			}
			if (this.mUserInfo.endDate != null) {
				outState.putLong(END_DATE, this.mUserInfo.endDate.getTime());
			}
			if (this.mUserInfo.startTime != null) {
				outState.putLong(START_TIME, this.mUserInfo.startTime.getTime());
			}
			if (this.mUserInfo.endTime != null) {
				outState.putLong(END_TIME, this.mUserInfo.endTime.getTime());
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the activity's own lock reports updates to this fragment; the tasks clear the
		// listener on the other locks.
		mDoorLock.setOnUpdateListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mDoorLock.setOnUpdateListener(null);
		// Stopping the timer here keeps onDone from finishing the activity while the fragment is
		// paused.
		releaseTimer();
	}

	/**
	 * Enables or disables the form while commands run. Disabling grays the schedule buttons;
	 * enabling redraws them through setSchedule, which also rechecks validity.
	 */
	private void setControlsEnabled(final boolean isEnabled) {
		mPasscodeTextView.setEnabled(isEnabled);
		mUsernameText.setEnabled(isEnabled);
		mPasscodeText.setEnabled(mDoorLock.isEditUserPasscodeEnabled() ? isEnabled : false);
		mShowCodeCheckBox.setEnabled(mDoorLock.isEditUserPasscodeEnabled() ? isEnabled : false);
		mAccessSwitch.setEnabled(isEnabled);
		mRestrictedSwitch.setEnabled(isEnabled);
		mScheduleTypeSpinner.setEnabled(isEnabled);
		mSelectDaysButton.setEnabled(isEnabled);
		mAllDayCheckBox.setEnabled(isEnabled);
		mSelectStartTimeButton.setEnabled(isEnabled);
		mSelectEndTimeButton.setEnabled(isEnabled);
		mSelectStartDateButton.setEnabled(isEnabled);
		mSelectEndDateButton.setEnabled(isEnabled);
		if (!isEnabled) {
			mSelectDaysButton.setTextColor(mColorInactiveGray);
			mSelectStartTimeButton.setTextColor(mColorInactiveGray);
			mSelectEndTimeButton.setTextColor(mColorInactiveGray);
			mSelectStartDateButton.setTextColor(mColorInactiveGray);
			mSelectEndDateButton.setTextColor(mColorInactiveGray);
		} else {
			setSchedule();
		}

		for (DoorLock doorlock : mDoorLockList) {
			final DoorlockAccessAdapter.ViewHolder holder = mAdapter.getHolder(doorlock);

			// The activity's own lock row is left as it is here; only the other locks' checkboxes
			// follow the flag.
			if (doorlock.getId() != mActivity.getDeviceId()) {
				holder.isAccessCheckBox.setEnabled(isEnabled);
			}
		}
	}

	/**
	 * Fills the form from the working copy; setting the texts fires the watchers, which copy the
	 * values straight back and recheck validity.
	 */
	private void initView() {
		// Hidden first so accept shows only if the final checkValidData passes.
		this.mAcceptButton.setVisibility(View.INVISIBLE);
		this.mUsernameText.setText(mUserInfo.userName);
		this.mPasscodeText.setText(mUserInfo.passcode);
		this.mAccessSwitch.setChecked(mUserInfo.isActive);
		this.mRestrictedSwitch.setChecked(mUserInfo.isRestrictedSchedule);
		setScheduleType(mScheduleTypeSpinner, mUserInfo.scheduleType);
		setSchedule();
	}

	/**
	 * Shows the schedule views that fit the working copy. The schedule-type spinner appears only
	 * if the activity's lock supports date ranges; otherwise only weekdays are offered. It ends
	 * with checkValidData.
	 */
	private void setSchedule() {
		if (mUserInfo.isRestrictedSchedule) {
			if (mDoorLock.hasDateRangeSchedule()) {
				mScheduleTypeView.setVisibility(View.VISIBLE);
				if (mUserInfo.scheduleType == DoorLock.ScheduleType.DATE_RANGE) {
					setDateRange();
					mScheduleDaysView.setVisibility(View.GONE);
					mScheduleDatesView.setVisibility(View.VISIBLE);
				} else if (mUserInfo.scheduleType == DoorLock.ScheduleType.DAILY) {
					setDaysOfWeek();
					mScheduleDaysView.setVisibility(View.VISIBLE);
					mScheduleDatesView.setVisibility(View.GONE);
				}
			} else {  // show days of week only
				setDaysOfWeek();
				mScheduleTypeView.setVisibility(View.GONE);
				mScheduleDaysView.setVisibility(View.VISIBLE);
				mScheduleDatesView.setVisibility(View.GONE);
			}
			setTimeRange();
			mScheduleTimesView.setVisibility(View.VISIBLE);
			mRestrictedScheduleView.setVisibility(View.VISIBLE);
		} else {  // Hide all restricted views
			mScheduleTypeView.setVisibility(View.GONE);
			mScheduleDaysView.setVisibility(View.GONE);
			mScheduleDatesView.setVisibility(View.GONE);
			mScheduleTimesView.setVisibility(View.GONE);
			mRestrictedScheduleView.setVisibility(View.GONE);
		}
		checkValidData();
	}
	
	/**
	 * Moves the spinner only when the index actually changes, so onItemSelected sees the same
	 * index and returns without redrawing again.
	 */
	private void setScheduleType(Spinner scheduleTypeSpinner, DoorLock.ScheduleType scheduleType) {
		final int previousIndex = mLastScheduleTypeIndex;
		switch (scheduleType) {
		case DAILY:
			mLastScheduleTypeIndex = 0;
			break;
		case DATE_RANGE:
			mLastScheduleTypeIndex = 1;
			break;
		}
		if (previousIndex != mLastScheduleTypeIndex) {
			scheduleTypeSpinner.setSelection(mLastScheduleTypeIndex);
		}
		
	}

	/**
	 * Builds the days button label from the chosen days; for example, days 1 and 3 set give
	 * mDaysOfWeek[1] and mDaysOfWeek[3] joined by a space. No chosen day shows the prompt text in
	 * gray.
	 */
	private void setDaysOfWeek() {
		boolean isAny = false;
		String daysOfWeek = "";

		for (int i = 0; i < 7; i++) {
			if (i < this.mUserInfo.days.length) {
				if (this.mUserInfo.days[i]) {
					isAny = true;
				}
			} else {
				break;
			}
		}
		if (isAny) {
			for (int i = 0; i < 7; i++) {
				if (i < this.mUserInfo.days.length) {
					if (this.mUserInfo.days[i]) {
						daysOfWeek = daysOfWeek + mDaysOfWeek[i] + " ";
					}
				} else {
					break;
				}
			}
			daysOfWeek = daysOfWeek.trim();
			this.mSelectDaysButton.setTextColor(mColorActiveWhite);
		} else {
			daysOfWeek = this.mSelectDaysStr;
			this.mSelectDaysButton.setTextColor(mColorDefaultGray);
		}
		this.mSelectDaysButton.setText(daysOfWeek);
	}

	private void setDateRange() {
		// Formats as weekday, stand-alone month abbreviation, day of month and year.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE LLL d, yyyy");
		if (this.mUserInfo.startDate == null) {
			this.mSelectStartDateButton.setText(mSetStartDateStr);
			this.mSelectStartDateButton.setTextColor(mColorDefaultGray);
		} else {
			this.mSelectStartDateButton.setText(dateFormat.format(this.mUserInfo.startDate));
			// The start date turns yellow only when an end date earlier than it has just been
			// picked; the end-date branch below does the reverse, so only the field just changed
			// is flagged.
			if (mIsEndDate && this.mUserInfo.endDate != null && this.mUserInfo.endDate.getTime() < this.mUserInfo.startDate.getTime()) {
				this.mSelectStartDateButton.setTextColor(Color.YELLOW);
			} else {
				this.mSelectStartDateButton.setTextColor(mColorActiveWhite);
			}
		}
		if (this.mUserInfo.endDate == null) {
			this.mSelectEndDateButton.setText(mSetEndDateStr);
			this.mSelectEndDateButton.setTextColor(mColorDefaultGray);
		} else {
			this.mSelectEndDateButton.setText(dateFormat.format(this.mUserInfo.endDate));
			if (mIsStartDate && this.mUserInfo.startDate != null && this.mUserInfo.startDate.getTime() > this.mUserInfo.endDate.getTime()) {	
				this.mSelectEndDateButton.setTextColor(Color.YELLOW);
			} else {
				this.mSelectEndDateButton.setTextColor(mColorActiveWhite);
			}
		}
	}

	private void setTimeRange() {
		// A missing time counts as 00:00 in the all-day test below.
		int startHour = 0;
		int startMinute = 0;
		int endHour = 0;
		int endMinute = 0;
		if (this.mUserInfo.startTime != null) {
			this.mCalendar.setTime(this.mUserInfo.startTime);
			startHour = this.mCalendar.get(Calendar.HOUR_OF_DAY);
			startMinute = this.mCalendar.get(Calendar.MINUTE);
		}
		if (this.mUserInfo.endTime != null) {
			this.mCalendar.setTime(this.mUserInfo.endTime);
			endHour = this.mCalendar.get(Calendar.HOUR_OF_DAY);
			endMinute = this.mCalendar.get(Calendar.MINUTE);
		}

		// Start 00:00 with end 23:59 or 00:00 counts as all day. Both times null give end hour 0,
		// so the defaults 00:00 and 23:59 are written into the working copy.
		if ((startHour == 0 && startMinute == 0) &&
			((endHour == 23 && endMinute == 59) || (endHour == 0 && endMinute == 0))) {
			
			if (endHour == 0) {
				// override with default
				final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
				try {
					mUserInfo.startTime = timeFormat.parse("00:00");
					mUserInfo.endTime = timeFormat.parse("23:59");
				} catch (ParseException e) {}
			}

			this.mAllDayCheckBox.setChecked(true);
			this.mAllDayCheckBox.setTextColor(mColorActiveWhite);
			this.mSelectStartTimeButton.setText(mSetStartTimeStr);
			this.mSelectStartTimeButton.setTextColor(mColorDefaultGray);
			this.mSelectEndTimeButton.setText(mSetEndTimeStr);
			this.mSelectEndTimeButton.setTextColor(mColorDefaultGray);
		} else {
			// Partial windows are shown in 12-hour form, for example 13:30 as "1:30 PM"; yellow
			// marks an inverted range the same way as the dates.
			final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
			this.mAllDayCheckBox.setChecked(false);
			this.mAllDayCheckBox.setTextColor(mColorDefaultGray);
			if (this.mUserInfo.startTime == null) {
				this.mSelectStartTimeButton.setText(mSetStartTimeStr);
				this.mSelectStartTimeButton.setTextColor(mColorDefaultGray);
			} else {
				this.mSelectStartTimeButton.setText(timeFormat.format(this.mUserInfo.startTime));
				if (mIsEndTime && this.mUserInfo.endTime != null && this.mUserInfo.endTime.getTime() < this.mUserInfo.startTime.getTime()) {
					this.mSelectStartTimeButton.setTextColor(Color.YELLOW);
				} else {
					this.mSelectStartTimeButton.setTextColor(mColorActiveWhite);
				}
			}
			if (this.mUserInfo.endTime == null) {
				this.mSelectEndTimeButton.setText(mSetEndTimeStr);
				this.mSelectEndTimeButton.setTextColor(mColorDefaultGray);
			} else {
				this.mSelectEndTimeButton.setText(timeFormat.format(this.mUserInfo.endTime));
				if (mIsStartTime && this.mUserInfo.startTime != null && this.mUserInfo.startTime.getTime() > this.mUserInfo.endTime.getTime()) {
					this.mSelectEndTimeButton.setTextColor(Color.YELLOW);
				} else {
					this.mSelectEndTimeButton.setTextColor(mColorActiveWhite);
				}
			}
		}
	}

	/**
	 * Runs on its own thread after the first lock update and re-reads each selected,
	 * not-yet-failed lock. The entry with the new name must match the working copy in passcode,
	 * active flag and restriction, and, if restricted, in schedule type, days or dates, and times.
	 */
	private void validateAddUser() {
		boolean foundEntry;
		int index = -1;

		for (DoorLock doorlock : mDoorLockList) {
			foundEntry = false;
			index++;
			if (mIsLockSelected[index] && !mIsLockFailed[index]) {
				// A false return from requestUsers leaves the lock unmarked, so it is not counted
				// as a failure.
				if (doorlock.requestUsers()) {
					for (DoorLock.UserInfo userInfo : doorlock.getUsers()) {
						if (userInfo.userName.equals(mUserInfo.userName)) {
							if (!userInfo.passcode.equals(mUserInfo.passcode)) {
								mIsLockFailed[index] = true;
							} else if (userInfo.isActive != mUserInfo.isActive){
								mIsLockFailed[index] = true;
							} else if (userInfo.isRestrictedSchedule != mUserInfo.isRestrictedSchedule){
								mIsLockFailed[index] = true;
							}
							if (userInfo.isRestrictedSchedule && !mIsLockFailed[index]) {
								if (userInfo.scheduleType != mUserInfo.scheduleType) {
									mIsLockFailed[index] = true;
								} else {
									if (userInfo.scheduleType == DoorLock.ScheduleType.DAILY) {
										// Compares up to 7 days, stopping at the end of the
										// shorter array.
										for (int i = 0; i < 7 && !mIsLockFailed[index]; i++) {
											if (i < userInfo.days.length && i < mUserInfo.days.length) {
												if (userInfo.days[i] != mUserInfo.days[i]) {
													mIsLockFailed[index] = true;
												}
											} else {
												break;
											}
										}
									} else if (userInfo.scheduleType == DoorLock.ScheduleType.DATE_RANGE) {
										if (userInfo.startDate == null || mUserInfo.startDate == null || 
											!userInfo.startDate.equals(mUserInfo.startDate)) {
											mIsLockFailed[index] = true;
										} else if (userInfo.endDate == null || mUserInfo.endDate == null || 
											!userInfo.endDate.equals(mUserInfo.endDate)) {
											mIsLockFailed[index] = true;
										}
									}
									// Times are compared for both schedule types once the type
									// matches.
									if (!userInfo.startTime.equals(mUserInfo.startTime) ) {
										mIsLockFailed[index] = true;
									} else if (!userInfo.endTime.equals(mUserInfo.endTime)) {
										mIsLockFailed[index] = true;
									}
								}
							}
							foundEntry = true;
							break;
						}
					}
					if (!foundEntry) {
						mIsLockFailed[index] = true;
					}
				}
			} 
			if (mIsLockFailed[index]) {
				mIsFailed = true;
			}

			// Event registration is dropped for every other lock in the list, selected or not,
			// once validation has visited it.
			if (doorlock.getId() != this.mActivity.getDeviceId()) {
				doorlock.unRegisterForEvents();
			}
		}
	}

	/**
	 * Same checks as validateAddUser, matching on the edited name in the working copy rather than
	 * on the original name.
	 */
	private void validateEditUser() {
		boolean foundEntry;
		int index = -1;

		for (DoorLock doorlock : mDoorLockList) {
			foundEntry = false;
			index++;
			if (mIsLockSelected[index] && !mIsLockFailed[index]) {
				if (doorlock.requestUsers()) {
					for (DoorLock.UserInfo userInfo : doorlock.getUsers()) {
						if (userInfo.userName.equals(mUserInfo.userName)) {
							if (!userInfo.passcode.equals(mUserInfo.passcode)) {
								mIsLockFailed[index] = true;
							} else if (userInfo.isActive != mUserInfo.isActive){
								mIsLockFailed[index] = true;
							} else if (userInfo.isRestrictedSchedule != mUserInfo.isRestrictedSchedule){
								mIsLockFailed[index] = true;
							}
							if (userInfo.isRestrictedSchedule && !mIsLockFailed[index]) {
								if (userInfo.scheduleType != mUserInfo.scheduleType) {
									mIsLockFailed[index] = true;
								} else {
									if (userInfo.scheduleType == DoorLock.ScheduleType.DAILY) {
										for (int i = 0; i < 7 && !mIsLockFailed[index]; i++) {
											if (i < userInfo.days.length && i < mUserInfo.days.length) {
												if (userInfo.days[i] != mUserInfo.days[i]) {
													mIsLockFailed[index] = true;
												}
											} else {
												break;
											}
										}
									} else if (userInfo.scheduleType == DoorLock.ScheduleType.DATE_RANGE) {
										if (userInfo.startDate == null || mUserInfo.startDate == null || 
											!userInfo.startDate.equals(mUserInfo.startDate)) {
											mIsLockFailed[index] = true;
										} else if (userInfo.endDate == null || mUserInfo.endDate == null || 
											!userInfo.endDate.equals(mUserInfo.endDate)) {
											mIsLockFailed[index] = true;
										}
									}
									if (!userInfo.startTime.equals(mUserInfo.startTime) ) {
										mIsLockFailed[index] = true;
									} else if (!userInfo.endTime.equals(mUserInfo.endTime)) {
										mIsLockFailed[index] = true;
									}
								}
							}
							foundEntry = true;
							break;
						}
					}
					if (!foundEntry) {
						mIsLockFailed[index] = true;
					}
				}
			} 
			if (mIsLockFailed[index]) {
				mIsFailed = true;
			}

			if (doorlock.getId() != this.mActivity.getDeviceId()) {
				doorlock.unRegisterForEvents();
			}
		}
	}

	/**
	 * Here success means the original name is gone from the lock; a lock that still lists it is
	 * marked failed.
	 */
	private void validateDeleteUser() {
		boolean foundEntry;
		int index = -1;

		for (DoorLock doorlock : mDoorLockList) {
			foundEntry = false;
			index++;
			if (mIsLockSelected[index] && !mIsLockFailed[index]) {
				if (doorlock.requestUsers()) {
					for (DoorLock.UserInfo userInfo : doorlock.getUsers()) {
						if (userInfo.userName.equals(originalUserName)) {
							foundEntry = true;
							break;
						}
					}
				}
				if (foundEntry) {
					mIsLockFailed[index] = true;
				}
			} 
			if (mIsLockFailed[index]) {
				mIsFailed = true;
			}

			if (doorlock.getId() != this.mActivity.getDeviceId()) {
				doorlock.unRegisterForEvents();
			}
		}
	}

	/**
	 * Shows accept only when a name is set, the code has 4 to 8 characters and any restricted
	 * schedule is complete. For example, a window from 08:00 to 07:00 or a daily schedule with no
	 * days hides it.
	 */
	private void checkValidData() {
		boolean isValid = true;
		// Show the Save button only with a user name and a 4 to 8 character passcode
		if (isValid && mUsernameText.getText().length() == 0) {
			isValid = false;
		}

		if (isValid && ((mPasscodeText.getText().length() < 4) || (mPasscodeText.getText().length() > 8))) {
			isValid = false;
		}

		// Restrictions
		// End time must not be before start time.
		if (isValid && mUserInfo.isRestrictedSchedule) {
			if (mUserInfo.endTime == null || mUserInfo.startTime == null || 
					mUserInfo.endTime.getTime() < mUserInfo.startTime.getTime()) {
				isValid = false;
			}
		}

		// a daily schedule must contain at least one day
		if (isValid && mUserInfo.isRestrictedSchedule && mUserInfo.scheduleType == DoorLock.ScheduleType.DAILY) {
			isValid = false;
			for (int i = 0; i < 7; i++) {
				if (i < this.mUserInfo.days.length) {
					if (this.mUserInfo.days[i]) {
						isValid = true;
					}
				} else {
					break;
				}
			}
		}

		// end date must not be less than start date
		if (isValid && mUserInfo.isRestrictedSchedule && mUserInfo.scheduleType == DoorLock.ScheduleType.DATE_RANGE) {
			if (mUserInfo.endDate == null || mUserInfo.startDate == null || 
					mUserInfo.endDate.getTime() < mUserInfo.startDate.getTime()) {
				isValid = false;
			}
		}

		// On-screen mode always keeps accept hidden, however valid the data.
		if (isValid && !UiUtils.isOnScreen()) {
			// if valid, then show the save button
			this.mAcceptButton.setVisibility(View.VISIBLE);
		} else {
			// otherwise hide the save button
			this.mAcceptButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Used with false for on-screen mode; unlike setControlsEnabled, it leaves the spinner, the
	 * lock checkboxes and the text colors alone.
	 */
	private void enableUserInteraction(final Boolean isEnabled) {
		this.mUsernameText.setEnabled(isEnabled);
		this.mPasscodeText.setEnabled(mDoorLock.isEditUserPasscodeEnabled() ? isEnabled : false);
		this.mShowCodeCheckBox.setEnabled(mDoorLock.isEditUserPasscodeEnabled() ? isEnabled : false);
		this.mAccessSwitch.setEnabled(isEnabled);
		this.mRestrictedSwitch.setEnabled(isEnabled);
		this.mSelectDaysButton.setEnabled(isEnabled);
		this.mAllDayCheckBox.setEnabled(isEnabled);
		this.mSelectStartTimeButton.setEnabled(isEnabled);
		this.mSelectEndTimeButton.setEnabled(isEnabled);
		this.mSelectStartDateButton.setEnabled(isEnabled);
		this.mSelectEndDateButton.setEnabled(isEnabled);
	}

	@Override
	public void onDone() {
		mActivity.setResult(Activity.RESULT_OK, null);
		mActivity.finish();
	}
	
	private void displayFailedMessage() {
		String[] lockNames = null;
		boolean[] isLockFailed = null;
		String[] lockError = null;
		String dialogTitle = "";
		String dialogMessage = "";
		Resources res = getResources();

		// Compacts the results to selected locks only; with locks A, B and C where A and C were
		// selected, the dialog receives [A, C] with their flags and error texts.
		lockNames = new String[mNumLocksSelected];
		isLockFailed = new boolean[mNumLocksSelected];
		lockError = new String[mNumLocksSelected];

		int index = -1;
		int lockIndex = -1;

		for (DoorLock doorlock : mDoorLockList) {
			index++;
			if (mIsLockSelected[index]) {
				lockIndex++;
				lockNames[lockIndex] = doorlock.getName();
				isLockFailed[lockIndex] = mIsLockFailed[index];
				lockError[lockIndex] = mLockError[index];
			}
		}

		// The add title uses the new name from the working copy, while edit and delete use the
		// activity's original name and share one warning message.
		if (mOperationType == ADD_USER) {
			dialogTitle = res.getString(R.string.sec_doorlock_create_new_user) + ": " + mUserInfo.userName;
			dialogMessage = res.getString(R.string.sec_doorlock_create_user_warning);
		} else if (mOperationType == EDIT_USER) {
			dialogTitle = res.getString(R.string.sec_doorlock_edit_user) + ": " + mActivity.getUserInfo().userName;
			dialogMessage = res.getString(R.string.sec_doorlock_edit_user_warning);
		} else if (mOperationType == DELETE_USER) {
			dialogTitle = res.getString(R.string.sec_doorlock_delete) + ": " + mActivity.getUserInfo().userName;
			dialogMessage = res.getString(R.string.sec_doorlock_edit_user_warning);
		}

		if (!TextUtils.isEmpty(dialogTitle) && !TextUtils.isEmpty(dialogMessage)) {
			ConfigurationErrorDialog.show(getFragmentManager(),
					dialogTitle, 
					dialogMessage, lockNames, isLockFailed, lockError);
		}

		// Clears the results and pending operation; the form stays disabled after the dialog
		// opens.
		mOperationType = -1;
		mIsLockFailed = null;
		mIsLockSelected = null;
		mLockError = null;
		mNumLocksSelected = 0;
		mIsFailed = false;
		setControlsEnabled(false);
	}

	/**
	 * The tasks and the validation thread run off the UI thread, so the dialog is posted to it.
	 */
	private void displayFailedMessageOnUiThread() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayFailedMessage();
			}
		});
	}

	@Override
	public void onDeviceUpdated(Device device) {
		// Any update from the activity's lock while waiting starts validation; the timer is
		// stopped first so onDone cannot also finish the activity.
		if (mWaitingForUpdate) {
			releaseTimer();
			mWaitingForUpdate = false;
			
			// Validation asks the locks for their users, and that answer comes in on the thread
			// that delivers this update, so it runs on a thread of its own.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (mOperationType == ADD_USER) {
						validateAddUser();
					} else if (mOperationType == EDIT_USER) {
						validateEditUser();
					} else if (mOperationType == DELETE_USER) {
						validateDeleteUser();
					}
					if (mIsFailed) {
						displayFailedMessageOnUiThread();
					} else {
						mActivity.setResult(Activity.RESULT_OK, null);
						mActivity.finish();
					}
				}
			}).start();
		}
	}

	private void releaseTimer() {
		// Safe to call repeatedly; the reference is cleared after the timer is dismissed.
		if (mTimer != null) {
			mTimer.dismiss();
			mTimer = null;
		}
	}

	private void startTimer() {
		// Called from the tasks' background threads; the returned timer is kept so onDeviceUpdated
		// and onPause can dismiss it.
		mTimer = GenericTimer.start(mDismissTime, TimeUnit.SECONDS, this);
	}

	/**
	 * Collects every door lock in the project, including the activity's own, and skips null slots;
	 * this order defines the indices of all the per-lock result arrays.
	 */
	private List<DoorLock> getAllDoorLocks() {
		List<DoorLock> doorLockList = new ArrayList<DoorLock>();

		DirectorProject project = this.mActivity.getDirector().getProject();
		DoorLock doorlock;

		for (int i = 0; i < project.numDoorLocks(); i++) {
			doorlock = project.doorLockDeviceAt(i);
			if (doorlock != null) {
				doorLockList.add(doorlock);
			}
		}
		return doorLockList;
	}

}
