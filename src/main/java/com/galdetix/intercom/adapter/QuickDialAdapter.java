/*
 * Feeds a quick-dial list from an ordered map of items, showing each entry as a status icon, a
 * device title, an optional room title and, in edit mode, group action icons. Positions map to
 * items through a key array taken from the map in insertion order, so the map and that array are
 * replaced together in setQuickDialMap. getView recycles rows through a holder, resets the per-row
 * visual state, then hands text and colour to setQuickDialView and the icon to setIconStatus,
 * which asks evaluateDevice for device icons. toggleEditMode flips a flag that getView reads and
 * forces a redraw.
 */
package com.galdetix.intercom.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.director.device.IntercomAgent;
import com.galdetix.director.device.IntercomDevice;
import com.galdetix.director.device.IntercomDevice.IntercomState;
import com.galdetix.intercom.R;
import com.galdetix.intercom.fragment.QuickDial.QuickDialItem;
import com.galdetix.intercom.fragment.QuickDial.QuickDialType;
import com.galdetix.intercom.view.GroupActionIcons;
import com.galdetix.intercom.view.GroupActionIcons.GroupEditIconListener;

import java.util.LinkedHashMap;

public class QuickDialAdapter extends BaseAdapter {
    private boolean isEditMode = false;
    private LinkedHashMap<String, QuickDialItem> mQuickDialMap;
    private Context mContext;
    /**
     * Key snapshot in insertion order, where position n is served by the item under mKeys[n]; pass
     * any changed map through setQuickDialMap so the snapshot and getCount stay in step.
     */
    private String[] mKeys;

    /**
     * getView only shows group action icons while this listener is non-null.
     */
    private GroupEditIconListener mGroupEditIconClickListener;

    private static final int ROOM = 0;
    private static final int DEVICE = 1;

    public QuickDialAdapter(Context context, LinkedHashMap<String, QuickDialItem> quickDialMap, IntercomAgent agent) {
        mQuickDialMap = quickDialMap;
        // Sized from the map so toArray fills the given array directly.
        mKeys = mQuickDialMap.keySet().toArray(new String[quickDialMap.size()]);
        mContext = context;
    }

    /**
     * Picks the device icon by a fixed priority of modes: DND first, then monitor, then mobile
     * user, then video, and audio otherwise. Within a mode, offline wins over busy, and busy
     * covers both BUSY and MAX_CALLS. For example, an online device that is in DND and monitor
     * mode with state MAX_CALLS gets gly_nav_dnd_busy.
     */
    private Drawable evaluateDevice(QuickDialItem item) {
        boolean mIsActive = false;
        boolean mIsFinished = false;
        IntercomDevice device = item.getIntercom();

        if (device.getIntercomState() == IntercomState.BUSY) {
            mIsActive = true;
        }
        if (device.getIntercomState() == IntercomState.MAX_CALLS) {
            mIsFinished = true;
        }
        //check dnd and monitor first
        if (device.getInDnd()) {
            if (!device.isOnline()) {
                return mContext.getResources().getDrawable(R.drawable.gly_nav_dnd_offline);
            } else if (mIsFinished || mIsActive) {
                return mContext.getResources().getDrawable(R.drawable.gly_nav_dnd_busy);
            } else {
                return mContext.getResources().getDrawable(R.drawable.gly_nav_dnd_idle);
            }
        } else if (device.getMonitorMode()) {
            if (!device.isOnline()) {
                return mContext.getResources().getDrawable(R.drawable.gly_nav_monitor_offline);
            } else if (mIsFinished || mIsActive) {
                return mContext.getResources().getDrawable(R.drawable.gly_nav_monitor_busy);
            } else {
                return mContext.getResources().getDrawable(R.drawable.gly_nav_monitor_idle);
            }
        } else if (device.getIsMobileUser()) {
            if (!device.isOnline()) {
                return mContext.getResources().getDrawable(R.drawable.gly_nav_mobile_offline);
            } else if (mIsFinished || mIsActive) {
                return mContext.getResources().getDrawable(R.drawable.gly_nav_mobile_busy);
            } else {
                return mContext.getResources().getDrawable(R.drawable.gly_nav_mobile_idle);
            }
        }

        else if (device.getHasCamera() && device.getCameraEnabled() || device.getUseAlternateCamera()) {
            if (!device.isOnline()) {
                return mContext.getResources().getDrawable(R.drawable.gly_nav_video_offline);
            } else if (mIsFinished || mIsActive) {
                return mContext.getResources().getDrawable(R.drawable.gly_nav_video_busy);
            } else {
                return mContext.getResources().getDrawable(R.drawable.gly_nav_video_idle);
            }
        } else {
            if (!device.isOnline()) {
                return mContext.getResources().getDrawable(R.drawable.gly_nav_audio_offline);
            } else if (mIsFinished || mIsActive) {
                return mContext.getResources().getDrawable(R.drawable.gly_nav_audio_busy);
            } else {
                return mContext.getResources().getDrawable(R.drawable.gly_nav_audio_idle);
            }
        }
    }

    /**
     * Display names may hold a backtick-separated room and device part, and underscores become
     * spaces. "Kitchen`Main_Panel" gives "Kitchen" for index 0 and "Main Panel" for index 1.
     * "Kitchen`" splits to one piece because trailing empty strings are dropped, so both indexes
     * give "Kitchen". A name with no backtick comes back whole for either index.
     */
    private String extractTitle(String input, int index) {
        if (input.contains("`")) {
            String[] splitInput = input.split("`");
            if (splitInput.length > 1)
                return splitInput[index].replace("_", " ");
            else
                return splitInput[0].replace("_", " ");
        } else {
            return input.replace("_", " ");
        }
    }

