/*
 * A four-digit keypad dialog fragment. Digit taps, and hardware keys mapped to room commands, push
 * digit strings onto a stack, and each push fills one of four display slots. The fourth digit
 * sends the joined code to a callback after a short delay. Subclasses supply the keypad type and
 * whether slots show the digits or only on/off backgrounds; only the access-agent type shows a
 * delayed progress bar. showEntryFailedAlert clears the input and runs an AsyncTask that flashes
 * the slots and vibrates while the keys are disabled, and a static flag blocks overlapping alerts.
 */
package com.galdetix.commonui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.commonui.R;
import com.galdetix.commonui.util.KeyboardMap;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.util.RoomKeyCommand;

import java.util.Stack;

/**
 * Base class for keypad dialogs.
 */
public abstract class KeypadDialogBase extends android.support.v4.app.DialogFragment implements View.OnClickListener, DialogInterface.OnKeyListener {
	/**
	 * Values for getKeypadType; only ACCESS_AGENT looks up the progress bar and schedules it after
	 * a selection.
	 */
	public static final int KEYPAD_TYPE_ACCESS_AGENT = 1;
	public static final int KEYPAD_TYPE_PIN_CODE = 2;
	/**
	 * sendCanceledEvent and sendSelectionEvent skip a null callback, but ErrorTask calls it
	 * without a check, so it must be set before showEntryFailedAlert.
	 */
	protected IKeypadResult mCallback;

	/**
	 * Entered digits in entry order; its size is the 1-based index of the last filled display
	 * slot.
	 */
	protected Stack<String> mStack = new Stack<String>();
	/**
	 * Static, so it is shared by every instance: while one error flash runs, showEntryFailedAlert
	 * on any keypad does nothing.
	 */
	protected static boolean mFlashIsActive = false;

	protected ImageButton mKey_back;
	protected ImageButton mKey_close;

	protected Button mKey_zero;
	protected Button mKey_one;
	protected Button mKey_two;
	protected Button mKey_three;
	protected Button mKey_four;
	protected Button mKey_five;
	protected Button mKey_six;
	protected Button mKey_seven;
	protected Button mKey_eight;
	protected Button mKey_nine;

	/**
	 * Must be assigned by the subclass before onViewCreated, which looks up every key and slot
	 * here rather than in that method's view argument.
	 */
	protected View mRootView;
	protected TextView txt_one;
	protected TextView txt_two;
	protected TextView txt_three;
	protected TextView txt_four;

	protected abstract int getKeypadType();
	/**
	 * True means slots show only on/off backgrounds; false means they show the digit text.
	 */
	protected abstract boolean getHideRealText();

	public static interface IKeypadResult
	{
		public abstract void keypadSelectionResult(String code);
        public abstract void keypadErrorAlertStarted();
        public abstract void keypadErrorAlertFinished();
		public abstract void keypadCanceled();
	}

	/**
	 * Empties the stack and resets all four slots; text is cleared only in visible-digit mode, but
	 * backgrounds are reset in both modes.
	 */
	public void clearCode()
	{
		mStack.clear();
		if (!getHideRealText())
		{
			txt_one.setText("");
			txt_four.setText("");
			txt_two.setText("");
			txt_three.setText("");
		}
		txt_one.setBackgroundResource(R.drawable.kpd_bkg_numpin_off);
		txt_four.setBackgroundResource(R.drawable.kpd_bkg_numpin_off);
		txt_two.setBackgroundResource(R.drawable.kpd_bkg_numpin_off);
		txt_three.setBackgroundResource(R.drawable.kpd_bkg_numpin_off);
	}

	/**
	 * Unlike clearCode, this leaves the display as it is; the error flash repaints the slots
	 * itself.
	 */
	protected void clearStack()
	{

		mStack.clear();
	}
	/**
	 * Digit strings indexed by their value, filled in onViewCreated; a key handled before that
	 * would hit a null array.
	 */
	private String[] mNumbers;
	

	/**
	 * Each digit key pushes the mNumbers entry at its own value, back removes the last digit and
	 * close reports a cancel; other ids are ignored.
	 */
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();

