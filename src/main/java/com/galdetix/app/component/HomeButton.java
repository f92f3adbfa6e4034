/*
 * A RelativeLayout that inflates home_button into itself and exposes its icon and label. It
 * becomes focusable and takes the theme's selectable background. Every constructor ends in the
 * three-argument one, which finds both child views and then sets them from the C4HomeButton styled
 * attributes.
 */
package com.galdetix.app.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdetix.app.R;

public class HomeButton extends RelativeLayout
{
    protected ImageView                     mImageView;

    protected TextView      mTitleView;

    /**
     * Passes null attributes down the same chain.
     */
    public HomeButton(Context context)
    {
        this(context, null);
    }

    public Drawable getImageDrawable()
    {
        return mImageView.getDrawable();
    }

    public CharSequence getText()
    {
        return mTitleView.getText();
    }

    protected void setAttributes(AttributeSet attrs)
    {
        // The indexes are positions in the C4HomeButton styleable: 0 for the label text, 1 for the
        // icon.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.C4HomeButton);

        setImageDrawable(a.getDrawable(1));
        setText(a.getString(0));
    }

    public void setImageDrawable(Drawable drawable)
    {
        mImageView.setImageDrawable(drawable);
    }

    public void setText(String text)
    {
        mTitleView.setText(text);
    }

    public HomeButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public HomeButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.home_button, this, true);

        setFocusable(true);

        final TypedValue typedValue = new TypedValue();
        // Resolves the theme's selectableItemBackground to a resource id, so the button gets the
        // theme's pressed and focused feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        setBackgroundResource(typedValue.resourceId);

        mTitleView = (TextView)findViewById(R.id.label);
        mImageView = (ImageView)findViewById(R.id.icon);

        // This must come after both findViewById calls, because the setters dereference mTitleView
        // and mImageView.
        setAttributes(attrs);
    }
}
