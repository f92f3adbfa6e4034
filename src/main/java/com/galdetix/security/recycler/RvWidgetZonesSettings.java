/*
 * Holds serializable display options for a zones list. These are whether headers show, whether an
 * empty header is included, the column count (default 2) and the current selection (default 0, the
 * same value as ALL_ZONES). Each option has an overload that sets it when given an argument and
 * returns it when called without one. No value is checked, so any int is accepted for count or
 * selection. log writes all four options to the debug log.
 */
package com.galdetix.security.recycler;

import com.galdetix.util.Ln;

import java.io.Serializable;

public class RvWidgetZonesSettings implements Serializable
{
    public static final int OPEN_ZONES = 1;
    public static final int ALL_ZONES = 0;

    private boolean mHeaders = true;
    private boolean mIncludeEmptyHeader = false;

    private int mColumnCount = 2;
    private int mSelection = 0;

    /**
     * As a static field, the tag is not part of the serialized state.
     */
    private static final String TAG = RvWidgetZonesSettings.class.getSimpleName();

    public RvWidgetZonesSettings()
    {

    }

    public int getColumnCount()
    {
        return mColumnCount;
    }

    public int getCurrentSelection()
    {
        return mSelection;
    }

    public void includeEmptyHeader(boolean include)
    {
        mIncludeEmptyHeader = include;
    }

    public void log()
    {
        StringBuilder sb = new StringBuilder("Settings: \n");
        sb.append(String.format("Showing headers: \t%1$s\n", String.valueOf(mHeaders)));
        sb.append(String.format("Empty header: \t%1$s\n", String.valueOf(mIncludeEmptyHeader)));
        sb.append(String.format("Column count: \t%1$d\n", mColumnCount));
        sb.append(String.format("Current selection: \t%1$d\n", mSelection));
        Ln.d(TAG, sb.toString());
    }

    public void setColumnCount(int count)
    {
        mColumnCount = count;
    }

    public void setCurrentSelection(int selection)
    {
        mSelection = selection;
    }

    public void showHeaders(boolean show)
    {
        mHeaders = show;
    }

    public boolean includeEmptyHeader()
    {
        return mIncludeEmptyHeader;
    }

    public boolean showHeaders()
    {
        return mHeaders;
    }
}