		if(id == R.id.key_one)
		{
			push(mNumbers[1]);
		}
		else if(id == R.id.key_two)
		{
			push(mNumbers[2]);
		}
		else if(id == R.id.key_three)
		{
			push(mNumbers[3]);
		}
		else if(id == R.id.key_four)
		{
			push(mNumbers[4]);
		}
		else if(id == R.id.key_five)
		{
			push(mNumbers[5]);
		}
		else if(id == R.id.key_six)
		{
			push(mNumbers[6]);
		}
		else if(id == R.id.key_seven)
		{
			push(mNumbers[7]);
		}
		else if(id == R.id.key_eight)
		{
			push(mNumbers[8]);
		}
		else if(id == R.id.key_nine)
		{
			push(mNumbers[9]);
		}
		else if(id == R.id.key_zero)
		{
			push(mNumbers[0]);
		}
		else if(id == R.id.key_back)
		{
			pop();
		}
		else if(id == R.id.key_close)
		{
			sendCanceledEvent();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Retaining the instance keeps mStack across configuration changes, so onResume can
		// repaint the digits already entered.
		this.setRetainInstance(true);
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroyView() 
	{
	    // For a retained instance, clearing the dismiss message keeps the dialog's teardown during
	    // view destruction (for example on rotation) from dismissing the fragment itself.
	    if (getDialog() != null && getRetainInstance())
	      getDialog().setDismissMessage(null);
	    super.onDestroyView();
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
	{
		boolean result = false;
		// Only the first down event counts, so a held key's repeats and the matching up event add
		// no digits.
		if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
		{
			// Unmapped keys, and mapped commands other than digits and cancel, leave result false
			// so the dialog handles them as usual.
			RoomKeyCommand.Command command = KeyboardMap.translateKeyToRoomCommand(keyCode);
			if(command != null)
			{
				switch(command)
				{
				case COMMAND_1:
					push(mNumbers[1]);
					result = true;
					break;
				case COMMAND_2:
					push(mNumbers[2]);
					result = true;
					break;
				case COMMAND_3:
					push(mNumbers[3]);
					result = true;
					break;
				case COMMAND_4:
					push(mNumbers[4]);
					result = true;
					break;
				case COMMAND_5:
					push(mNumbers[5]);
					result = true;
					break;
				case COMMAND_6:
					push(mNumbers[6]);
					result = true;
					break;
				case COMMAND_7:
					push(mNumbers[7]);
					result = true;
					break;
				case COMMAND_8:
					push(mNumbers[8]);
					result = true;
					break;
				case COMMAND_9:
					push(mNumbers[9]);
					result = true;
					break;
				case COMMAND_0:
					push(mNumbers[0]);
					result = true;
					break;
				case COMMAND_CANCEL:
					sendCanceledEvent();
					result = true;
					break;
				default:
					break;
				}	
			}
		}
		
		return result;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Repaints all slots from mStack, which is needed when the view is recreated for a
		// retained instance.
		restoreDisplayState();
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		mKey_one = (Button) mRootView.findViewById(R.id.key_one);
		mKey_two = (Button) mRootView.findViewById(R.id.key_two);
		mKey_three = (Button) mRootView.findViewById(R.id.key_three);
		mKey_four = (Button) mRootView.findViewById(R.id.key_four);
		mKey_five = (Button) mRootView.findViewById(R.id.key_five);
		mKey_six = (Button) mRootView.findViewById(R.id.key_six);
		mKey_seven = (Button) mRootView.findViewById(R.id.key_seven);
		mKey_eight = (Button) mRootView.findViewById(R.id.key_eight);
		mKey_nine = (Button) mRootView.findViewById(R.id.key_nine);
		mKey_zero = (Button) mRootView.findViewById(R.id.key_zero);
		mKey_back = (ImageButton) mRootView.findViewById(R.id.key_back);
		mKey_close = (ImageButton) mRootView.findViewById(R.id.key_close);
        // Only the access-agent layout is searched for a progress bar; for other types
        // mProgressBar stays null, and every use sits behind the same type check.
        if (getKeypadType() == KEYPAD_TYPE_ACCESS_AGENT)
            mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
		txt_one = (TextView) mRootView.findViewById(R.id.txt_one);
		txt_two = (TextView) mRootView.findViewById(R.id.txt_two);
		txt_three = (TextView) mRootView.findViewById(R.id.txt_three);
		txt_four = (TextView) mRootView.findViewById(R.id.txt_four);

		// Set listeners
		mKey_one.setOnClickListener(this);
		mKey_two.setOnClickListener(this);
		mKey_three.setOnClickListener(this);
		mKey_four.setOnClickListener(this);
		mKey_five.setOnClickListener(this);
		mKey_six.setOnClickListener(this);
		mKey_seven.setOnClickListener(this);
		mKey_eight.setOnClickListener(this);
		mKey_nine.setOnClickListener(this);
		mKey_zero.setOnClickListener(this);

		mKey_back.setOnClickListener(this);
		mKey_close.setOnClickListener(this);

		// Set key listener
		if(UiUtils.isOnScreen()) getDialog().setOnKeyListener(this);

		// Index equals the key's value, so mNumbers[0] is the zero key; the displayed and sent
		// strings come from these resources.
		mNumbers = new String[] { getString(R.string.com_keypad_0),
		        getString(R.string.com_keypad_1),
		        getString(R.string.com_keypad_2),
		        getString(R.string.com_keypad_3),
		        getString(R.string.com_keypad_4),
		        getString(R.string.com_keypad_5),
		        getString(R.string.com_keypad_6),
		        getString(R.string.com_keypad_7),
		        getString(R.string.com_keypad_8),
		        getString(R.string.com_keypad_9)
		};
	}
	
	/**
	 * Does nothing on an empty stack. After the pop, size + 1 is the slot that held the removed
	 * digit: with three digits, back leaves size 2 and clears slot 3.
	 */
	protected void pop()
	{
		if(mStack.size() > 0)
		{
			mStack.pop();
			// Get the display index
			int index = mStack.size();
			index += 1;
			setDisplayState(false, index);
		}
	}
	
	protected void push(String number)
	{
		mStack.push(number);
		// The new size is this digit's 1-based slot, so the first push fills slot 1.
		int index = mStack.size();

		// Show the last number in the stack
		setDisplayState(true, index);

		// At four digits the stack is joined in entry order, so pushes 1, 9, 0, 5 send "1905". The
		// stack is not cleared here; that is left to clearCode or clearStack.
		if(index >= 4)
		{							
			String selection = "";
			for(String number2 : mStack)
				selection = selection + number2;
			sendFinalSelectionEvent(selection);
		}
	}

	/**
	 * Rebuilds all four slots from the stack size; an empty stack, or any size outside 1 to 4,
	 * shows every slot empty or off.
	 */
	protected void restoreDisplayState()
	{
	    if (!getHideRealText())
	    {
	        // Visible-digit mode: the first size entries show their digits and the rest show empty
	        // text.
	        String[] texts = {"", "", "", ""};
	        if (mStack.size() == 1)
	        {
	            texts[0] = mStack.get(0);
	            texts[1] = "";
	            texts[2] = "";
	            texts[3] = "";
	        }
	        else if (mStack.size() == 2)
	        {
	            texts[0] = mStack.get(0);
	            texts[1] = mStack.get(1);
	            texts[2] = "";
	            texts[3] = "";
	        }
	        else if (mStack.size() == 3)
	        {
	            texts[0] = mStack.get(0);
	            texts[1] = mStack.get(1);
	            texts[2] = mStack.get(2);
	            texts[3] = "";
	        }
	        else if (mStack.size() == 4)
	        {
	            texts[0] = mStack.get(0);
	            texts[1] = mStack.get(1);
	            texts[2] = mStack.get(2);
	            texts[3] = mStack.get(3);
	        }
	        txt_one.setText(texts[0]);
	        txt_two.setText(texts[1]);
	        txt_three.setText(texts[2]);
	        txt_four.setText(texts[3]);
	    }
	    else
	    {
	        // Hidden mode: the first size slots get the on background and the rest get the off
	        // background, so no digit is shown.
	        int off = R.drawable.kpd_bkg_numpin_off;
	        int on = R.drawable.kpd_bkg_numpin_on;
	        int[] images = {off, off, off, off};
	        if (mStack.size() == 1)
	        {
	            images[0] = on;
	            images[1] = off;
	            images[2] = off;
	            images[3] = off;
	        }
	        else if (mStack.size() == 2)
	        {
	            images[0] = on;
	            images[1] = on;
	            images[2] = off;
	            images[3] = off;
	        }
	        else if (mStack.size() == 3)
	        {
	            images[0] = on;
	            images[1] = on;
	            images[2] = on;
	            images[3] = off;
	        }
	        else if (mStack.size() == 4)
	        {
	            images[0] = on;
	            images[1] = on;
	            images[2] = on;
	            images[3] = on;
	        }
	        txt_one.setBackgroundResource(images[0]);
	        txt_two.setBackgroundResource(images[1]);
	        txt_three.setBackgroundResource(images[2]);
	        txt_four.setBackgroundResource(images[3]);
	    }
	}
	
	protected void sendCanceledEvent()
	{
		if(mCallback != null)
			mCallback.keypadCanceled();
	}
	
	/**
	 * The 250 ms delay (50 × 5) lets the fourth slot appear filled before the callback runs. new
	 * Handler() binds to the calling thread's looper, so this must be called on a looper thread
	 * such as the UI thread.
	 */
	protected void sendFinalSelectionEvent(final String selection)
	{
        // Delay sendSelectionEvent by 250 ms.
        Handler h = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                sendSelectionEvent(selection);
            }
        };
        h.postDelayed(r, 50 * 5);
	}
	
