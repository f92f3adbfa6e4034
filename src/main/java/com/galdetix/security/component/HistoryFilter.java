/*
 * Severity filter bar with three toggle buttons, critical, warning and info, each backed by a
 * boolean flag that starts true. A click flips the flag and mirrors it into the button's selected
 * state. If a listener is set, the click also sends it the colon-joined string from getFilter. The
 * flags can be saved to and restored from a Bundle, and restoring repaints whichever buttons the
 * image-view fields currently hold. An inner adapter and ListView subclass show the same three
 * toggles as list rows at positions 0 info, 1 warning and 2 critical, sharing the flags and click
 * handlers with the bar.
 */
package com.galdetix.security.component;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galdetix.security.R;

public class HistoryFilter extends LinearLayout
{
    // ****************************************************************
    // CLASSES
    // ****************************************************************

    public interface HistoryFilterListener {
        public void onFilterHistory(String filter);
    }

    /**
     * Adapter over three freshly inflated toggle buttons; building it reassigns the outer
     * mInfoImageView, mWarningImageView and mCriticalImageView fields to these new buttons, so
     * later setFilter calls update the list rows instead of the bar buttons.
     */
    private class FilterListAdapter extends BaseAdapter {
        private ImageButton[] imageViews;

        public FilterListAdapter(Context context) {
            LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mInfoImageView = (ImageButton)mInflater.inflate(R.layout.sec_history_filter_pulldown_item, null);
            mInfoImageView.setSelected(isInfoSelected);
            mInfoImageView.setOnClickListener(mOnClickListenerInfo);

            mWarningImageView = (ImageButton)mInflater.inflate(R.layout.sec_history_filter_pulldown_item, null);
            mWarningImageView.setSelected(isWarningSelected);
            mWarningImageView.setOnClickListener(mOnClickListenerWarning);

            mCriticalImageView = (ImageButton)mInflater.inflate(R.layout.sec_history_filter_pulldown_item, null);
            mCriticalImageView.setSelected(isCriticalSelected);
            mCriticalImageView.setOnClickListener(mOnClickListenerCritical);

            // Array order fixes the positions 0 info, 1 warning, 2 critical, matching isSelected
            // and the setSelection calls in the click handlers.
            imageViews  = new ImageButton[] { mInfoImageView, mWarningImageView, mCriticalImageView };
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public int getCount() {
            return SEVERITY_COUNT;
        }

        public Object getItem(int position) {
            return imageViews[position];
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * convertView is ignored because each position always returns its own prebuilt button.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            return imageViews[position];
        }

    }

    /**
     * ListView that copies the outer flags into its rows' selected state after each layout pass,
     * so the row highlight matches the filter.
     */
    private class ListViewNoClearChoices extends ListView {
        private FilterListAdapter mFilterListAdapter;

        public ListViewNoClearChoices(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            // Null until setAdapter receives a FilterListAdapter; with any other adapter the loop
            // is skipped.
            if (mFilterListAdapter != null) {
                for (int i = 0; i < mFilterListAdapter.getCount(); i++) {
                    Object obj = mFilterListAdapter.getItem(i);
                    if (obj instanceof View) {
                        ((View) obj).setSelected(HistoryFilter.this.isSelected(i));
                    }
                }
            }
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            super.setAdapter(adapter);
            // Only a FilterListAdapter is remembered; setting an adapter of another type keeps the
            // previously stored one.
            if (adapter instanceof FilterListAdapter) {
                mFilterListAdapter = (FilterListAdapter)adapter;
            }
        }
    }

    // ****************************************************************
    // DATA
    // ****************************************************************
    private static final String HISTORY_FILTER_CRITICAL_KEY  = "history_filter_critical";
    private static final String HISTORY_FILTER_INFO_KEY      = "history_filter_info";
    private static final String HISTORY_FILTER_WARNING_KEY   = "history_filter_warning";
    /**
     * Tokens joined with ':' by getFilter; the key constants above are used only by putFilter and
     * setFilter.
     */
    private static final String SEVERITY_CRITICAL            = "Critical";
    private static final String SEVERITY_INFO                = "Info";
    private static final String SEVERITY_WARNING             = "Warning";
    /**
     * Row count of the pulldown adapter; it must equal the length of the adapter's imageViews
     * array, or getItem and getView will index past its end.
     */
    private static final int SEVERITY_COUNT = 3;

    private Context mContext;
    private boolean mIsPullDown = false;
    private ImageButton mCriticalImageView;
    /**
     * All three flags start true, so a new filter reports every severity until one is toggled, and
     * every button starts selected.
     */
    private boolean isCriticalSelected = true;
    private ImageButton mWarningImageView;
    private boolean isWarningSelected = true;
    private ImageButton mInfoImageView;
    private boolean isInfoSelected = true;

    /**
     * Only null-checked here; when it is set, the click handlers move its selection to the clicked
     * row.
     */
    ListViewNoClearChoices mListView;

