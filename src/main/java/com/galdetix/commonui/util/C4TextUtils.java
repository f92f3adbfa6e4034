/*
 * Fits a TextView's text to its width on one line by trying smaller text sizes, one pixel at a
 * time, after each layout. It measures on a copy of the view's paint, so the view changes only
 * when a different size is posted back to it.
 */
package com.galdetix.commonui.util;

import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Text helpers for views.
 */
public class C4TextUtils
{
    /**
     * Each time the view is laid out, its text size is lowered until the text fits the view's
     * width on one line, and raised again (up to the size it had at this call) when there is room.
     */
    public static void autoScaleOnTextViewLayoutChange(final TextView textView)
    {
        // The ceiling is captured once, in pixels as getTextSize gives it. A size set before this
        // call is the largest the text will ever reach, and every later fit starts again from it.
        final float maxSize = textView.getTextSize();
        textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Room for text is the laid-out width less the horizontal padding. Zero or less,
                // as before the view is sized or when padding exceeds the width, leaves the size
                // untouched.
                int width = right - left - textView.getPaddingLeft() - textView.getPaddingRight();
                if (width <= 0)
                {
                    return;
                }
                String text = textView.getText().toString();
                // Trial sizes go on this copy, so the view's own paint keeps its current size
                // while measuring.
                TextPaint paint = new TextPaint(textView.getPaint());
                float size = maxSize;
                paint.setTextSize(size);
                // Steps down from the ceiling; e.g. a 40px start and a 200px width stop at the
                // first size whose measured text is at most 200. The loop stops at 1 even if the
                // text still overflows.
                while (size > 1 && paint.measureText(text) > width)
                {
                    size -= 1;
                    paint.setTextSize(size);
                }
                // Only a changed size is posted. The relayout it causes then measures the same
                // size and posts nothing, which ends the cycle.
                if (size != textView.getTextSize())
                {
                    final float newSize = size;
                    // Posted, as changing the size inside a layout pass asks for another layout.
                    textView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                        }
                    });
                }
            }
        });
    }
}
