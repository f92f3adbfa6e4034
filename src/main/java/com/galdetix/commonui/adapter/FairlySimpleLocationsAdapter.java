/*
 * Lists Location objects for a location selector. The closed view shows only the name, while
 * drop-down rows are indented by location type and colored by whether the selection determiner
 * reports the location as chosen. A Building is shown with the "all rooms" string instead of its
 * name. setLocations replaces the contents and sends a single change notification.
 */
package com.galdetix.commonui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galdetix.commonui.R;
import com.galdetix.commonui.component.LocationsSelectorBuilder;
import com.galdetix.director.data.Building;
import com.galdetix.director.data.Floor;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Room;

import java.util.List;

public class FairlySimpleLocationsAdapter extends ArrayAdapter<Location> implements LocationsSelectorBuilder.LocationsAdapter {
	/**
	 * These insets are static and shared by all instances, and each constructor overwrites them
	 * from a dimension resource. For example, if that dimension is 16 px, floors get 32 and rooms
	 * get 48.
	 */
	protected static int INSET_AMOUNT = 12;
	
	protected static int FLOOR_INSET = 2 * INSET_AMOUNT;
	protected static int ROOM_INSET = 3 * INSET_AMOUNT;
	
	private LocationsSelectorBuilder.IsLocationSelectedDeterminer mIsLocationSelected;
	
	public static class ViewHolder {
		public Location location;
		public TextView nameTextView;
	}
	
	/**
	 * Floors and rooms get deeper indents, and any other location, a Building for instance, gets
	 * the base inset.
	 */
	protected static int getLocationInsetAmount(Location l) {
		if(l instanceof Floor) {
			return FLOOR_INSET;
		} else if (l instanceof Room) {
			return ROOM_INSET;
		} else {
			return INSET_AMOUNT;
		}
	}
	
	protected static String getLocationName(Context ctx, Location l) {
		if(l instanceof Building) {
			return ctx.getString(R.string.com_all_rooms);
		} 
		
		return l.getName();
	}
	
	public FairlySimpleLocationsAdapter(Context ctx) {
		this(ctx, android.R.layout.simple_list_item_1);
	}
	
	public FairlySimpleLocationsAdapter(Context ctx, int resourceId) {
		super(ctx, resourceId);
		// getDimension returns pixels as a float, and the cast truncates it, so 16.5 becomes 16.
		float density = ctx.getResources().getDimension(R.dimen.c4_default_content_padding);
		INSET_AMOUNT =  (int) density;
		FLOOR_INSET = 2 * INSET_AMOUNT;
		ROOM_INSET = 3 * INSET_AMOUNT;
	}
	
	
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) getView(position, convertView, R.layout.list_item_location_selector_drop_down, parent);
		
		Location location = getItem(position);
		// The left padding depends on the location type, while the right padding is always the
		// base inset.
		tv.setPadding(getLocationInsetAmount(location), 0, INSET_AMOUNT, 0);
		
		int colorRes = R.color.common_white;
		
		// Without a determiner, every row stays white.
		if(mIsLocationSelected != null) {
			colorRes = mIsLocationSelected.isLocationSelected(location) ? R.color.common_link_text_dark : R.color.common_white;
		}
		
		tv.setTextColor(getContext().getResources().getColor(colorRes));
		
		return tv;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, R.layout.list_item_location_selector, parent);
	}

	protected View getView(int position, View convertView, int resource, ViewGroup parent) {
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(resource, parent, false);
		}
		
		Location location = getItem(position);
		
		// The holder assumes the layout root itself is a TextView, because the cast below uses
		// convertView directly.
		FairlySimpleLocationsAdapter.ViewHolder holder = (ViewHolder) convertView.getTag();
		
		if(holder == null) {
			holder = new ViewHolder();
			holder.nameTextView = (TextView) convertView;
			convertView.setTag(holder);
		}
		
		holder.location = location;
		holder.nameTextView.setText(getLocationName(getContext(), location));
		return convertView;
	}

	@Override
	public void setIsLocationSelectedDeterminer(LocationsSelectorBuilder.IsLocationSelectedDeterminer determinerFunction) {
		mIsLocationSelected = determinerFunction;
	}

	@Override
	public void setLocations(final List<Location> locationList) {
		clear();
		if(locationList != null) {
			// Automatic notification is switched off during the loop so that each add does not
			// refresh the list; one notification follows at the end. With a null list, clear()
			// alone runs and the adapter ends up empty.
			setNotifyOnChange(false);
			for(Location l : locationList) {
				add(l);
			}

			setNotifyOnChange(true);
			notifyDataSetChanged();
		}
	}
}
