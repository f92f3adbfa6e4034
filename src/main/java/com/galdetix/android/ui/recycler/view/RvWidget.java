/*
 * RvWidget is an adapter that also sets up its RecyclerView. init installs a single-span
 * RvLayoutManager, a scroll wrapper that passes events to a list of listeners, focus restoration
 * and a loading/no-results observer. The widget is bound to an RvWidgetView either in its
 * constructor or later through setRvView. The Binding-only constructor does no setup, so setRvView
 * must run before anything touches recycler or rvView. Key input goes through the KeyListener from
 * getKeyListener: a page key holds focus and sets a flag that is cleared once scrolling goes idle,
 * and a handle key shows an index popup and jumps to that handle's index on settle.
 */
package com.galdetix.android.ui.recycler.view;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.RvLayoutManager;
import com.galdetix.android.ui.recycler.binding.Binding;
import com.galdetix.android.ui.recycler.controller.IKeyWrapper;
import com.galdetix.android.ui.recycler.decoration.DividerDecoration;
import com.galdetix.android.ui.recycler.decoration.StickyDecoration;
import com.galdetix.android.ui.recycler.observer.DataSetObserver;
import com.galdetix.android.ui.recycler.state.AlphaStateProvider;
import com.galdetix.android.ui.recycler.state.StateProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter with support for key handles.
 */
public class RvWidget<T, VH extends RecyclerView.ViewHolder> extends RvAdapter<T, VH> {
    private static final String TAG = "RvWidget";

    /**
     * Set at most once, because setRvView throws if it is already set. Null when the widget is
     * built from a bare RecyclerView or before setRvView.
     */
    private RvWidgetView rvView;
    /**
     * Replaced by buildLayoutManager on init and in forceWrapContent. Its span count is the column
     * count.
     */
    private RvLayoutManager gridLayoutManager;
    private DividerDecoration dividerDecoration;
    private StickyDecoration stickyDecoration;
    /**
     * Created in init. Only scrollWrapper is registered on the RecyclerView, and it forwards each
     * event to these listeners in insertion order.
     */
    private List<RecyclerView.OnScrollListener> scrollListeners;
    /**
     * Taken from RvWidgetView. It is null with the RecyclerView-only constructor, which makes
     * useQuickScroll log an error and return.
     */
    private QuickScroll quickScroll;
    /**
     * Created lazily by getKeyListener. isPaging() treats null as not paging.
     */
    private KeyListener keyInterface;

    @Deprecated
    public RvWidget(RecyclerView recycler, Binding<T, VH> data) {
        this(recycler, (QuickScroll) null, data);
    }

    private RvWidget(RecyclerView recycler, QuickScroll scroll, Binding<T, VH> data) {
        super(data);
        this.recycler = recycler;
        this.quickScroll = scroll;
        init();
    }

    /**
     * Leaves recycler, stateProvider and the scroll listeners unset until setRvView runs init.
     */
    public RvWidget(Binding<T, VH> data) {
        super(data);
    }

    public RvWidget(RvWidgetView rvWidgetView, Binding<T, VH> data) {
        super(data);
        this.rvView = rvWidgetView;
        this.quickScroll = rvView.quickScroll;
        recycler = rvView.getRecycler();
        init();
    }

