/*
 * RvWidgetView is a RelativeLayout that inflates the widget layout and exposes its parts: the
 * RecyclerView, QuickScroll, index popup, progress bar, no-results label and focus holder. Most
 * are package fields that RvWidget reads directly. Styled attributes set whether quick scroll is
 * used (default true) and the no-results text. Focus save, restore and clear are passed to the
 * RecyclerView's layout manager cast to RvLayoutManager, so they expect one to be installed.
 */
package com.galdetix.android.ui.recycler.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdetix.android.ui.R;
import com.galdetix.android.ui.recycler.RvLayoutManager;
import com.galdetix.android.ui.recycler.state.FocusState;

public class RvWidgetView extends RelativeLayout {

    /**
     * Package-visible so RvWidget can change their visibility and text directly.
     */
    ProgressBar progress;
    QuickScroll quickScroll;
    TextView tvIndexPopup;
    TextView tvNoResults;
    private View focusHolderView;
    private RecyclerView mRecycler;
    /**
     * Read by RvWidget.init to switch quick scroll on or off. It is true when the attribute is
     * absent.
     */
    boolean showScrollBarsAttr;

    public RvWidgetView(Context context) {
        this(context, null);
    }

    public RvWidgetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RvWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 0 means no resource was given, and in that case no text is set here.
        int tvNoResultsArgId = 0;

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RvWidgetView,
                0, 0);
        showScrollBarsAttr = attributes.getBoolean(R.styleable.RvWidgetView_showScrollBar, true);
        tvNoResultsArgId = attributes.getResourceId(R.styleable.RvWidgetView_noResultText,
                tvNoResultsArgId);
        attributes.recycle();

        // Must run before the text is set, because tvNoResults is looked up in init.
        init(context);
        if (tvNoResultsArgId != 0) tvNoResults.setText(context.getString(tvNoResultsArgId));
    }

    private void init(Context context) {
        inflate(context, R.layout.rv_widget, this);
        mRecycler = (RecyclerView) findViewById(R.id.rv_widget_rv);
        quickScroll = (QuickScroll) findViewById(R.id.rv_widget_scroll);
        tvIndexPopup = (TextView) findViewById(R.id.rv_key_popup_tv);
        progress = (ProgressBar) findViewById(R.id.progress);
        tvNoResults = (TextView) findViewById(R.id.no_results_label);
        focusHolderView = findViewById(R.id.rv_focus_holder);
    }

    public RecyclerView getRecycler() {
        return mRecycler;
    }

    protected View getFocusHolder() {
        return focusHolderView;
    }

    /**
     * @param view The item view.
     * @return The position of the item in the adapter, or -1 if there is no view.
     */
    public int getAdapterIndex(View view) {
        int position = -1;
        if (view == null) return position;
        RecyclerView.ViewHolder vh = mRecycler.getChildViewHolder(view);
        // getAdapterPosition can itself return -1 (NO_POSITION), e.g. while the adapter has
        // pending updates.
        if (vh != null) position =  vh.getAdapterPosition();
        return position;
    }

    /**
     * Set focus to view that was requested
     *
     * @param rvItem The item to focus on
     */
    public void restoreFocusOnItem(long rvItem) {
        // Builds a FocusState that holds only the item id.
        FocusState restore = new FocusState();
        restore.setItemId(rvItem);
        restoreFocusState(restore);
    }

    /**
     * Set focus to view that was requested
     *
     * @param focusState The item to focus on
     */
    public void restoreFocusState(FocusState focusState) {
        ((RvLayoutManager) this.mRecycler.getLayoutManager())
                .restoreFocus(focusState);
    }

    public FocusState getFocusState() {
        return ((RvLayoutManager) this.mRecycler.getLayoutManager())
                .getFocusState();
    }

    public void clearFocusState() {
        ((RvLayoutManager) this.mRecycler.getLayoutManager())
                .clearFocusState();
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Focus coming downward first goes to the first visible item. If that fails, and for every
        // other direction, normal RelativeLayout focus handling applies.
        return direction == FOCUS_DOWN
                ? (requestFocusOnFirstVisibleItem()
                || super.requestFocus(direction, previouslyFocusedRect))
                : super.requestFocus(direction, previouslyFocusedRect);
    }

    private boolean requestFocusOnFirstVisibleItem() {
        boolean requestFocus = false;
        // Returns false while no layout manager is set.
        if(mRecycler != null && mRecycler.getLayoutManager() != null) {
            requestFocus = ((RvLayoutManager) this.mRecycler.getLayoutManager())
                    .requestFocusOnFirstVisibleItem();
        }
        return requestFocus;
    }

    void hideIndexPopup() {
        this.tvIndexPopup.setVisibility(View.GONE);
    }

    void showIndexPopup(char key) {
        // The popup shows the key as a single character.
        this.tvIndexPopup.setText(String.valueOf(key));
        this.tvIndexPopup.setVisibility(View.VISIBLE);
    }
}
