/*
 * Wraps one door lock user entry for a recycler list; the info is readable through the getter and
 * the public field.
 */
package com.galdetix.security.recycler;

import com.galdetix.director.device.DoorLock;

public class DoorlockUserFocusObject {
    public DoorlockUserFocusObject(DoorLock.UserInfo userInfo) {
        mUserInfo = userInfo;
    }
    public DoorLock.UserInfo getUserInfo() {
        return mUserInfo;
    }

    public DoorLock.UserInfo mUserInfo;
}
