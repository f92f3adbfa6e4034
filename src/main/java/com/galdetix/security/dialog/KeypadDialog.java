/*
 * Shows a security keypad for the partition supplied by the hosting SecurityPanelActivity and
 * turns button taps and hardware keys into keypad commands. In state mode (mUseState true), digits
 * collect in the activity's shared _UserCode while the view shows asterisks, and '#' sends
 * additional info, a disarm or an arm, then dismisses. Otherwise each key goes straight to the
 * security system, and the system's combined display text is mirrored. initializeBuilder inflates
 * one of two layouts, wires the buttons and registers for partition updates. onStart starts an
 * AsyncTask that polls the remaining delay every 100 ms to drive a status view and countdown text,
 * plus a GenericTimer whose onDone dismisses the dialog; clicks and touches restart that timer.
 */
package com.galdetix.security.dialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.commonui.util.GenericTimer;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.activity.SecurityPanelActivity;
import com.galdetix.security.component.SecurityStatusView;
import com.galdetix.util.Ln;

import java.util.concurrent.TimeUnit;

public class KeypadDialog extends C4ThemedDialogFragment
        implements SecurityPanelActivity.PartitionChangeListener, GenericTimer.GenericTimerListeners {

    /**
     * Masked echo of the code entered in state mode, one asterisk per digit, kept the same length
     * as SecurityPanelActivity._UserCode.
     */
    private StringBuilder mKeyDisplay = new StringBuilder();
    /**
     * State captured when the dialog is built; onPartitionUpdate compares later states against
     * this snapshot.
     */
    private String mCurrentState = "";
    /**
     * calcProgress writes these three fields on the background task thread, and onProgressUpdate
     * or the loop condition reads them, hence volatile.
     */
    private volatile float mTimeLeft;
    private volatile int mProgressStatus;
    private volatile String mTimeLeftStr;
    private TextView mArmingTimerText;
    private TextView mKeyCodeView;
    private SecurityStatusView mStatusView;
    private SecuritySystem mSecuritySystem;
    private TableLayout mKeypadTable;
    /**
     * Non-null only while a progress task exists; onCancelled clears it under the dialog's lock.
     */
    private volatile ProgressBarAsync mProgressbarAsync;
    /**
     * Set by setPromptAndInfo; a non-null mRequestInfo makes '#' send additional info instead of
     * arming or disarming.
     */
    private String mRequestPrompt;
    private String mRequestInfo;
    private String mFunctionName;
    /**
     * True selects the code-entry layout with local code handling; false selects the ABCD layout,
     * where keys are forwarded directly.
     */
    private boolean mUseState;
    private int mTickDuration;
    /**
     * Text restored to the code view when the masked entry becomes empty after a '*'.
     */
    private CharSequence mPrompt;
    private GenericTimer mTimer = null;
    /**
     * Seconds handed to GenericTimer.start in onStart; its onDone callback dismisses the dialog.
     */
    private int mDismissTime = 30;

    public static final String KEYPAD_STATE = "state";
    public static final String KEYPAD_PROMPT = "prompt";
    public static final String TAG = "KeypadDialog";

    private final C4Dialog.C4DialogListener mCloseClickListener = new C4Dialog.C4DialogListener() {

        @Override
        public void onClick(Dialog dialog, View view) {
            // Cancelling the progress task before dismissing stops it from polling the partition
            // and updating views afterwards.
            stopTimer();
            dialog.dismiss();
        }
    };

    private View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Any keypad click pushes back the auto-dismiss timeout before the key is handled.
            mTimer.restart();
            // Each keypad button carries its key string as its view tag; the hardware key handler
            // looks up buttons by the same tags.
            String key = (String)view.getTag();
            sendKeyCommand(key);
        }
    };

    private DialogInterface.OnKeyListener mKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
            String keyCodeAsString = "";
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && !event.isCanceled()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_0:
                    case KeyEvent.KEYCODE_1:
                    case KeyEvent.KEYCODE_2:
                    case KeyEvent.KEYCODE_3:
                    case KeyEvent.KEYCODE_4:
                    case KeyEvent.KEYCODE_5:
                    case KeyEvent.KEYCODE_6:
                    case KeyEvent.KEYCODE_7:
                    case KeyEvent.KEYCODE_8:
                    // Digit key names have the form KEYCODE_7, so splitting on '_' and taking
                    // element 1 gives "7".
                    case KeyEvent.KEYCODE_9: {
                        // substring to just get the number
                        keyCodeAsString = KeyEvent.keyCodeToString(keyCode).toString().split("_")[1];
                        break;
                    }
                    case KeyEvent.KEYCODE_STAR: {
                        keyCodeAsString = "*";
                        break;
                    }
                    case KeyEvent.KEYCODE_POUND: {
                        keyCodeAsString = "#";
                        break;
                    }
                    case KeyEvent.KEYCODE_PERIOD: {            // period and minus stand in for star and pound
                        keyCodeAsString = "*";
                        break;
                    }
                    case KeyEvent.KEYCODE_MINUS: {
                        keyCodeAsString = "#";
                        break;
                    }
                }
                // Unmapped keys leave the string empty and return false, so the dialog processes
                // them normally; mapped keys are consumed after focus moves to the matching
                // on-screen button.
                if (!keyCodeAsString.isEmpty()) {
                    sendKeyCommand(keyCodeAsString);
                    View v = mKeypadTable.findViewWithTag(keyCodeAsString);
                    if (v != null) {
                        v.requestFocus();
                    }
                    return true;
                }
            }
            return false;
        }
    };

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches on the dialog body also restart the inactivity timer; returning false lets
            // the touch still reach the view.
            mTimer.restart();
            return false;
        }
    };

    /**
     * Sets mUseState on the instance directly rather than through arguments, so initializeBuilder
     * keeps it unless a KEYPAD_STATE argument exists.
     */
    public static KeypadDialog show(FragmentManager fragmentManager, boolean useState) {
        KeypadDialog dialog = new KeypadDialog();
        dialog.mUseState = useState;
        dialog.show(fragmentManager, TAG);
        return dialog;
    }

    /**
     * Presets a request prompt and info, so the next '#' sends the entered code as additional info
     * tagged with callerName.
     */
    public static KeypadDialog show(FragmentManager fragmentManager, String prompt, String info, String callerName, boolean useState) {
        KeypadDialog dialog = new KeypadDialog();
        dialog.mUseState = useState;
        dialog.setPromptAndInfo(prompt, info, callerName);
        dialog.show(fragmentManager, TAG);
        return dialog;
    }

    @Override
    protected void initializeBuilder() {
        SecurityPanelActivity activity = (SecurityPanelActivity) getActivity();
        Bundle args = getArguments();
        int res = R.layout.keypad_dialog;

        boolean showKeypad = false;

        // The presence of KEYPAD_STATE overrides mUseState and also suppresses the Close button
        // added at the end.
        if (args != null && args.containsKey(KEYPAD_STATE)) {
            showKeypad = true;
        }
        if (showKeypad) {
            mUseState = args.getBoolean(KEYPAD_STATE);
        }

        if (!mUseState) {
            res = R.layout.keypad_dialog_abcd;
        }

        View view = getActivity().getLayoutInflater().inflate(res, null);
        view.setOnTouchListener(mOnTouchListener);
        mKeyCodeView = (TextView) view.findViewById(R.id.keycode);

        // A pending request prompt replaces the layout's default text; whichever text results
        // becomes mPrompt.
        if (mRequestPrompt != null) {
            mKeyCodeView.setText(mRequestPrompt);
        }
        mPrompt = mKeyCodeView.getText();
        mArmingTimerText = (TextView) view.findViewById(R.id.alarmTimerTextView);
        mStatusView = (SecurityStatusView) view.findViewById(R.id.statusView);
        mKeypadTable = (TableLayout) view.findViewById(R.id.table_cde);
        mSecuritySystem = activity.getPartition();

        // The ABCD layout labels star, pound and four function buttons from the partition, with
        // indexes 0 to 3 mapping to A to D; each function button is hidden when the partition
        // reports it as not visible.
        if (!mUseState) {
            Button b = (Button) view.findViewById(R.id.sec_button_pound);
            b.setText(unescapeXMLChars(mSecuritySystem.getPoundLabel()));
            b = (Button) view.findViewById(R.id.sec_button_star);
            b.setText(unescapeXMLChars(mSecuritySystem.getStarLabel()));

            b = (Button) view.findViewById(R.id.sec_button_a);
            b.setText(unescapeXMLChars(mSecuritySystem.getLabelFor(0)));
            b.setVisibility(mSecuritySystem.getVisibleFor(0) ? View.VISIBLE : View.GONE);

            b = (Button) view.findViewById(R.id.sec_button_b);
            b.setText(unescapeXMLChars(mSecuritySystem.getLabelFor(1)));
            b.setVisibility(mSecuritySystem.getVisibleFor(1) ? View.VISIBLE : View.GONE);

            b = (Button) view.findViewById(R.id.sec_button_c);
            b.setText(unescapeXMLChars(mSecuritySystem.getLabelFor(2)));
            b.setVisibility(mSecuritySystem.getVisibleFor(2) ? View.VISIBLE : View.GONE);

            b = (Button) view.findViewById(R.id.sec_button_d);
            b.setText(unescapeXMLChars(mSecuritySystem.getLabelFor(3)));
            b.setVisibility(mSecuritySystem.getVisibleFor(3) ? View.VISIBLE : View.GONE);
        }
        // Taking the snapshot first means the onPartitionUpdate call below sees no change and only
        // refreshes display text.
        mCurrentState = mSecuritySystem.getCurrentState();
        activity.addPartitionChangeListener(this);

        onPartitionUpdate();
        initializeKeypadButtons(view);

        builder = new C4Dialog.C4DialogBuilder(getActivity(), view);
        Dialog dialog = builder.create();
        // Hardware key mapping is attached only when UiUtils.isOnScreen() is true.
        if (UiUtils.isOnScreen()) {
            dialog.setOnKeyListener(mKeyListener);
        }

        if (!showKeypad) {
            builder.setNegativeTitle(R.string.com_close).setNegativeListener(mCloseClickListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps fields such as mUseState and the request prompt across
        // activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // Stopping the progress task here keeps it from touching views that are being torn down.
        stopTimer();
        // unset the dismiss listener so that a retained dialog does not run onDismiss here
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unregisters from partition updates; the null check covers a dismiss that arrives after
        // detachment.
        SecurityPanelActivity activity = (SecurityPanelActivity) getActivity();
        if (activity != null) {
            activity.removePartitionChangeListener(this);
        }
        mTimer.dismiss();
        super.onDismiss(dialog);
    }

    @Override
    public void onDone() {
        dismiss();
    }

    @Override
    public void onPartitionChange(SecuritySystem currentPartition) { }

    @Override
    public void onPartitionSelected(SecuritySystem newPartition) {
    }

    @Override
    public void onPartitionUpdate() {

        // Outside EXIT_DELAY and ENTRY_DELAY (compared ignoring case), any change from the
        // captured state closes the keypad. During those delays it stays open while the state
        // moves on.
        if (!mCurrentState.equalsIgnoreCase("EXIT_DELAY") && !mCurrentState.equalsIgnoreCase("ENTRY_DELAY")) {
            if (!TextUtils.equals(mSecuritySystem.getCurrentState(), mCurrentState)) {
                dismiss();
            }
        }
        if (!mUseState) {
            // In ABCD mode the code view always shows the partition's combined display text.
            mKeyCodeView.setText(mSecuritySystem.getDisplayTextCombined());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Prompt and mode are restored from arguments only when KEYPAD_STATE is present.
        if (args != null && args.containsKey(KEYPAD_STATE)) {
            if (args.containsKey(KEYPAD_PROMPT)) {
                mPrompt = getArguments().getString(KEYPAD_PROMPT);
            }
            if (args.containsKey(KEYPAD_STATE)) {
                mUseState = getArguments().getBoolean(KEYPAD_STATE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initializeKeypadButtons(View view) {
        // Clears the shared code buffer so each dialog starts with an empty entry.
        SecurityPanelActivity._UserCode.setLength(0);
        int[] tables = {R.id.table_cde, R.id.table_extra};
        TableLayout t;
        // Attaches the click listener to every child of every row in table_cde, then table_extra;
        // the loop stops at the first table missing from the layout.
        loop:
        for (int id : tables) {
            t = (TableLayout) view.findViewById(id);
            if (t != null) {
                for (int i = 0, n = t.getChildCount(); i < n; i++) {
                    ViewGroup row = (ViewGroup) t.getChildAt(i);
                    for (int j = 0, k = row.getChildCount(); j < k; j++) {
                        row.getChildAt(j).setOnClickListener(mButtonListener);
                    }
                }
            } else {
                break loop;
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // The progress task runs only when the status view exists and is visible.
        if (hasProgress()) {
            startTimer();
        }
        mTimer = GenericTimer.start(mDismissTime, TimeUnit.SECONDS, this);
    }

    private boolean hasProgress() {
        return (mStatusView != null && mStatusView.getVisibility() == View.VISIBLE);
    }

    /**
     * In state mode, '*' erases the last digit, '#' submits and any other key appends a digit; in
     * ABCD mode every key is forwarded as a key press.
     */
    public void sendKeyCommand(String key) {
        if (mUseState) {
            Ln.v(TAG, "Keypad button pressed");
            if (key.equals("*")) { // star removes the last entered digit
                // For example, with code "123", len is 3 and both buffers are cut to 2; when
                // nothing remains, mPrompt is shown again.
                int len = SecurityPanelActivity._UserCode.length();
                if (len > 0) {
                    SecurityPanelActivity._UserCode.setLength(len - 1);
                    mKeyDisplay.setLength(len - 1);
                }
                mKeyCodeView.setText(mKeyDisplay.length() > 0 ? mKeyDisplay : mPrompt);
            } else if (key.equals("#")) {
                // The request path sends the code with the function name, then clears the request
                // so a later '#' arms or disarms.
                if (mRequestInfo != null) {
                    mSecuritySystem.sendAdditionalInfo(mRequestInfo, mFunctionName, SecurityPanelActivity._UserCode);
                    mRequestPrompt = null;
                    mRequestInfo = null;
                } else {
                    // An armed partition is disarmed with the code; otherwise it is armed in the
                    // activity's _ArmMode.
                    if (mSecuritySystem.isArmed()) {
                        mSecuritySystem.sendDisarm(SecurityPanelActivity._UserCode);
                    } else {
                        mSecuritySystem.sendArm(SecurityPanelActivity._ArmMode, SecurityPanelActivity._UserCode, false);
                    }
                }
                dismiss();

            } else {
                // The real digit goes only into the shared buffer; the display gets an asterisk.
                SecurityPanelActivity._UserCode.append(key);
                mKeyDisplay.append("*");
                mKeyCodeView.setText(mKeyDisplay);
            }
        } else {
            mSecuritySystem.sendKeyPress(key);
        }
    }

    public void setPromptAndInfo(String prompt, String info, String name) {
        mRequestPrompt = prompt;
        mRequestInfo = info;
        mFunctionName = name;
    }

    /**
     * Progress is counted in milliseconds elapsed. With total 30 and 12.5 left, progress is (30 -
     * 12.5) * 1000 = 17500 and the text is "12"; with 75 left, the text is "1:15".
     */
    private int calcProgress() {
        int timeTotal = mSecuritySystem.getTimeTotal();
        mTimeLeft = mSecuritySystem.getTimeLeft();
        mProgressStatus = (int) ((timeTotal - mTimeLeft) * 1000);
        int intTimeLeft = (int) mTimeLeft;
        if (intTimeLeft > 59) {
            mTimeLeftStr = String.format("%d:%02d", intTimeLeft / 60, intTimeLeft % 60);
        } else {
            mTimeLeftStr = String.format("%d", intTimeLeft);
        }
        return timeTotal;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startTimer() {
        int timeTotal = calcProgress();
        if (timeTotal > 0) {
            // mTickDuration uses the same millisecond units, so the polling loop ends once the
            // time left reaches zero. The thread pool executor lets the task run alongside other
            // AsyncTasks.
            mTickDuration = timeTotal * 1000;
            mProgressbarAsync = new ProgressBarAsync();
            mProgressbarAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // A zero or negative total means there is no delay, so the status view is hidden right
            // away.
            displayDisarmedState();
        }
    }

    private synchronized boolean isProgressRunning() {
        return (mProgressbarAsync != null);
    }

    public synchronized void stopTimer() {
        if (mProgressbarAsync != null) {
            // cancel(true) interrupts the sleeping loop; onCancelled then clears the reference and
            // hides the status.
            mProgressbarAsync.cancel(true);
        }
    }

    private void displayArmingState() {
        mStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * The armed and disarmed displays look the same: status view hidden and countdown text
     * cleared.
     */
    private void displayArmedState() {
        mStatusView.setVisibility(View.GONE);
        mArmingTimerText.setText("");
    }

    private void displayDisarmedState() {
        mStatusView.setVisibility(View.GONE);
        mArmingTimerText.setText("");
    }


    private class ProgressBarAsync extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onCancelled() {
            // Clearing under the same lock that isProgressRunning and stopTimer use keeps them
            // consistent.
            synchronized (KeypadDialog.this) {
                mProgressbarAsync = null;
            }
            displayDisarmedState();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            displayArmingState();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Polls and publishes about every 100 ms until elapsed time reaches mTickDuration or
            // the task is cancelled. An interrupt from cancel(true) is swallowed, but isCancelled
            // ends the loop.
            if (isProgressRunning()) {
                while (mProgressStatus < mTickDuration && !isCancelled()) {
                    calcProgress();
                    publishProgress(mProgressStatus);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // ignored
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // This runs only when the loop ends without cancellation, meaning the delay ran out.
            displayArmedState();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread, refreshing the status view from the partition and showing the
            // last formatted countdown.
            mStatusView.updateStatus(mSecuritySystem);
            mArmingTimerText.setText(mTimeLeftStr);
        }
    }

    public String unescapeXMLChars(String in) {

        // Replaces five XML entities in order, so "Tom &amp; Jerry" becomes "Tom & Jerry"; the
        // patterns contain no regex metacharacters.
        return in.replaceAll("&amp;", "&").replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&lt;", "<").replaceAll("&gt;", ">");
    }

}
