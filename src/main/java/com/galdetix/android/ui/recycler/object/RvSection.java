/*
 * Holds a titled list of items that fills a contiguous run of adapter positions, optionally led by
 * one header row. setIndex records the first position and whether headers are shown. adapterSize,
 * getLastIndex, containsItemAtIndex and getItemAtAdapterIndex then map an adapter position either
 * to the header, represented by the section itself, or to a content item. A null or empty title
 * becomes EMPTY_HEADER, which suppresses the header row.
 */
package com.galdetix.android.ui.recycler.object;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RvSection<T> {

    /**
     * Sentinel title meaning "no header"; hasValidHeader compares toString() against it.
     */
    public static final String EMPTY_HEADER = "&&_EMPTY_&&";

    private List<T> content;
    private final String title;
    private int firstIndex;
    private String indexDisplay;
    private boolean showingHeaders;

    public RvSection() {
        this(EMPTY_HEADER, null);
    }

    public RvSection(String title) {
        this(title, null);
    }

    public RvSection(List<T> content) {
        this(EMPTY_HEADER, content);
    }

    public RvSection(String title, List<T> content) {
        // TextUtils.isEmpty treats null and "" alike, so both become the sentinel; a real title
        // also sets the index display to its first character.
        if (TextUtils.isEmpty(title)) {
            this.title = EMPTY_HEADER;
        } else {
            this.title = title;
            setIndexDisplay(String.valueOf(title.charAt(0)));
        }
        // Null content becomes a fresh list so size() and add never meet null; a supplied list is
        // stored by reference, so outside changes to it show here.
        if (content == null) {
            this.content = new ArrayList<>();
        } else {
            this.content = content;
        }
    }

    private int lasso(int index) {
        // Clamps to 0..size()-1. For an empty section that range becomes 0. With size 3, index 7
        // becomes 2, so insert places the item before the last element rather than appending it.
        return Math.max(0, Math.min(size() - 1, index));
    }

    public int adapterSize() {
        return size() + (hasValidHeader() ? 1 : 0);
    }

    public void add(T item) {
        content.add(item);
    }

    public void addAll(List<T> items) {
        content.addAll(items);
    }

    public boolean containsItemAtIndex(int adapterIndex) {
        return adapterIndex >= getFirstIndex() && adapterIndex <= getLastIndex();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    public T get(int position) {
        if (position < 0 || position >= size()) {
            String errorString = "In section %1$s, position %2$d was out of bounds when size is %3$d";
            throw new IndexOutOfBoundsException(
                    String.format(errorString, this.toString(), position, size())
            );
        }
        return content.get(position);
    }

    public List<T> getContent() {
        return content;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public String getIndexDisplay() {
        return indexDisplay;
    }

    public Object getItemAtAdapterIndex(int adapterIndex) {
        if (containsItemAtIndex(adapterIndex)) {
            if (hasValidHeader()) {
                // Example: firstIndex 10, header shown, size 3, so positions 10..13 belong here.
                // Position 10 gives the section itself, and 12 gives fixedIndex 2, which returns
                // get(1).
                int fixedIndex = Math.max(0, adapterIndex - firstIndex);
                if (fixedIndex == 0) {
                    return this;
                } else {
                    return get(fixedIndex -1);
                }
            } else if (size() > 0) {
                return get(adapterIndex - firstIndex);
            }
        }
        return null;
    }

    public int getLastIndex() {
        int lastIndex;
        if (hasValidHeader()) {
            // The header adds one row. With first 10 and size 3, the last index is 13 with a
            // header and 12 without; an empty section without a header gives 10.
            lastIndex = firstIndex + size();
        } else {
            lastIndex = firstIndex + Math.max(size() - 1, 0);
        }
        return lastIndex;
    }

    public boolean hasIndexDisplay() {
        return indexDisplay != null;
    }

    public boolean hasValidHeader() {
        // True only after setIndex(..., true) and with a real title.
        return showingHeaders && !this.toString().equals(EMPTY_HEADER);
    }

    public void insert(int index, T item) {
        content.add(lasso(index), item);
    }

    public boolean isEmpty() {
        return !isNotEmpty();
    }

    public boolean isNotEmpty() {
        // A section whose only row is a visible header still counts as non-empty.
        return content.size() > 0 || hasValidHeader();
    }

    public void remove(T item) {
        content.remove(item);
    }

    public void setContent(List<T> content) {
        this.content = content;
    }

    public void setIndex(int firstIndex, boolean showingHeaders) {
        this.firstIndex = firstIndex;
        this.showingHeaders = showingHeaders;
    }

    public void setIndexDisplay(String indexDisplay) {
        this.indexDisplay = indexDisplay;
    }

    public int size() {
        return content.size();
    }

    @Override
    public String toString() {
        return title;
    }
}