	protected void sendSelectionEvent(String selection)
	{	
		if(mCallback != null) 
		{
            if (getKeypadType() == KEYPAD_TYPE_ACCESS_AGENT)
            {
                // For access-agent, the progress bar appears 750 ms (50 × 15) after the result is
                // sent, unless ErrorTask removes the pending runnable first.
                mProgressHandler = new Handler();
                mProgressHandler.postDelayed(mProgressRunnable, 50 * 15);
            }
			mCallback.keypadSelectionResult(selection);
		}
	}
	
	/**
	 * Sets one slot's background by its 1-based index; indices outside 1 to 4 change nothing.
	 */
	protected void setDisplayImages(int displayIndex, int imageID)
	{
		switch(displayIndex)
		{
		case 1:
			txt_one.setBackgroundResource(imageID);
			break;
		case 2:
			txt_two.setBackgroundResource(imageID);

			break;
		case 3:
			txt_three.setBackgroundResource(imageID);
			break;
		case 4:
			txt_four.setBackgroundResource(imageID);
			break;
		}
	}
	
    protected void setDisplayState(boolean on, int displayIndex)
    {
        if (!getHideRealText())
            setDisplayText(on, displayIndex);
        else
        {
            // In hidden mode only the background marks a slot as entered or cleared.
            int imageID = on ? R.drawable.kpd_bkg_numpin_on : R.drawable.kpd_bkg_numpin_off;
            setDisplayImages(displayIndex, imageID);
        }
    }
    
