/*
 * Provides a PIN keypad lock screen on top of KeypadDialogBase. It is backed by entries in a
 * SecurePreferences store, which every method opens with PIN_FILE and PIN_CODE_KEY. showIfNeeded
 * shows the lock only when the enabled entry is "true" and AppUtil.hasApplicationBackgrounded
 * returns true, and then only if the stored time is 0 or more than the timeout in minutes has
 * passed since it. Entered codes go to internalListener unless the caller gave a listener. A
 * matching code stores the current time and hides the lock; a wrong one plays the base class's
 * failure alert. From the third failure on, a forgot-PIN dialog offers erasing, whose confirmation
 * writes the NUKE_DATA marker and relaunches the app.
 */
package com.galdetix.commonui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.galdetix.commonui.R;
import com.galdetix.commonui.util.SecurePreferences;
import com.galdetix.util.AppUtil;
import com.galdetix.util.Ln;

import java.util.Calendar;

public class PinCodeLock extends KeypadDialogBase {

	/**
	 * Store file name; PIN_CODE_KEY below is both the store's key argument and the name of the
	 * entry holding the PIN itself.
	 */
	public static final String PIN_FILE = "Control4Prefs";
	public static final String PIN_CODE_ENABLED_KEY = "control4PinCodeEnabled10";
	public static final String PIN_CODE_KEY = "control4PinCode10";
	public static final String PIN_CODE_TIMEOUT_KEY = "control4PinCodeTimeout10";
	/**
	 * The timestamp the value was stored. NOTE: if value is 0, backgrounded
	 * app should show lockscreen
	 */
	public static final String PIN_CODE_STORED_TIME_KEY = "control4PinCodeStoredTime10";
	/**
	 * Holds NUKE_DATA once the user confirmed erasing; shouldNukeData compares against it.
	 */
	public static final String PIN_CODE_NUKE_DATA = "control4PinCodeNukeData10";
	public static final String NUKE_DATA = "nukeAllDataC4";

	/**
	 * Every static lookup uses this tag, and show skips creating a lock while one is registered
	 * under it.
	 */
	private static final String TAG = "PinCodeLockTag";

	private TextView txt_message;
	private TextView txt_error;
	/**
	 * Never reset within an instance, so after the third wrong entry every further failure shows
	 * the forgot-PIN dialog again.
	 */
	private int mIncorrectCount = 0;
	private AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
	private AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
	private String mMessage = "";
	private String mError = "";

	public PinCodeLock() {
	}

	public static PinCodeLock getDialog(FragmentActivity activity) {
		Fragment prev = activity.getSupportFragmentManager()
				.findFragmentByTag(TAG);
		if (prev != null) {
			return (PinCodeLock) prev;
		}
		return null;
	}

	@Override
	protected boolean getHideRealText() {
		return true;
	}

	@Override
	protected int getKeypadType() {
		return 2;
	}

	/**
	 * Minutes before the lock is required; an empty entry means 5, and a non-numeric entry makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private static int getDelay(Context ctx) {
		String timeout = new SecurePreferences(ctx, PIN_FILE,
				PIN_CODE_KEY, true).getString(PIN_CODE_TIMEOUT_KEY);
		if (TextUtils.isEmpty(timeout)) {
			timeout = "5";
		}

		return Integer.parseInt(timeout);
	}

	/**
	 * An empty entry returns the current time, so the timeout cannot have elapsed; for example,
	 * with the default 5 minutes the deadline is five minutes ahead and no lock shows. The entry
	 * "0" returns 0, which showIfNeeded treats as an immediate lock.
	 */
	private static long getStoredTime(Context ctx) {
		String storedVal = new SecurePreferences(ctx, PIN_FILE,
				PIN_CODE_KEY, true).getString(PIN_CODE_STORED_TIME_KEY);
		long storedTimeLong = System.currentTimeMillis();

		if (TextUtils.isEmpty(storedVal)) {
			return storedTimeLong;
		} else {
			if (storedVal.equals("0")) {
				return 0;
			} else {
				storedTimeLong = Long.parseLong(storedVal);
			}
		}

		return storedTimeLong;
	}

	/**
	 * The transaction is only committed when a lock is found, so calling this without a lock does
	 * nothing.
	 */
	public static void hide(FragmentActivity activity) {

		if (activity == null)
			return;

		FragmentManager ft = activity.getSupportFragmentManager();
		FragmentTransaction fragTrans = ft.beginTransaction();

		Fragment prev = ft.findFragmentByTag(TAG);
		if (prev != null) {
			fragTrans.remove(prev);
			fragTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragTrans.commit();
		}
	}

	/**
	 * Lets callers without a reference to the lock start its failure alert; the instanceof check
	 * guards against another fragment using the same tag.
	 */
	public static void keypadCodeEntryFailed(FragmentActivity activity) {

		Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(
				TAG);
		if (prev != null) {
			if (prev instanceof PinCodeLock) {
				((PinCodeLock) prev).showEntryFailedAlert(activity);
			}
		}
	}

