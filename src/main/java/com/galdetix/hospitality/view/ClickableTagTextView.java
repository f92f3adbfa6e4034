/*
 * Shows a format string resource whose arguments are replaced by tag display texts, with each
 * tag's range covered by a click span and a custom-drawn background span. setTextAndTags stores
 * the resource and tags, builds the text while recording each tag's start offset, attaches the
 * spans, installs the shared movement method and sets a focus listener. Touches go through
 * TagMovementMethod, which selects a tag on press and fires its listener on release.
 * onSelectionChanged turns the selection into each tag's focused flag, which the background span
 * reads when drawing. Changing a tag's text takes updateTag followed by updateText, which rebuilds
 * everything and restores focus.
 */
package com.galdetix.hospitality.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galdetix.hospitality.R;

/**
 * A TextView that determines clicks and focus based on Tags.
 * Each Tag constitutes one logical element of the text.
 */
public class ClickableTagTextView extends TextView
{

    public static String TAG = ClickableTagTextView.class.getSimpleName();

    /**
     * One logical element of the text. Its pressed, focused and enabled flags are written by the
     * view and movement method and read by TagBackgroundSpan when drawing.
     */
    public static class Tag
    {
        private final int id;
        private String display;
        private boolean focused;
        private boolean enabled;
        private boolean pressed;
        /**
         * Character offset of the tag in the built text. It is written only while the text is
         * built, so it stays stale after setDisplay until updateText runs.
         */
        private int start;
        private final ClickableTagTextView.TagClickListener clickListener;

        /**
         * Enabled, focused and pressed all start false; a new tag is drawn with the disabled fill
         * until the view's setEnabled(true) marks it.
         */
        private Tag(int id, String defaultText, TagClickListener listener )
        {
            this.id = id;
            display = defaultText;
            clickListener = listener;
        }

        public static Tag newInstance( int resourceId, TagClickListener clickHandler )
        {
            // The resource id doubles as the tag id that updateTag and findTag match on.
            return new Tag( resourceId, "___", clickHandler );
        }

        /**
         * Exclusive end offset, computed from the current display text. Example: start 8 and
         * display "7:00" give 12.
         */
        public int getEnd()
        {
            return start + display.length();
        }

        public int getId() {   return id;   }

        public boolean isEnabled()
        {
            return enabled;
        }

        public boolean isFocused()
        {
            return focused;
        }

        public boolean isPressed()
        {
            return pressed;
        }

        /**
         * Default is "___"
         */
        public void setDisplay( String display )
        {
            this.display = display;
        }

        public void setEnabled( boolean enabled )
        {
            this.enabled = enabled;
        }

        public void setFocused( boolean focused )
        {
            this.focused = focused;
        }

        public void setPressed( boolean pressed )
        {
            this.pressed = pressed;
        }

        @Override
        public String toString()
        {
            return display;
        }
    }

    /**
     * A replacement background span for a Tag
     */
    private static class TagBackgroundSpan extends ReplacementSpan
    {
        /**
         * Applied on both sides, so getSize adds twice this value to the text width.
         */
        public static final int HORIZONTAL_PADDING = 10;
        private final Paint focusStrokePaint;
        private final Paint backgroundPaint;
        private final Paint backgroundDisabledPaint;
        private final Paint backgroundPressedPaint;

        /**
         * Cap on the drawn text width, excluding padding; longer text is cut with an ellipsis at
         * the end.
         */
        private final float maxTextWidth;
        private final Tag tag;

        /**
         * Caches the width of the text in getSize, then used again in draw
         */
        private int width;

        /**
         * Caches the paint for use when ellipsizing text during drawing
         */
        private TextPaint textPaint;

        public TagBackgroundSpan( Context context, Tag tag )
        {
            this.tag = tag;

            // Rounds the dimension to the nearest whole pixel; for example 2.6 becomes 3.
            float strokeWidth = ((int) (context.getResources().getDimension(R.dimen.c4_focus_stroke_width ) + 0.5f));
            focusStrokePaint = getStroke( context.getResources().getColor(R.color.c4_accent), strokeWidth );
            // Enabled and disabled fills are fixed ARGB colors, while the pressed fill uses the
            // accent color, as the focus stroke does.
            backgroundPaint = getBackgroundFill( Color.parseColor( "#33FFFFFF" ) );
            backgroundDisabledPaint = getBackgroundFill( Color.parseColor( "#1AFFFFFF" ) );
            backgroundPressedPaint = getBackgroundFill( context.getResources().getColor( R.color.c4_accent ) );
            maxTextWidth = context.getResources().getDimension( R.dimen.hos_wakeup_setting_max_text_width );
        }

