/*
 * Shows the EditLocationsSelection's locations as a checkable list, using the base adapter's
 * per-location indent and name. A click toggles the location by id, redraws the list and reports
 * the number of selected rooms to an optional listener. Because selection is keyed by location id
 * rather than by position, checked state follows the location wherever its row appears.
 */
package com.galdetix.lightingandcomfort.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.galdetix.commonui.adapter.FairlySimpleLocationsAdapter;
import com.galdetix.director.data.Location;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.data.EditLocationsSelection;

public class EditLocationsSelectorAdapter extends FairlySimpleLocationsAdapter {

    private EditLocationsSelection mLocationsSelection = null;

    private SelectionCountChangedListener mSelectionCountListener;

    public interface SelectionCountChangedListener {
        void selectionCountChanged(int selectionCount);
    }

    /**
     * Reports the current room count as soon as a listener is registered; passing null stops
     * reporting.
     */
    public void SetSelectionCountChangedListener(SelectionCountChangedListener selectionCountListener) {
        mSelectionCountListener = selectionCountListener;
        if (mSelectionCountListener != null) {
            mSelectionCountListener.selectionCountChanged(mLocationsSelection.getNumRoomsSelected());
        }
    }

    public EditLocationsSelectorAdapter(Context context, EditLocationsSelection locationsSelection) {
        super(context, R.id.select_list);
        mLocationsSelection = locationsSelection;
        // The list content comes from the selection's getLocations at construction time.
        setLocations(mLocationsSelection.getLocations());
    }

    public int getNumRoomsSelected() {
        return mLocationsSelection.getNumRoomsSelected();
    }

    private View.OnClickListener mLocationItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The holder set in getView carries the location currently bound to this view.
            ViewHolder holder = (ViewHolder) v.getTag();
            mLocationsSelection.toggleLocationSelected(holder.location.getId());

            // update the UI
            notifyDataSetChanged();
            if (mSelectionCountListener != null) {
                mSelectionCountListener.selectionCountChanged(mLocationsSelection.getNumRoomsSelected());
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView checkedTextView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            checkedTextView = (CheckedTextView) inflater.inflate(R.layout.list_item_multichoices_selector_drop_down, parent, false);
        } else {
            checkedTextView = (CheckedTextView) convertView;
        }

        Location location = getItem(position);
        checkedTextView.setPadding(getLocationInsetAmount(location), 0, INSET_AMOUNT, 0);
        checkedTextView.setOnClickListener(mLocationItemClickListener);
        checkedTextView.setChecked(mLocationsSelection.isLocationSelected(location.getId()));

        // A holder is created once per view and then reused. Its location is updated on every bind
        // so a click on a recycled view toggles the location now shown there.
        ViewHolder holder = (ViewHolder) checkedTextView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.nameTextView = checkedTextView;
            checkedTextView.setTag(holder);
        }
        holder.location = location;
        holder.nameTextView.setText(getLocationName(getContext(), location));
        return checkedTextView;
    }
}
