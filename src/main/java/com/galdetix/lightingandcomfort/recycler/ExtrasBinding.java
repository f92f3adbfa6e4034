/*
 * Recycler binding for the extras list in ThermostatExtrasSelectionDialog. It inflates
 * list_item_extras rows into ExtrasViewHolder instances and binds each extra name. One selection
 * list is handed to every holder it creates, so changes made through setSelectedIndex show up in
 * each holder on its next bind.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.dialog.ThermostatExtrasSelectionDialog;

import java.util.ArrayList;

public class ExtrasBinding extends DefaultBinding<String, ExtrasViewHolder> {
    static final String TAG = ExtrasBinding.class.getSimpleName();
    /**
     * This same instance is shared with every holder, which is why setSelectedIndex changes it in
     * place instead of replacing it.
     */
    private final ArrayList<Integer> selectedIndex;
    private final ThermostatExtrasSelectionDialog parent;
    private boolean hasMultipleChoice = false;

    public ExtrasBinding(ThermostatExtrasSelectionDialog parent, ArrayList<Integer> selectedIndices, boolean hasMultipleChoice) {
        super(parent.getActivity());
        this.parent = parent;
        selectedIndex = selectedIndices;
        this.hasMultipleChoice = hasMultipleChoice;
    }

    /**
     * A null argument is ignored; otherwise the contents are replaced.
     */
    public void setSelectedIndex(ArrayList<Integer> indexes) {
        if (indexes != null) {
            selectedIndex.clear();
            selectedIndex.addAll(indexes);
        }
    }

    @Override
    public ExtrasViewHolder bindContentViewHolder(ExtrasViewHolder holder, String extra) {
        // A null extra is only logged, so the holder keeps whatever it showed before.
        if (extra == null) {
            Log.e(TAG, "Extra is null!");
        } else {
            holder.bind(extra);
        }
        return holder;
    }

    @Override
    public ExtrasViewHolder createContentViewHolder(ViewGroup parentView, int viewType) {
        View root = inflate(R.layout.list_item_extras, parentView);

        return new ExtrasViewHolder(root, parent, selectedIndex, hasMultipleChoice);
    }

}