        private static Paint getBackgroundFill( int color )
        {
            Paint fill = new Paint();
            fill.setStyle( Paint.Style.FILL );
            fill.setColor( color );
            return fill;
        }

        /**
         * Disabled takes priority, so a pressed tag that is disabled still gets the disabled fill.
         */
        private Paint getBackgroundPaint()
        {
            if( !tag.isEnabled() )
            {
                return backgroundDisabledPaint;
            }
            else if( tag.isPressed() )
            {
                return backgroundPressedPaint;
            }
            else
            {
                return backgroundPaint;
            }
        }

        /*
        Ellipsizes text so that its width never exceeds maxTextWidth
         */
        private String getEllipsizedText( CharSequence line, int start, int end, Paint paint )
        {
            if( textPaint == null )
            {
                textPaint = new TextPaint( paint );
            }
            // Cuts only this span's slice of the line, so text outside the tag is never affected;
            // a slice that already fits comes back whole.
            return TextUtils.ellipsize( TextUtils.substring( line, start, end ),
                    textPaint,
                    maxTextWidth,
                    TextUtils.TruncateAt.END,
                    true,
                    null
            ).toString();
        }

        private static Paint getStroke( int color, float strokeWidth )
        {
            Paint stroke = new Paint();
            stroke.setStyle( Paint.Style.STROKE );
            stroke.setStrokeWidth( strokeWidth );
            stroke.setColor( color );
            stroke.setAntiAlias( true );
            return stroke;
        }

        @Override
        public void draw(Canvas canvas, CharSequence line, int start, int end, float x, int top,
                                            int y, int bottom, Paint paint )
        {
            // The rectangle is inset 2 px from the top and 1 px from the bottom of the line, and
            // spans the measured width including both paddings.
            canvas.drawRect(x, top + 2, x+width, bottom - 1, getBackgroundPaint());
            // Text starts one padding in from the left, on the line's baseline y, using the line's
            // paint.
            canvas.drawText( getEllipsizedText( line, start, end, paint ), x + HORIZONTAL_PADDING, y, paint );
            if ( tag.isFocused() )
            {
                // Outline drawn last so it sits over both the fill and the text.
                canvas.drawRect( x, top + 2, x + width, bottom - 1, focusStrokePaint );
            }
        }

        @Override
        public int getSize(Paint paint, CharSequence line, int start, int end, Paint.FontMetricsInt fm)
        {
            // Example: ellipsized text measuring 80 px gives 80 + 10 + 10 = 100, which is also
            // cached for draw.
            width = ((int) paint.measureText( getEllipsizedText( line, start, end, paint)) + HORIZONTAL_PADDING + HORIZONTAL_PADDING);
            return width;
        }
    }

    /**
     * Assigns a ClickableSpan to each Tag.
     * This ClickableSpan calls the TagClickListener.onClick if a user clicks on the span.
     *
     * Note, a ClickableSpan in Android is just a marker and must be attached to a TextView
     * that allows click detection. We use the TagMovementMethod to detect clicks on
     * ClickableTagSpan. The TagMovementMethod also supports focus change.
     */
    private static class ClickableTagSpan extends ClickableSpan
    {

        /**
         * Also used to map a text offset back to its Tag, both by getFocusedTag and by
         * TagMovementMethod.
         */
        private final Tag tag;
        public ClickableTagSpan( Tag tag )
        {
            this.tag = tag;
        }

        Tag getTag()
        {
            return tag;
        }

        @Override
        public void onClick(View widget)
        {
            tag.clickListener.onClick( tag );
        }
    }

    /**
     * Listener for clicks on a Tag.
     */
    public static interface TagClickListener
    {
        /**
         * A Tag was clicked.
         *
         * @param clickedTag The clicked tag.
         */
        public void onClick( Tag clickedTag );
    }

    /**
     * MovementMethod that turns clicking and touching on ClickableTagSpans
     * into clicks for those spans.
     * Spans are already shown as focused in the ClickableTagTextView.onSelectionChanged
     */
    public static class TagMovementMethod extends LinkMovementMethod
    {
        /**
         * One instance is shared by every ClickableTagTextView, created on first getInstance call.
         */
        private static MovementMethod sInstance;

        private static void clearSelectionAndPressedTags( Spannable buffer )
        {
            Selection.removeSelection( buffer );
            // Clears the pressed flag on every tag span in the buffer, not only the one that was
            // touched.
            ClickableTagSpan[] clickableTagPressedSpans  = buffer.getSpans(0, buffer.length() - 1, ClickableTagSpan.class);
            for( ClickableTagSpan span : clickableTagPressedSpans  )
            {
                span.getTag().setPressed( false );
            }
        }

        public static MovementMethod getInstance()
        {
            if( sInstance == null )
                sInstance = new TagMovementMethod();

            return sInstance;
        }

