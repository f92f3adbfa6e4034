/*
 * A RadioGroup whose child buttons, by position, stand for the fan speeds OFF through HIGH, with
 * the selection moved by d-pad left and right or set directly with digit keys. setSelectedFanSpeed
 * changes the tracked speed: it wraps out-of-range values, marks the child selected, checks it in
 * the group and, after the first selection, moves focus to it. setFanSpeedsFocusable(true) makes
 * the children focusable and attaches the per-child key, focus-yield and focus-change listeners
 * plus a window-wide focus listener. That window listener turns focusability off again and
 * unregisters itself once focus lands outside the children. Children must be RadioButtonCenter
 * instances for the casts to succeed.
 */
package com.galdetix.lightingandcomfort.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galdetix.lightingandcomfort.R;

import java.util.Arrays;
import java.util.List;

public class FanSpeedSelector extends RadioGroup
{
    /**
     * A speed is used directly as a child index (getChildAt(speed)), so these values match the
     * buttons only when the children are laid out in this order.
     */
    public static final int OFF = 0;
    public static final int LOW = 1;
    public static final int MED = 2;
    public static final int MED_HIGH = 3;
    public static final int HIGH = 4;

    /**
     * Button ids in the same order as the speed constants, so a speed value can index into this
     * list.
     */
    public static List<Integer> fanIds = Arrays.asList(
                    R.id.fanSpeedOffButton,
                    R.id.fanSpeedLowButton,
                    R.id.fanSpeedMediumButton,
                    R.id.fanSpeedMediumHighButton,
                    R.id.fanSpeedHighButton);

    /**
     * -1 means nothing has been selected yet; onKeyUp ignores d-pad steps until a speed has been
     * set.
     */
    private int mSelectedSpeed = -1;
    private OnFocusYieldListener mOnFocusYieldListener = null;
    /**
     * Null until the first successful selection; setSelectedFanSpeed uses it both to clear the old
     * button's selected state and to decide whether to move focus.
     */
    private RadioButton mLastSelectedButton = null;

    /**
     * Lets an owner learn when a child button gives up focus; each child's own yield event is
     * forwarded here through mRadioFocusYieldListener.
     */
    public interface OnFocusYieldListener
    {
        void onFocusYield();
    }

    public FanSpeedSelector(Context context)
    {
        super(context);
    }


