package com.galdetix.commonui;

/**
 * Intent extras that can be passed within the app. The feature modules extend it with their own
 * keys.
 */
public interface Extras {
}
