/*
 * Extends EditText with a clear icon drawn as the right compound drawable and shown or hidden
 * through its alpha. The control listens to its own text changes: it hides the icon when the text
 * becomes empty and shows it again once text is entered. setText, setEnabled and setError keep the
 * icon state and drawable in step. A touch released over the right edge empties the text and is
 * turned into a cancel, so the base class does not treat it as a tap.
 */
package com.galdetix.commonui.component;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.galdetix.commonui.R;

/**
 * EditText which can show an "x" button on the right to clear.
 */
public class C4EditText extends EditText implements TextWatcher 
{
    /**
     * Holds the cancel icon over a transparent layer; setAlpha shows or hides it, and its bounds
     * size the tap area in onTouchEvent.
     */
    private TransitionDrawable dRight;
    private boolean isClearVisible = false;

    public C4EditText(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init(context);
    }

    public C4EditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public C4EditText(Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        Drawable dCancel = context.getResources().getDrawable(R.drawable.navigation_cancel);
        Drawable dEmpty = new ColorDrawable(0x00000000);
        dRight = new TransitionDrawable(new Drawable[] { dCancel, dEmpty });
        
        // The icon starts visible whenever the field is enabled, even before any text is entered.
        setClearVisibility(this.isEnabled());
        setCompoundDrawablesWithIntrinsicBounds(null, null, dRight, null);

        addTextChangedListener(this);
    }

    private void setClearVisibility(boolean shouldBeVisible) 
    {
        // The base constructor can call setText before init assigns dRight, so such early calls
        // are ignored.
        if (dRight == null)
            return;

        this.isClearVisible = shouldBeVisible;
        dRight.setAlpha(shouldBeVisible ? 255 : 0);
    }

    @Override
    public void afterTextChanged(Editable s) 
    {
        // For example, erasing the last character hides a visible icon, while typing into a field
        // whose icon is hidden shows it and clears any error.
        if (TextUtils.isEmpty(s.toString()) && isClearVisible)
        {
            setClearVisibility(false);
        }
        else if (!isClearVisible && isEnabled())
        {
            setClearVisibility(true);
            setError(null);
        }
    }

    @Override 
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    protected void finalize() throws Throwable 
    {
        dRight = null;
        super.finalize();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) 
    {
        super.onTextChanged(s, start, before, count);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        if (event.getAction() == MotionEvent.ACTION_UP && dRight != null && isEnabled())
        { 
        	int x = (int) event.getX();

        	// The tap area is the rightmost strip, twice the icon's width: for a 400 px wide field
        	// and a 48 px icon, x from 304 to 400 clears the text.
        	if (x >= (this.getWidth() - (dRight.getBounds().width()*2)) && x <= (this.getWidth()))
        	{ 
	            this.setText(""); 
	            this.requestFocus();
	            this.requestFocusFromTouch(); 
	            // Changing the release into a cancel stops the base class from handling it as a
	            // normal tap.
	            event.setAction(MotionEvent.ACTION_CANCEL); 
        	}
        } 

        return super.onTouchEvent(event); 
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
    	super.setEnabled(enabled);
    	
    	if (dRight == null)
    		return;
    	
    	// Enabling shows the icon regardless of the current text; disabling hides it.
    	setClearVisibility(enabled);    	
    }
    
    @Override
    public void setError(CharSequence error, Drawable icon)
    {
    	super.setError(error, icon);
    	// If the icon to display is null and we already have an drawable that is being set
    	// then we just set the icon to display to this drawable again 
    	if(null == icon && dRight != null)
    	{
    		// setCompoundDrawables reuses dRight's bounds, which
    		// setCompoundDrawablesWithIntrinsicBounds set in init.
    		setCompoundDrawables(null, null, dRight, null);
    	}
    	else
    	{
    		setCompoundDrawables(null, null, icon, null);
    	}
    }

    @Override
	public void setText(CharSequence text, TextView.BufferType type)
	{		
		super.setText(text, type);
		
    	// A disabled field keeps its icon hidden; when enabled, the icon follows whether the new
    	// text is empty.
    	if (dRight == null || !isEnabled())
    		return;
    	
    	setClearVisibility(!TextUtils.isEmpty(text));
	}
}
