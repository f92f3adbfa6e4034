/*
 * Backs an action bar overflow menu. The closed view is a single icon view that is inflated once
 * and returned for every position. Drop-down rows are built per item: room picker items use a
 * checked layout, and the others use the plain drop-down layout. The holder records whether the
 * row root is a CheckedTextView or a LinearLayout, and binding follows that.
 */
package com.galdetix.commonui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdetix.commonui.R;
import com.galdetix.commonui.objects.C4ActionItem;

import java.util.List;

/**
 * Overflow Adapter for action bar overflow menu
 *
 */
public class OverflowAdapter extends ArrayAdapter<C4ActionItem> {
    /**
     * mHolder is reassigned on each getDropDownView call; mView caches the one icon view.
     */
    private ViewHolder  mHolder;
    private View        mView;

    public OverflowAdapter(Context context, List<C4ActionItem> items) {
        super(context, R.layout.com_c4_actionbar_overflow_icon, items);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        C4ActionItem item = getItem(position);
        if (convertView == null) {
            // The layout is chosen only when a row is inflated, so a recycled view keeps the
            // layout type of the item it was first made for.
            if (item.getIsRoomPicker()) {
                convertView = View.inflate(getContext(), R.layout.com_c4_actionbar_dropdown_checked, null);
            } else {
                convertView = View.inflate(getContext(), R.layout.com_c4_actionbar_dropdown, null);
            }
            mHolder = new ViewHolder();
            if (convertView instanceof CheckedTextView) {
                mHolder.ctv = (CheckedTextView) convertView;
            } else if (convertView instanceof LinearLayout) {
                mHolder.ll = (LinearLayout) convertView;
            }
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // A CheckedTextView row only gets text. A LinearLayout row is filled, with text and radio
        // state, only when the current item is a room picker.
        if (mHolder.ctv != null) {
            mHolder.ctv.setText(item.getText());
        } else if (mHolder.ll != null && item.getIsRoomPicker()) {
            RadioButton rb = (RadioButton) mHolder.ll.findViewById(R.id.radioButton);
            TextView tv = (TextView) mHolder.ll.findViewById(R.id.textView);
            tv.setText(item.getText());
            rb.setChecked(item.getIsChecked());
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The same inflated instance is returned for every position, whatever convertView holds.
        if (mView == null) {
            mView = View.inflate(getContext(), R.layout.com_c4_actionbar_overflow_icon, null);
        }
        return mView;
    }

    static class ViewHolder {
        CheckedTextView ctv;
        LinearLayout ll;
    }
}
