/*
 * Resolves attributes of a Context's current theme into TypedValue objects. The boolean reader
 * falls back to a default when the value is not a boolean.
 */
package com.galdetix.android.theme;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class ThemeUtils
{
    //prevent external class instantiation
    private ThemeUtils ()
    {
    }

    public static boolean getBooleanThemeAttribute(Context context, int resId)
    {
        return getBooleanThemeAttribute(context, resId, false);
    }

    public static TypedValue getThemeAttribute(Context context, int resId)
    {
        return getThemeAttribute(context, resId, new TypedValue());
    }

    public static boolean getBooleanThemeAttribute(Context context, int resId, boolean defaultValue)
    {
        TypedValue value = getThemeAttribute(context, resId);
        // Any value whose type is not boolean, such as a color or dimension, yields the default.
        if (value.type != TypedValue.TYPE_INT_BOOLEAN)
        {
            return defaultValue;
        }

        return value.data != 0;
    }

    public static TypedValue getThemeAttribute(Context context, int resId, TypedValue resolvedValue)
    {
        Resources.Theme theme = context.getTheme();
        // Passing true follows references to the final value. The boolean result is ignored, so
        // callers learn the outcome only from the value's fields.
        theme.resolveAttribute(resId, resolvedValue, true);

        return resolvedValue;
    }

}
