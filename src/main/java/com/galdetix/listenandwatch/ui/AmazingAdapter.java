/*
 * Base adapter for an AmazingListView. It wraps each row from getAmazingView with section-header
 * handling. As the list's scroll listener, it records the scroll state and passes each scroll on
 * to the list's pinned header.
 */
package com.galdetix.listenandwatch.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Adapter of an AmazingListView: rows come from getAmazingView, the first row of each section
 * shows its section header, and the list's pinned header follows the first visible row. It is the
 * list's scroll listener, so _scrollState tells subclasses whether the list is moving.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener
{
    protected int _scrollState = SCROLL_STATE_IDLE;

    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    public abstract void configurePinnedHeader(View header, int position, int alpha);

    protected abstract void onNextPageRequested(int page);

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = getAmazingView(position, convertView, parent);
        int section = getSectionForPosition(position);
        // A header shows only on the first row of a section. For example, with sections starting
        // at 0 and 5, row 5 is in section 1 and getPositionForSection(1) is 5, so it gets a header
        // while row 6 does not. A negative section never shows one.
        bindSectionHeader(view, position, section >= 0 && getPositionForSection(section) == position);
        return view;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Holds the latest of the AbsListView SCROLL_STATE values.
        _scrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Lists of any other type get no pinned-header update.
        if (view instanceof AmazingListView)
            ((AmazingListView) view).configurePinnedHeader(firstVisibleItem);
    }
}