    protected void init() {
        // Replaces any state provider set earlier with a fresh default one.
        stateProvider = new StateProvider();
        buildLayoutManager();

        // When the RecyclerView itself gains focus, focus is handed back to the item the layout
        // manager remembers.
        recycler.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && gridLayoutManager != null) {
                    gridLayoutManager.restoreFocus();
                }
            }
        });
        if (rvView != null) {
            // The wrapper layout is made non-focusable, so focus goes to the RecyclerView and its
            // items instead.
            RelativeLayout rv = rvView;
            rv.setFocusable(false);
        }
        scrollListeners = new ArrayList<>();
        recycler.addOnScrollListener(scrollWrapper);
        // The paging listener is always the first entry, so it sees idle events before any
        // listener added later.
        scrollListeners.add(new PageHandlerScrollListener());
        recycler.setAdapter(this);
        recycler.setItemAnimator(null);

        if (rvView != null) {
            // Quick scroll follows the view's showScrollBar attribute, which defaults to true.
            useQuickScroll(rvView.showScrollBarsAttr, stateProvider);
        }
        registerDataSetObserver(new LoadingObserver());
    }

    /**
     * A widget built from a bare RecyclerView reports false even though init ran.
     */
    public boolean isInitialized() {
        return rvView != null;
    }

    public void notifyLayoutChanged() {
        // Setting the same adapter again makes RecyclerView drop its views and rebind them, and
        // the decorations are then measured again.
        recycler.setAdapter(this);
        recycler.invalidateItemDecorations();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (gridLayoutManager != null) {
            gridLayoutManager.onViewDetached(holder);
        }
    }

    /**
     * The new layout manager starts with one span and without the sticky header, so call
     * setColumnCount and showHeaders again afterwards.
     */
    public void forceWrapContent() {
        stateProvider.setForceWrapContent();
        ViewGroup.LayoutParams params = recycler.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        recycler.setLayoutParams(params);
        buildLayoutManager();
    }

    /**
     * Clears focused nav down bindings held by fast scrolling
     */
    public void clearNavHold() {
        gridLayoutManager.clearNavHold();
    }

    /**
     * Always starts with a single span; setColumnCount changes it later. The focus holder comes
     * from rvView and is set only when rvView is present.
     */
    private void buildLayoutManager() {
        gridLayoutManager = new RvLayoutManager(recycler.getContext(), 1, this);
        if (rvView != null) {
            gridLayoutManager.setFocusHolder(rvView.getFocusHolder());
        }
        recycler.setLayoutManager(gridLayoutManager);
    }

    private View findViewByPosition(int position) {
        return gridLayoutManager.findViewByPosition(position);
    }

    /**
     * Called when scrolling goes idle. Only after a page key does it focus the first visible item,
     * release the hold taken in onPage and clear the flag, so ordinary scrolls leave focus alone.
     */
    private void handleRestoreFocusAfterScroll() {
        if (isPaging()) {
            gridLayoutManager.requestFocusOnFirstVisibleItem();
            gridLayoutManager.releaseFocus();
            keyInterface.isPaging = false;
        }
    }

    private void removeDividerDecoration() {
        if (dividerDecoration != null) {
            // Removes the decoration from rvView's RecyclerView, which is the same object as
            // recycler when the widget is bound through RvWidgetView.
            rvView.getRecycler().removeItemDecoration(dividerDecoration);
        }
        dividerDecoration = null;
    }

    /**
     * false only removes the dividers, and true installs vertical ones.
     */
    public void showDividers(boolean show) {
        removeDividerDecoration();
        if (show) {
            showDividers(DividerDecoration.ListType.VERTICAL);
        }
    }

    public void showDividers(DividerDecoration.ListType type) {
        removeDividerDecoration();
        dividerDecoration = new DividerDecoration(recycler.getContext(), type);
        rvView.getRecycler().addItemDecoration(dividerDecoration);
    }

    public void showDividers(DividerDecoration.ListType type, int size) {
        removeDividerDecoration();
        dividerDecoration = new DividerDecoration(recycler.getContext(), type, size);
        rvView.getRecycler().addItemDecoration(dividerDecoration);
    }

    /**
     * headerOffset is 1 while sticky headers show and 0 otherwise. Calling with true twice
     * replaces the decoration instead of stacking a second one.
     */
    public void showHeaders(boolean show) {
        if (stickyDecoration != null) {
            recycler.removeItemDecoration(stickyDecoration);
            stickyDecoration = null;
            headerOffset = 0;
        }
        if (show) {
            headerOffset = 1;
            stickyDecoration = new StickyDecoration(this);
            recycler.addItemDecoration(stickyDecoration);
            gridLayoutManager.setStickyHeader(stickyDecoration);
        }
    }

    public void setColumnCount(int columns) {
        // Zero or negative counts become one column, e.g. 0 gives 1 and 4 stays 4.
        columns = Math.max(1, columns);

        gridLayoutManager.setSpanCount(columns);

        // The manager is set again and every item is rebound so the new span count takes effect.
        recycler.setLayoutManager(gridLayoutManager);
        notifyDataSetChanged();
    }

    public void setRvView(RvWidgetView rvWidgetView) {
        // A second call throws, so init runs only once for each widget bound this way.
        if (rvView != null) {
            throw new RuntimeException("Unexpected method call setRvView");
        }
        this.rvView = rvWidgetView;
        this.quickScroll = rvView.quickScroll;
        recycler = rvView.getRecycler();
        init();
    }

    /**
     * The AlphaStateProvider replaces the current state provider.
     */
    public void useHeadersAsHandles() {
        useHeadersAsHandles = true;
        showHeaders(true);
        useQuickScroll(true, new AlphaStateProvider());
    }

    public void setStateProvider(StateProvider provider) {
        this.stateProvider = provider;
        // A provider without handles is stored, but quick scroll is left as it is.
        if (provider.usesHandles()) {
            useQuickScroll(true, provider);
        }
    }

    /**
     * Sets number of rows when adapter content cannot be measured on its own.
     * @param totalCount total expected count of items to be put in adapter
     */
    @Deprecated
    public void setTotalCount(int totalCount) {
        setPredeterminedCount(totalCount);
    }

    public void setPredeterminedCount (int totalCount) {
        stateProvider.setPredeterminedCount(totalCount);
        // Tells the RecyclerView that its size does not change with the adapter contents.
        getRecyclerView().setHasFixedSize(true);
    }

    /**
     * This method is deprecated
     * @param showLoadingView Ignored
     */
    @Deprecated
    public void allowLoadingView(boolean showLoadingView) {
        Log.w(TAG, "allowLoadingView() is deprecated and no longer works. " +
                "Use showLoadingView(boolean) instead");
    }

    /**
     * Hiding progress shows the no-results label only when there are no items and no predetermined
     * count. Otherwise the label keeps its current visibility.
     */
    public void showLoadingView(boolean showLoadingView) {
        if (showLoadingView) {
            rvView.progress.setVisibility(View.VISIBLE);
            rvView.tvNoResults.setVisibility(View.GONE);
        } else {
            rvView.progress.setVisibility(View.GONE);
            if (getItemCount() <= 0 && stateProvider.getPredeterminedCount() <= 0) {
                rvView.tvNoResults.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setNoResultsText(int stringResId) {
        rvView.tvNoResults.setText(rvView.getContext().getText(stringResId));
    }

    public void setNoResultsText(String noResultsText) {
        rvView.tvNoResults.setText(noResultsText);
    }

    public void pageUp() {
        // Scrolls up by the distance from the first visible item's top to the RecyclerView's
        // bottom, e.g. bottom 1000 and item top 40 scrolls by -960.
        View topChild = findViewByPosition(getFirstItemPosition());
        int bottomOfParent = recycler.getBottom();
        int scrollY = bottomOfParent - topChild.getTop();
        recycler.smoothScrollBy(0, -scrollY);
    }

    public void pageDown() {
        // Scrolls down by the bottom of the last completely visible item minus the RecyclerView's
        // top, e.g. 900 - 0 scrolls 900 px.
        View lastChild = gridLayoutManager.findViewByPosition(findLastVisibleItemPosition());
        int topOfParent = recycler.getTop();
        int scrollY = lastChild.getBottom() - topOfParent;
        recycler.smoothScrollBy(0, scrollY);
    }

    public int getFirstItemPosition() {
        return gridLayoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Adds the attached child count to the first completely visible position, e.g. position 10
     * with 6 children gives 16.
     */
    public int getLastItemPosition() {
        int totalItem = getVisibleChildCount();
        return findFirstVisibleItemPosition() + totalItem;
    }

    public int getColumnCount() {
        // Returns 1 before a layout manager exists.
        if (gridLayoutManager != null) {
            return gridLayoutManager.getSpanCount();
        }
        return 1;
    }

    public void useQuickScroll(boolean use) {
        useQuickScroll(use, stateProvider);
    }

    /**
     * Without a QuickScroll it logs and returns before storing the provider. Otherwise the
     * provider replaces stateProvider even when use is false.
     */
    public void useQuickScroll(boolean use, StateProvider provider) {
        if (quickScroll == null) {
            Log.e(TAG, "useQuickScroll(): You must user RvWidgetView in your layout to call this method",
                    new NullPointerException());
            return;
        }
        this.stateProvider = provider;
        if (stateProvider.hasPredeterminedCount()) {
            recycler.setHasFixedSize(true);
        }
        if (use) {
            quickScroll.attach(this);
            quickScroll.setStateProvider(provider);
        } else {
            quickScroll.detach();
        }
    }

    public boolean isUsingQuickScroll() {
        return quickScroll.isAttached();
    }

    /**
     * Listeners are kept in the widget's own list and get events through ScrollWrapper, after
     * PageHandlerScrollListener.
     */
    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public boolean removeOnScrollListener(RecyclerView.OnScrollListener listener) {
        return scrollListeners.remove(listener);
    }

    /**
     * Created during field initialisation, so it already exists when the constructor calls init
     * and registers it.
     */
    final RvWidget.ScrollWrapper scrollWrapper = new ScrollWrapper();

    class ScrollWrapper extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
            if (scrollListeners == null) return;

            for (RecyclerView.OnScrollListener listener : scrollListeners) {
                listener.onScrollStateChanged(rv, newState);
            }
        }

        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (scrollListeners == null) return;

            for (RecyclerView.OnScrollListener listener : scrollListeners) {
                listener.onScrolled(rv, dx, dy);
            }
        }
    }

    public RvWidgetView getRvWidgetView() {
        return rvView;
    }

    public RecyclerView getRecyclerView() {
        return recycler;
    }

    /**
     * A single instance is reused, so the paging and key state carry over between key events.
     */
    IKeyWrapper getKeyListener() {
        if (keyInterface == null) {
            keyInterface = new KeyListener();
        }
        return keyInterface;
    }

    public RvLayoutManager getLayoutManager() {
        return gridLayoutManager;
    }

    void incrementNavHoldUp() {
        gridLayoutManager.incrementNavHoldUp();
    }

    void incrementNavHoldDown() {
        gridLayoutManager.incrementNavHoldDown();
    }

    /**
     * Left and right keys are never consumed here.
     */
    boolean onRightKeyEvent() {
        return false;
    }

    boolean onLeftKeyEvent() {
        return false;
    }

    /**
     * Counts the views attached to the RecyclerView, not the adapter items.
     */
    public int getVisibleChildCount() {
        return recycler.getChildCount();
    }

    /**
     * With zero items, no predetermined count and no spinner showing, it shows the no-results
     * label. With items it hides both the spinner and the label. Zero items while the spinner is
     * visible leaves both unchanged. The RecyclerView is focusable only while it has items.
     */
    private class LoadingObserver implements DataSetObserver.DataSetListener {

        @Override
        public void onDataSizeChanged() {
            if (getItemCount() == 0 && stateProvider.getPredeterminedCount() <= 0
                    && rvView.progress.getVisibility() != View.VISIBLE) {
                rvView.tvNoResults.setVisibility(View.VISIBLE);
            } else if (getItemCount() > 0) {
                rvView.progress.setVisibility(View.GONE);
                rvView.tvNoResults.setVisibility(View.GONE);
            }
            if (recycler != null) {
                recycler.setFocusable(getItemCount() > 0);
            }
        }
    }

    /**
     * isPaging lasts from a page key until scrolling goes idle, isScrolling is true while onScroll
     * is moving the list, and key is the last handle shown in the popup.
     */
    private class KeyListener implements IKeyWrapper {
        private boolean isPaging;
        private boolean isScrolling;
        private char key;
        @Override
        public boolean onCancelKeyPressed() {
            return gridLayoutManager.requestFocusOut();
        }

        @Override
        public void onCancel() {
            // onSettled always finishes here, whichever branch it took.
            rvView.hideIndexPopup();
            isScrolling = false;
        }

        @Override
        public void onPage(boolean up) {
            if (hasFocus()) {
                isPaging = true;
                // Focus is held before scrolling, and handleRestoreFocusAfterScroll releases it
                // once scrolling is idle.
                gridLayoutManager.holdFocus();
                if (up) {
                    pageUp();
                } else {
                    pageDown();
                }
            }
        }

        @Override
        public void onScroll(float percentRemaining) {
            if (hasFocus()) {
                // Scrolls by percentRemaining * 100 px, truncated, e.g. 0.357 gives 35. A value of
                // 0 or less ends the scroll state and moves nothing.
                isScrolling = percentRemaining > 0;
                if (isScrolling) {
                    recycler.smoothScrollBy(0,(int) (percentRemaining * 100));
                }
            }
        }

        @Override
        public void onSettled() {
            // An active scroll is just stopped. Otherwise, with handles, the last shown key is
            // looked up, and a negative index means there is no match, so nothing moves. On a
            // match the focused item id is set first and then the list scrolls to it.
            if (isScrolling) {
                recycler.stopScroll();
            } else if (stateProvider.usesHandles()) {
                gridLayoutManager.holdFocus();
                int i = stateProvider.getIndexForHandle(String.valueOf(key));
                if (i >= 0) {
                    gridLayoutManager.setFocusedItemId( stateProvider.getIdForItemAtPosition(i));
                    scrollTo(i);
                }
            }
            onCancel();
        }

        @Override
        public void onShowKey(char key) {
            // Ignored unless the list has focus and the provider uses handles. The key is kept for
            // onSettled.
            if (hasFocus() && stateProvider.usesHandles()) {
                Log.d(TAG, "onShowKey " + key);
                this.key = key;
                rvView.showIndexPopup(this.key);
            }
        }

    }

    private class PageHandlerScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) handleRestoreFocusAfterScroll();
        }
    }

    private boolean isPaging() { return keyInterface != null && keyInterface.isPaging; }

    public void scrollTo(int position) {
        int height = 0;
        // When headers show and the item has a header id, the offset is the height of header 0, so
        // the item lands below the sticky header. A 48 px header puts the item top at 48.
        if (isShowingHeaders() && getHeaderIdForItem(position) != RecyclerView.NO_ID) {
            height = getHeader(0).getHeight();
        }
        gridLayoutManager.scrollToPositionWithOffset(position, height);
    }

    /**
     * Skips the header offset that scrollTo applies.
     */
    public void scrollToWithoutOffsets(int position) {
        gridLayoutManager.scrollToPosition(position);
    }

    public int findFirstVisibleItemPosition() {
        // Counts only completely visible items, unlike getFirstItemPosition, which also accepts
        // partly visible ones.
        return gridLayoutManager.findFirstCompletelyVisibleItemPosition();
    }

    public int findLastVisibleItemPosition() {
        return gridLayoutManager.findLastCompletelyVisibleItemPosition();
    }

    public void smoothScrollTo(int position) {
        recycler.smoothScrollToPosition(position);
    }
}
