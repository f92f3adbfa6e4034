/*
 * Contract through which fragments subscribe to, and unsubscribe from, the hosting screen's
 * selected-location changes.
 */
package com.galdetix.lightingandcomfort.activity;

import com.galdetix.lightingandcomfort.event.OnLocationChangeListener;

public abstract interface LocationChangeWatcher
{
    public abstract void addOnLocationChangeListener(OnLocationChangeListener listener);
    public abstract void removeOnLocationChangeListener(OnLocationChangeListener listener);
}
