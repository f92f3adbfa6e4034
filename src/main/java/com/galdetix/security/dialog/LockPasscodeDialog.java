/*
 * Shows a numeric keypad dialog that either checks an entry against the host lock's admin code or
 * takes a new passcode twice and confirms it, with setChangePasscode choosing the mode before the
 * view is built. Keypad buttons and, when UiUtils.isOnScreen is true, hardware keys both add
 * digits to mKeyText and one '*' each to mKeyDisplay, up to 16. The Done handler moves through the
 * steps, and onDismiss reports the result: it calls the listener in change mode, finishes the
 * activity after a failed check, or clears the LockActivity passcode requirement after a good one.
 */
package com.galdetix.security.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.DoorLock;
import com.galdetix.security.R;
import com.galdetix.security.activity.LockActivity;
import com.galdetix.util.Ln;

/**
 * Keypad dialog that checks the admin passcode of a DoorLock, or asks for and confirms a new passcode.
 **/
public class LockPasscodeDialog extends C4ThemedDialogFragment  {
    /**
     * Fragment tag passed by both show overloads, and also the log tag in initializeBuilder.
     */
    public static final String TAG = "lock_passcode_dialog";

    /**
     * Receives the new passcode only after it was typed twice the same and the dialog was
     * dismissed.
     */
    public interface OnPasscodeChangedListener {
        void OnPasscodeChanged(String passcode);
    }

    /**
     * Lock whose admin code is checked; it is set only when the host is a LockActivity and stays
     * null otherwise, so a check in verify mode can't pass.
     */
    private DoorLock mDevice = null;
    /**
     * Set only by a correct admin code; onDismiss reads it to choose between finishing the
     * activity and clearing the passcode requirement.
     */
    private boolean isAuthenticated = false;
    /**
     * First entry in change mode, kept while the confirmation is typed; a mismatch resets it to
     * null.
     */
    private String mNewPasscode = null;
    /**
     * Text shown again whenever the entry is empty or reset; it starts as the layout's text, or
     * the new-code string in change mode.
     */
    private String mPrompt;
    private TextView mKeyCodeView;
    /**
     * Both builders gain and lose one character together, so their lengths stay equal.
     */
    private StringBuilder mKeyDisplay = new StringBuilder();  // masked version of value to display
    private StringBuilder mKeyText = new StringBuilder();      // value associated with button text
    /**
     * Once 16 digits are held, further digits are dropped, but the display still refreshes.
     */
    private final static int MAX_CODE_CHARS = 16;
    /**
     * initializeBuilder reads this, so it must be set before the dialog builds its view, as the
     * three-argument show does.
     */
    private boolean mIsChangePasscode = false;
    /**
     * True after a valid first entry; the next Done compares the entry with mNewPasscode.
     */
    private boolean mIsConfirmPasscode = false;
    /**
     * Set only when the confirmation matches; it gates the listener call in onDismiss.
     */
    private boolean mIsConfirmedNewPasscode = false;
    /**
     * initializeBuilder shows the close button when true and removes it from layout when false.
     */
    private boolean mShowCloseButton = false;
    private OnPasscodeChangedListener mOnPasscodeChangedListener = null;
    private Button mDoneButton;
    private TableLayout mKeypadTable;

