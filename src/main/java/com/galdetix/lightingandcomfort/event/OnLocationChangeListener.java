/*
 * Callbacks for a changed location id and for a changed room dirty state.
 */
package com.galdetix.lightingandcomfort.event;

public interface OnLocationChangeListener
{
    void onLocationChange(int locationId);
    void onRoomIsDirtyChanged();
}
