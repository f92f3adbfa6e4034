/*
 * Chooses a DoorLock implementation for a device from its type string. The Kwikset and Baldwin
 * types both get a SpectrumDoorlock, the Yale type gets a YaleDoorlock, and any other type gets
 * null.
 */
package com.galdetix.director.device.doorlock;

import android.content.Context;

import com.galdetix.director.device.DoorLock;
import com.galdetix.director.device.DoorLockDevice;

public class LockFactory {
	public static DoorLock createDoorlock(Context ctx, DoorLockDevice device){
		final String model = device.getType();

		DoorLock dl = null;
		if(model.equals("lock_zigbee_kwikset_smartlock")) {
			dl = new SpectrumDoorlock(device, ctx);
		}
		else if(model.equals("lock_zigbee_baldwin_smartlock")) {
				dl = new SpectrumDoorlock(device, ctx);
		}
		else if (model.equals("lock_zigbee_yale")) {
			dl = new YaleDoorlock(device, ctx);
		}
		// Null means the type matched none of the three, so callers must check for it before use.
		return dl;
	}
}
