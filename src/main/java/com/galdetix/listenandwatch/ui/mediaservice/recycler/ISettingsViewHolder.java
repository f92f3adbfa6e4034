package com.galdetix.listenandwatch.ui.mediaservice.recycler;

import com.galdetix.director.device.mediaservice.Command;

/**
 * Defines a required method only displayed by view holders that are used in a settings list.
 */
public interface ISettingsViewHolder {
    /**
     * Sends the command. Passes back the property name and value which must be channeled back
     * to through the response to MediaServiceDevice
     * in order to know what the command is about.
     *
     * @param command      The command to be sent to the remote.
     * @param propertyName The property name which is defined by the remote and will be passed back
     *                     with the command responsible for sending the setting.
     * @param value        The value associated with the property name which also will be passed
     *                     back as the handler for the command.
     */
    void sendSetting(Command command, String propertyName, String value);
}