    /**
     * Shows the stack entry for this slot when on, or empty text when off, and always resets the
     * background to off. When on, displayIndex must not exceed the stack size.
     */
    protected void setDisplayText(boolean on, int displayIndex)
    {
        String text = on ? mStack.get(displayIndex - 1) : "";
        switch(displayIndex)
        {
            case 1:
                txt_one.setBackgroundResource(R.drawable.kpd_bkg_numpin_off);
                txt_one.setText(text);
                break;
            case 2:
                txt_two.setBackgroundResource(R.drawable.kpd_bkg_numpin_off);
                txt_two.setText(text);
                break;
            case 3:
                txt_three.setBackgroundResource(R.drawable.kpd_bkg_numpin_off);
                txt_three.setText(text);
                break;
            case 4:
                txt_four.setBackgroundResource(R.drawable.kpd_bkg_numpin_off);
                txt_four.setText(text);
                break;
        }
    }
    
    /**
     * Sequence: off, 350 ms, vibrate with error background, 350 ms, off, 350 ms, vibrate with
     * error background, 350 ms, off. That gives two flashes over about 1.4 s, with the keys
     * disabled before and enabled after.
     */
    protected class ErrorTask extends AsyncTask<Void, Boolean, Void>
    {
        final int iconOn = R.drawable.kpd_bkg_numpin_er;
        final int iconOff = R.drawable.kpd_bkg_numpin_off;
        /**
         * Drawables are loaded when the task object is created, so it must be constructed while
         * the fragment is attached.
         */
        final Drawable iconBackOn = getResources().getDrawable(R.drawable.kpd_ico_backspace);
        final Drawable iconBackOff = getResources().getDrawable(R.drawable.kpd_ico_backspace_dark);
        Vibrator vib;

