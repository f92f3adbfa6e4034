/*
 * Goodnight scene settings: the shared wake-up/goodnight controls plus a goodnight duration in
 * minutes.
 */
package com.galdetix.hospitality.manager.settings;

public interface GoodnightSettings extends WakeupGoodnightBaseSettings
{
    int getGoodnightMin();
    
    int getInitialGoodnightMin();
    
    long getLastGoodnightMinUpdate();
    
    void setGoodnightMin(int minutes);
}
