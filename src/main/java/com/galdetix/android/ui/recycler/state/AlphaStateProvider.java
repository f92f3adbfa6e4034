/*
 * Supplies handles for an alphabetical list: each handle maps a label to the adapter index where
 * its group starts, kept in insertion order. getIndexForHandle resolves a typed letter or digit to
 * a position, falling forward to the next label that exists. getHandleForIndex does the reverse
 * lookup. Positions double as item ids. setHandles must run before any lookup or invalidate, since
 * handles starts as null.
 */
package com.galdetix.android.ui.recycler.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlphaStateProvider extends StateProvider {

    private LinkedHashMap<String, Integer> handles = null;
    private List<Integer> indices = new ArrayList<>();

    private char getNextAlphaNumeric(char nextChar) {
        // '0' skips ahead to 'a'; every other char moves to the next char code.
        if (nextChar == '0') {
            return 'a';
        } else {
            return (char)(nextChar + 1);
        }
    }

    private boolean isAlpha(char nextChar) {
        return nextChar >= 'a' && nextChar <= 'z';
    }

    private boolean isNumeric(char nextChar) {
        return nextChar >= '0' && nextChar <= '9';
    }

    private int findIndexOfNextAvailableAlphaKey(String handle) {
        // The search starts after the typed char, so 'c' tries 'd', 'e' and so on through 'z',
        // checking the lowercase key and then the uppercase one; it returns NO_INDEX if none
        // exists.
        char nextChar = getNextAlphaNumeric(handle.toLowerCase().charAt(0));
        while (nextChar <= 'z') {
            if (handles.containsKey(String.valueOf(nextChar))) {
                return handles.get(String.valueOf(nextChar));
            } else if (handles.containsKey(String.valueOf(nextChar).toUpperCase())) {
                return handles.get(String.valueOf(nextChar).toUpperCase());
            }
            nextChar = getNextAlphaNumeric(nextChar);
        }
        return NO_INDEX;
    }

    private boolean isAlphaKey(String handle) {
        char nextChar = handle.toLowerCase().charAt(0);
        // The handle must be non-empty, since charAt(0) runs before the length check.
        return handle.length() == 1 && (isAlpha(nextChar) || isNumeric(nextChar));
    }

    @Override
    public String getHandleForIndex(int index) {
        String handle = NO_HANDLE;
        if (handles.size() > 0) {
            // Starts from the first handle so indices before the first group still get a label.
            // Walks entries in insertion order, keeping the last one whose start is at most index,
            // which relies on ascending values. Example: {A:0, B:5, C:9} with index 7 gives B.
            handle = handles.keySet().iterator().next();
            for (Map.Entry<String, Integer> handleEntry : handles.entrySet()) {
                if (handleEntry.getValue() > index) {
                    break;
                }
                handle = handleEntry.getKey();
            }
        }
        return handle;
    }

    @Override
    public LinkedHashMap<String, Integer> getHandles() {
        return handles;
    }

    @Override
    public int getIndexForHandle(String handle) {
        if (handles.containsKey(handle)) {
            // Try matching the handle exactly, as well as the following
            // - try to match the uppercase form of the handle
            return handles.get(handle);
        } else if (handles.containsKey(handle.toUpperCase())) {
            return handles.get(handle.toUpperCase());
        } else if (isAlphaKey(handle)) {
            // Typing a letter that has no group lands one row before the next group that exists.
            // Example: {a:0, d:8}, typing 'b' finds 'd' at 8 and returns 7, the end of the
            // preceding group.
            int indexOfInterest = findIndexOfNextAvailableAlphaKey(handle);
            if (indexOfInterest != NO_INDEX) {
                indexOfInterest -= 1;
                if (indexOfInterest <= 0) {
                    return 0;
                }
                return indexOfInterest;
            }
            // No later group exists, so jump to the last position.
            return getTotalCount() - 1;
        }
        return NO_INDEX;
    }

    @Override
    public long getIdForItemAtPosition(int position) {
        return position;
    }

    @Override
    public int getPositionForItemId(long id) {
        return (int)id;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Empties the same map instance rather than replacing it.
        indices.clear();
        handles.clear();
    }

    @Override
    public boolean isIndexHandle(int index) {
        for (Integer indexHandle : indices) {
            if (indexHandle == index) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setHandles(LinkedHashMap<String, Integer> handles) {
        this.handles = handles;
        // Indices accumulate across calls until invalidate clears them; the map is kept by
        // reference.
        indices.addAll(handles.values());
    }

    @Override
    public boolean usesHandles() {
        return true;
    }
}
