/*
 * Radio button that draws only its button icon, centered horizontally and placed vertically by
 * gravity, with a focus overlay drawn on top. When a confirm or back key is released, it hands
 * focus off through a listener. The icon comes from the android:button attribute read in the
 * constructor, and when that attribute is absent nothing is drawn.
 */
package com.galdetix.lightingandcomfort.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.lightingandcomfort.R;

public class RadioButtonCenter extends AppCompatRadioButton
{
    private Drawable iconDrawable;
    
    public RadioButtonCenter( Context context, AttributeSet ats)
    {
        super( context, ats);
        // Reads the android:button attribute directly so onDraw can place the icon itself; the
        // TypedArray is recycled straight after.
        TypedArray a = context.obtainStyledAttributes( ats, R.styleable.CompoundButton, 0, 0 );
        iconDrawable = a.getDrawable( R.styleable.CompoundButton_android_button );
        a.recycle();
        // The whole view is squashed vertically to 70%, and onDraw narrows the icon width by the
        // same factor so the icon keeps its proportions on screen.
        if( UiUtils.hasHoneycomb())
        {
            setScaleY( 0.7f );
        }
    }


    private OnFocusYieldListener mOnFocusYieldListener = null;
    
    public interface OnFocusYieldListener
    {
    	public void onFocusYield();
    }

    
    private void yieldFocus() {
    	if( mOnFocusYieldListener != null )
    		mOnFocusYieldListener.onFocusYield();
	}

    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // super.onDraw is never called, so the default button and the label text are not drawn;
        // with no icon the view paints nothing at all.
        if( iconDrawable == null )
        {
            return;
        }
        iconDrawable.setState(this.getDrawableState());

        final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;

        final int height = iconDrawable.getIntrinsicHeight();
        
        int y = 0;
        
        // Any gravity other than BOTTOM or CENTER_VERTICAL leaves y at 0, so the icon sits at the
        // top. Example: a view height of 50 and an icon height of 30 give y 10 when centered and
        // 20 at the bottom.
        switch (verticalGravity) 
        {
            case Gravity.BOTTOM:
                y = getHeight() - height;
                break;
            case Gravity.CENTER_VERTICAL:
                y = (getHeight() - height) / 2;
                break;
        }
        
        final int width = iconDrawable.getIntrinsicWidth();
        final int scaledWidth = UiUtils.hasHoneycomb() ? (int)(width * .7) : width;
        // Example: with a view width of 100, an icon width of 40 is scaled to 28, so x = (100 −
        // 28) / 2 = 36.
        int x = (getWidth() - scaledWidth) / 2;
        iconDrawable.setBounds(x, y, x + scaledWidth, y + height);
        
        iconDrawable.draw(canvas);
        if (this.isFocused() && getBackground() != null && UiUtils.isOnScreen()) {
            // The overlay is given the background's bounds and is painted over the icon.
            final Drawable focusedBackground = this.getResources().getDrawable(R.drawable.c4_focused_background);
            focusedBackground.setBounds(getBackground().getBounds());
            focusedBackground.draw(canvas);
        }
    }

    /**
     * Override onKeyUp so that the buttons yield focus to the
     * focus yield listener.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean isUpdated = false;
    	// These five keys are consumed on release and never reach the superclass's key-up
    	// handling; the method returns true for them even when no listener is set.
    	if( keyCode == KeyEvent.KEYCODE_BACK
    	 || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
    	 || keyCode == KeyEvent.KEYCODE_ENTER
    	 || keyCode == KeyEvent.KEYCODE_BUTTON_A
    	 || keyCode == KeyEvent.KEYCODE_ESCAPE ) {
    		yieldFocus();
    		isUpdated = true;
    	}
    	else {
    		isUpdated = super.onKeyUp( keyCode, event );
    	}
    	return isUpdated;
    }

    
    public void setOnFocusYieldListener(OnFocusYieldListener onFocusYieldListener) {
    	mOnFocusYieldListener = onFocusYieldListener;
	}
}
