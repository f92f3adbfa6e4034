/*
 * Declares a result that can be activated and can report its location.
 */
package com.galdetix.director.broadcast;

import com.galdetix.director.data.Result;

public interface Broadcast extends Result {
    boolean activateBroadcast();

    String getLocation();
}
