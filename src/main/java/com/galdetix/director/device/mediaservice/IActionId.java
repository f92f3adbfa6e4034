/*
 * Contract for objects that supply action ids and a default action, plus the names of the item
 * properties for both.
 */
package com.galdetix.director.device.mediaservice;

public interface IActionId {
    public String[] getActionIds();

    public String getDefaultAction();

    public String getItemActionIdsProperty();

    public String getItemDefaultActionProperty();
}
