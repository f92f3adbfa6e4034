/*
 * A text row for one mode in a dialog's list. A click, or a key that isOSDEnter accepts, passes
 * the row's position to the dialog, and each dialog type handles it in its own way.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.commonui.util.RoomCommandUtils;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.dialog.PoolPumpModesDialogBase;
import com.galdetix.lightingandcomfort.dialog.ThermostatModeDialogBase;
import com.galdetix.util.ArgumentsUtil;

public class ModesViewHolder extends LACFocusableViewHolder
{

    private TextView textView;
    private C4ThemedDialogFragment parent;

    public ModesViewHolder(View view, C4ThemedDialogFragment parent)
    {
        super(view);

        this.parent = parent;
        textView = (TextView) view.findViewById(R.id.textView_list_item);
    }

    @Override
    public void bind(Object... args) {

        ArgumentsUtil.verifyArgs(args, String.class);

        String mode = (String) args[0];

        textView.setText(mode);

        // onSelect reads this tag back as the selected index.
        itemView.setTag(getAdapterPosition());

        itemView.setOnClickListener(null);

        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onSelect(v);
            }
        });

        itemView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (RoomCommandUtils.isOSDEnter(keyCode))
                {
                    onSelect(v);
                }

                // Returning false leaves the key event unconsumed, so other handlers still receive
                // it.
                return false;
            }
        });

    }

    /**
     * A thermostat mode dialog receives the position directly. A pool pump dialog maps it through
     * getModes() to a mode string and sets that; for example, position 1 with modes Auto, Manual
     * sets Manual. Any other dialog type is ignored.
     */
    protected void onSelect(View v) {

        C4ThemedDialogFragment fragment = parent;

        int position = (Integer) v.getTag();

        if(fragment instanceof ThermostatModeDialogBase){

            ((ThermostatModeDialogBase)fragment).onModeSelected(position);
        }
        else if(fragment instanceof PoolPumpModesDialogBase)
        {
            PoolPumpModesDialogBase base = (PoolPumpModesDialogBase) fragment;

            String mode = base.getModes().get(position);
            base.setMode(mode);

        }
    }

}
