/*
 * Turns room key command tags into list navigation on an RvWidget, reporting results to the
 * IKeyWrapper obtained from that widget. onRoomKeyCommand checks focus and parses the tag. On
 * key-up it clears nav hold; otherwise it maps the command to a Key for onKeyCommand. onKeyCommand
 * cancels pending delayed work and routes the key to character cycling, held page scrolling or a
 * single page jump. A main-looper Handler runs the delayed settle and scroll-acceleration
 * runnables, which share mScrollSpeed with handlePageUpDown.
 */
package com.galdetix.android.ui.recycler.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.galdetix.android.ui.recycler.controller.IKeyWrapper;
import com.galdetix.android.ui.recycler.controller.RoomKeyCommand;
import com.galdetix.android.ui.recycler.object.Key;

public class RvKeyWrapper
{
	private static final String TAG     = "RvKeyWrapper";

	protected Context context;
	protected RvWidget rvWidget;

    private IKeyWrapper keyWrapper;
	private Handler handler;

    /**
     * Wall-clock milliseconds of the last character press; it starts at 0, so the first press
     * always counts as stale and resets its key.
     */
    private long                    lastPress;

    /**
     * Key whose characters are being cycled by repeated presses; handleChar sets it, and a page
     * command clears it to null.
     */
    private Key                     currentKey;

    private static final float      SCROLL_INCREASE_SPEED           = 1.3f;
    
    private static final long SCROLL_DELAY        = 1000;

    private static final long SETTLE_DELAY        = 2000;
    private static final long RESET_DELAY         = 2000;

    private ScrollRunnable          scrollRunnable;
    private SettleRunnable          settleRunnable;
    /**
     * Signed speed passed to onScroll: positive scrolls up, negative scrolls down, and 0 means
     * stopped.
     */
    private float                   mScrollSpeed                    = 1;

	private class ScrollRunnable implements Runnable {
		
		@Override
		public void run() {
            // Multiplying by a positive factor keeps the direction, so a page-down start of -1
            // becomes -1.3.
            mScrollSpeed *= SCROLL_INCREASE_SPEED;
            RvKeyWrapper.this.keyWrapper.onScroll(mScrollSpeed);
		}
	};

    private class SettleRunnable implements Runnable {

        @Override
        public void run() {
            keyWrapper.onSettled();
        }
    };

	public RvKeyWrapper(Context _context, RvWidget _rvWidget)
    {
        context = _context;
        rvWidget = _rvWidget;
        // The listener is fetched once here, so every callback goes to this same IKeyWrapper.
        keyWrapper = rvWidget.getKeyListener();
        handler = new Handler(Looper.getMainLooper());
        scrollRunnable = new ScrollRunnable();
        settleRunnable = new SettleRunnable();
    }

    private boolean hasFocus()
    {
        return rvWidget.hasFocus();
    }

    private boolean onCancelKeyCommand()
    {
        return keyWrapper.onCancelKeyPressed();
    }

    private boolean onKeyCommand(Key key)
    {
        // Remove any pending runnables
        handler.removeCallbacks(scrollRunnable);
        // Clearing both runnables first means any new key ends a pending acceleration step and
        // restarts the settle countdown from this press.
        handler.removeCallbacks(settleRunnable);

        if(key.hasChars())
        {
            handleChar(key);
        }
        else if(key.requiresHandler())
        {
            handlePageUpDown(key);
        }
        else
        {
            // Keys with no chars and no handler become one page jump; the flag is true only for
            // PAGE_UP_PULSE, so any other such key pages down.
            keyWrapper.onPage(key == Key.PAGE_UP_PULSE);
        }

        return true;
    }

    @Deprecated
    public boolean onRoomKeyCommand(String tag)
    {
        Log.w(TAG, "Deprecated method. Call onRoomKeyCommand(String roomKeyCommandTag, int action) instead.");

        // Passing 0, the value of KeyEvent.ACTION_DOWN, makes the old call behave as a key-down.
        return onRoomKeyCommand(tag, 0);
    }

