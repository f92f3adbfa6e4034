/*
 * Builds a compound control from an inflated layout: a title label, a circular image button, and a
 * detail label held as two text views (single-line and multi-line), of which only one is shown at
 * a time. The constructor inflates and finds the child views. Outside the layout editor, it then
 * reads the custom attributes and passes each one through the public setters, so XML and code
 * configure the control the same way. Setters keep a copy of each value in a field that the
 * getters return, and listeners set on the control are also set on the inner button.
 */
package com.galdetix.commonui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdetix.commonui.R;

public class C4CircularButton extends LinearLayout
{
    // Fields
    private Drawable imageViewDrawable;
    /**
     * The drawable, text and flag fields hold the last values passed to the setters; the getters
     * return these copies rather than reading them back from the child views.
     */
    private Drawable imageViewBackgroundDrawable;
    private String titleText;
    private String detailText;
    private boolean useMultiLine;
    /**
     * The listeners are kept so they can be re-applied to mImageButton; onClickListener may
     * already hold a value when the constructor body starts.
     */
    private View.OnClickListener onClickListener;
    private View.OnTouchListener onTouchListener;

    // View
    TextView mTitleView;
    /**
     * These child views are found once in the constructor, and every setter except
     * setOnClickListener uses them without a null check.
     */
    ImageButton mImageButton;
    TextView mSingleLineDetailView;
    TextView mMultiLineDetailView;

    // Ctor
    public C4CircularButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Set class layout
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        // Inflate view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated children directly under this LinearLayout, so
        // findViewById below can find them.
        inflater.inflate(R.layout.com_c4_circular_ctrl, this, true);

        // Find views
        mTitleView = (TextView) findViewById(R.id.c4_circular_title_label);
        mImageButton = (ImageButton) findViewById(R.id.c4_circular_image_button);
        mSingleLineDetailView = (TextView) findViewById(R.id.c4_circular_detail_label);
        mMultiLineDetailView = (TextView) findViewById(R.id.c4_circular_detail_multiline_label);
        // The base View constructor can call setOnClickListener, for example for android:onClick,
        // before mImageButton exists; the stored listener is forwarded here once the button is
        // found.
        if (onClickListener != null)
        {
            mImageButton.setOnClickListener(onClickListener);
        }

