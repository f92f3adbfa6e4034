package com.galdetix.listenandwatch.ui.mediaservice.recycler;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galdetix.director.device.mediaservice.Item;
import com.galdetix.director.device.mediaservice.Response;
import com.galdetix.director.device.mediaservice.SettingsControlCheckBox;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.MediaServiceActivity;
import com.galdetix.util.BooleanUtil;

/**
 * View holder used to display checkboxes in the settings list.
 */
public class SettingsCheckBoxViewHolder extends SettingsBaseViewHolder {
    /**
     * The tag on the checkbox holds the bound control, which the shared listener reads when the
     * state changes.
     */
    private CheckBox mCheckBox;

    /**
     * Public constructor. This will create a view holder for MSP settings checkbox controls.
     *
     * @param view The View containing the settings checkbox item inflated from XML layout.
     */
    public SettingsCheckBoxViewHolder(View view) {
        super(view);
        mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);

        addFocusableViews(mCheckBox);
    }

    /**
     * Sets the view settings checkbox item's data. The data is acquired from the item and bound to a checkbox
     * control. On initial load if the item is defined as checked then the view settings checkbox item is defined as
     * checked.
     *
     * @param item            Data containing the settings control for the checkbox.
     * @param activity        The media service device activity class which the view holder will be displayed.
     * @param directorCache   The response holding the current settings values, used to set the checkbox state.
     * @param settingsHandler The handler that sends the setting command when the checkbox changes.
     */
    @Override
    public void bind(Item item, MediaServiceActivity activity, Response directorCache, ISettingsViewHolder settingsHandler) {
        super.bind(item, activity, directorCache, settingsHandler);

        // The item's setting control must be a SettingsControlCheckBox, or the cast throws.
        SettingsControlCheckBox checkBox = (SettingsControlCheckBox) item.getSettingControl();

        // The listener is detached while the stored state is set, so a recycled row sends no
        // command that the user did not ask for.
        mCheckBox.setTag(checkBox);
        mCheckBox.setOnCheckedChangeListener(null);
        // The initial state comes from the cached director data under the control's property name.
        mCheckBox.setChecked(BooleanUtil.parseBoolean((String) directorCache.getData().get(checkBox.getPropertyName())));
        mCheckBox.setOnCheckedChangeListener(mCheckBoxStateChangeListener);
    }

    /**
     * CheckBoxes State Change Listener. On State change a command is created that is associated to the property update.
     */
    private final CompoundButton.OnCheckedChangeListener mCheckBoxStateChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            SettingsControlCheckBox checkBox = (SettingsControlCheckBox) compoundButton.getTag();
            // Stores "true" or "false", and that string is sent as the setting value.
            checkBox.setCurrentValue(Boolean.toString(isChecked));
            createCommand(checkBox.getPropertyName(), checkBox.getCurrentValue());
        }
    };
}