    private HistoryFilterListener mHistoryFilterListener;
    /**
     * Each handler toggles its flag, repaints the clicked view, moves the pulldown list to that
     * severity's row (2 critical, 1 warning, 0 info) and then notifies the listener with the new
     * filter string.
     */
    private View.OnClickListener mOnClickListenerCritical = new View.OnClickListener() {

        public void onClick(View v) {
            isCriticalSelected = !isCriticalSelected;
            v.setSelected(isCriticalSelected);

            if (mListView != null) {
                mListView.setSelection(2);
            }

            fireOnFilterHistory();
        }
    };
    private View.OnClickListener mOnClickListenerWarning = new View.OnClickListener() {
        public void onClick(View v) {
            isWarningSelected = !isWarningSelected;
            v.setSelected(isWarningSelected);

            if (mListView != null) {
                mListView.setSelection(1);
            }

            fireOnFilterHistory();
        }
    };
    private View.OnClickListener mOnClickListenerInfo = new View.OnClickListener() {

        public void onClick(View v) {
            isInfoSelected = !isInfoSelected;
            v.setSelected(isInfoSelected);

            if (mListView != null) {
                mListView.setSelection(0);
            }

            fireOnFilterHistory();
        }
    };

    public HistoryFilter(Context context) {
        super(context);
        setup(context);
    }

    /**
     * The Boolean parameter is auto-unboxed, so passing null throws a NullPointerException.
     */
    public HistoryFilter(Context context, Boolean isPullDown) {
        super(context);

        this.mIsPullDown = isPullDown;
        setup(context);
    }

    public HistoryFilter(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup(context);
    }

    public HistoryFilter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup(context);
    }

    /**
     * The filter string is built only when a listener is set; otherwise clicks change only local
     * state.
     */
    private void fireOnFilterHistory() {
        if (mHistoryFilterListener != null) {
            String filter = getFilter();
            mHistoryFilterListener.onFilterHistory(filter);
        }
    }

    private void setup(Context context) {
        mContext = context;

        setupLinearLayout();
    }

    private void setupLinearLayout() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        setOrientation(HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's views to the bar, so the
        // findViewById calls below search them.
        View view = inflater.inflate(R.layout.sec_actionbar_right, this);

        mCriticalImageView = (ImageButton)view.findViewById(R.id.sec_history_filter_image_critical);
        mCriticalImageView.setSelected(isCriticalSelected);
        mCriticalImageView.setOnClickListener(mOnClickListenerCritical);

        mWarningImageView = (ImageButton)view.findViewById(R.id.sec_history_filter_image_warning);
        mWarningImageView.setSelected(isWarningSelected);
        mWarningImageView.setOnClickListener(mOnClickListenerWarning);

        mInfoImageView = (ImageButton)view.findViewById(R.id.sec_history_filter_image_info);
        mInfoImageView.setSelected(isInfoSelected);
        mInfoImageView.setOnClickListener(mOnClickListenerInfo);
    }

    // ****************************************************************
    // PUBLIC METHODS
    // ****************************************************************
    public String getFilter() {
        // Joins the selected severities with ':' in the fixed order Critical, Warning, Info,
        // adding a separator only when something precedes: all three give "Critical:Warning:Info",
        // warning and info only give "Warning:Info", and none gives an empty string.
        String filter = "";

        if (isCriticalSelected) {
            filter = SEVERITY_CRITICAL;
        }            

        if (isWarningSelected) {
            if (filter.length() > 0) {
                filter = filter + ":";
            }

            filter = filter + SEVERITY_WARNING;
        }

        if (isInfoSelected) { 
            if (filter.length() > 0) {
                filter = filter + ":";
            }

            filter = filter + SEVERITY_INFO;
        }

        return filter;
    }

    /**
     * Maps a list position to its flag using the adapter's order; any position outside 0 to 2
     * reads as false.
     */
    protected boolean isSelected(int position) {
        boolean selected = false;

        switch (position) {
            case 0:
                selected = isInfoSelected;
                break;

            case 1:
                selected = isWarningSelected;
                break;

            case 2:
                selected = isCriticalSelected;
                break;
        }

        return selected;
    }

    /**
     * Writes all three flags under the keys setFilter reads; the bundle must not be null.
     */
    public void putFilter(Bundle bundle) {
        bundle.putBoolean(HISTORY_FILTER_CRITICAL_KEY, isCriticalSelected);
        bundle.putBoolean(HISTORY_FILTER_WARNING_KEY, isWarningSelected);
        bundle.putBoolean(HISTORY_FILTER_INFO_KEY, isInfoSelected);
    }

    public void setFilter(Bundle bundle) {
        if (bundle != null) {
            // Keys missing from the bundle fall back to true, the same default a new filter starts
            // with; a null bundle leaves everything unchanged.
            isCriticalSelected = bundle.getBoolean(HISTORY_FILTER_CRITICAL_KEY, true);
            isWarningSelected = bundle.getBoolean(HISTORY_FILTER_WARNING_KEY, true);
            isInfoSelected = bundle.getBoolean(HISTORY_FILTER_INFO_KEY, true);

            // Repaints only the buttons currently held in the fields, which after a pulldown
            // adapter is built are its rows rather than the bar's; the listener is not notified.
            if (mCriticalImageView != null) {
                mCriticalImageView.setSelected(isCriticalSelected);
            }

            if (mWarningImageView != null) {
                mWarningImageView.setSelected(isWarningSelected);
            }

            if (mInfoImageView != null) {
                mInfoImageView.setSelected(isInfoSelected);
            }
        }
    }

    public void setHistoryFilterListener(HistoryFilterListener historyFilterListener) {
        this.mHistoryFilterListener = historyFilterListener;
    }
}
