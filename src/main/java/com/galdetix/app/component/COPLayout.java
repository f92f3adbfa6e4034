package com.galdetix.app.component;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.galdetix.app.R;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.List;

/**
 * Arranges the home buttons on an ellipse around the centre, skipping the child with id
 * R.id.surface, and wires D-pad focus between them.
 */
public class COPLayout extends BaseHomeMenuLayout
{
    private View mLogo;

    private final int mIconSize = (int) getResources().getDimension( R.dimen.home_icon_size );
    private final int mVerticalPadding = (int) getResources().getDimension( R.dimen.home_cop_vertical_padding );

    private boolean mBlockLayout = false;

    /**
     * Angular step in radians for the ellipse walk. 2π / .0001 rounds to 62832 steps per full
     * turn.
     */
    private static double DELTA_THETA = .0001;

    public COPLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        mLogo = findViewById( R.id.logo );
    }
    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b )
    {
        /*
         * Create the layout when the layout is being set not when the buttons
         * are set.
         */
        if( changed )
        {
            // Runs only when the bounds changed. Button changes go through layoutButtons instead.
            layoutInternal();
        }
        super.onLayout( changed, l, t, r, b );
    }


    private void layoutInternal() {
        // w is taken from the measured height and h from the measured width, each minus its
        // padding.
        int w = View.MeasureSpec.getSize( getMeasuredHeight() ) - mVerticalPadding * 2;
        int h = View.MeasureSpec.getSize( getMeasuredWidth() ) - getPaddingLeft() - getPaddingRight();
        boolean isInLandScapeMode = UiUtils.isInLandScapeMode( getContext() );
        // add half-size buttons on the padded edge
        if( isInLandScapeMode )
        {
            h -= mIconSize / 2;
        }
        else
        {
            w -= mIconSize / 2;
        }
        int buttonSize = mIconSize;
        int startx = ( h - buttonSize ) / 2;
        int starty = ( w - buttonSize ) / 2;
        // max of 10 buttons for first layer
        int numViews = Math.min( 10, getChildCount() - 1 );
        Ln.d( "HomeMenuLayout", "There is " + numViews + " views" );

        List<View> setupFocus = null;
        if( numViews > 0 )
        {
            if( numViews <= 6 )
            {
                // With six or fewer buttons, one radius is reset to a quarter of h plus half a
                // button.
                if( isInLandScapeMode ) startx = h / 4 + buttonSize / 2;
                else starty = h / 4 + buttonSize / 2;
            }
            float cx = getWidth() * .5f - getPaddingLeft();
            float cy = getHeight() * .5f - mVerticalPadding;

            Point[] coords;
            // if the number of boxes is uneven then start pointing at top, except for landscape
            // with one item..
            if( numViews % 2 != 0 && !(isInLandScapeMode && numViews == 1) )
            {
                coords = getLayoutCoords( numViews, startx, starty, Math.PI/2.0 );
            }
            else
            {
                coords = getLayoutCoords( numViews, startx, starty, 0.0 );
            }
            setupFocus = new ArrayList<>();
            // On a short or empty result the buttons keep their old positions, and focus is set up
            // on an empty list.
            if( coords != null && coords.length >= numViews )
            {
                int childCount = getChildCount();
                // the surface view does not count toward the 10 buttons
                boolean surfaceFound = false;
                // The limit grows by one once the surface is seen, so up to 10 buttons are still
                // placed after it.
                for( int i = 0, j = 0; i < childCount && i < 10 + (surfaceFound ? 1 : 0); i++ )
                {
                    View v = getChildAt( i );
                    if( v.getId() != R.id.surface )
                    {
                        // valid button on surface, position it
                        float x = coords[j].x + cx - buttonSize/2;
                        float y = coords[j].y + cy - buttonSize/2;
                        v.setX( x );
                        v.setY( y );
                        setupFocus.add( v );
                        ++j;
                    }
                    else
                    {
                        surfaceFound = true;
                    }
                }
            }
            setupFocus( setupFocus );
        }
    }

    private void setupFocus( List<View> viewsWithFocus )
    {
        // Focus links are only wired when UiUtils.isOnScreen() is true.
        if( !UiUtils.isOnScreen() ) return;
        float cy = getHeight() * .5f - mVerticalPadding;
        View nextFocusDown = null;
        int numViews = viewsWithFocus.size();
        // Fallback down target for buttons above the centre. With 6 views it is index 4, with 3 or
        // 4 views it is index 2, and with 2 or fewer there is none.
        if( numViews > 4 )
        {
            nextFocusDown = viewsWithFocus.get( (numViews/2)+1 );
        }
        else if( numViews > 2 )
        {
            nextFocusDown = viewsWithFocus.get( 2 );
        }
        // setup focus for these sorted views, upon index x, x+1 should exist
        for( int i = 0; i < numViews; i++ )
        {
            View vCurrent = viewsWithFocus.get( i );
            // Neighbours wrap around, so the first and last buttons link to each other.
            View vNext = viewsWithFocus.get( (i+1 < numViews) ? i + 1 : 0 );
            View vPrev = viewsWithFocus.get( (i>0) ? i - 1 : numViews - 1 );
            if( vNext.getX() > vCurrent.getX() )
            {
                vCurrent.setNextFocusRightId( vNext.getId() );
            }
            else if( vPrev.getX() >= vCurrent.getX() )
            {
                vCurrent.setNextFocusLeftId( vNext.getId() );
            }
            else
            {
                vCurrent.setNextFocusDownId( vNext.getId() );
                vCurrent.setNextFocusRightId( vCurrent.getId() );
            }

            if( vPrev.getX() < vCurrent.getX() )
            {
                vCurrent.setNextFocusLeftId( vPrev.getId() );
            }
            else if( vPrev.getX() == vCurrent.getX() )
            {
                vCurrent.setNextFocusUpId( vPrev.getId() );
            }
            else
            {
                // -1 is View.NO_ID, meaning no right target has been set on this pass.
                if( vCurrent.getNextFocusRightId() == -1 )
                {
                    vCurrent.setNextFocusRightId( vPrev.getId() );
                }
                else
                {
                    vCurrent.setNextFocusDownId( vPrev.getId() );
                }
            }
            // if this is a top button, suppose we add a down focus
            if( nextFocusDown != null && vCurrent.getY() < cy && vCurrent.getNextFocusDownId() == -1 )
            {
                // find the closest child below this point and add it as the down focus
                int id = findClosestSibling( false, vCurrent, viewsWithFocus );
                if( id == -1 ) id = nextFocusDown.getId();
                vCurrent.setNextFocusDownId( id );
            }
            // Buttons below the centre with no up target fall back to the first button in the
            // list.
            if( vCurrent.getY() > cy && vCurrent.getNextFocusUpId() == -1 )
            {
                // get closest sibling above this button
                int id = findClosestSibling( true, vCurrent, viewsWithFocus );
                if( id == -1 ) id = viewsWithFocus.get(0).getId();
                vCurrent.setNextFocusUpId( id );
            }
        }
        if( numViews > 0 )
        {
            viewsWithFocus.get(0).requestFocus();
        }
    }

    /**
     * Returns the id of the nearest button whose top edge is past the reference line, or -1 if
     * there is none. Candidates 5000 px or more away are ignored.
     */
    private int findClosestSibling( boolean above, View vCurrent, List<View> viewsWithFocus )
    {
        int id = -1;
        int distance = 5000;
        float cy = getHeight() * .5f - mVerticalPadding;
        int currentButtonHalfSize = mIconSize /2;
        int currentButtonCenterX = (int) (vCurrent.getX() + currentButtonHalfSize);
        // The reference point takes x from the current button's centre and y from the layout
        // centre. When searching above, y is moved up one icon size.
        int currentButtonCenterY = (int) cy - (above ? mIconSize : 0 );

        for( View v : viewsWithFocus )
        {
            boolean lower = v != vCurrent &&
                    (above ? v.getY() < currentButtonCenterY :
                            v.getY() > currentButtonCenterY);
            if( lower )
            {
                // check hypotenuse between view center and each view above_below
                int centerX = (int) v.getX() + currentButtonHalfSize;
                int centerY = (int) v.getY() + currentButtonHalfSize;

                int distToCur = (int) Math.hypot(
                        Math.abs( centerX - currentButtonCenterX ),
                        Math.abs( centerY - currentButtonCenterY )
                        );
                if( distToCur < distance )
                {
                    distance = distToCur;
                    id = v.getId();
                }
            }
        }
        return id;
    }

    /**
     * Compute the rate of change of arc length along an ellipse at an angle
     * @param a         ellipse width
     * @param b         ellipse height
     * @param t         elliptical angle
     * @return double   arc length per unit angle
     */
    static double computeDistanceToPt( double a, double b, double t )
    {
        // For x = a·cos t and y = b·sin t this is |d(x,y)/dt|. When a = b = r it is r at every
        // angle.
        return Math.sqrt( Math.pow( b * Math.cos( t ), 2.0 ) + Math.pow( a * Math.sin( t ), 2.0 ) );
    }

    /**
     * Get a list of coordinates evenly spaced around a shape defined by a and b
     * @param n                 Number of points desired
     * @param a                 Shape axis A
     * @param b                 Shape axis B
     * @param rotate            starting angle in radians
     * @return                  array of n Point
     */
    Point[] getLayoutCoords( int n, int a, int b, double rotate )
    {
        Point[] points = new Point[n];
        try
        {
            // An empty array is returned for zero points.
            if( n == 0 ) return points;
            // we start at the bottom when things are even
            int j = 0;
            // j is the index of the first point placed. For n = 5 it is 3, for n = 6 it is 2 and
            // for n = 10 it is 3.
            if( n >= 2 )
            {
                // fill bottom up so the last corner is the start
                j = n - (int) Math.floor(n / 2);
            }

            if ( n > 2 && n % 2 == 0 )
            {
                j--;
                // ten buttons fit around an edge of the ellipse and
                // do not look symmetric unless we fill them from bottom up
                if( n == 10 ) j--;
                // or 8 buttons in portrait
                else if (n == 8 && !UiUtils.isInLandScapeMode( getContext() ) ) j--;
            }

            double totalP = 0;
            double twoPi = Math.PI * 2.0;
            double steps = Math.round( twoPi / DELTA_THETA );
            double p = 0;
            // Look-ahead of 20 steps (0.002 rad), used only to choose the spacing for the next
            // point.
            double step = 20 * DELTA_THETA;
            double theta = 0.0;
            // get total perimeter
            for (int i = 0; i < steps; ++i)
            {
                theta += i * DELTA_THETA;
                totalP += computeDistanceToPt(a, b, theta);
            }

            // divide perimeter by number of points
            double divisions = totalP / n;

            double dTop = divisions, dBot = divisions;
            int quarter = n / 4;
            // An odd count over 4 gets different spacing on each half. For n = 5: quarter = 1,
            // topPoint = 2, botPoint = 1, dTop = P/6 and dBot = P/4.
            if( n > 4 && n % 2 != 0 )
            {
                int topPoint = quarter + quarter;
                int botPoint = n - 2 - topPoint;
                dTop = totalP / (n + (topPoint > botPoint ? 1 : -1));
                dBot = totalP / (n + (topPoint <= botPoint ? 1 : -1));
            }

            theta = rotate;
            // the first point is placed at the starting angle
            divisions = 0;
            // Move along distance from the starting angle, in small incremental angles,
            // to get our n points.
            for (int i = 0; i < steps; ++i)
            {
                // divisions starts at 0, so the first point lands exactly at the rotate angle.
                if (p >= divisions)
                {
                    points[j] = new Point(
                            (int) Math.round(a * Math.cos( theta )),
                            (int) Math.round(b * Math.sin( theta )));
                    j += 1;
                    // Indices wrap, so the points fill the array from j through the end and then
                    // from 0.
                    if( j >= n ) j = 0;
                    p = divisions - p;
                    // spacing for the next point depends on which half of the shape it falls in
                    if ( theta + step >= Math.PI && theta + step < twoPi ) divisions = dTop;
                    else divisions = dBot;
                }
                p += computeDistanceToPt(a, b, theta);
                theta += DELTA_THETA;
            }
        }
        catch( Error e )
        {
            // On an Error, whatever has been filled so far is returned. Slots not reached stay
            // null.
            Ln.e( "HomeMenuLayout", e );
        }
        return points;
    }

    @Override
    protected void layoutButtons( )
    {
        Ln.d( "HomeMenuLayout", "Laying out buttons" );
        Ln.d( "HomeMenuLayout", "Current button state is " + mState.toString() );
        // remove everything that is not the surface
        FrameLayout surface = (FrameLayout) findViewById( R.id.surface );
        // Without the surface child nothing is rebuilt.
        if( surface == null ) return;
        // While the children are removed and re-added, the requestLayout calls they trigger are
        // ignored. One layout is requested at the end instead.
        mBlockLayout = true;
        removeAllViews();
        // now put back buttons and re-layout
        addView( surface );
        for( View v : getVisibleButtonList() )
        {
            addView( v );
        }

        // Before the first measure there are no sizes to place against, so placement waits for
        // onLayout.
        if( getMeasuredWidth() != 0 && getMeasuredHeight() != 0 ) layoutInternal();

        mBlockLayout = false;
        // request a layout
        requestLayout();
        // fade in all new buttons
        setVisibility(View.VISIBLE);
        // The rebuilt buttons fade in from transparent over 1000 ms.
        setAlpha(0f);
        animate().alpha(1.0f).setDuration(1000).start();
    }

    /**
     * Ignore layout requests while the buttons are being re-added
     */
    @Override
    public void requestLayout()
    {
        if( !mBlockLayout ) super.requestLayout();
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect)
    {
        // focus the button closest to the previously focused area

        if ( previouslyFocusedRect != null )
        {
            // Picks the non-surface child whose centre is nearest the centre of the previously
            // focused rect, within 5000 px. Without a rect or a match, the default search runs.
            int minDistance = 5000;
            int cx = previouslyFocusedRect.centerX();
            int cy = previouslyFocusedRect.centerY();
            View closestView = null;
            int children = this.getChildCount();
            for ( int i = 0; i < children; i++ )
            {
                View child = this.getChildAt( i );
                // ignore the surface
                if ( child.getId() == R.id.surface ) continue;
                // check hypotenuse between center of view and prev viewable, get the min
                int centerX = (int) child.getX() + child.getMeasuredWidth() / 2;
                int centerY = (int) child.getY() + child.getMeasuredHeight() / 2;

                int distance = (int) Math.hypot(
                        Math.abs( centerX - cx ),
                        Math.abs( centerY - cy )
                );
                if ( distance < minDistance )
                {
                    minDistance = distance;
                    closestView = child;
                }
            }
            if ( closestView != null )
            {
                closestView.requestFocus();
                return true;
            }
        }
        return super.onRequestFocusInDescendants( direction, previouslyFocusedRect );
    }
}
