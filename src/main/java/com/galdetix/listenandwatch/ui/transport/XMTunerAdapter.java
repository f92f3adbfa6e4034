/*
 * Renders XM channels and categories as list rows showing a name and a number, reusing recycled
 * rows through a view holder kept in each row's tag. TunerSearchDialog builds a new adapter each
 * time it loads a list, passing the items and the Type being shown.
 */
package com.galdetix.listenandwatch.ui.transport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galdetix.director.device.XMTuner.XMCategory;
import com.galdetix.director.device.XMTuner.XMChannel;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.transport.TunerSearchDialog.Type;

import java.util.List;

public class XMTunerAdapter extends ArrayAdapter {
	  
	private LayoutInflater mInflater;
	private Type mType = Type.ALL_STATIONS;
	
	class ViewHolder {
		TextView name;
		TextView channel;
	}

	public XMTunerAdapter(Context context, int resource, List<?> objects, Type type) 
	{
		super(context, resource, objects);
		mType = type;
		mInflater = LayoutInflater.from(context);
    }
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Only fresh rows are inflated and given a holder; recycled rows already carry one in
		// their tag, so the lookup below serves both cases.
		if (convertView == null){
			convertView = mInflater.inflate(R.layout.item_xm_tuner, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.station_name);
			holder.channel = (TextView) convertView.findViewById(R.id.station_channel);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		Object object = getItem(position);
		
		if (object instanceof XMChannel) {
			XMChannel channel = (XMChannel)object;
			holder.name.setText(channel.name);
			holder.channel.setText(channel.number);
		}
		else if (object instanceof XMCategory) {
			XMCategory category = (XMCategory)object;
			holder.name.setText(category.name);
			// Category numbers appear only when the Type is CAT_STATIONS; the dialog builds its
			// category list with CATEGORIES, so those rows show an empty number.
			holder.channel.setText((mType == Type.CAT_STATIONS) ? category.number : "");
		}

		return convertView;
	}
}