	public boolean onRoomKeyCommand(String roomKeyCommandTag, int action)
    {
		// If the widget is unfocused or the tag is unknown, the method returns false and leaves
		// the event unconsumed.
		if (!hasFocus())
			return false;

		RoomKeyCommand.Command command = RoomKeyCommand.Command.fromString(roomKeyCommandTag);
		if (command == null)
			return false;
		
		// nav hold handling

		if (action == KeyEvent.ACTION_UP)
		{
			// Every key-up clears nav hold, but only a cancel command can report the event
			// consumed, through onCancelKeyPressed.
			rvWidget.clearNavHold();
			return (command == RoomKeyCommand.Command.COMMAND_CANCEL && onCancelKeyCommand());
		}

        switch(command)
        {
            case COMMAND_PAGE_UP_PULSE: return onKeyCommand(Key.PAGE_UP_PULSE);
            case COMMAND_PAGE_UP_START: return onKeyCommand(Key.PAGE_UP_START);
            case COMMAND_PAGE_UP_STOP:  return onKeyCommand(Key.PAGE_UP_STOP);

            case COMMAND_PAGE_DOWN_PULSE: return onKeyCommand(Key.PAGE_DOWN_PULSE);
            case COMMAND_PAGE_DOWN_START: return onKeyCommand(Key.PAGE_DOWN_START);
            case COMMAND_PAGE_DOWN_STOP:  return onKeyCommand(Key.PAGE_DOWN_STOP);

            case COMMAND_1: return onKeyCommand(Key.BUTTON_1);
            case COMMAND_2: return onKeyCommand(Key.BUTTON_2);
            case COMMAND_3: return onKeyCommand(Key.BUTTON_3);
            case COMMAND_4: return onKeyCommand(Key.BUTTON_4);
            case COMMAND_5: return onKeyCommand(Key.BUTTON_5);
            case COMMAND_6: return onKeyCommand(Key.BUTTON_6);
            case COMMAND_7: return onKeyCommand(Key.BUTTON_7);
            case COMMAND_8: return onKeyCommand(Key.BUTTON_8);
            case COMMAND_9: return onKeyCommand(Key.BUTTON_9);
            case COMMAND_0: return onKeyCommand(Key.BUTTON_0);

            // Navigate pulses only count toward the widget's nav hold and return false, leaving
            // the event unconsumed.
            case COMMAND_NAVIGATE_UP_PULSE: rvWidget.incrementNavHoldUp(); return false;
            case COMMAND_NAVIGATE_DOWN_PULSE: rvWidget.incrementNavHoldDown(); return false;

            default:
                return false;
        }
    }

    /**
      * Handle navigation based on letter using the passed key.
      *
      * Repeated presses of the same key within RESET_DELAY accumulate on that key.
      *
     **/
    private void handleChar(final Key key)
    {
        // Example: presses at 1000 and 2500 ms continue the same key, since 1000 + 2000 is not
        // below 2500; a later press at 5000 ms resets it, because 2500 + 2000 = 4500 < 5000.
        long current = System.currentTimeMillis();

        // Clear any old data
        if(currentKey != null && currentKey != key)
        {
            currentKey.reset();
        }
        currentKey = key;

        // Too late to add to previous key combination, start this press as a new one.
        if(lastPress + RESET_DELAY < current)
        {
            currentKey.reset();
        }

        // Consume this key and show it
        keyWrapper.onShowKey(currentKey.next());

        // Post a new settle action to be executed on the UI thread
        handler.postDelayed(settleRunnable, SETTLE_DELAY);

        // lastPress is updated only after the staleness check, so the gap is measured from the
        // previous press. The settle posted above fires 2000 ms after the last press, because each
        // new key removes the earlier one.
        lastPress = current;
    }

    /*!
     * Navigate Vertically with Paging UP and DOWN.
     */
    private void handlePageUpDown(Key key)
    {
        // A page command abandons any character entry in progress by calling onCancel and dropping
        // currentKey.
        if(currentKey != null)
        {
            keyWrapper.onCancel();
            currentKey = null;
        }

        if(key.requiresHandler())
        {
            switch(key)
            {

                case PAGE_DOWN_START:
                case PAGE_UP_START:
                {
                    // Up starts at 1 and down at -1. scrollRunnable is posted once, so after
                    // SCROLL_DELAY the speed is scaled once to ±1.3.
                    mScrollSpeed = key == Key.PAGE_UP_START ? 1 : -1;
                    keyWrapper.onScroll(mScrollSpeed);
                    handler.postDelayed(scrollRunnable, SCROLL_DELAY);
                    break;
                }

                case PAGE_DOWN_STOP:
                case PAGE_UP_STOP:
                {
                    // Stop reports settled and zeroes the speed; onKeyCommand has already removed
                    // scrollRunnable, and it is removed again here.
                    keyWrapper.onSettled();

                    // Making sure scroll will not reschedule
                    handler.removeCallbacks(scrollRunnable);

                    // Stop scrolling
                    mScrollSpeed = 0;
                }
            }
        }
    }

}
