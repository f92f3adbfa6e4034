/*
 * Holds a letter with the offset and count of its run of entries, so letter L covers positions
 * offset to offset + count - 1. Both numbers start at 0.
 */
package com.galdetix.director.data;

/**
 * One letter of an alphabetical lookup: where its entries start in the list and how many there are.
 */
public class DirectorLookupAlpha implements LookupAlpha
{
    private String _letter;
    private int _offset = 0;
    private int _count = 0;

    public DirectorLookupAlpha()
    {
    }

    public DirectorLookupAlpha(String letter)
    {
        _letter = letter;
    }

    @Override
    public int getCount()
    {
        return _count;
    }

    public void setCount(int count)
    {
        _count = count;
    }

    public void incrementCount(int by)
    {
        // Adds to the current count rather than replacing it, so several calls sum: counts 2 and 3
        // give 5.
        _count += by;
    }

    @Override
    public String getLetter()
    {
        return _letter;
    }

    public void setLetter(String letter)
    {
        _letter = letter;
    }

    @Override
    public int getOffset()
    {
        return _offset;
    }

    public void setOffset(int offset)
    {
        _offset = offset;
    }
}