    /**
     * Custom and group items share one idle icon; only device items get a state-dependent icon.
     */
    private void setIconStatus(QuickDialViewHolder holder, QuickDialItem quickDialItem) {
        switch (quickDialItem.getType()) {
            case CUSTOM:
            case GROUP:
                holder.statusIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.gly_nav_mp_idle));
                break;
            case DEVICE:
                holder.statusIcon.setImageDrawable(evaluateDevice(quickDialItem));
                break;
            default:
                break;
        }
    }

    /**
     * Each property is reset before it is conditionally changed, because the holder may come from
     * a recycled row that was grayed out or showed a room title.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setQuickDialView(QuickDialViewHolder holder, QuickDialItem quickDialItem) {
        String devicePortion = extractTitle(quickDialItem.getDisplayName(), 1);
        holder.deviceTitle.setText(devicePortion);
        //default visibility is supress unless we have something to show
        holder.roomTitle.setVisibility(View.GONE);
        // Restores the colours captured when the row was first inflated, undoing any gray left
        // from this row's previous use.
        holder.roomTitle.setTextColor(holder.roomTitleColors);
        holder.deviceTitle.setTextColor(holder.deviceTitleColors);
        setIconStatus(holder, quickDialItem);
        if (quickDialItem.getType() == QuickDialType.DEVICE) {
            IntercomDevice device = quickDialItem.getIntercom();
            // Offline devices show both titles in gray; online ones keep the restored default
            // colours.
            if (!device.isOnline()) {
                holder.roomTitle.setTextColor(Color.GRAY);
                holder.deviceTitle.setTextColor(Color.GRAY);
            }

            //check if its an external member, if it is will not have a roomname
            if (!device.getIsExternal()) {
                // Index 0 is the room part, while the device title above used index 1.
                String roomPortion = extractTitle(quickDialItem.getDisplayName(), 0);
                roomPortion = roomPortion != null ? roomPortion : "";
                holder.roomTitle.setText(roomPortion);
                holder.roomTitle.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public int getCount() {
        return mQuickDialMap.size();
    }

    @Override
    public Object getItem(int position) {
        // Resolves the position through the key array, so the list order follows the map's
        // insertion order.
        return mQuickDialMap.get(mKeys[position]);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuickDialViewHolder quickDialViewHolder = null;
        // The item is fetched before binding so the edit-mode test below can use its type and
        // name.
        QuickDialItem quickDialItem = mQuickDialMap.get(mKeys[position]);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.quick_dial_row_item, parent, false);
            quickDialViewHolder = new QuickDialViewHolder(convertView);
            convertView.setTag(quickDialViewHolder);
        } else {
            quickDialViewHolder = (QuickDialViewHolder) convertView.getTag();
        }

        // disable or enable group actions icons
        if (isEditMode && quickDialItem.getType() == QuickDialType.GROUP
                && !quickDialItem.getDisplayName().equals(mContext.getResources().getString(R.string.int_all))) {
            // show group actions only for groups other than ALL
            if (mGroupEditIconClickListener != null) {
                quickDialViewHolder.groupActionIcons.setVisibility(View.VISIBLE);
                quickDialViewHolder.groupActionIcons.show(quickDialItem.getIntercomGroup(), mGroupEditIconClickListener);
            }
        } else {
            // hide group actions icons
            quickDialViewHolder.groupActionIcons.setVisibility(View.GONE);
            // Hidden by visibility and by hide(), since a recycled row may have shown icons for
            // another group.
            quickDialViewHolder.groupActionIcons.hide();
        }
        setQuickDialView(quickDialViewHolder, quickDialItem);
        return convertView;
    }

    /**
     * @return the isEditMode
     */
    public boolean toggleEditMode() {
        // notifyDataSetChanged makes the list call getView again for visible rows, so the icons
        // follow the new mode at once; the new mode is returned.
        isEditMode = !isEditMode;
        notifyDataSetChanged();
        return isEditMode;
    }

    /**
     * Caches views per row, and reads the default ColorStateLists from the freshly inflated titles
     * so they can be restored later.
     */
    private class QuickDialViewHolder {
        public GroupActionIcons groupActionIcons;
        public ImageView statusIcon;
        public TextView deviceTitle, roomTitle;
        public ColorStateList deviceTitleColors, roomTitleColors;

        public QuickDialViewHolder(View view) {
            deviceTitle = (TextView) view.findViewById(R.id.tvIntercomDeviceTitle);
            roomTitle = (TextView) view.findViewById(R.id.tvIntercomRoomTitle);
            deviceTitleColors = deviceTitle.getTextColors();
            roomTitleColors = roomTitle.getTextColors();
            statusIcon = (ImageView) view.findViewById(R.id.ivModeStatusIcon);
            groupActionIcons = (GroupActionIcons) view.findViewById(R.id.groupActionItems);
        }
    }

    public void setGroupEditIconClickListener(GroupEditIconListener listener) {
        this.mGroupEditIconClickListener = listener;
    }

    /**
     * @param quickDialMap the quickDialMap to set
     */
    public void setQuickDialMap(LinkedHashMap<String, QuickDialItem> quickDialMap) {
        // Takes the new map and rebuilds the key snapshot; the list redraws only once
        // notifyDataSetChanged is called.
        this.mQuickDialMap = quickDialMap;
        mKeys = mQuickDialMap.keySet().toArray(new String[quickDialMap.size()]);
    }

}