    /**
     * Dismissing here sets no success flag, so onDismiss finishes the activity in verify mode and
     * skips the listener in change mode.
     */
    private final View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Worked example in change mode: 123 is rejected, 12345 is kept and the confirm prompt shown,
     * then 12345 again dismisses with success, while 12346 shows the failure text and returns to
     * the new-code step.
     */
    private final View.OnClickListener mDoneClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mIsChangePasscode) {
                if (mIsConfirmPasscode) {
                    // The whole confirmation must equal the first entry.
                    if (mKeyText.toString().equals(mNewPasscode)) {
                        mIsConfirmedNewPasscode = true;
                        dismiss();
                    }
                    else {
                        // Back to the first-entry step; the failure text stays until the next
                        // digit replaces it with the masked entry.
                        mIsConfirmPasscode = false;
                        mNewPasscode = null;
                        mKeyCodeView.setText(R.string.sec_keycode_confirm_failed);
                        mPrompt = getString(R.string.sec_keycode_new);
                        mKeyDisplay = new StringBuilder();
                        mKeyText = new StringBuilder();
                    }
                }
                else if ((mKeyText.length() > 0 && mKeyText.length() <  4) ||
                    (mKeyText.length() > 8)){
                    mKeyCodeView.setText(R.string.sec_keycode_invalid);
                    mPrompt = getString(R.string.sec_keycode_new);
                    mKeyDisplay = new StringBuilder();
                    mKeyText = new StringBuilder();
                }
                else {
                    mNewPasscode = mKeyText.toString();
                    mIsConfirmPasscode = true;
                    mKeyCodeView.setText(R.string.sec_keycode_confirm);
                    // Copies the confirm text into mPrompt, so clearing the entry with backspace
                    // shows the confirm prompt again.
                    mPrompt = new String(mKeyCodeView.getText().toString());
                    mKeyDisplay = new StringBuilder();
                    mKeyText = new StringBuilder();
                }
            } else if (mDevice != null && mDevice.getAdminCode().equals(mKeyText.toString())) {
                isAuthenticated = true;
                dismiss();
            } else {
                // A wrong code clears the entry and shows the prompt again, leaving the dialog
                // open for another try.
                mKeyCodeView.setText(mPrompt);
                mKeyDisplay = new StringBuilder();
                mKeyText = new StringBuilder();
            }
        }
    };

    private final View.OnClickListener mBkSpClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // With nothing entered, this changes nothing and only puts the prompt back.
            if (mKeyDisplay.length() > 0 && mKeyText.length() > 0) {
                mKeyDisplay = mKeyDisplay.deleteCharAt(mKeyDisplay.length()-1);
                mKeyText = mKeyText.deleteCharAt(mKeyText.length()-1);
            }
            if (mKeyDisplay.length() <= 0)
                mKeyCodeView.setText(mPrompt);
            else
                mKeyCodeView.setText(mKeyDisplay.toString());
        }
    };

    /**
     * Only ACTION_DOWN events that were not canceled are handled; it returns true only for keys it
     * used, so other keys keep their normal handling.
     */
    private DialogInterface.OnKeyListener mKeyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean val = false;

            if (event.getAction() == KeyEvent.ACTION_DOWN && !event.isCanceled()) {
                String c = "";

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
                    case KeyEvent.KEYCODE_9:
                        // keyCodeToString gives a name such as "KEYCODE_5", and the part after the
                        // underscore is the digit "5".
                        c = KeyEvent.keyCodeToString(keyCode).toString().split("_")[1];
                        break;

                    // Pound and minus both click the Done button, so they run the same handler as
                    // a tap.
                    case KeyEvent.KEYCODE_POUND:
                        mDoneButton.performClick();
                        val = true;
                        break;

                    case KeyEvent.KEYCODE_MINUS:
                        mDoneButton.performClick();
                        val = true;
                        break;

                    // Star and period act as backspace by cutting both builders to one shorter
                    // length.
                    case KeyEvent.KEYCODE_STAR:
                    case KeyEvent.KEYCODE_PERIOD:
                        int textLength = mKeyText.length();
                        if (textLength > 0) {
                            mKeyText.setLength(--textLength);
                            mKeyDisplay.setLength(textLength);
                        }

                        mKeyCodeView.setText(mKeyDisplay.length() > 0 ? mKeyDisplay : mPrompt);
                        val = true;
                        break;

                    default:
                }

                // Digits follow the keypad-button rule, then focus moves to the keypad view whose
                // tag equals the digit, so the focus highlight follows the typed key.
                if (!c.isEmpty()) {
                    if (mKeyText.length() < MAX_CODE_CHARS) {
                        mKeyText.append(c);
                        mKeyDisplay.append('*');
                    }

                    mKeyCodeView.setText(mKeyDisplay.toString());
                    View view = mKeypadTable.findViewWithTag(c);
                    if (view != null) {
                        view.requestFocus();
                    }
                    val = true;
                }
            }

            return val;
        }
    };

    /**
     * Runs before the dialog exists; it reads the host activity and mode flag, then takes mPrompt
     * from the key code view's text.
     */
    @Override
    public void initializeBuilder(){
        Ln.d(TAG, "initializeBuilder");
        
		final Activity activity = getActivity();
		if (activity instanceof LockActivity) {
            mDevice = ((LockActivity)activity).getDoorLock();
        }

		View contents = View.inflate (activity, R.layout.keypad_dialog, null);

        ImageButton imgBtn = ((ImageButton) contents.findViewById(R.id.closebtn));
        imgBtn.setOnClickListener (mCloseClickListener);
        if (mShowCloseButton)
            imgBtn.setVisibility(View.VISIBLE);
        else
            imgBtn.setVisibility(View.GONE);

        mKeyCodeView = (TextView) contents.findViewById (R.id.keycode);
        // Must run before mPrompt is read just below, or change mode would keep the verify prompt.
        if (mIsChangePasscode) // load different text when changing the keycode
            mKeyCodeView.setText(R.string.sec_keycode_new);
        mPrompt = mKeyCodeView.getText().toString();
        mKeypadTable = (TableLayout)contents.findViewById(R.id.table_cde);
        // The pound button serves as Done.
        mDoneButton = (Button) contents.findViewById (R.id.sec_button_pound);
        mDoneButton.setText(R.string.sec_keypad_hash_1);
        mDoneButton.setOnClickListener (mDoneClickListener);

        ((ImageButton)contents.findViewById(R.id.sec_button_star)).setOnClickListener(mBkSpClickListener);

        // Countdown view is hidden but keeps its space.
        View timeOut = contents.findViewById(R.id.countdown);
        timeOut.setVisibility(View.INVISIBLE);

        initializeKeypadButtons(contents);

        // The dialog is created here so the key listener can be attached to it.
        builder = new C4Dialog.C4DialogBuilder(getActivity(), contents);
        Dialog dialog = builder.create();

        if (UiUtils.isOnScreen())
            dialog.setOnKeyListener(mKeyListener);
    }

    /**
     * Walks every cell of the keypad table and makes each tap append the button's tag, not its
     * label, to the entry; row 3 cells 0 and 2 are skipped because star and pound get their own
     * handlers. The cast assumes every other cell is a Button with a String tag.
     */
    private void initializeKeypadButtons(View dlgView) {
        TableLayout table = (TableLayout) dlgView.findViewById(R.id.table_cde);

        int nTblRows = table.getChildCount();
        int nTblCellsInRow, rowIndex;
        ViewGroup  row;

        for (rowIndex=0; rowIndex<nTblRows; rowIndex++)
        {
            row = (ViewGroup) table.getChildAt(rowIndex);
            nTblCellsInRow = row.getChildCount();
            int r;

            for (r=0; r<nTblCellsInRow; r++)
            {
                if ((rowIndex == 3)&&
					((r == 0)||(r == 2)))  // skip the side keys of row 3
                    continue;
				else {
					// the other keys append their tag to the entered code
                    row.getChildAt(r).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (mKeyText.length() < MAX_CODE_CHARS) {
                                String buttonText = (String)(((Button) v).getTag());
                                mKeyText.append(buttonText);
                                mKeyDisplay.append('*');
                            }

                            mKeyCodeView.setText(mKeyDisplay.toString());
                        }
                    });
				}
            }
        }
    }

    /**
     * Verify-mode show; the retained instance keeps the entered digits and flags across
     * configuration changes.
     */
    public static LockPasscodeDialog show(FragmentManager manager) {
		LockPasscodeDialog lockPasscodeDialog = new LockPasscodeDialog();
        lockPasscodeDialog.setRetainInstance(true);
		lockPasscodeDialog.show(manager, TAG);
		return lockPasscodeDialog;
	}

	@Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final Activity activity = getActivity();

        if (mIsChangePasscode) {
            if (mIsConfirmedNewPasscode && (mOnPasscodeChangedListener != null))
                mOnPasscodeChangedListener.OnPasscodeChanged(mNewPasscode);
        } else {
            if (!isAuthenticated) {
                if (activity != null)
                    activity.finish();
            } else {
                if (activity != null && activity instanceof LockActivity)
                    ((LockActivity)activity).setPasscodeRequired(false);
            }
        }
    }

    /**
     * Takes effect only if called before the view is built.
     */
    public void setChangePasscode(boolean isChangePasscode) {
        mIsChangePasscode = isChangePasscode;
    }

    public void setOnPasscodeChangedListener(OnPasscodeChangedListener onPasscodeChangedListener) {
        mOnPasscodeChangedListener = onPasscodeChangedListener;
    }

    /**
     * Passing false gives verify mode, as the one-argument show does, but with a listener
     * attached.
     */
    public static LockPasscodeDialog show(FragmentManager manager, boolean isChangePasscode, OnPasscodeChangedListener onPasscodeChangedListener) {
        LockPasscodeDialog dialog = new LockPasscodeDialog();
        dialog.setRetainInstance(true);
        dialog.setChangePasscode(isChangePasscode);
        dialog.setOnPasscodeChangedListener(onPasscodeChangedListener);
        dialog.show(manager, TAG);
        return dialog;
    }
}
