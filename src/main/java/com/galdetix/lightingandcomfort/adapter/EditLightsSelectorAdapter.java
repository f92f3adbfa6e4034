/*
 * Shows the EditLightsSelection's location and light entries as one flat checkable list, indenting
 * each entry by its kind. The constructor copies getAllSelectionList into the adapter once. A
 * click toggles the entry at that position in the selection, redraws the list and reports the new
 * selected-light count to an optional listener. Checked state and names are read from the
 * selection by position, so adapter positions must line up with the selection's own indexing.
 */
package com.galdetix.lightingandcomfort.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.galdetix.director.data.Floor;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Room;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.data.EditLightsSelection;

import java.util.HashMap;
import java.util.List;

public class EditLightsSelectorAdapter extends ArrayAdapter<EditLightsSelection.SelectionInfo> {
    /**
     * Left paddings in multiples of 12: floor 24, room 36 (or 24 when decreased), light 48 (or 36
     * when decreased), and 12 for any other entry.
     */
    protected final static int INSET_AMOUNT = 12;
    protected final static int ROOM_INSET = INSET_AMOUNT * 3;
    protected final static int ROOM_DECREASED_INSET = INSET_AMOUNT * 2;
    protected final static int LIGHT_INSET = INSET_AMOUNT * 4;
    protected final static int LIGHT_DECREASED_INSET = INSET_AMOUNT * 3;
    protected final static int FLOOR_INSET = INSET_AMOUNT * 2;

    public EditLightsSelectorAdapter(Context context, EditLightsSelection lightsSelection) {
        super(context, R.layout.fragment_locations_selector);
        mLightsSelection = lightsSelection;
        List<EditLightsSelection.SelectionInfo> allSelectionList = mLightsSelection.getAllSelectionList();

        // Change notifications are off while the entries are added, then one notifyDataSetChanged
        // is sent; a null list leaves the adapter empty.
        clear();
        
        if (allSelectionList != null) {
            setNotifyOnChange(false);
            for (EditLightsSelection.SelectionInfo info : allSelectionList) {
                add(info);
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }
    }

    /**
     * Example: with a Floor at index 1, a room gets 36 and a light gets 48; otherwise they get 24
     * and 36. Any location that is neither a Room nor a Floor gets 12. Item 1 must be a
     * LocationSelectionInfo for the cast to succeed.
     */
    private int getInsetAmount(EditLightsSelection.SelectionInfo info) {
        // the entry at index 1 decides whether floors are shown
        EditLightsSelection.LocationSelectionInfo firstInfo = (EditLightsSelection.LocationSelectionInfo)getItem(1);
        if (info instanceof EditLightsSelection.LightSelectionInfo) { //lights
            if (firstInfo.location instanceof Floor) {
                return LIGHT_INSET;
            }
            return LIGHT_DECREASED_INSET;
        } else { //locations
            Location location = ((EditLightsSelection.LocationSelectionInfo)info).location;
            if (location instanceof Room) {
                if (firstInfo.location instanceof Floor) {
                    return ROOM_INSET;
                }
                return ROOM_DECREASED_INSET;
            } else if (location instanceof Floor) {
                return FLOOR_INSET;
            }
        }
        return INSET_AMOUNT;
    }
    
    private EditLightsSelection mLightsSelection = null;

    private SelectionCountChangedListener mSelectionCountListener;

    public interface SelectionCountChangedListener {
        void selectionCountChanged(int selectionCount);
    }

    /**
     * Reports the current count as soon as a listener is registered so its display starts in step;
     * passing null stops reporting.
     */
    public void SetSelectionCountChangedListener(SelectionCountChangedListener selectionCountListener) {
        mSelectionCountListener = selectionCountListener;
        if (mSelectionCountListener != null) {
            mSelectionCountListener.selectionCountChanged(mLightsSelection.getNumLightsSelected());
        }
    }

    /**
     * Reads the row position that getView stored in the view's tag.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            mLightsSelection.toggleItemSelected(position);

            // update the UI
            notifyDataSetChanged();
            if (mSelectionCountListener != null) {
                mSelectionCountListener.selectionCountChanged(mLightsSelection.getNumLightsSelected());
            }
        }
    };

    public HashMap<Integer, EditLightsSelection.LightSelectionInfo> getLightsSelectionMap() {
        return mLightsSelection.getLightsSelectionMap();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView checkedTextView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            checkedTextView = (CheckedTextView)inflater.inflate(R.layout.list_item_multichoices_selector_drop_down, parent, false);
        } else {
            checkedTextView = (CheckedTextView) convertView;
        }

        EditLightsSelection.SelectionInfo item = getItem(position);
        // The left padding comes from the entry kind, and the right padding is always
        // INSET_AMOUNT.
        checkedTextView.setPadding(getInsetAmount(item), 0, INSET_AMOUNT, 0);
        checkedTextView.setOnClickListener(mItemClickListener);
        checkedTextView.setChecked(mLightsSelection.isItemSelected(position));
        // The tag is reset on every bind so a recycled view points at its new position.
        checkedTextView.setTag(position);

        View v = checkedTextView.findViewById(R.id.location_name);
        TextView locationName = (TextView) v;
        locationName.setText(mLightsSelection.getItemName(position));

        return checkedTextView;
    }

}
