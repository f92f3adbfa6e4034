/*
 * Shows a flat list of locations in which rooms and buildings are selectable rows and every other
 * location type is a disabled header that the pinned-section list pins. getItemViewType decides
 * which rows are headers, and getView, isEnabled and pinning all rely on it, so they agree.
 * updateSelectedItem finds the row to check and asks the owning list to check it and scroll to it,
 * so items should already be added when it is called.
 */
package com.galdetix.commonui.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galdetix.commonui.R;
import com.galdetix.commonui.component.PinnedSectionListView;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Control4Director;
import com.galdetix.director.data.Building;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Room;

public class RoomSelectorAdapter extends ArrayAdapter<Location> implements PinnedSectionListView.PinnedSectionListAdapter
{
    /**
     * The list passed in is queried for the selected position and later checked and scrolled.
     * selectedRoom may be null, and the default-room values only matter when isDefaultRoomMode is
     * true.
     */
    public RoomSelectorAdapter(Context context, Room selectedRoom, PinnedSectionListView pinnedSectionListView,
                               boolean isDefaultRoomMode, int defaultRoomId)
    {
        super(context, R.layout.com_room_item);
        this.mCurrentRoom = selectedRoom;
        mPinnedSectionListView = pinnedSectionListView;
        mIsDefaultRoomMode = isDefaultRoomMode;
        mDefaultRoomId = defaultRoomId;
    }

    @Override
    public int getViewTypeCount()
    {
        // Two layouts mean a recycled convertView always matches the type of its position, so the
        // tag cast in each row builder finds its own holder class.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        Location loc = this.getItem(position);

        // Rooms and buildings give type 0, and any other Location, including null, gives type 1
        // and is drawn as a header.
        if (loc instanceof Room || loc instanceof Building)
        {
            return TYPE_BUILDING_OR_ROOM;
        }
        else
        {
            return TYPE_SITE_OR_FLOOR;
        }
    }

    private View getContentView(View convertView, ViewGroup parent, int position, Location loc)
    {
        View rowView;
        final ContentViewHolder holder;
        if (convertView == null)
        {
            rowView = (ViewGroup)LayoutInflater.from(getContext())
                    .inflate(R.layout.com_room_item, parent, false);

            holder = new ContentViewHolder();
            holder.txt = (TextView)rowView.findViewById(R.id.item_text);

            rowView.setTag(holder);
        }
        else
        {
            rowView = convertView;
            holder = (ContentViewHolder)convertView.getTag();
        }

        if (position == mPinnedSectionListView.getSelectedItemPosition())
        {
            rowView.setSelected(true);
        }

        holder.txt.setText(loc.getName());

        return rowView;
    }

    private View getHeaderView(View convertView, ViewGroup parent, Location loc)
    {
        View rowView;
        final HeaderViewHolder holder;
        if (convertView == null)
        {
            rowView = (ViewGroup)LayoutInflater.from(getContext())
                    .inflate(R.layout.com_room_item_header, parent, false);

            holder = new HeaderViewHolder();
            holder.txt = (TextView)rowView.findViewById(R.id.item_text);

            rowView.setTag(holder);
        }
        else
        {
            rowView = convertView;
            holder = (HeaderViewHolder)convertView.getTag();
        }

        // A null location keeps whatever text the inflated or recycled header already shows.
        if (loc != null)
        {
            holder.txt.setText(loc.getName());
        }


        return rowView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Location loc = this.getItem(position);
        int type = getItemViewType(position);
        View view;

        if (type == TYPE_BUILDING_OR_ROOM)
        {
            view = getContentView(convertView, parent, position, loc);
        }
        else
        {
            view = getHeaderView(convertView, parent, loc);
        }
        return view;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setSelectedRoomPosition(final int position)
    {
        // Scrolls so the row lands 100 pixels below the top edge of the list rather than flush
        // with it.
        mPinnedSectionListView.setSelectionFromTop(position, 100);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Headers are disabled, so only rooms and buildings can be chosen.
        return getItemViewType(position) == TYPE_BUILDING_OR_ROOM;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType)
    {
        // The literal 1 equals TYPE_SITE_OR_FLOOR, so header rows are the pinned ones.
        return viewType == 1;
    }

    public void updateSelectedItem()
    {
        int selected = -1;

        if (mIsDefaultRoomMode)
        {
            int selRoomId = mDefaultRoomId;
            int count = getCount();

            // Compares every item's id with the default id, headers included, and the first match
            // wins. With the default id on the item at position 3, selected becomes 3.
            for (int i = 0; i < count; i++)
            {
                if (getItem(i).getId() == selRoomId)
                {
                    selected = i;
                    break;
                }
            }
        }
        else if (mCurrentRoom != null)
        {
            // getPosition returns -1 when the room is not in the list, which sends the list back
            // to row 0 below.
            selected = getPosition(mCurrentRoom);
        }

        if (selected != -1)
        {
            mPinnedSectionListView.setItemChecked(selected, true);

            if (UiUtils.isOnScreen() || UiUtils.hasLollipop())
            {
                setSelectedRoomPosition(selected);
            }
        }
        else
        {
            mPinnedSectionListView.setSelection(0);
        }
    }

    private static final int TYPE_BUILDING_OR_ROOM = 0;
    private static final int TYPE_SITE_OR_FLOOR = 1;

    private Room mCurrentRoom;
    private PinnedSectionListView mPinnedSectionListView;
    private boolean mIsDefaultRoomMode = false;
    private int mDefaultRoomId = Control4Director.DEFAULT_ROOM_LAST_VISITED_ID;

    /**
     * Holders cache the row's text view in the view tag, so rebinding a recycled row skips
     * findViewById.
     */
    static class ContentViewHolder
    {
        TextView txt;
    }

    static class HeaderViewHolder
    {
        TextView txt;
    }
}
