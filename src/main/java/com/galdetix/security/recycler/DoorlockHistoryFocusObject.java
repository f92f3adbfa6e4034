/*
 * Wraps one door lock history entry for the recycler list, with a flag marking the row to be
 * styled as the first row; the one-argument constructor leaves this flag false.
 */
package com.galdetix.security.recycler;

import com.galdetix.director.device.DoorLock;

public class DoorlockHistoryFocusObject {
	// Row position
	private boolean mFirstRow;

	DoorLock.HistoryInfo mHistoryInfo;

	public DoorlockHistoryFocusObject(DoorLock.HistoryInfo historyInfo) {
		mHistoryInfo = historyInfo;
		mFirstRow = false;
	}

   public DoorLock.HistoryInfo getHistoryInfo() {
       return mHistoryInfo;
   }

   public boolean isFirstRow() {
       return mFirstRow;
   }

   public DoorlockHistoryFocusObject(DoorLock.HistoryInfo historyInfo, boolean firstRow) {
       mHistoryInfo = historyInfo;
       mFirstRow = firstRow;
   }
}
