/*
 * Shows each overflow item as the act_ico_more icon with its text blanked, so the strings only set
 * how many items appear.
 */
package com.galdetix.security.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galdetix.security.R;

public class ActionBarOverflowAdapter extends ArrayAdapter<String> {

    public ActionBarOverflowAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base row must contain android.R.id.text1. Text and background are reset on every
        // call, so recycled rows look the same.
        View v = super.getView(position, convertView, parent);
        TextView tv = (TextView) v.findViewById(android.R.id.text1);
        tv.setText("");
        v.setBackground(getContext().getResources().getDrawable(R.drawable.act_ico_more));
        return v;
    }
}
