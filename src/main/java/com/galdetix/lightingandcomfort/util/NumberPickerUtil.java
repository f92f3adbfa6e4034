/*
 * Helpers for NumberPicker key stepping, and for restyling framework views found by their internal
 * id names.
 */
package com.galdetix.lightingandcomfort.util;

import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;

import java.lang.reflect.Method;

public class NumberPickerUtil {
    public static void changeValueByOne(NumberPicker picker, boolean increment) {
        // Calls the picker's non-public changeValueByOne through reflection. getDeclaredMethod
        // searches only the runtime class, so a subclass, or a platform without that method,
        // throws. The exception is printed and swallowed, and the value stays unchanged.
        try {
            Method method = picker.getClass().getDeclaredMethod("changeValueByOne",
                    boolean.class);
            method.setAccessible(true);
            method.invoke(picker, increment);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static View.OnKeyListener getOnLastValueReachedListener()
    {
        return new View.OnKeyListener() {
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                // D-pad down steps the value up and D-pad up steps it down, each on key press
                // only. The view must be a NumberPicker, or the cast throws.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        changeValueByOne((NumberPicker) v, keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
                        return true;
                    }
                }
                return false;
            }
        };
    }

    public static View setSDKViewFocusable(View dialog, String resName, int resId) {
        // get components using SDK internal id
        int id = Resources.getSystem().getIdentifier(resName, "id", "android");
        View v = null;
        if (dialog != null) {
            v = dialog.findViewById(id);
            if (v != null) {
                v.setBackgroundResource(resId);
            }
        }
        return v;
    }
}