        /**
         * An interruption is swallowed, so the sequence just continues sooner.
         */
        private void sleep(int milliseconds)
        {
            try { Thread.sleep(milliseconds); }
            catch(Exception e){}
        }

        private void enableKeys(boolean enabled)
        {
            // Digit keys turn gray and unclickable, and back shows its dark icon, though its click
            // listener stays active.
            int color = enabled ? Color.WHITE : Color.GRAY;
            setButton(mKey_one, enabled, color);
            setButton(mKey_two, enabled, color);
            setButton(mKey_three, enabled, color);
            setButton(mKey_four, enabled, color);
            setButton(mKey_five, enabled, color);
            setButton(mKey_six, enabled, color);
            setButton(mKey_seven, enabled, color);
            setButton(mKey_eight, enabled, color);
            setButton(mKey_nine, enabled, color);
            setButton(mKey_zero, enabled, color);
            mKey_back.setImageDrawable(enabled ? iconBackOn : iconBackOff);
        }

        private void setButton(Button button, boolean clickable, int color)
        {
            button.setEnabled(clickable);
            button.setClickable(clickable);
            button.setTextColor(color);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Hides the bar and cancels a spinner still pending from a just-sent selection, so the
            // spinner does not appear over the error flash.
            if (getKeypadType() == KEYPAD_TYPE_ACCESS_AGENT)
            {
                mProgressBar.setVisibility(View.GONE);
                if (mProgressHandler != null)
                {
                    mProgressHandler.removeCallbacks(mProgressRunnable);
                    mProgressHandler = null;
                }
            }
            vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            mCallback.keypadErrorAlertStarted();
            mFlashIsActive = true;
            // onPreExecute already runs on the UI thread, where runOnUiThread runs the Runnable at
            // once; this disables the keys and, in visible-digit mode, clears the digit text.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    enableKeys(false);
                    if (!getHideRealText())
                    {
                        txt_one.setText("");
                        txt_four.setText("");
                        txt_two.setText("");
                        txt_three.setText("");
                    }
                 }
            });
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Each publishProgress reaches onProgressUpdate on the UI thread: true paints the
            // error background and false paints the off background.
            publishProgress(false);
            sleep(350);
            // A second removal catches a spinner runnable posted after onPreExecute, such as one
            // from a selection sent during the first 350 ms; this code runs on the background
            // thread.
            if (mProgressHandler != null)
            {
                mProgressHandler.removeCallbacks(mProgressRunnable);
                mProgressHandler = null;
            }
            vib.vibrate(200);
            publishProgress(true);
            sleep(350);
            publishProgress(false);
            sleep(350);
            vib.vibrate(200);
            publishProgress(true);
            sleep(350);
            publishProgress(false);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Runs on the UI thread after the sequence: it re-enables the keys, clears the static
            // flag so a later alert can run, and notifies the callback.
            enableKeys(true);
            mFlashIsActive = false;
            mCallback.keypadErrorAlertFinished();
            if (getKeypadType() == KEYPAD_TYPE_ACCESS_AGENT)
                mProgressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Boolean... on)
        {
            super.onProgressUpdate(on);
            if (on[0])
            {
                txt_one.setBackgroundResource(iconOn);
                txt_four.setBackgroundResource(iconOn);
                txt_two.setBackgroundResource(iconOn);
                txt_three.setBackgroundResource(iconOn);
            }
            else
            {
                txt_one.setBackgroundResource(iconOff);
                txt_four.setBackgroundResource(iconOff);
                txt_two.setBackgroundResource(iconOff);
                txt_three.setBackgroundResource(iconOff);
            }
        }
    }
    private ProgressBar mProgressBar;
    private Handler mProgressHandler;

    /**
     * Posted by sendSelectionEvent and removed by ErrorTask; it only shows the bar, and
     * ErrorTask's completion hides it again.
     */
    private Runnable mProgressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    };
    
	/**
	 * Ignored while any flash is active. It clears the digits without repainting, then starts
	 * ErrorTask on the activity's UI thread, where AsyncTask.execute is meant to be called.
	 */
	public void showEntryFailedAlert(Activity activity)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{	 
				if(!mFlashIsActive)
				{
					clearStack();
					new ErrorTask().execute();								
				}
			}
		});
	}

}
