/*
 * Shows one extra's name with a checkbox. The box is checked when this row's adapter position is
 * in the selection list shared with ExtrasBinding, and it can be clicked only in multiple-choice
 * mode.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.dialog.ThermostatExtrasSelectionDialog;
import com.galdetix.util.ArgumentsUtil;

import java.util.ArrayList;

public class ExtrasViewHolder extends LACFocusableViewHolder {
    private final ThermostatExtrasSelectionDialog parent;
    private final ArrayList<Integer> selectedIndex;
    private boolean hasMultipleChoice = false;

    public ExtrasViewHolder(View rootView, ThermostatExtrasSelectionDialog parent, ArrayList<Integer> selectedIndex, boolean hasMultipleChoice) {
        super(rootView);
        this.parent = parent;
        this.selectedIndex = selectedIndex;
        this.hasMultipleChoice = hasMultipleChoice;
    }

    @Override
    public void bind(Object... args) {
        ArgumentsUtil.verifyArgs(args, String.class);

        TextView extrasName = (TextView) itemView.findViewById(R.id.textView_list_item_extras);
        CheckBox extrasCheckbox = (CheckBox) itemView.findViewById(R.id.list_item_extras_check);

        // In single-choice mode the checkbox only shows state; the user cannot toggle it.
        extrasCheckbox.setClickable(hasMultipleChoice);

        // Selection is matched by adapter position, not by name, so the index list must follow the
        // same order as the adapter's items.
        final boolean isChecked = selectedIndex.contains(getAdapterPosition());

        extrasCheckbox.setChecked(isChecked);

        // The one argument is expected to be the extra's display name.
        final String extraName = (String) args[0];
        extrasName.setText(extraName);
    }

}
