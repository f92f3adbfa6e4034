/*
 * Helpers for RvWidget lists: one decides whether an empty widget should take focus when it loads,
 * the other forwards a room key command by its string form to key handlers until one consumes it.
 */
package com.galdetix.commonui.util;

import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.view.RvKeyWrapper;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.util.RoomKeyCommand;

import java.util.List;

public class RvUiUtils
{
	public static final boolean isFocusOnLoad( RvWidget widget, List uiComponents )
	{
		return isFocusOnLoad( new RvWidget[]{ widget }, uiComponents );
	}

	public static final boolean isFocusOnLoad( RvWidget[] rvAdapters, List uiComponents )
	{
		if( rvAdapters != null && uiComponents != null )
		{
			boolean focusOnLoad = false;
			for( int i = 0; i < rvAdapters.length; i++ )
			{
				RvAdapter rvAdapter = rvAdapters[i];
				if( rvAdapter != null )
				{
					int itemCount = rvAdapter.getItemCount();
					focusOnLoad = true;
					// Traces: i=0 with 5 items returns false; i=0 with 1 item passes here but the
					// next test clears the flag; i=0 with 0 items and 3 ui components keeps the
					// flag true.
					if( i < (itemCount - 1) && rvAdapter.getItemCount() > 0 )
					{
						return false;
					}

					// Only focus an empty widget when there are ui components
					if( rvAdapter.getItemCount() > 0 || uiComponents.size() <= 0 )
					{
						focusOnLoad = false;
					}
				}
			}

			// Each non-null widget resets the flag, so the result reflects only the last non-null
			// widget; an array with only null entries gives false.
			return focusOnLoad;
		}

		return false;
	}

	public static boolean onKeyCommand( List<RvKeyWrapper> handlers, RoomKeyCommand.Command keyCommand, int action )
	{
		if( handlers != null && handlers.size() != 0 )
		{
			for( RvKeyWrapper handler : handlers )
			{
				// Handlers are asked in list order, and the first to return true ends the search.
				if( handler.onRoomKeyCommand( keyCommand.toString(), action ) )
				{
					return true;
				}
			}
		}
		return false;
	}
}
