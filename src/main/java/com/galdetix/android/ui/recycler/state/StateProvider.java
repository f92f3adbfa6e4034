/*
 * Base count and handle policy for a recycler. It tracks a populated count and an optional
 * predetermined count and reports the larger as the total. By default positions serve as ids, no
 * handles are used, no item is disabled and scroll jumping is off; subclasses override these.
 */
package com.galdetix.android.ui.recycler.state;

import java.util.LinkedHashMap;

public class StateProvider {

    public static final int NO_COUNT = -1;
    /**
     * NO_INDEX shares the value -1 with NO_COUNT.
     */
    public static final int NO_INDEX = NO_COUNT;
    public static final String NO_HANDLE = " ";

    private int populatedCount = NO_COUNT;
    /**
     * -1 means no predetermined count; hasPredeterminedCount tests >= 0.
     */
    private int preCount = NO_COUNT;
    private boolean forceWrapContent;

    public long getIdForItemAtPosition(int position) {
        return position;
    }

    public int getPositionForItemId(long id) {
        return (int)id;
    }

    public boolean forceWrapContent() {
        return forceWrapContent;
    }

    public int getPopulatedCount() {
        return populatedCount;
    }

    public int getPredeterminedCount() {
        return preCount;
    }

    public int getTotalCount() {
        // Example: pre 50 and populated 20 give 50; if neither was set, both are -1 and the total
        // is -1.
        return Math.max(preCount, populatedCount);
    }

    public boolean hasPredeterminedCount() {
        return preCount >= 0;
    }

    public void invalidate() {
        // Sets populated to 0, not NO_COUNT, so the total stops reporting -1; preCount is kept.
        populatedCount = 0;
    }

    public void setForceWrapContent() {
        this.forceWrapContent = true;
    }

    public boolean isItemDisabled(int position) {
        return false;
    }

    public void setPopulatedCount(int count) {
        populatedCount = count;
        // Once set, preCount grows to match: pre 10, populated 15 gives pre 15.
        if (preCount != NO_COUNT) {
            preCount = Math.max(preCount, count);
        }
    }

    public void setPredeterminedCount(int preCount) {
        // Never below the populated count: populated 20 with setPredeterminedCount(5) stores 20.
        // Before anything is populated, populatedCount is -1, so any value of -1 or more is stored
        // as given.
        this.preCount = Math.max(populatedCount, preCount);
    }

    public boolean allowScrollJumping() {
        return false;
    }

    public int getIndexForHandle(String handle) {
        return NO_INDEX;
    }

    public String getHandleForIndex(int index) {
        return NO_HANDLE;
    }

    public LinkedHashMap<String, Integer> getHandles() {
        return null;
    }

    public void setHandles(LinkedHashMap<String, Integer> handles) {
        // nothing
    }

    public boolean usesHandles() {
        return false;
    }

    public boolean isIndexHandle(int index) {
        return false;
    }
}
