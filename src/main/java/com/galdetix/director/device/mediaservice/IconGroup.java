/*
 * A device icon group that sets the inherited parse tag to "IconGroup", the element name Icons
 * reads.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.director.device.DeviceIconGroup;

public class IconGroup extends DeviceIconGroup {
    public IconGroup(String id) {
        super(id);
        mGroupParseTag = "IconGroup";
    }
}
