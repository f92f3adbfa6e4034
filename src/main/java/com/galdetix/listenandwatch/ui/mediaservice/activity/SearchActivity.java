/*
 * Runs a search screen for a media service device: a text field, a filter spinner and search and
 * done buttons sit above an area of stacked fragments. onCreate looks up the device and its search
 * UI and goes home if either is missing; otherwise it fills the spinner, wires the listeners and
 * adds a first search fragment unless restored state says one was already added. The editor
 * action, the search button, a filter selection and setQuery all go through handleSearch, which
 * pairs the typed text with the selected filter and opens that filter's screen as a new fragment.
 * showSoftKeyboard registers a layout listener that keeps asking for the keyboard on each layout
 * pass until the input method reports it shown, and immResultReceiver then removes that listener.
 */
package com.galdetix.listenandwatch.ui.mediaservice.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.mediaservice.Command;
import com.galdetix.director.device.mediaservice.IScreen;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.device.mediaservice.MediaServiceHelper;
import com.galdetix.director.device.mediaservice.Search;
import com.galdetix.director.device.mediaservice.SearchFilter;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.view.SplitScreenPager;
import com.galdetix.listenandwatch.ui.mediaservice.view.TouchInterceptFrameLayout;
import com.galdetix.util.Analytics;

import java.util.List;
import java.util.Random;

public class SearchActivity extends BaseMediaServiceActivity {

    private static final String TAG = "SearchActivity";
    /**
     * Saved-state key for the spinner position, read back in onCreate so a recreated activity
     * keeps its filter.
     */
    private static final String FILTER_SELECTED_POS_TAG = "filterSelectedPos";
    /**
     * Used three ways: as the first fragment's "id" argument, as its key for addNewFragment, and
     * as the saved-state flag showing that this fragment was already added.
     */
    private static final String SEARCH_TAG = "search";
    private TouchInterceptFrameLayout _contentContainer;
    private LinearLayout _header;
    private View _searchView;

    private EditText _searchText;
    private ImageButton _icon;
    private ImageButton _done;
    private Spinner _filters;

    /**
     * Set only when the search UI has a history; otherwise it stays null.
     */
    protected Command mDataCommand;

    private Search _search;
    private boolean _isSoftKeyboardDismissed = false;

    /**
     * Returns the live field text, which may differ from the last query that was actually sent.
     */
    public String getQuery() {
        return _searchText.getText().toString();
    }

    /**
     * Puts a search history entry's text in the search field and searches for it.
     */
    public void setQuery(String query) {
        _searchText.setText(query);
        // handleSearch ignores empty text, so setQuery("") clears the field without sending a
        // search.
        handleSearch();
    }

    public SearchFilter getSearchFilter() {
        // Cast straight from the spinner, so this gives null when no filter is selected.
        return (SearchFilter) _filters.getSelectedItem();
    }

    //
    // Listeners
    //

