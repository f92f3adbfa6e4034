/*
 * Supplies drawables, either by resource id or chosen to match a contact device and its door lock,
 * which may be null.
 */
package com.galdetix.commonui.helper;

import android.graphics.drawable.Drawable;

import com.galdetix.director.device.ContactDevice;
import com.galdetix.director.device.DoorLock;

public interface DrawableHelper
{
    Drawable get(int resourceId);

    Drawable getDrawableFor(ContactDevice contactDevice, DoorLock doorLock);
}
