/*
 * Lets a TimePicker be driven by D-pad keys. setup looks up the platform's own hour, minute and
 * AM/PM child views by their system id names, gives each a selectable background, and makes this
 * widget their key listener. In onKey, up and down on a NumberPicker step its value through a
 * reflective call, and center or Enter goes to the listener set with setOnEnterListener.
 * setEnabled passes the state on to the three cached children, which are only assigned in setup,
 * so setup must run before setEnabled is called; setup itself ends by enabling the widget.
 */
package com.galdetix.hospitality.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.hospitality.R;

import java.lang.reflect.Method;

public class FocusableTimePicker extends TimePicker implements View.OnKeyListener
{
    private static final String TAG = FocusableTimePicker.class.getSimpleName();

    private NumberPicker hourNumberPicker;
    private NumberPicker minuteNumberPicker;
    private View amPmPicker;
    private View.OnClickListener onEnterListener;

    public FocusableTimePicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Looks the method up with getDeclaredMethod on the picker's runtime class, which finds only
     * methods declared on that exact class, not inherited ones. Any failure is logged and the key
     * press then changes nothing. The boolean is passed straight through as the method's only
     * argument.
     */
    private static void changeValueByOne(NumberPicker picker, boolean increment)
    {
        try
        {
            Class[] paramTypes = new Class[1];
            paramTypes[0] = boolean.class;
            Method method = picker.getClass().getDeclaredMethod("changeValueByOne", paramTypes);
            method.setAccessible(true);
            method.invoke(picker, increment);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to call changeValueByOne", e);
        }
    }

    /**
     * The id is resolved from the framework's resources (package "android"), not the app's. A null
     * view gives null. getIdentifier returns 0 for an unknown name.
     */
    private static View getSdkView(View view, String name)
    {
        int id = Resources.getSystem().getIdentifier(name, "id", "android");
        return view != null ? view.findViewById(id) : null;
    }

    /**
     * Resolves the theme attribute once and applies the same resource to every view. A null entry
     * in views would throw here.
     */
    private void setupFocusBackgrounds(View... views)
    {
        TypedValue outValue = new TypedValue();
        Context context = getContext();
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
        int background = outValue.resourceId;
        for (View view : views)
        {
            view.setBackgroundResource(background);
        }
    }

    /**
     * Each child is registered only if its lookup in setup found it.
     */
    private void setupKeyListener()
    {
        if (hourNumberPicker != null)
        {
            hourNumberPicker.setOnKeyListener(this);
        }

        if (minuteNumberPicker != null)
        {
            minuteNumberPicker.setOnKeyListener(this);
        }

        if (amPmPicker != null)
        {
            amPmPicker.setOnKeyListener(this);
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        final int action = event.getAction();

        // Only non-up events are handled. Returning false for the release leaves it unconsumed, so
        // each press acts once.
        if (action == KeyEvent.ACTION_UP) return false;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // The AM/PM view is not a NumberPicker and keeps its default up/down handling.
                // Down passes true and up passes false to changeValueByOne.
                if (!(view instanceof NumberPicker)) return false;
                NumberPicker np = (NumberPicker)view;
                changeValueByOne(np, keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (onEnterListener != null)
                {
                    onEnterListener.onClick(view);
                }
                // Center and Enter are consumed even when no listener is set.
                return true;
        }
        return false;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        hourNumberPicker.setEnabled(enabled);
        minuteNumberPicker.setEnabled(enabled);
        amPmPicker.setEnabled(enabled);
        // Focus is allowed only when UiUtils.isOnScreen() is true. FOCUS_AFTER_DESCENDANTS lets
        // the children take focus before the widget. Otherwise both the widget and its children
        // stay unfocusable, whatever enabled is.
        if (UiUtils.isOnScreen())
        {
            setFocusable(enabled);
            setDescendantFocusability(enabled ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
        }
        else
        {
            setFocusable(false);
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }
    }

    public void setOnEnterListener(View.OnClickListener onEnterListener)
    {
        this.onEnterListener = onEnterListener;
    }

    /**
     * Sets the hour mode before caching the children, then wires backgrounds and keys.
     */
    public void setup(boolean is24HourView)
    {
        setIs24HourView(is24HourView);

        hourNumberPicker = (NumberPicker)getSdkView(this, "hour");
        minuteNumberPicker = (NumberPicker)getSdkView(this, "minute");
        amPmPicker = getSdkView(this, "amPm");

        setupFocusBackgrounds(hourNumberPicker, minuteNumberPicker, amPmPicker);
        setupKeyListener();
        setEnabled(true);
    }
}