    private final TextView.OnEditorActionListener _textDoneActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Accepts the IME search or done actions, or a hardware Enter key-down; an Enter
            // key-up falls through and returns false, so one key press searches only once.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event
                .getKeyCode() ==KeyEvent.KEYCODE_ENTER))) {
                handleSearch();
                hideSoftKeyboard();
                return true;
            } else {
                return false;
            }
        }
    };

    private boolean hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Returns whether the input method hid the keyboard; with HIDE_NOT_ALWAYS a keyboard that
        // was shown explicitly stays up.
        return imm.hideSoftInputFromWindow(_searchText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private boolean isKeyboardShown() {
        final View rootView = _searchText.getRootView();
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        // Space taken from the bottom of the visible frame. Example: at density 2.0 the threshold
        // is 256 px, so a 600 px keyboard gives a difference of 600 and counts as shown, while a
        // 100 px bar does not.
        int heightDiff = rootView.getBottom() - r.bottom;

        // If more than 128dp is missing from display frame, then the keyboard is shown
        return heightDiff > 128 * dm.density;
    }

    private void showSoftKeyboard() {
        if (_searchText != null) {
            // Does not show the keyboard at once: the layout listener calls showKeyboard on each
            // layout pass until immResultReceiver sees it shown and removes the listener.
            final ViewTreeObserver viewTreeObserver = _searchText.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener);
        }
    }

    private final View.OnClickListener _searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleSearch();
            hideSoftKeyboard();
        }
    };

    private final View.OnClickListener _doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private final AdapterView.OnItemSelectedListener _filterListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Sends the current text again under the newly chosen filter.
            handleSearch();
            hideSoftKeyboard();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device is looked up from the current room and _deviceId, and the result is stored in
        // the base-class field that handleSearch and the adapter use.
        mMediaServiceDevice = MediaServiceHelper.getMediaServiceDevice(_navigator.getCurrentRoom(), _deviceId);
        _search = getSearchUI();

        // If either lookup fails, none of the adapters or listeners below are set up.
        if(mMediaServiceDevice == null || _search == null)
        {
            onGoHome();
        }
        else
        {
            if(_search.getHistory() != null)
                mDataCommand = _search.getHistory().getDataCommand();
            List<SearchFilter> filters = getSearchUI().getList();

            FilterArrayAdapter filterAdapter = new FilterArrayAdapter(this, filters);

            // Defaults to the first filter on a fresh start.
            int filterSpinnerPos = 0;

            if(savedInstanceState != null)
                filterSpinnerPos = savedInstanceState.getInt(FILTER_SELECTED_POS_TAG, 0);

            _filters.setAdapter(filterAdapter);
            // The selection is set before the listener is attached.
            _filters.setSelection(filterSpinnerPos, false);
            _filters.setOnItemSelectedListener(_filterListener);
            _searchText.setOnEditorActionListener(_textDoneActionListener);

            // The focus and D-pad key handlers are installed only when UiUtils.isOnScreen() is
            // true.
            if( UiUtils.isOnScreen() ) {
                _searchText.setOnFocusChangeListener(_searchTextOnFocusListener);
                _searchText.setOnKeyListener(_searchTextKeyListener);
            }

            _icon.setOnClickListener(_searchListener);
            _done.setOnClickListener(_doneListener);

            Bundle arguments = new Bundle();
            arguments.putString("id", SEARCH_TAG);
            // A random suffix makes the tag differ on each creation; nextInt may be negative,
            // giving for example "search-42".
            arguments.putString("tag", "search" + new Random().nextInt());

            // onSaveInstanceState always stores true under SEARCH_TAG, so after a recreation the
            // first fragment is not added a second time.
            if (savedInstanceState == null || !savedInstanceState.getBoolean(SEARCH_TAG)) {
                addNewFragment(SEARCH_TAG, arguments, true);
            }
            _searchText.requestFocus();
        }
    }

    @Override
    public void onDestroy()
    {
        hideSoftKeyboard();
        super.onDestroy();
    }

    private View.OnKeyListener _searchTextKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View iv, int keyCode, KeyEvent event) {
            // Computed once per key event from the window frame heuristic above.
            boolean isKeyboardShown = isKeyboardShown();
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    // With the keyboard hidden, D-pad right and left move focus to the search
                    // button and the filter spinner; with the keyboard up, they stay in the text
                    // field.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !isKeyboardShown) {
                        _icon.requestFocus();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !isKeyboardShown) {
                        _filters.requestFocus();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MENU && isKeyboardShown) {
                        hideSoftKeyboard();
                        return true;
                    }
                    break;
                // On key-up, Escape closes a visible keyboard and D-pad center opens a hidden one,
                // so remote users can toggle it.
                case KeyEvent.ACTION_UP:
                    if(isKeyboardShown) {
                        if(keyCode == KeyEvent.KEYCODE_ESCAPE) {
                            hideSoftKeyboard();
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        showKeyboard();
                        return true;
                    }
            }
            return false;
        }
    };

    private View.OnFocusChangeListener _searchTextOnFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // Puts the caret after the last character so typing appends to the existing query.
                _searchText.setSelection(_searchText.getText().length());
            }
        }
    };

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The result is delivered to immResultReceiver, which is what stops the repeated requests.
        imm.showSoftInput(_searchText, InputMethodManager.SHOW_IMPLICIT, immResultReceiver);
    }

    /**
     * The Handler is built during construction on the current thread's looper; its callback
     * returns false, so results reach onReceiveResult as usual.
     */
    private ResultReceiver immResultReceiver = new ResultReceiver(new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    }))
    {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Once the keyboard is shown, stop requesting it on every layout pass
            if (resultCode == InputMethodManager.RESULT_SHOWN || resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                // removeOnGlobalLayoutListener exists only from Jelly Bean, so older releases use
                // the deprecated name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    _searchText.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
                } else {
                    _searchText.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
                }
            }
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Runs on every layout pass while registered.
            showKeyboard();
          }
     };

    private void handleSearch() {
        // Moves focus off the text field first, even when the query is empty and nothing is sent.
        _icon.requestFocus();
        String query = _searchText.getText().toString();
        if (!TextUtils.isEmpty(query)) {
            // The selected filter supplies both the filter id for the request and the screen id
            // used to find the screen that shows the results.
            SearchFilter searchFilter = (SearchFilter) _filters.getSelectedItem();
            sendMSPSearch(new MediaServiceDevice.SearchParams(query, searchFilter.getId()),
                          mMediaServiceDevice.getScreens().getScreenById(searchFilter.getScreenId()));
        }
    }

    private void sendMSPSearch(MediaServiceDevice.SearchParams params, IScreen screen) {
        Bundle bundle = new Bundle();
        // The bundle carries the screen's id and the serialized screen, and the params add their
        // own keys through writeToArguments.
        bundle.putString("id", screen.getId());
        bundle.putSerializable("screen", screen);
        params.writeToArguments(bundle);
        // Logs each search with its filter under the activity's analytics tag.
        Analytics.getInstance().logEvent(this, FLURRY_TAG + " - search filter: " + params.filter);

        if (mPagerFragment != null) {
            // Drops the pages after the first, so a new search replaces earlier results instead of
            // stacking on top of them.
            mPagerFragment.removePagesAfter(1);
        }
        addNewFragment(screen, bundle, false);
    }


    /**
     * Draws both the closed spinner and its drop-down rows with the same custom item layout,
     * labelled with the device's localized filter name.
     */
    private class FilterArrayAdapter extends ArrayAdapter<SearchFilter> {
        private final Context _context;

        public FilterArrayAdapter(Context context, List<SearchFilter> filters) {
            super(context, android.R.layout.simple_spinner_item, filters);
            _context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getFilterView(position, convertView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getFilterView(position, convertView);
        }

        private View getFilterView(int position, View convertView) {
            SearchFilter filter = getItem(position);

            Holder holder;
            // Reused rows keep their Holder in the view tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(_context).inflate(R.layout.law_msp_search_filter_list_item, null);
                holder = new Holder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Filter names go through the device's localizeText before they are shown.
            holder.title.setText(mMediaServiceDevice.localizeText(filter.getName()));

            return convertView;
        }

        private class Holder {
            public TextView title;
        }
    }

    //
    // Handle save/restore state
    //

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This flag tells onCreate not to add the first search fragment again after a recreation.
        outState.putBoolean(SEARCH_TAG, true);
        // Saved so onCreate can restore the same filter.
        outState.putInt(FILTER_SELECTED_POS_TAG, _filters.getSelectedItemPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected View getInnerContentView() {
        // onCreate uses these views right after super.onCreate, so they must be bound here before
        // it reads them.
        _searchView = _layoutInflater.inflate(R.layout.law_msp_search_activity, null);

        _header = (LinearLayout) _searchView.findViewById(R.id.search_container);

        _filters = (Spinner) _searchView.findViewById(R.id.filters);
        _searchText = (EditText) _searchView.findViewById(R.id.search);
        _icon = (ImageButton) _searchView.findViewById(R.id.icon);
        _done = (ImageButton) _searchView.findViewById(R.id.done);

        _contentContainer = (TouchInterceptFrameLayout) _searchView.findViewById(R.id.c4actionbar_content_container_id);

        LinearLayout layout = (LinearLayout) _searchView.findViewById(R.id.search_container);

        // Any touch on the content area hides the keyboard; see the listener below.
        _contentContainer.setOnInterceptTouchEventListener(_contentContainerTouchEventListener);

        // Focus that lands on the container is passed on to the text field.
        layout.setOnFocusChangeListener(_searchContainerOnFocusChangedListener);

        return _searchView;
    }

    /**
     * Hide the soft keyboard as soon as the user touches the content container.
     * The touch event itself is not consumed.
     */
    private TouchInterceptFrameLayout.OnInterceptTouchEventListener _contentContainerTouchEventListener = new TouchInterceptFrameLayout.OnInterceptTouchEventListener() {
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            hideSoftKeyboard();
            return false;
        }
    };

    private View.OnFocusChangeListener _searchContainerOnFocusChangedListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // If the search container receives focus, pass it on to the text edit
            if (hasFocus)
            {
                // Keeps the text field as the real focus target whenever D-pad focus reaches the
                // container.
                _searchText.requestFocus();
            }
        }
    };

    @Override
    protected boolean shouldRemoveContentInset() {
        return true;
    }

    @Subscribe
    public void onPagerDepthChanged(SplitScreenPager.StackChanged depth) {
        // Receives pager stack changes posted on the Otto bus and passes the new depth to
        // updateSystemValues.
        updateSystemValues(depth.getDepth());
    }
}