	/**
	 * An empty or missing value counts as false.
	 */
	private static boolean parseSecureBoolean(String value) {
		return TextUtils.isEmpty(value) ? false : Boolean.parseBoolean(value);
	}

	private static void putSecurePreference(Context ctx, String key, boolean value) {
		putSecurePreference(ctx, key, String.valueOf(value));
	}

	private static void putSecurePreference(Context ctx, String key, long value) {
		putSecurePreference(ctx, key, String.valueOf(value));
	}

	/**
	 * The boolean and long overloads store their values as text through this method.
	 */
	private static void putSecurePreference(Context ctx, String key, String value) {
		new SecurePreferences(ctx, PIN_FILE,
				PIN_CODE_KEY, true).put(key, value);
	}

	/**
	 * Goes through the tagged fragment found via the activity rather than using this instance
	 * directly.
	 */
	private void setDialogError(String error) {
		PinCodeLock dialog = getDialog(getActivity());
		if (dialog != null) {
			dialog.setErrorString(error);
		}
	}

	/**
	 * Records the unlock moment from which showIfNeeded measures the timeout.
	 */
	public static void setStoredTime(Context ctx) {
		putSecurePreference(ctx, PIN_CODE_STORED_TIME_KEY, System.currentTimeMillis());
	}

	public static boolean shouldNukeData(Context ctx) {
		String nukeKey = new SecurePreferences(ctx, PIN_FILE,
				PIN_CODE_KEY, true).getString(PIN_CODE_NUKE_DATA);

		return !TextUtils.isEmpty(nukeKey) && NUKE_DATA.equals(nukeKey);
	}

	public static void show(FragmentActivity activity, IKeypadResult listener) {
		show(activity, listener, null, null);
	}

	/**
	 * Does nothing when the activity is null or a lock already exists. DialogFragment.show with a
	 * transaction commits it, and the lock is retained across configuration changes and cannot be
	 * cancelled with the back key.
	 */
	public static void show(FragmentActivity activity, IKeypadResult listener, String message, String error) {
		if (activity == null)
			return;
		FragmentManager ft = activity.getSupportFragmentManager();
		FragmentTransaction fragTrans = ft.beginTransaction();

		Fragment prev = ft.findFragmentByTag(TAG);
		if (prev == null) {
			PinCodeLock dialog = new PinCodeLock(listener, message, error);
			fragTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			dialog.setRetainInstance(true);
			dialog.setCancelable(false);
			dialog.setStyle(DialogFragment.STYLE_NO_FRAME,
					R.style.C4FragmentDialogTheme);
			dialog.show(fragTrans, TAG);
		}
	}

	public static void showIfNeeded(FragmentActivity activity) {
		if (activity == null)
			return;

		// Boolean.parseBoolean ignores case, so only "true" in any case enables the lock, and an
		// empty entry leaves it disabled.
		String enabled = new SecurePreferences(activity, PIN_FILE, PIN_CODE_KEY, true)
				.getString(PIN_CODE_ENABLED_KEY);

		boolean isEnabled = true;
		if (TextUtils.isEmpty(enabled) ? true : !Boolean.parseBoolean(enabled)) {
			isEnabled = false;
		}

		if (!isEnabled)
			return;

		long currentTime = System.currentTimeMillis();
		long storedTime = getStoredTime(activity);
		// Holds the result of AppUtil.hasApplicationBackgrounded; both branches below show the
		// lock only when it is true.
		boolean foregrounded = AppUtil.hasApplicationBackgrounded(activity);
		Ln.d("YYY","Has application backgrounded " + foregrounded);

		if (storedTime == 0 && foregrounded) {
			show(activity, null);
		} else {
			// Example: a stored time of 10:00 with 5 minutes gives a deadline of 10:05; at exactly
			// 10:05 after() is false, and at 10:05:01 the lock shows.
			int minutesBeforeTimeout = getDelay(activity);

			Calendar timeout = Calendar.getInstance();
			timeout.setTimeInMillis(storedTime);
			timeout.add(Calendar.MINUTE, minutesBeforeTimeout);

			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(currentTime);

			boolean showLock = now.after(timeout) && foregrounded;

			if (showLock) {
				show(activity, null);
			}
		}
	}

	/**
	 * Erase leads to a second confirmation, while retry (the negative button) does nothing,
	 * leaving the keypad open.
	 */
	private GeneralDialog.IGeneralDialogCallback incorrectListener = new GeneralDialog.IGeneralDialogCallback() {

		@Override
		public void onPositiveClick(int which) {
			showEraseSystemsDialog();
		}

		@Override
		public void onNegativeClick(int which) {
		}

		@Override
		public void onNeutralClick(int which) {
		}

	};

	private GeneralDialog.IGeneralDialogCallback eraseSystemsListener = new GeneralDialog.IGeneralDialogCallback() {

		@Override
		public void onPositiveClick(int which) {

			// The marker is written before relaunching, so shouldNukeData already sees it when the
			// app starts again.
			new SecurePreferences(getActivity(), PIN_FILE,
					PIN_CODE_KEY, true).put(PIN_CODE_NUKE_DATA, NUKE_DATA);

			Intent mStartActivity = getActivity()
					.getPackageManager()
					.getLaunchIntentForPackage(getActivity().getPackageName());
			// FLAG_ACTIVITY_CLEAR_TOP clears activities above the launcher activity if it is
			// already in the task.
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mStartActivity);
		}

