/*
 * Supplies the checkable rows for a multi-choice device list, labelling each intercom device with
 * its room name and device name joined by one space. Rows are recycled through a holder stored in
 * each view's tag, so the label view is looked up only once per inflated row.
 */
package com.galdetix.intercom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.galdetix.director.device.IntercomDevice;
import com.galdetix.intercom.R;

import java.util.List;

public class IntercomAdapter extends ArrayAdapter<IntercomDevice> {

    private Context mContext;

    public IntercomAdapter(Context context, List<IntercomDevice> objects) {
        super(context, R.layout.quick_dial_layout, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IntercomGroupViewHolder intercomGroupViewHolder = null;
        // A null convertView means a fresh row, so inflate it, find the CheckedTextView once and
        // keep it in the tag; a recycled row reuses that holder.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.row_item_selectable, parent, false);
            intercomGroupViewHolder = new IntercomGroupViewHolder();
            intercomGroupViewHolder.title = (CheckedTextView) convertView.findViewById(R.id.tvCheckedName);
            convertView.setTag(intercomGroupViewHolder);
        } else {
            intercomGroupViewHolder = (IntercomGroupViewHolder) convertView.getTag();
        }

        IntercomDevice intercomDevice = getItem(position);
        // For room "Kitchen" and device "Panel" the row reads "Kitchen Panel"; this method never
        // changes the checked state.
        String displayName = intercomDevice.getRoomName() + " " + intercomDevice.getDeviceName();
        intercomGroupViewHolder.title.setText(displayName);

        return convertView;
    }

    public class IntercomGroupViewHolder {
        public CheckedTextView title;
    }
}
