/*
 * A Switch under its own type, with the constructors needed to create it both in code and from a
 * layout file.
 */
package com.galdetix.commonui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * On/off switch of the lighting screens.
 */
public class LightSwitch extends Switch
{
    public LightSwitch(Context context)
    {
        super(context);
    }

    public LightSwitch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