        @Override
        public boolean onTouchEvent( TextView widget, Spannable buffer,
                                     MotionEvent event )
        {
            int action = event.getAction();

            // Only press and release are handled here; move, cancel and other actions go straight
            // to LinkMovementMethod.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN )
            {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Turns the view-relative touch point into layout coordinates by removing padding
                // and adding the scroll offset.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical( y );
                // Character offset nearest to x on the touched line; the tag span covering it, if
                // any, is the target.
                int off = layout.getOffsetForHorizontal( line, x );

                // Only the first matching span is used when more than one covers the offset.
                ClickableTagSpan[] link = buffer.getSpans( off, off, ClickableTagSpan.class );

                if (link.length != 0 )
                {
                    if ( action == MotionEvent.ACTION_UP)
                    {
                        // Release fires the click even if the press began on another tag, then
                        // removes selection and pressed state so no tag stays highlighted.
                        link[0].onClick( widget );
                        clearSelectionAndPressedTags( buffer );
                    }
                    else if (action == MotionEvent.ACTION_DOWN)
                    {
                        // Selecting the span's range makes onSelectionChanged mark this tag
                        // focused; pressed makes its background use the pressed fill.
                        Selection.setSelection( buffer, buffer.getSpanStart( link[0] ), buffer.getSpanEnd( link[0] ) );
                        link[0].getTag().setPressed( true );
                    }
                    // Consumed, so LinkMovementMethod does not also handle a touch on a tag.
                    return true;
                }
                else
                {
                    // A touch outside every tag drops any selection and pressed state before the
                    // default handling runs.
                    clearSelectionAndPressedTags( buffer );
                }
            }

            return super.onTouchEvent( widget, buffer, event );
        }

        // Override up and down to avoid clearing selection.
        @Override
        protected boolean up( TextView widget, Spannable buffer )
        {
            // Returning false leaves the key unhandled here instead of letting LinkMovementMethod
            // move the selection between links.
            return false;
        }

        @Override
        protected boolean down( TextView widget, Spannable buffer )
        {
            return false;
        }
    }

