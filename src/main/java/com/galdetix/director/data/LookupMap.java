/*
 * Groups lookup entries under letters, each described by a LookupAlpha reachable by position or by
 * letter, with settings for case sensitivity and results per row and an operation to rebuild the
 * letter groups.
 */
package com.galdetix.director.data;

import java.util.Set;

public interface LookupMap {
    public abstract LookupAlpha getAlphaAt(int index);
    public abstract LookupAlpha getAlphaWithLetter(String letter);
    public abstract int getIndexForAlpha(String letter);
    public abstract int getResultsPerRow();
    public abstract boolean isCaseSensitive();
    public abstract boolean isUpdatingAlphas();
    public abstract Set<String> keySet();
    public abstract int numAlphas();
    public abstract void setIsCaseSensitive(boolean isCaseSensitive);
    public abstract void setResultsPerRow(int resultsPerRow);
    public abstract void updateAlphas();
}
