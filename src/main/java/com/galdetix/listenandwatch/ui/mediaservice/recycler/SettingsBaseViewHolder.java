package com.galdetix.listenandwatch.ui.mediaservice.recycler;

import android.view.View;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.director.device.mediaservice.Command;
import com.galdetix.director.device.mediaservice.CommandParam;
import com.galdetix.director.device.mediaservice.Item;
import com.galdetix.director.device.mediaservice.Response;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.MediaServiceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of FocusableViewHolder that is to be extended by the different types of settings views.
 */
public class SettingsBaseViewHolder extends FocusableViewHolder {
    /**
     * Set by bind. createCommand must not run before the first bind.
     */
    protected ISettingsViewHolder mSettingsHolder;
    protected TextView mLabel;

    /**
     * Standard type view holder used for the settings list.
     *
     * @param view The View containing the settings item inflated from XML layout.
     */
    public SettingsBaseViewHolder(View view) {
        super(view);
        // Focus goes to the child controls that subclasses register, not to the row itself.
        setParentFocusable(false);
        mLabel = (TextView) view.findViewById(R.id.label);
    }

    /**
     * Sets data to the view holder settings. Any data or call logic that is meant to be the same for all
     * setting controls is performed within this method.
     *
     * @param item            Data containing a pre-defined list of results for a settings view.
     * @param activity        The media service device activity class which the view holder will be displayed.
     * @param directorCache   The response holding the current settings data.
     * @param settingsHandler The handler that sends the setting commands.
     */
    public void bind(Item item, MediaServiceActivity activity, Response directorCache, ISettingsViewHolder settingsHandler) {
        // The layout must contain a label view, because it is used without a null check.
        mLabel.setText(activity.getMediaServiceDevice().localizeText(item.getLabel()));
        mSettingsHolder = settingsHandler;
    }

    /**
     * This creates a command to set various settings, preferences, or properties on the director. The property name
     * is the key associated to the set return value which is also the currently selected value based on the value
     * parameter.
     *
     * @param propertyName The property that is being set on the director.
     * @param value        The currently set value or that which is to be changed also used to indicate which item is
     *                     selected
     */
    protected void createCommand(String propertyName, String value) {
        // The command carries only parameter names. The actual property name and value travel
        // separately through sendSetting, which passes them back with the response.
        CommandParam propertyNameParam = new CommandParam("PropertyName", "FIRST_SELECTED", "PropertyName");
        CommandParam valueParam = new CommandParam("Value", "FIRST_SELECTED", "Value");
        List<CommandParam> commandParams = new ArrayList<>();
        commandParams.add(propertyNameParam);
        commandParams.add(valueParam);

        Command command = new Command("SettingChanged", "PROTOCOL", commandParams);

        // The value is a string, for example "true" or "false" from a checkbox.
        mSettingsHolder.sendSetting(command, propertyName, value);
    }
}
