/*
 * Row holder for one pool heat mode, with an icon, a title and a checkbox that turns the mode on
 * or off. bind requires a PoolControl and a HeatMode. It sets the views from the mode's current
 * state, then attaches the listener that calls HeatMode.enable when the box changes. On on-screen
 * builds, ENTER or DPAD_CENTER also toggles the box, which goes through the same listener.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.PoolControl;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.util.ArgumentsUtil;

/**
 * This views for the heat modes recycler view
 */

public class PoolHeatModesViewHolder extends LACFocusableViewHolder {

    public PoolHeatModesViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(Object... args) {
        if (!ArgumentsUtil.verifyArgs(args, PoolControl.class, PoolControl.HeatMode.class)) {
            // Unlike most holders here, bad arguments throw instead of being ignored.
            throw new RuntimeException(this.toString() + "Unable to verify arguments");
        }

        final PoolControl poolControl = (PoolControl) args[0];
        final PoolControl.HeatMode heatMode = (PoolControl.HeatMode) args[1];
        ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
        TextView title = (TextView) itemView.findViewById(R.id.title);
        final CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        // Created once per bind, so each listener captures the heat mode of the current binding.
        final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                heatMode.enable(isChecked);
                //Update the checkbox
                checkBox.setChecked(isChecked);
                checkBox.invalidate();
            }
        };

        if (icon != null) {
            icon.setImageResource(R.drawable.cft_app_comfort_ico_heat);
            // The heat icon appears only when the state is exactly ON.
            icon.setVisibility(heatMode.getState() == PoolControl.PoolHeatState.ON ? View.VISIBLE : View.GONE);
        }
        if (title != null) {
            title.setText(poolControl.gettext(heatMode.getName()));
        }
        if (checkBox != null) {
            // The listener is removed before setChecked, so showing the current state on a
            // recycled row does not call enable on the mode.
            checkBox.setOnCheckedChangeListener(null);
            // Any state other than OFF shows as checked.
            checkBox.setChecked(heatMode.getState() != PoolControl.PoolHeatState.OFF);
            checkBox.setTag(heatMode);
            checkBox.setOnCheckedChangeListener(listener);
        }

        if (UiUtils.isOnScreen()) {
            itemView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        if (null != checkBox) {
                            checkBox.setChecked(!checkBox.isChecked());
                        }
                    }
                    // Returns false, so the key event still reaches other handlers.
                    return false;
                }
            });
        }
    }
}
