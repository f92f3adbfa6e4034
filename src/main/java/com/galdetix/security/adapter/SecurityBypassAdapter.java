/*
 * Lists security zones for bypassing and keeps the list current by listening to the
 * SecuritySystem. The constructor registers the listener and loads the open zones, and finish()
 * must be called to unregister it. Zone updates arrive through onZoneUpdate and are applied on the
 * UI thread: an unknown zone is inserted by ID, and a known one only triggers a redraw. Tapping a
 * row sends a toggle for that zone when the zone allows it.
 */
package com.galdetix.security.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.data.ZoneType;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

public class SecurityBypassAdapter extends ArrayAdapter<SecuritySystem.ZoneInfo> implements SecuritySystem.ZoneListener
{
	private final static String TAG = "SecurityBypassAdapter";
	
	private final Context _context;
	private final SecuritySystem _securitySystem;
	protected final LayoutInflater _layoutInflater;
	
	/**
	 * Colours resolved once in the constructor and used for the state and message text.
	 */
	private int _blue;
	private int _red;
	private int _grey;
	
	@Inject
	public SecurityBypassAdapter(Context context, SecuritySystem securitySystem)
	{
		super(context, R.layout.bypass_item);
		_context = context;
		_securitySystem = securitySystem;
		_securitySystem.addZoneListener(this);
		// Only the zones open at construction are loaded; any other zone is added only when
		// onZoneUpdate reports it.
		addAll(_securitySystem.getOpenZones());
		_layoutInflater = LayoutInflater.from(context);
		Resources res = context.getResources();
		_blue = res.getColor(R.color.sec_bypass_color_blue);
		_red = res.getColor(R.color.sec_bypass_color_red);
		_grey = res.getColor(R.color.sec_bypass_color_grey);
	}
	
	public void finish()
	{
		_securitySystem.removeZoneListener(this);
	}
	
	/**
	 * Counts entries whose isOpen flag is set. The list can also hold zones that arrived through
	 * onZoneUpdate and are not open.
	 */
	public int getOpenCount()
	{
		int result = 0;
		for (int pos=0; pos<getCount(); pos++) {
			SecuritySystem.ZoneInfo zoneInfo = getItem(pos);
			if (zoneInfo.isOpen)
			{
				result++;
			}
		}
		return result;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		Holder holder;
		if (convertView == null)
		{
			convertView = _layoutInflater.inflate(R.layout.bypass_item, null);
			holder = new Holder();
			convertView.setTag(holder);
			holder.name = (TextView)convertView.findViewById(R.id.sec_bypass_item_name);
			holder.name.setEllipsize(TextUtils.TruncateAt.END);
			holder.message = (TextView)convertView.findViewById(R.id.sec_bypass_item_message);
			holder.message.setEllipsize(TextUtils.TruncateAt.END);
			holder.state = (TextView)convertView.findViewById(R.id.sec_bypass_item_state);
			holder.icon = (ImageView)convertView.findViewById(R.id.sec_bypass_item_icon);
		}
		else
		{
			holder = (Holder)convertView.getTag();
		}
		// Set on every bind so a recycled row toggles the zone it currently shows
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Looks up the item when the row is tapped; zones with canToggle false are
				// ignored.
				SecuritySystem.ZoneInfo zoneInfo = getItem(position);
				if (zoneInfo.canToggle == true) {
					_securitySystem.sendToggle(zoneInfo.getZoneID());
				}
			}
		});
		
		SecuritySystem.ZoneInfo zoneInfo = getItem(position);
		ZoneType zoneType = ZoneType.getInstance(zoneInfo.ZoneTypeId);
		
		holder.name.setText(zoneInfo.ZoneName + " | ");
		
		// A resource ID of 0 means the zone type has no text for this state, so the field is
		// cleared rather than left showing a recycled row's text.
		int stateId = zoneType.getStateId(zoneInfo.isOpen);
		if (stateId != 0) {
			holder.state.setText(stateId);
		}
		else {
			holder.state.setText("");
		}
		holder.state.setTextColor((zoneInfo.isOpen) ? _blue : _grey);

		int messageId = zoneType.getMessageId(true, zoneInfo.isOpen, zoneInfo.canToggle);
		if (messageId != 0){
			holder.message.setText(messageId);
		}
		else {
			holder.message.setText("");
		}
		holder.message.setTextColor((zoneInfo.isOpen) ? _red : _grey);
		holder.icon.setImageDrawable(zoneType.getIcon(parent.getResources(), zoneInfo.isOpen));
		// INVISIBLE keeps the icon's space, so rows line up whether or not the zone can be
		// toggled.
		holder.icon.setVisibility((zoneInfo.canToggle) ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	/**
	 * Shared runnable, so every redraw request posts the same object instead of allocating a new
	 * one.
	 */
	private final Runnable _notifyDataSetChanged = new Runnable() {
		@Override 
		public void run() {
			notifyDataSetChanged();
		}
	};
	
	public void onPause()
	{
	}

	public void onResume()
	{
		((Activity)_context).runOnUiThread(_notifyDataSetChanged);
	}
	
	@Override
	public void onZoneUpdate(final SecuritySystem.ZoneInfo zoneInfo)
	{	
		// getPosition finds the zone by equality in the current list; a negative result means the
		// zone is new.
		if (getPosition(zoneInfo) < 0)
		{
			((Activity)_context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Insert the new zone in order of zone ID
					boolean inserted = false;
					// Keeps ascending ID order when the list is already sorted. With IDs 2, 5 and
					// 9, zone 6 is inserted at position 2, before 9; a zone above all of them,
					// such as 12, falls through to add() at the end.
					for (int pos=0; pos<getCount(); pos++) {
						if (zoneInfo.getZoneID() < getItem(pos).getZoneID()) {
							insert(zoneInfo, pos);
							inserted = true;
							break;
						}
					}
					if (!inserted) {
						add(zoneInfo);
					}
				}
			});
		}
		else
		{
			try {
				((Activity)_context).runOnUiThread(_notifyDataSetChanged);
			}
			catch (Exception e) {
				Ln.e(TAG, e);
			}
		}
	}

	/**
	 * Caches the row's views so a recycled row skips the findViewById lookups.
	 */
	private static class Holder
	{
		private TextView name;
		private TextView message;
		private TextView state;
		private ImageView icon;
	}
}
