/*
 * Replaces TextView link handling so that a tap on a URL link opens a module activity with the
 * director's local address, instead of the default link behaviour. The director is injected in the
 * constructor. On mobile, or while the director is null, every touch is passed to the stock
 * LinkMovementMethod.
 */
package com.galdetix.commonui.util;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import com.galdetix.director.Control4Director;
import com.google.inject.Inject;

import roboguice.RoboGuice;

/**
 * A LinkMovementMethod to replace the default method, so that we can intercept and handle URLSpan
 * ourselves
 */
public class C4LinkMovementMethod extends LinkMovementMethod
{
	@Inject
	protected Control4Director _director;

	public C4LinkMovementMethod( Context context )
	{
		// Injection has to happen here: without it _director stays null, and onTouchEvent always
		// defers to the superclass.
		RoboGuice.getInjector( context ).injectMembers( this );
	}

	@Override
	public boolean onTouchEvent( TextView widget, Spannable buffer, MotionEvent event )
	{
		// If this is a mobile or our director has gone null then use the default method
		if( UiUtils.isMobile() || _director == null )
		{
			return super.onTouchEvent( widget, buffer, event );
		}

		int action = event.getAction();

		// Only down and up are inspected; moves, cancels and other actions go straight to the
		// superclass.
		if( (action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_DOWN) )
		{
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Converts view coordinates into layout coordinates by removing the padding and adding
			// the scroll. Example: a touch at (120, 40) with left padding 20, top padding 10 and
			// vertical scroll 300 maps to (100, 330).
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical( y );
			int off = layout.getOffsetForHorizontal( line, x );

			// An empty range at the offset returns the clickable spans that cover that character;
			// only the first one is acted on.
			ClickableSpan[] link = buffer.getSpans( off, off, ClickableSpan.class );

			if( link.length != 0 )
			{
				if( link[0] instanceof URLSpan )
				{
					if( action == MotionEvent.ACTION_DOWN )
					{
						// The down is consumed so that the matching up arrives here; the launch
						// happens only on up.
						return true;
					}

					Log.d( "C4Link", "Launching limited Browser" );

					URLSpan urlSpan = (URLSpan) link[0];
					String uri = urlSpan.getURL();
					Selection.removeSelection( buffer );

					// We're passing along the director address we know.
					UiUtils.launchModuleActivity( widget.getContext(), uri, _director.getLocalAddress() );
				}
				else
				{
					link[0].onClick( widget );
				}

				return true;
			}
		}

		return super.onTouchEvent( widget, buffer, event );
	}
}
