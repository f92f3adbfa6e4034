/*
 * A TextView that always truncates overflowing text at its end.
 */
package com.galdetix.commonui.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that ends text which does not fit its lines with an ellipsis.
 */
public class EllipsizingTextView extends TextView
{
    public EllipsizingTextView(Context context)
    {
        this(context, null);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The one-argument constructor delegates here, so views built in code and views inflated
        // from layouts both get the ellipsis.
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