		@Override
		public void onNegativeClick(int which) {
		}

		@Override
		public void onNeutralClick(int which) {
		}
	};

	private void showEraseSystemsDialog() {

		GeneralDialog.show(getActivity(), getString(R.string.com_warning),
				getString(R.string.com_pincode_erase_systems_dialog_message),
				getString(R.string.com_pincode_incorrect_dialog_erase_systems),
				null, getString(R.string.com_cancel), false,
				eraseSystemsListener);
	}

	/**
	 * Its erase button reaches incorrectListener's positive callback, and its retry-PIN button is
	 * the negative one.
	 */
	private void showIncorrectDialog() {

		GeneralDialog.show(getActivity(), getString(R.string.com_pincode_forgot_pin),
				getString(R.string.com_pincode_incorrect_dialog_message),
				getString(R.string.com_pincode_incorrect_dialog_erase_systems),
				null, getString(R.string.com_retry_pin), false,
				incorrectListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// custom window animations for the lock dialog
		Dialog dlg = getDialog();
		// getDialog() here is DialogFragment's own instance method, not the static lookup by
		// activity.
		Window window = dlg.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();

		params.windowAnimations = R.style.C4FragmentDialogTheme;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Also set in show, and repeated here because the system may recreate the fragment through
		// the public no-arg constructor.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);

		// On recreation through the no-arg constructor, only these arguments carry the message and
		// error.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mMessage = bundle.getString("message");
			mError = bundle.getString("error");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// mRootView is inherited from the base class; the two text views stay null until this
		// runs, which is why the setters check them.
		mRootView = inflater.inflate(R.layout.com_pin_code_lock, container,
				false);

		txt_message = (TextView) mRootView.findViewById(R.id.txt_message);
		txt_error = (TextView) mRootView.findViewById(R.id.txt_error);
		if (!TextUtils.isEmpty(mMessage))
			txt_message.setText(mMessage);
		if (!TextUtils.isEmpty(mError))
			txt_error.setText(mError);

		return mRootView;
	}

	/**
	 * Unlike setMessageString this accepts an empty string, which keypadErrorAlertStarted uses to
	 * clear the error.
	 */
	public void setErrorString(String error) {

		if (txt_error == null)
			return;

		changeFadeText(txt_error, error);
	}

	public void setMessageString(String message) {
		if (txt_message == null || TextUtils.isEmpty(message))
			return;

		changeFadeText(txt_message, message);
	}

	/**
	 * Each call reuses the same two animation objects and sets a 300 ms duration on both, with the
	 * fade-in keeping its end state.
	 */
	private void changeFadeText(TextView view, String text) {
		view.startAnimation(fadeOut);
		view.setText(text);
		view.startAnimation(fadeIn);
		fadeIn.setDuration(300);
		fadeOut.setDuration(300);
		fadeIn.setFillAfter(true);
		fadeIn.setStartOffset(fadeOut.getStartOffset());
	}

	/**
	 * Reached only through show; a null listener falls back to internalListener, and the values
	 * are also copied into the arguments for recreation.
	 */
	private PinCodeLock(IKeypadResult listener, String message, String error) {
		mCallback = listener;

		// fall back to the internal listener when none is given
		if (mCallback == null)
			mCallback = internalListener;

		mMessage = message;
		mError = error;

		Bundle bundle = new Bundle();
		bundle.putString("message", mMessage);
		bundle.putString("error", mError);
		setArguments(bundle);
	}

	public IKeypadResult internalListener = new IKeypadResult() {

		@Override
		public void keypadCanceled() {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}

		@Override
		public void keypadSelectionResult(String result) {
			FragmentActivity context = getActivity();
			if (context == null)
				return;

			// Compares against the stored PIN as an exact string match.
			String storedPass = new SecurePreferences(context, PIN_FILE,
					PIN_CODE_KEY, true).getString(PinCodeLock.PIN_CODE_KEY);

			if (result.equals(storedPass)) {
				// Refreshing the stored time restarts the timeout from this unlock before the lock
				// is removed.
				setStoredTime(context);
				hide(getActivity());
			} else {
				PinCodeLock.keypadCodeEntryFailed(getActivity());
			}
		}

		@Override
		public void keypadErrorAlertFinished() {
			String error = getString(R.string.com_pincode_wrong_pin);
			setDialogError(error);

			// Example: the third wrong entry raises the count to 3 and opens the forgot-PIN
			// dialog.
			mIncorrectCount++;
			if (mIncorrectCount >= 3) {
				showIncorrectDialog();
			}
		}

		@Override
		public void keypadErrorAlertStarted() {
			// Clears the previous error while the failure alert plays, before
			// keypadErrorAlertFinished shows a new one.
			setDialogError("");
		}
	};
}