    /**
     * tags stays null until setTextAndTags, so that must be called before setEnabled, updateTag or
     * updateText, which all read it.
     */
    public ClickableTagTextView(Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    /**
     * With no tags the resource is used as a plain string. Otherwise each tag gets a "_$i$_"
     * placeholder argument. Example: "Wake at %1$s on %2$s" with displays "7:00" and "Mon" gives
     * "Wake at _$0$_ on _$1$_", with starts 8 and 17. Replacing _$0$_ (5 chars) by "7:00" (4)
     * shifts tag 1 to 16, and the result is "Wake at 7:00 on Mon".
     */
    private String getDisplayStringAndLocateTags()
    {
        if ( tags.length == 0 )
        {
            return getContext().getString( stringResId );
        }

        // Placeholders, replaced below by the tag display texts.
        String[] values = new String[tags.length];
        for ( int i = 0; i < tags.length; ++i )
        {
            values[i] = "_$" + i + "$_";
        }
        String text = getContext().getString( stringResId, values ); // _$0$_ _$1$_
        // Locate the tags once to map out where they are. when we replace them, we modify the string
        // and this messes up our cached start positions. Thus, we cache them, THEN replace them.
        for ( int i = 0; i < tags.length; ++i )
        {
            tags[i].start = text.indexOf( values[i] );
        }

        for ( int i = 0; i < tags.length; ++i )
        {
            Tag t = tags[i];
            String target = values[i];
            String replacement = t.display;
            text = text.replace( target, replacement );
            // Shifts only tags that lie after this one in the text, so it also works when the
            // format uses its arguments in a different order from the array.
            adjustTags( t, t.display.length() - target.length() );
        }

        return text;
    }

    /**
     * The caller's array is kept as is; it is never null after setTextAndTags.
     */
    private Tag[] tags;
    private int stringResId;


    public int getStringResId()
    {
        return stringResId;
    }

    @Override
    protected void onSelectionChanged( int selStart, int selEnd )
    {
        // Super runs first so the new selection is in place; then every tag's focused flag is set,
        // so at most one tag, the one under the selection start, is focused.
        super.onSelectionChanged( selStart, selEnd );
        Tag focusedTag = getFocusedTag();

        // Update Tags
        for ( Tag t : tags )
        {
            t.setFocused( focusedTag == t );
        }
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        // With no tags the view is never focusable, whatever enabled is; otherwise focusability
        // and each tag's enabled flag follow the argument.
        if ( tags.length == 0 )
        {
            setFocusable( false );
        }
        else
        {
            setFocusable( enabled );
            setFocusableInTouchMode( enabled );
            for ( Tag t : tags )
            {
                t.setEnabled( enabled );
            }
        }
    }

    public void setTextAndTags( int stringResId, Tag... tags )
    {
        this.stringResId = stringResId;
        this.tags = tags;
        // An explicit null argument becomes an empty array so the loops elsewhere need no null
        // checks.
        if ( this.tags == null )
        {
            this.tags = new Tag[]{ };
        }

        // Rebuilds the text and creates new spans on every call, so offsets and spans always match
        // the current display texts.
        setTextAndAddClickableSpans();

        setMovementMethod( TagMovementMethod.getInstance() );

        // The listener is replaced on each call, so one is active per view.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus selects the tag that comes first in the text, not the first in the
                // array; losing focus removes the selection, and onSelectionChanged then clears
                // every focused flag.
                if ( hasFocus && ClickableTagTextView.this.tags.length > 0 )
                {
                    Tag focusTag = findFirstTag();
                    Selection.setSelection( (Spannable) getText(), focusTag.start, focusTag.getEnd() );
                }
                else
                {
                    Selection.removeSelection( (Spannable) getText() );
                }
            }
        });
    }

    /**
     * Used to change the display token for a Tag.
     * @param id The id of the Tag
     * @param newText The new text to display instead of the current one
     */
    public void updateTag( int id, String newText )
    {
        // Unknown ids are ignored. The visible text and offsets do not change until updateText is
        // called.
        Tag t = findTag( id );
        if ( t != null )
        {
            t.setDisplay( newText );
        }
    }

    /**
     * Refreshes the text to show the latest updates
     */
    public void updateText()
    {
        // The focused tag is captured before the rebuild because setText replaces the text and its
        // selection; it is then reselected at its new offsets. Example: changing an earlier tag
        // from "7:00" to "10:30" moves later tags one character right.
        Tag focused = getFocusedTag();
        setTextAndTags( stringResId, tags );
        setTagFocused( focused );
    }

    /**
     * Adjusts the tag locations for an expanded/contracted Tag
     * @param targetTag The Tag that expanded/contracted
     * @param change The number of characters added/removed. Negative value for removed.
     */
    private void adjustTags( Tag targetTag, int change )
    {
        for ( Tag t : tags )
        {
            // The target and tags before it keep their offsets; only later ones move by change,
            // which is negative when text got shorter.
            if ( t != targetTag && t.start > targetTag.start )
            {
                t.start += change;
            }
        }
    }

    private Tag findFirstTag()
    {
        // Requires at least one tag; picks the smallest start, since array order need not match
        // text order.
        Tag firstTag = tags[0];
        for ( Tag t : tags )
        {
            if ( t.start < firstTag.start )
            {
                firstTag = t;
            }
        }
        return firstTag;
    }

    private Tag findTag( int tagId )
    {
        // With duplicate ids the first tag in array order wins; null when none matches.
        for ( Tag t : tags )
        {
            if ( t.getId() == tagId )
            {
                return t;
            }
        }
        return null;
    }

    /**
     * @return If focused, then return focused tag. Else return null.
     */
    private Tag getFocusedTag()
    {
        // Without view focus no tag counts as focused, even if a selection remains.
        if ( hasFocus() )
        {
            int selectionStart = Selection.getSelectionStart( getText() );
            if ( selectionStart > -1 )
            {
                Spannable spannable = (Spannable) getText();
                ClickableTagSpan[] tagSpans = spannable.getSpans( selectionStart, selectionStart, ClickableTagSpan.class );
                if ( tagSpans.length > 0 )
                {
                    return tagSpans[0].tag;
                }
            }
        }

        // Default.
        return null;
    }

    private void setTagFocused( Tag tag )
    {
        if ( tag != null )
        {
            // A null tag leaves the selection as setText left it.
            Selection.setSelection( (Spannable)getText(), tag.start, tag.getEnd() );
        }
    }


    private void setTextAndAddClickableSpans()
    {
        // The starts used for the spans below are the ones computed during this call.
        String fullString = getDisplayStringAndLocateTags();
        SpannableString spannableString = new SpannableString( fullString );
        for ( Tag t : tags )
        {
            addClickableSpan( spannableString, t );
        }

        setText( spannableString );
    }

    private void addClickableSpan( SpannableString spannableString, Tag t )
    {
        // Spans are ClickableSpan
        ClickableTagSpan span = new ClickableTagSpan( t );

        // Draw backgrounds
        TagBackgroundSpan backgroundSpan = new TagBackgroundSpan( getContext(), t );
        // Both spans cover exactly the tag's range; exclusive-exclusive means text inserted at
        // either edge is not pulled into the span.
        spannableString.setSpan( span, t.start, t.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        spannableString.setSpan( backgroundSpan, t.start, t.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
    }
}
