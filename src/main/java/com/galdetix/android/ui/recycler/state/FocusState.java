/*
 * Records the focused item by id, plus a path of child indices into nested views. stepIn pushes a
 * new level at 0, stepUpdate overwrites the deepest level, and stepOut drops it. clearState resets
 * the state to INVALID_ID and an empty path.
 */
package com.galdetix.android.ui.recycler.state;

import java.util.Arrays;

public class FocusState {

    public static final long INVALID_ID = -1L;

    private int[] childIndices;
    private long itemId;

    public FocusState() {
        clearState();
    }

    public void clearState() {
        itemId = INVALID_ID;
        childIndices = new int[0];
    }

    public int[] getIndices() {
        return childIndices;
    }

    public long getItemId() {
        return itemId;
    }

    public void setFrom(FocusState other) {
        itemId = other.itemId;
        // The array is shared, not copied. stepIn and stepOut build new arrays, but stepUpdate
        // writes in place and so also changes the other state.
        childIndices = other.childIndices;
    }

    public void setIndices(int[] indices) {
        this.childIndices = indices;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void stepIn() {
        childIndices = Arrays.copyOf(childIndices, childIndices.length + 1);
        childIndices[childIndices.length - 1] = 0;
    }

    public void stepOut() {
        // Stepping out of an empty path leaves it empty.
        childIndices = Arrays.copyOf(childIndices, Math.max(0, childIndices.length - 1));
    }

    public void stepUpdate(int localIndex) {
        // Needs at least one level; on an empty path the index is -1 and the write throws.
        childIndices[childIndices.length - 1] = localIndex;
    }
}
