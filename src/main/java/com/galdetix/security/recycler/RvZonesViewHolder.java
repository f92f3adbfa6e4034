/*
 * Shows one security zone row with its name, state text, a message and an icon, all looked up
 * through ZoneType by the zone's type ID. The three colors are resolved once in the constructor.
 * The icon is made non-clickable and non-focusable, so row clicks go to onClick. There, a zone
 * that can toggle gets a toggle sent through SecurityPanelActivity's static partition. bind must
 * run before onClick, because onClick reads the object that bind stores.
 */
package com.galdetix.security.recycler;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.activity.SecurityPanelActivity;
import com.galdetix.security.data.ZoneType;

public class RvZonesViewHolder extends FocusableViewHolder
{

    private TextView mName;
    private TextView mState;
    private TextView mInfo;
    public ImageButton mIcon;

    private RvZonesFocusObject mObject;

    private int _blue;
    private int _red;
    private int _grey;

    private Context mContext;

    public RvZonesViewHolder(Context context, View itemView)
    {
        super(itemView);
        mContext = context;
        mName = (TextView) itemView.findViewById(R.id.name);
        mState = (TextView) itemView.findViewById(R.id.state);
        mInfo = (TextView) itemView.findViewById(R.id.info);
        mIcon = (ImageButton) itemView.findViewById(R.id.icon);

        final Resources res = mContext.getResources();

        this._blue = res.getColor(R.color.sec_bypass_color_blue);
        this._red = res.getColor(R.color.sec_bypass_color_red);
        this._grey = res.getColor(R.color.sec_bypass_color_grey);
    }

    public void bind(RvZonesFocusObject obj)
    {
        mObject = obj;
        // This local mInfo shadows the field, so inside bind mInfo is the zone and this.mInfo is
        // the TextView.
        final SecuritySystem.ZoneInfo mInfo = obj.getZone();

        this.mName.setText(mInfo.ZoneName);

        final ZoneType zoneType = ZoneType.getInstance(mInfo.ZoneTypeId);

        // Open zones show blue state text and closed zones grey.
        this.mState.setTextColor(mInfo.isOpen ? this._blue : this._grey);
        final int stateId = zoneType.getStateId(mInfo.isOpen);
        // A resource ID of 0 means the zone type has no string, so the text is cleared instead of
        // keeping a recycled value.
        if(stateId != 0)
            this.mState.setText(stateId);
        else
            this.mState.setText("");
        this.mState.setEllipsize(TextUtils.TruncateAt.END);

        final int toggleId = zoneType.getMessageId(false, mInfo.isOpen, mInfo.canToggle);
        if(toggleId != 0)
            this.mInfo.setText(toggleId);
        else
            this.mInfo.setText("");
        // The message is red for open zones and grey otherwise.
        this.mInfo.setTextColor(mInfo.isOpen ? this._red : this._grey);
        this.mInfo.setEllipsize(TextUtils.TruncateAt.END);

        this.mIcon.setImageDrawable(zoneType.getIcon(mContext.getResources(), mInfo.isOpen));

        this.mIcon.setClickable(false);
        // INVISIBLE keeps the icon's space, so zones that can toggle and zones that cannot stay
        // aligned.
        this.mIcon.setVisibility(mInfo.canToggle ? View.VISIBLE : View.INVISIBLE);
        this.mIcon.setFocusable(false);
    }

    /**
     * Left empty, so zone rows show no loading state.
     */
    @Override
    public void setViewAsLoading()
    {

    }

    @Override
    public void onClick(View v)
    {
        // Runs the base click handling before sending the toggle.
        super.onClick(v);
        SecuritySystem.ZoneInfo zoneInfo = mObject.getZone();
        if(zoneInfo.canToggle)
        {
            SecurityPanelActivity.mPartition.sendToggle(zoneInfo.getZoneID());
        }
    }
}
