/*
 * Maps the mixed items of the zones list to view holders. A Zone, a Room and an AddRoomToZone item
 * each get their own view type and holder class. Creating a holder inflates the layout for its
 * type. Binding hands each holder what it needs: the preferences for zone and room rows, and the
 * ZoneManager for the add-room row.
 */
package com.galdetix.listenandwatch.ui.zones.recycler;

import android.content.Context;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.director.audio.Zone;
import com.galdetix.director.audio.ZoneManager;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;
import com.galdetix.service.PreferenceService;

public class ZonesViewBinding extends DefaultBinding<Object, FocusableViewHolder> {
    private static final String TAG = "ZonesViewBinding";

    private static final int VIEW_TYPE_ZONE = 2;
    private static final int VIEW_TYPE_ROOM = 3;
    private static final int VIEW_TYPE_ADD = 4;

    private PreferenceService mPreferences;
    private ZoneManager mZoneManager;

    public ZonesViewBinding(Context context, PreferenceService preferences, ZoneManager zoneManager) {
        super(context);
        mPreferences = preferences;
        mZoneManager = zoneManager;
    }

    @Override
    public int getItemViewTypeFor(Object o) {
        // Checks go by runtime class; any other object yields -1, for which
        // createContentViewHolder returns a null holder.
        if (o instanceof Zone) {
            return VIEW_TYPE_ZONE;
        } else if (o instanceof Room) {
            return VIEW_TYPE_ROOM;
        } else if (o instanceof AddRoomItemViewHolder.AddRoomToZone) {
            return VIEW_TYPE_ADD;
        } else {
            return -1;
        }
    }

    @Override
    public FocusableViewHolder bindContentViewHolder(FocusableViewHolder holder, Object o) {
        // ZoneItemViewHolder and RoomItemViewHolder both extend BaseItemViewHolder, so this one
        // cast reaches their overridden bind. Holders of any other class are returned without
        // being bound.
        if (holder instanceof BaseItemViewHolder) {
            ((BaseItemViewHolder) holder).bind(o, mPreferences);
        } else if (holder instanceof AddRoomItemViewHolder) {
            ((AddRoomItemViewHolder) holder).bind(o, mZoneManager);
        }

        return holder;
    }

    @Override
    public FocusableViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        FocusableViewHolder vh;

        switch (viewType) {
            case VIEW_TYPE_ZONE:
                // Zone rows and room rows share one layout; only the holder class differs.
                vh = new ZoneItemViewHolder(inflate(R.layout.law_zones_list_item, parent));
                break;
            case VIEW_TYPE_ROOM:
                vh = new RoomItemViewHolder(inflate(R.layout.law_zones_list_item, parent));
                break;
            case VIEW_TYPE_ADD:
                vh = new AddRoomItemViewHolder(inflate(R.layout.law_zones_add_room_list_item, parent));
                break;
            default:
                vh = null;
        }
        return vh;
    }
}