        // In the layout editor no attributes are applied, so the preview shows the inflated
        // layout's defaults.
        if (isInEditMode())
        {
            constructEditMode(attrs);
        }
        else
        {
            constructRunMode(attrs);
        }
    }

    // Methods

    private void constructEditMode(final AttributeSet attrs)
    {
        // Nothing for now, leave it blank
    }

    private void constructRunMode(final AttributeSet attrs)
    {
        // Process attributes
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.C4CircularButton);
        // Unset attributes yield null, which clears the icon or text; an unset icon_background
        // also removes any background the inflated layout gave the button.
        setImageButtonIcon(ta.getDrawable(R.styleable.C4CircularButton_c4Circ_icon));
        setTitleText(ta.getString(R.styleable.C4CircularButton_c4Circ_title));
        setDetailText(ta.getString(R.styleable.C4CircularButton_c4Circ_detail));
        setImageButtonIconBackground(ta.getDrawable(R.styleable.C4CircularButton_c4Circ_icon_background));
        boolean detailIsSingleLine = ta.getBoolean(R.styleable.C4CircularButton_c4Circ_detail_singleline, false);
        boolean detailShouldScrollHorizontally = ta.getBoolean(R.styleable.C4CircularButton_c4Circ_detail_scrollHorizontally, false);
        // The singleline flag defaults to false, so the multi-line detail view is shown unless
        // c4Circ_detail_singleline is true.
        setUseMultiLine(!detailIsSingleLine);
        if (detailShouldScrollHorizontally)
        {
            // The marquee settings apply only to the single-line view; the marquee animates only
            // while the view is selected, and a repeat limit of -1 repeats it indefinitely.
            mSingleLineDetailView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            mSingleLineDetailView.setHorizontallyScrolling(true);
            mSingleLineDetailView.setSingleLine(true);
            mSingleLineDetailView.setMarqueeRepeatLimit(-1);
            mSingleLineDetailView.setSelected(true);
        }
        // -3 marks an unset layout size; only sizes >= -2 (wrap/match/exact) are applied
        int layoutW = ta.getInt(R.styleable.C4CircularButton_c4Circ_icon_layout_width, -3);
        int layoutH = ta.getInt(R.styleable.C4CircularButton_c4Circ_icon_layout_height, -3);
        int iconW = ta.getLayoutDimension(R.styleable.C4CircularButton_c4Circ_icon_width, -1);
        int iconH = ta.getLayoutDimension(R.styleable.C4CircularButton_c4Circ_icon_height, -1);
        float scaleX = ta.getFloat(R.styleable.C4CircularButton_c4Circ_icon_scale_x, 1.0f);
        float scaleY = ta.getFloat(R.styleable.C4CircularButton_c4Circ_icon_scale_y, 1.0f);
        // Both sizes must be given: for example, width -2 (wrap_content) with height unset (-3)
        // skips this and keeps the inflated params.
        if (layoutW >= -2 && layoutH >= -2)
        {
            // This replaces the button's params, so it runs before the explicit icon sizes below,
            // which then override width or height on the new object.
            setImageButtonLayoutParams(layoutW, layoutH);
        }
        // getLayoutDimension returns -1 both when the attribute is unset and for match_parent, so
        // only sizes of 0 or more pixels are applied.
        if (iconW >= 0)
        {
            mImageButton.getLayoutParams().width = iconW;
        }
        if (iconH >= 0)
        {
            mImageButton.getLayoutParams().height = iconH;
        }
        mImageButton.setScaleX(scaleX);
        mImageButton.setScaleY(scaleY);
        // The array is recycled after the last read and must not be used afterwards.
        ta.recycle();
    }

    // Getter and Setter methods for detail text
    public String getDetailText()
    {
        return detailText;
    }

    // Getter and Setter methods for image view drawable
    public Drawable getImageViewDrawable()
    {
        return imageViewDrawable;
    }

    // Getter and Setter methods for image view drawable
    public Drawable getImageViewDrawableBackground()
    {
        return imageViewBackgroundDrawable;
    }

    // Getter methods for listeners
    public View.OnClickListener getOnClickListener()
    {
        return onClickListener;
    }

    // Getter methods for listeners
    public View.OnTouchListener getOnTouchListener()
    {
        return onTouchListener;
    }

    // Getter and Setter methods for title text
    public String getTitleText()
    {
        return titleText;
    }

    // Getter and Setter methods for detail text
    public boolean getUseMultiLine()
    {
        return useMultiLine;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    public void setDetailText(String detailText)
    {
        this.detailText = detailText;
        // Both detail views get the text, so switching with setUseMultiLine later shows the same
        // content.
        mSingleLineDetailView.setText(this.detailText);
        mMultiLineDetailView.setText(this.detailText);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // The inner button handles its own clicks, so it is disabled too; disabling only the
        // layout would leave it clickable and focusable.
        mImageButton.setFocusable(enabled);
        mImageButton.setEnabled(enabled);
    }

    // Getter and Setter methods for image view drawable
    public void setImageButtonIcon(Drawable drawable)
    {
        this.imageViewDrawable = drawable;
        mImageButton.setImageDrawable(this.imageViewDrawable);
    }

    // Getter and Setter methods for image view drawable
    public void setImageButtonIconBackground(Drawable drawable)
    {
        this.imageViewBackgroundDrawable = drawable;

        mImageButton.setBackground(this.imageViewBackgroundDrawable);
    }

    public void setImageButtonLayoutParams(int width, int height)
    {
        // A fresh params object drops any margins, weight or gravity the inflated layout set on
        // the button; width and height may be pixels or the -1/-2 constants.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        mImageButton.setLayoutParams(layoutParams);
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        super.setOnClickListener(onClickListener);
        // The listener is set on both the layout and the button, because the button consumes
        // touches on itself and a click there would not reach the layout's listener.
        this.onClickListener = onClickListener;
        // May be called by the base constructor before the inner button is found
        if (mImageButton != null)
        {
            mImageButton.setOnClickListener(this.onClickListener);
        }
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener)
    {
        super.setOnTouchListener(onTouchListener);
        this.onTouchListener = onTouchListener;
        // mImageButton is used here without a null check, so this must not run before the
        // constructor has found it.
        mImageButton.setOnTouchListener(this.onTouchListener);
    }

    // Getter and Setter methods for title text
    public void setTitleText(String titleText)
    {
        this.titleText = titleText;
        mTitleView.setText(this.titleText);
    }

    // Getter and Setter methods for detail text
    public void setUseMultiLine(boolean useMultiLine)
    {
        this.useMultiLine = useMultiLine;
        // Exactly one detail view is visible after this call.
        if (this.useMultiLine)
        {
            mSingleLineDetailView.setVisibility(View.GONE);
            mMultiLineDetailView.setVisibility(View.VISIBLE);
        }
        else
        {
            mSingleLineDetailView.setVisibility(View.VISIBLE);
            mMultiLineDetailView.setVisibility(View.GONE);
        }
    }

    public void setVisibilityOfDetail(int visibility)
    {
        // This applies to both views and overrides the one-shown state from setUseMultiLine;
        // calling setUseMultiLine again restores it.
        mSingleLineDetailView.setVisibility(visibility);
        mMultiLineDetailView.setVisibility(visibility);
    }

    public void setVisibilityOfTitle(int visibility)
    {
        mTitleView.setVisibility(visibility);
    }
}
