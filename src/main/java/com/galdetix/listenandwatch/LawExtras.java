package com.galdetix.listenandwatch;

import com.galdetix.commonui.Extras;

/**
 * Extras for Listen and Watch app.
 *
 */
public interface LawExtras extends Extras {

    /**
     * The extra key for passing in EXTRA_SAVED_DATA.
     */
    public static final String EXTRA_SAVED_DATA = "EXTRA_SAVED_DATA";
    
    /**
     * The extra key for passing in EXTRA_RESPONSE.
     */
    public static final String EXTRA_RESPONSE = "EXTRA_RESPONSE";
    
    /**
     * The extra key for passing in EXTRA_SAVED_NOTIFICATIONS.
     */
    public static final String EXTRA_SAVED_NOTIFICATIONS = "EXTRA_SAVED_NOTIFICATIONS";
    
}