    public FanSpeedSelector(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void yieldFocus()
    {
        if (mOnFocusYieldListener != null)
        {
            mOnFocusYieldListener.onFocusYield();
        }
    }

    public int getSelectedFanSpeed()
    {
        return mSelectedSpeed;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Steps wrap in setSelectedFanSpeed: LEFT from OFF (0) asks for -1, which becomes the last
        // child (HIGH with five children).
        if (mSelectedSpeed >= 0 && mLastSelectedButton != null)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    setSelectedFanSpeed(mSelectedSpeed - 1);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    setSelectedFanSpeed(mSelectedSpeed + 1);
                    break;
                default:
                    break;
            }
            // The key still goes to RadioGroup afterwards, so stepping here does not consume the
            // event.
            return super.onKeyUp(keyCode, event);
        }
        else
        {
            return super.onKeyUp(keyCode, event);
        }
    }

    public void setFanSpeedsFocusable(boolean focusable)
    {
        int childCount = this.getChildCount();
        // getChildAt returns null for an index outside the children, so with no selection (-1) no
        // child is refocused below.
        RadioButtonCenter previousCheckedChild = (RadioButtonCenter)this.getChildAt(mSelectedSpeed);
        for (int i = 0; i < childCount; i++)
        {
            RadioButtonCenter child = (RadioButtonCenter)this.getChildAt(i);
            if (child == null)
                continue;
            child.setFocusable(focusable);
            if (focusable)
            {
                // Setting up to request focus to previously focused child.
                if (previousCheckedChild == child)
                {
                    child.requestFocus();
                }
                // Listeners are attached only when switching to focusable; switching back leaves
                // them in place.
                child.setOnKeyListener(mRadioKeyListener);
                child.setOnFocusYieldListener(mRadioFocusYieldListener);
                child.setOnFocusChangeListener(mRadioFocusChangeListener);
            }
        }
        if (focusable)
        {
            // This window listener is what ends the focusable mode once focus moves away from the
            // children.
            this.getViewTreeObserver().addOnGlobalFocusChangeListener(mGlobalFocusChangeListener);
        }
    }

    public void setOnFocusYieldListener(OnFocusYieldListener listener)
    {
        mOnFocusYieldListener = listener;
    }

    public void setSelectedFanSpeed(int speed)
    {
        // The comparison happens before wrapping, so an out-of-range request always proceeds, even
        // if it wraps onto the current speed.
        if (speed != mSelectedSpeed)
        {
            if (mLastSelectedButton != null)
            {
                mLastSelectedButton.setSelected(false);
            }

            RadioButton button;
            if (speed < 0)
            {
                // Any negative value selects the last child and any value past the end selects the
                // first; with five children, 5 becomes 0.
                speed = getChildCount() - 1;
            }
            else if (speed >= getChildCount())
            {
                speed = 0;
            }
            mSelectedSpeed = speed;

            if ((button = (RadioButton)getChildAt(mSelectedSpeed)) != null)
            {
                button.setSelected(true);
                check(button.getId());

                // Focus moves only when a previous selection exists, so setting the initial speed
                // does not pull focus into the selector.
                if (mLastSelectedButton != null)
                {
                    button.requestFocus();
                }

                mLastSelectedButton = button;
            }
        }
    }



    /**
     * Digit keys 0 to 4 jump straight to that speed on key release; returning false lets the event
     * continue to the button's normal key handling.
     */
    private final OnKeyListener mRadioKeyListener = new OnKeyListener()
    {
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_0:
                        setSelectedFanSpeed(0);
                        break;
                    case KeyEvent.KEYCODE_1:
                        setSelectedFanSpeed(1);
                        break;
                    case KeyEvent.KEYCODE_2:
                        setSelectedFanSpeed(2);
                        break;
                    case KeyEvent.KEYCODE_3:
                        setSelectedFanSpeed(3);
                        break;
                    case KeyEvent.KEYCODE_4:
                        setSelectedFanSpeed(4);
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    };

    private final RadioButtonCenter.OnFocusYieldListener mRadioFocusYieldListener = new RadioButtonCenter
                    .OnFocusYieldListener()
    {
        public void onFocusYield()
        {
            yieldFocus();
        }
    };

    /**
     * This keeps the checked button in step with focus, but mSelectedSpeed is not updated here, so
     * d-pad steps still start from the last speed set through setSelectedFanSpeed.
     */
    private final View.OnFocusChangeListener mRadioFocusChangeListener = new View.OnFocusChangeListener()
    {
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus)
            {
                // Check the button that just gained focus.
                FanSpeedSelector.this.check(v.getId());
            }
        }
    };

    /**
     * Called for every focus change in the window while registered; if the newly focused view is
     * none of the children, the children become non-focusable and this listener removes itself.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener mGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener()
    {
        public void onGlobalFocusChanged(View oldFocus, View newFocus)
        {
            int childCount = FanSpeedSelector.this.getChildCount();
            boolean oldFocusIsChild = false;
            for (int i = 0; i < childCount; i++)
            {
                RadioButtonCenter child = (RadioButtonCenter)FanSpeedSelector.this.getChildAt(i);
                if (child == null)
                    continue;
                if (newFocus == child)
                {
                    oldFocusIsChild = true;
                    break;
                }
            }
            if (!oldFocusIsChild)
            {
                FanSpeedSelector.this.setFanSpeedsFocusable(false);
                FanSpeedSelector.this.getViewTreeObserver().removeOnGlobalFocusChangeListener(
                                mGlobalFocusChangeListener);
            }
        }
    };
}
