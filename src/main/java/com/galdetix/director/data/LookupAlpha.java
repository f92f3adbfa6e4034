/*
 * Exposes a letter with an associated count and offset.
 */
package com.galdetix.director.data;

public interface LookupAlpha {
    public abstract int getCount();
    public abstract String getLetter();
    public abstract int getOffset();
}
