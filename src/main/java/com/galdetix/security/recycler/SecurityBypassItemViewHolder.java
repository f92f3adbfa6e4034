/*
 * Renders one zone row in the bypass list and lets a click toggle that zone. The constructor finds
 * the row's child views and reads three colors from resources. bind then fills the name, state,
 * message and icon from the zone info and from the ZoneType for its type id. bind also installs a
 * click listener that reads the zone info when the click happens.
 */
package com.galdetix.security.recycler;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.data.ZoneType;

public class SecurityBypassItemViewHolder extends FocusableViewHolder
{
    private static final String TAG = "SecurityBypassItemViewHolder";

    private TextView mName;
    private TextView mMessage;
    private TextView mState;
    private ImageView mIcon;

    private int _blue;
    private int _red;
    private int _grey;

    public SecurityBypassItemViewHolder(Context context, View itemView)
    {
        super(itemView);
        mName = (TextView)itemView.findViewById(R.id.sec_bypass_item_name);
        mName.setEllipsize(TextUtils.TruncateAt.END);

        mMessage = (TextView)itemView.findViewById(R.id.sec_bypass_item_message);
        mMessage.setEllipsize(TextUtils.TruncateAt.END);

        mState = (TextView)itemView.findViewById(R.id.sec_bypass_item_state);

        mIcon = (ImageView)itemView.findViewById(R.id.sec_bypass_item_icon);
        // Colors are resolved here, once per holder, so that bind does not look them up again on
        // every rebind.
        Resources resources = context.getResources();
        _blue = resources.getColor(R.color.sec_bypass_color_blue);
        _red = resources.getColor(R.color.sec_bypass_color_red);
        _grey = resources.getColor(R.color.sec_bypass_color_grey);
    }

    public void bind(final SecurityBypassFocusObject zoneObject, final SecuritySystem system)
    {
        // The listener is replaced on every bind, so a recycled row toggles the zone it now shows.
        // canToggle is checked at click time, not at bind time.
        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SecuritySystem.ZoneInfo zone = zoneObject.getZoneInfo();
                if (zone.canToggle)
                {
                    system.sendToggle(zone.getZoneID());
                }
            }
        });

        SecuritySystem.ZoneInfo zone = zoneObject.getZoneInfo();
        ZoneType type = ZoneType.getInstance(zone.ZoneTypeId);

        // The trailing " | " separates the name from the state text that sits beside it.
        mName.setText(zone.ZoneName + " | ");

        int stateId = type.getStateId(zone.isOpen);
        // A zero id means the type has no text for this state. Setting an empty string stops a
        // recycled row from showing the previous zone's text.
        if (stateId != 0)
        {
            mState.setText(stateId);
        }
        else
        {
            mState.setText("");
        }

        // An open zone gets blue state text and red message text. A closed zone gets grey for
        // both.
        mState.setTextColor(zone.isOpen ? _blue : _grey);

        int messageId = type.getMessageId(true, zone.isOpen, zone.canToggle);
        if (messageId != 0)
        {
            mMessage.setText(messageId);
        }
        else
        {
            mMessage.setText("");
        }

        mMessage.setTextColor(zone.isOpen ? _red : _grey);

        mIcon.setImageDrawable(type.getIcon(itemView.getResources(), zone.isOpen));
        // INVISIBLE keeps the icon's space in the layout, unlike GONE, so rows that cannot toggle
        // stay aligned with those that can.
        mIcon.setVisibility(zone.canToggle ? View.VISIBLE : View.INVISIBLE);
        mIcon.setFocusable(false);
    }

}
