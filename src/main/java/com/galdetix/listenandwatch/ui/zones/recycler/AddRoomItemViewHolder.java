/*
 * Holds the list row whose single button opens a dialog for adding rooms to a zone. AddRoomToZone
 * is the list item that carries that zone. bind stores the item and the ZoneManager, then attaches
 * the click listener, which reads both only when the button is clicked.
 */
package com.galdetix.listenandwatch.ui.zones.recycler;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.director.audio.Zone;
import com.galdetix.director.audio.ZoneManager;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.zones.dialog.AddRoomsDialogFragment;

public class AddRoomItemViewHolder extends FocusableViewHolder {

    public static class AddRoomToZone {
        Zone mZone;

        public AddRoomToZone(final Zone zone) {
            super();
            mZone = zone;
        }
    }

    private final View.OnClickListener mAddOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            // Requires the button's context to be a FragmentActivity, otherwise the cast throws;
            // the dialog is shown through the platform fragment manager under the tag "dialog".
            AddRoomsDialogFragment.newInstance(mZoneManager, mAddRoomToZone.mZone).show(((FragmentActivity) clickedView.getContext()).getFragmentManager(), "dialog");
        }
    };
    private AddRoomToZone mAddRoomToZone;
    private Button mAddButton;
    private ZoneManager mZoneManager;

    public AddRoomItemViewHolder(View itemView) {
        super(itemView);

        // Focus goes to the add button rather than to the whole row.
        setParentFocusable(false);

        mAddButton = (Button) itemView.findViewById(R.id.add_room);
        addFocusableViews(mAddButton);
    }

    public void bind(Object o, ZoneManager zoneManager) {
        mAddRoomToZone = (AddRoomToZone) o;
        mZoneManager = zoneManager;
        mAddButton.setOnClickListener(mAddOnClickListener);
    }
}
