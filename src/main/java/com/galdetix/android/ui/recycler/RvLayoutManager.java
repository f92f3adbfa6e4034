/*
 * A GridLayoutManager for a sectioned RecyclerView that steers D-pad focus between rows, columns
 * and the child views inside items, and can measure the list to wrap its content.
 * onInterceptFocusSearch either moves focus within one FocusableViewHolder or jumps to a neighbour
 * item, using column and row arithmetic relative to each section. onRequestChildFocus stores the
 * focused item's stable id and its child index path in mFocusState, which
 * requestFocusOnCurrentIndex later replays. When the focused item is detached, a separate
 * focusHolder view keeps focus until the layout-change listener or a delayed post restores it, so
 * setFocusHolder must run before any of that. Items of view type 0 fill a whole row, and header
 * holders or holders without focusable views are skipped.
 */
package com.galdetix.android.ui.recycler;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.BuildConfig;
import com.galdetix.android.ui.R;
import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.android.ui.recycler.holder.HeaderViewHolder;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.state.FocusState;
import com.galdetix.android.ui.recycler.state.StickyHeaderState;
import com.galdetix.android.ui.recycler.util.FocusUtils;

import java.lang.reflect.Field;

public class RvLayoutManager extends GridLayoutManager {

  public static final String TAG = RvLayoutManager.class.getSimpleName();
  /**
   * Size used along the scrolling axis before any child has been measured; the cross axis takes
   * the parent's spec size instead.
   */
  private static final int DEFAULT_CHILD_SIZE = 100;
  private static final int CHILD_WIDTH = 0;
  private static final int CHILD_HEIGHT = 1;

  /**
   * A held key is a nav counter above 3, so it counts from the fourth increment; from then on,
   * focus stays on an item in the edge row instead of leaving the list.
   */
  private static final int HOLD_THRESHOLD = 3;
  /**
   * Static, so it is shared by every instance: after one reflection failure it stays false and
   * makeInsetsDirty does nothing from then on.
   */
  private static boolean canMakeInsetsDirty = true;

  /**
   * Looked up once on first use and cached for all later calls.
   */
  private static Field insetsDirtyField;
  private final RvAdapter mAdapter;
  private final Rect mRect;
  private final FocusState mFocusState = new FocusState();
  private final int minExtraLayoutSpace;
  /**
   * Reused for every measurement; when measureChild bails out, the previous child's values stay
   * here and are counted again.
   */
  private final int[] childDimensions = new int[2];
  private float focusStrokeWidth;
  /**
   * Dereferenced without a null check by holdFocus, releaseFocus and restoreFocusIfHeld, so
   * setFocusHolder must be called first.
   */
  private View focusHolder;
  private StickyHeaderState mHeaderState;
  /**
   * Raised only by incrementNavHoldUp/Down and reset only by clearNavHold; nothing in this class
   * resets them by itself.
   */
  private int navUpCount;
  private int navDownCount;
  /**
   * True from onLayoutChildren until the recycler's next layout-change callback; onViewDetached
   * reads it to decide whether a delayed restore is needed.
   */
  private boolean isInLayout;

  public RvLayoutManager(Context context, int orientation, RvAdapter adapter) {
    // Starts with one span; the arithmetic below calls getSpanCount() each time, so it follows the
    // current span count.
    super(context, 1, orientation, false);
    mAdapter = adapter;
    setSpanSizeLookup(new SpanSize());
    mRect = new Rect();
    focusStrokeWidth = context.getResources().getDimension(R.dimen.c4_focus_stroke_width);

    // Runs after each layout of the recycler: focus goes back from the holder to the saved item
    // first, then the layout window opened by onLayoutChildren is closed.
    mAdapter.recycler.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        restoreFocusIfHeld();
        isInLayout = false;
      }
    });
    minExtraLayoutSpace = context.getResources().getDimensionPixelSize(R.dimen.min_extra_layout_space);
  }

  /**
   * Scans forward past header and unfocusable positions; a position with no laid-out holder counts
   * as focusable, so the scan stops there at the latest.
   */
  private int findFirstCompletelyVisibleFocusableItemPosition() {
    int firstCompletelyVisibleItemPosition = findFirstCompletelyVisibleItemPosition();
    if (firstCompletelyVisibleItemPosition < 0) {
      return -1;
    }
    while (isHeaderOrNotFocusable(firstCompletelyVisibleItemPosition)) {
      firstCompletelyVisibleItemPosition++;
    }
    return firstCompletelyVisibleItemPosition;
  }

  /**
   * Same scan backwards; returns -1 if every position down to 0 is a header or unfocusable.
   */
  private int findLastCompletelyVisibleFocusableItemPosition() {
    int lastCompletelyVisibleItemPosition = findLastCompletelyVisibleItemPosition();
    if (lastCompletelyVisibleItemPosition < 0) {
      return -1;
    }
    while (lastCompletelyVisibleItemPosition >= 0 && isHeaderOrNotFocusable(lastCompletelyVisibleItemPosition)) {
      lastCompletelyVisibleItemPosition--;
    }
    return lastCompletelyVisibleItemPosition;
  }

  /**
   * Example: last index 17, section size 6, span 3 gives a full last row of 3, so it starts at 15;
   * with size 7 the last row holds 1 item and starts at 17.
   */
  private int firstIndexOfLastRow(int itemIndex, int sectionSize) {
    return itemIndex - numberOfItemsInLastRow(sectionSize) + 1;
  }

  /**
   * Both rectangles are hit rects in the recycler's coordinates. If the view's top is at or above
   * the sticky header's bottom plus the focus stroke, the list scrolls back by the overlap: header
   * bottom 80, stroke 4, view top 60 gives a scroll of -24. The scroll is posted so it runs after
   * the current focus change. mRect is scratch space shared with measureChild.
   */
  private void fixIfCoveredBySticky(View view) {
    if (mHeaderState != null && mHeaderState.getCurrentStickyHeader() != null) {
      View stickyHeader = mHeaderState.getCurrentStickyHeader();
      stickyHeader.getHitRect(mRect);
      Rect rect = new Rect();
      view.getHitRect(rect);
      final int top = rect.top;
      final int bottom = (int) (mRect.bottom + focusStrokeWidth);
      if (top <= bottom) {
        final int scrollDown = Math.abs(top - bottom);
        mAdapter.recycler.post(new Runnable() {
          @Override
          public void run() {
            mAdapter.recycler.smoothScrollBy(0, -scrollDown);
          }
        });
      }
    }
  }

  /**
   * Maps a direction to an adapter-position delta: ±1 across, ±span count vertically. Any other
   * direction gives 0, which points back at the focused item itself.
   */
  private int focusSearchFailedOffset(int position) {
    switch (position) {
      case View.FOCUS_RIGHT:
        return 1;
      case View.FOCUS_LEFT:
        return -1;
      case View.FOCUS_DOWN:
        return getSpanCount();
      case View.FOCUS_UP:
        return -getSpanCount();
    }
    return 0;
  }

  /**
   * Climbs to the tagged item root and asks its holder for the next view inside the same item; up
   * and down both ask for the holder's focus-out view. The cast expects every item root to belong
   * to a FocusableViewHolder.
   */
  private View getNextChildToFocus(View focused, int direction) {
    View parent = getParent(focused);
    View toFocus = null;
    if (parent != null) {
      FocusableViewHolder holder  = (FocusableViewHolder) mAdapter.recycler.getChildViewHolder(parent);
      if (holder == null) {
        return toFocus;
      }
      switch (direction) {
        case View.FOCUS_LEFT:
        case View.FOCUS_BACKWARD:
          toFocus = holder.getFocusLeft(focused);
          break;
        case View.FOCUS_RIGHT:
        case View.FOCUS_FORWARD:
          toFocus = holder.getFocusRight(focused);
          break;
        case View.FOCUS_DOWN:
        case View.FOCUS_UP:
          toFocus = holder.getFocusOut(focused);
          break;
      }
    }
    return toFocus;
  }

  /**
   * Picks the neighbouring item by adapter position. Left and right stop at section-relative
   * column edges, and up and down pass the child index so the same child is chosen in the next
   * row.
   */
  private View getNextFocusableParent(View view, int index, int direction) {
    int position = getPosition(view);

    switch (direction) {
      case View.FOCUS_LEFT:
      case View.FOCUS_BACKWARD:
        return isInFirstColumn(position) ? null : findViewByPosition(position - 1);
      case View.FOCUS_RIGHT:
      case View.FOCUS_FORWARD:
        return isInLastColumn(position) ? null : findViewByPosition(position + 1);
      case View.FOCUS_DOWN:
      case View.FOCUS_UP:
        return getNextRowView(position, index, direction);
      default:
        return null;
    }
  }

  /**
   * Handles only horizontal moves between item roots; for up and down it returns null, which lets
   * the normal focus search run.
   */
  private View getNextParentToFocus(View focused, int direction) {
    int position = getPosition(focused);

    switch (direction) {
      case View.FOCUS_LEFT:
      case View.FOCUS_BACKWARD:
        return isInFirstColumn(position) ? null : findViewByPosition(position - 1);
      case View.FOCUS_RIGHT:
      case View.FOCUS_FORWARD:
        return isInLastColumn(position) ? null : findViewByPosition(position + 1);
      default:
        return null;
    }
  }

  /**
   * Reads the current column from the span index of the laid-out view, so the item at position
   * must be attached.
   */
  private View getNextRowView(int position, int index, int direction) {
    if (direction != View.FOCUS_UP && direction != View.FOCUS_DOWN) { return null; }
    if (direction == View.FOCUS_DOWN && isInLastRow(position)) { return null; }
    int spans = getSpanCount();
    int multiplier = (direction == View.FOCUS_UP) ? -1 : 1;
    int currentSection = mAdapter.getSectionIndexForItem(position);
    int column = ((GridLayoutManager.LayoutParams) findViewByPosition(position).getLayoutParams()).getSpanIndex();
    // Same column one row away, for example position 14, span 3, down gives 17.
    int toFocusIndex = position + spans * multiplier;

    if (toFocusIndex < 0) {
      return null;
    }

    // A row below that runs past the end is clamped to the last item.
    if (toFocusIndex >= getItemCount()) {
      toFocusIndex = getItemCount() - 1;
    }

    // Steps one position only, so it clears a single header.
    if (isHeaderOrNotFocusable(toFocusIndex)) {
      toFocusIndex += multiplier;
    }

    int nextSection = mAdapter.getSectionIndexForItem(toFocusIndex);
    if (currentSection != nextSection) {
      RvSection section = mAdapter.getSection(nextSection);
      if (section == null) {
        return null;
      }
      int offset = section.hasValidHeader() ? 1 : 0;
      if (direction == View.FOCUS_UP) {
        int lastRow = numberOfItemsInLastRow(section.size());
        if (column > lastRow - 1) {
          toFocusIndex = section.getLastIndex();
        } else {
          // Moving up into the previous section lands on the same column of its last row. For
          // example, with a header at first index 10, size 7 and span 3, the last row holds 1 item,
          // so column 0 maps to 10 + 1 + 7 - 1 + 0 = 17.
          toFocusIndex = section.getFirstIndex() + offset + section.size() - lastRow + column;
        }
      } else {
        // Moving down into the next section lands on the same column of its first row, after the
        // header if there is one: first index 20 with a header and column 2 gives 23. A section
        // shorter than the column sends focus to its last item.
        if (column > section.size() - 1) {
          toFocusIndex = section.getLastIndex();
        } else {
          toFocusIndex = section.getFirstIndex() + offset + column;
        }
      }
    }
    View view = findViewByPosition(toFocusIndex);
    if (view == null) {
      return null;
    }
    // A leaf item is focused itself; otherwise the child at the same index is tried, then the
    // first child.
    if (!FocusUtils.hasChildren(view)) {
      return view;
    }
    ViewGroup viewGroup = (ViewGroup) view;
    View toFocus = FocusUtils.getChild(viewGroup, index, true);
    if (toFocus != null) {
      return toFocus;
    } else {
      return FocusUtils.getChild(viewGroup, 0, true);
    }
  }

  /**
   * Walks up the view tree to the first view tagged true under R.id.parentView, which marks an
   * item root; returns null if the top is reached without one.
   */
  private View getParent(View focused) {
    if (focused == null) {
      return null;
    }

    Object isParent = focused.getTag(R.id.parentView);
    if (isParent != null && (Boolean) isParent) {
      return focused;
    }

    return getParent((View) focused.getParent());
  }

  /**
   * An item counts as focusable if its root is focusable, or if it is a FocusableViewHolder whose
   * root has children.
   */
  private boolean hasFocusableView(RecyclerView.ViewHolder vh) {
    return vh.itemView != null &&
        (vh.itemView.isFocusable() ||
            (vh instanceof FocusableViewHolder && FocusUtils.hasChildren(vh.itemView)));
  }

  /**
   * Seeds the defaults only once; after any nonzero value is stored, measured sizes are kept.
   */
  private void initChildDimensions(int width, int height, boolean vertical) {
    if (childDimensions[CHILD_WIDTH] != 0 || childDimensions[CHILD_HEIGHT] != 0) {
      return;
    }
    if (vertical) {
      childDimensions[CHILD_WIDTH] = width;
      childDimensions[CHILD_HEIGHT] = DEFAULT_CHILD_SIZE;
    } else {
      childDimensions[CHILD_WIDTH] = DEFAULT_CHILD_SIZE;
      childDimensions[CHILD_HEIGHT] = height;
    }
  }

  /**
   * A position with no laid-out holder returns false, so callers treat it as focusable.
   */
  private boolean isHeaderOrNotFocusable(int position) {
    RecyclerView.ViewHolder vh = mAdapter.recycler.findViewHolderForLayoutPosition(position);
    return vh != null && (vh instanceof HeaderViewHolder || !hasFocusableView(vh));
  }

  /**
   * Column is the section-relative index minus the header. For example, section at 10 with a
   * header and span 3: position 14 gives (14 - 10 - 1) % 3 = 0, the first column. The section
   * lookup is not null-checked here.
   */
  private boolean isInFirstColumn(int gridPosition) {
    RvSection currentSection = mAdapter.getSectionForItem(gridPosition);
    int currentSectionPosition = gridPosition - currentSection.getFirstIndex();
    int offset = currentSection.hasValidHeader() ? 1 : 0;
    return ((currentSectionPosition - offset) % getSpanCount()) == 0;
  }

  /**
   * Subtracts the span count and the header offset from the absolute position. With span 3 and a
   * header, position 3 gives -1 (first row) and position 4 gives 0 (not first row).
   */
  private boolean isInFirstRow(int position) {
    RvSection section = mAdapter.getSectionForItem(position);
    if (section == null) {
      return false;
    }
    int offset = section.hasValidHeader() ? 1 : 0;
    int prevPosition = position - getSpanCount() - offset;
    return prevPosition < 0;
  }

  /**
   * The last item of a section always counts as the last column, even in a partial row, so moving
   * right stops there.
   */
  private boolean isInLastColumn(int gridPosition) {
    RvSection currentSection = mAdapter.getSectionForItem(gridPosition);
    if (gridPosition == currentSection.getLastIndex()) {
      return true;
    }
    int currentSectionPosition = gridPosition - currentSection.getFirstIndex();
    int offset = currentSection.hasValidHeader() ? 1 : 0;
    return ((currentSectionPosition - offset) % getSpanCount()) == (getSpanCount() - 1);
  }

  /**
   * True only inside the list's final section. For a final section of size 7 ending at 17 with
   * span 3, only position 17 qualifies.
   */
  private boolean isInLastRow(int position) {
    RvSection section = mAdapter.getSectionForItem(position);
    if (section == null) {
      return false;
    }
    return isLastSection(section) && position >= firstIndexOfLastRow(section.getLastIndex(), section.size());
  }

  private boolean isLastSection(RvSection section) {
    return section.getLastIndex() == mAdapter.getItemCount() - 1;
  }

  private boolean isNavDownHeld(int direction) {
    return direction == View.FOCUS_DOWN && navDownCount > HOLD_THRESHOLD;
  }

  private boolean isNavUpHeld(int direction) {
    return direction == View.FOCUS_UP && navUpCount > HOLD_THRESHOLD;
  }

  private void logMeasureWarning(int child) {
    if (BuildConfig.DEBUG) {
      Log.w(TAG, "Can't measure child #" + child
          + ", previously used dimensions will be reused."
          + "To remove this message either use #setChildSize() method or don't run RecyclerView animations");
    }
  }

  /**
   * Uses the cached reflective field to mark the params' decoration insets as stale, so
   * calculateItemDecorationsForChild recomputes them instead of reusing cached ones. Any exception
   * turns the feature off for good through onMakeInsertDirtyFailed.
   */
  private static void makeInsetsDirty(RecyclerView.LayoutParams lp) {
    if (!canMakeInsetsDirty) {
      return;
    }
    try {
      if (insetsDirtyField == null) {
        insetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("c"); // mInsetsDirty
        insetsDirtyField.setAccessible(true);
      }
      insetsDirtyField.set(lp, true);
    } catch (Exception e) {
      onMakeInsertDirtyFailed();
    }
  }

  /**
   * An UNSPECIFIED spec of size 0 lets the child take its natural size along the scrolling axis.
   */
  private int makeSpec() {
    return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
  }

  /**
   * Fetches a view for the position, measures it after subtracting padding, margins and
   * decorations, then writes its decorated size plus margins into dimensions and recycles it. If
   * the fetch throws IndexOutOfBoundsException, dimensions are left unchanged.
   */
  private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] dimensions) {
    View child;
    try {
      child = recycler.getViewForPosition(position);
    } catch (final IndexOutOfBoundsException e) {
      if (BuildConfig.DEBUG) {
        Log.w(TAG, "LinearLayoutManager doesn't work well with animations. Consider switching them off", e);
      }
      return;
    }
    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();

    final int hPadding = getPaddingLeft() + getPaddingRight();
    final int vPadding = getPaddingTop() + getPaddingBottom();
    final int hMargin = lp.leftMargin + lp.rightMargin;
    final int vMargin = lp.topMargin + lp.bottomMargin;

    makeInsetsDirty(lp);
    calculateItemDecorationsForChild(child, mRect);

    final int hDecoration = getRightDecorationWidth(child) + getLeftDecorationWidth(child);
    final int vDecoration = getTopDecorationHeight(child) + getBottomDecorationHeight(child);

    final int childWidthSpec = getChildMeasureSpec(widthSpec,
            hPadding + hMargin + hDecoration,
            lp.width,
            canScrollHorizontally());
    final int childHeightSpec = getChildMeasureSpec(heightSpec,
            vPadding + vMargin + vDecoration,
            lp.height,
            canScrollVertically());

    child.measure(childWidthSpec, childHeightSpec);

    dimensions[CHILD_WIDTH] = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
    dimensions[CHILD_HEIGHT] = getDecoratedMeasuredHeight(child) + lp.bottomMargin + lp.topMargin;

    // Marked stale again after measuring, so the next real layout also recomputes decorations
    // instead of keeping these.
    makeInsetsDirty(lp);
    recycler.recycleView(child);
  }

  /**
   * Size 7 with span 3 leaves 1; size 6 leaves 0, which means a full row of 3. An empty section
   * also reports the span count.
   */
  private int numberOfItemsInLastRow(int sectionSize) {
    int itemsInLastRow = sectionSize % getSpanCount();
    return itemsInLastRow > 0 ? itemsInLastRow : getSpanCount();
  }

  private static void onMakeInsertDirtyFailed() {
    canMakeInsetsDirty = false;
    if (BuildConfig.DEBUG) {
      Log.w("LinearLayoutManager", "Can't make LayoutParams insets dirty, decorations measurements might be incorrect");
    }
  }

  /**
   * Without a saved id, focus goes to the first visible item. Otherwise the id is turned back into
   * a position. If that item has no holder and lies past the last completely visible focusable
   * item, that visible item is focused instead. If no holder is found at all, focus falls back to
   * the first visible item.
   */
  private boolean requestFocusOnCurrentIndex() {
    RecyclerView.ViewHolder vh;
    long focusedItemId = mFocusState.getItemId();
    if (focusedItemId == RecyclerView.NO_ID) {
      return requestFocusOnFirstVisibleItem();
    }
    int position = mAdapter.stateProvider.getPositionForItemId(focusedItemId);
    vh = mAdapter.recycler.findViewHolderForAdapterPosition(position);
    if (vh == null) {
      int lastCompleteItem = findLastCompletelyVisibleFocusableItemPosition();
      if (lastCompleteItem < position) {
        vh = mAdapter.recycler.findViewHolderForAdapterPosition(lastCompleteItem);
      }
    }
    if (vh == null || vh.itemView == null) {
      return requestFocusOnFirstVisibleItem();
    }
    if (vh instanceof FocusableViewHolder) {
      FocusableViewHolder fvh = (FocusableViewHolder) vh;
      if (mFocusState.getIndices().length > 0) {
        int[] indices = mFocusState.getIndices();
        View toFocus = null;
        ViewGroup parent = fvh.itemViewGroup;
        View child = null;
        // Walk down the saved index path; only a fully resolved path is focused
        for (int i = 0; i < indices.length; i++) {
          int index = indices[i];
          child = FocusUtils.getChild(parent, index, false);
          if (FocusUtils.hasChildren(child)) {
            parent = (ViewGroup) child;
          } else {
            if (i != indices.length - 1) {
              child = null;
              break;
            }
          }
        }
        toFocus = child;
        if (toFocus != null) {
          return toFocus.requestFocus();
        }
      }
    }
    // A path that cannot be resolved is dropped and the item root is focused; onRequestChildFocus
    // then records fresh state.
    mFocusState.clearState();
    return vh.itemView.requestFocus();
  }

  /**
   * Since && binds tighter than ||, this means: a held down key while in the last row, or a held
   * up key while in the first row. onInterceptFocusSearch then keeps focus where it is.
   */
  private boolean shouldHoldFocusOnCurrentItem(int direction) {
    long itemId = mFocusState.getItemId();
    int position = mAdapter.stateProvider.getPositionForItemId(itemId);
    return isNavDownHeld(direction) && isInLastRow(position) || isNavUpHeld(direction) && isInFirstRow(position);
  }

  /**
   * True when the detached holder sits at the saved item's position and this layout manager's
   * views currently have focus.
   */
  private boolean shouldHoldFocusOnDetach(RecyclerView.ViewHolder vh) {
    return hasFocus() && vh.getLayoutPosition() == mAdapter.stateProvider.getPositionForItemId(getFocusState().getItemId());
  }

  public void clearFocusState() {
    mFocusState.clearState();
  }

  public void clearNavHold() {
    navUpCount = 0;
    navDownCount = 0;
  }

  @Override
  protected int getExtraLayoutSpace(RecyclerView.State state) {
    // Lays out at least minExtraLayoutSpace beyond the visible area, even when the base class asks
    // for less.
    return Math.max(super.getExtraLayoutSpace(state), minExtraLayoutSpace);
  }

  public FocusState getFocusState() {
    return mFocusState;
  }

  public void holdFocus() {
    // The holder must be made focusable before requestFocus can succeed; releaseFocus undoes this.
    focusHolder.setFocusable(true);
    focusHolder.requestFocus();
  }

  public void incrementNavHoldDown() {
    navDownCount++;
  }

  public void incrementNavHoldUp() {
    navUpCount++;
  }

  /**
   * The base class may lay out more items and return a candidate. When that candidate is a
   * different view that does not contain the focused one, focus is moved to the item at the
   * focused item's position plus the direction offset, if it is laid out. For example, span 3,
   * down from 5 gives 8; if 8 is not laid out, the base result is kept. If the base returns null
   * or the focused view, this returns null.
   */
  @Override
  public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State state) {
    View returnView = super.onFocusSearchFailed(focused, direction, recycler, state);
    if (returnView != null && returnView != focused && returnView.findFocus() != focused) {
      if (FocusUtils.isValidChild(focused) || FocusUtils.hasParentChild(focused)) {
        focused = getParent(focused);
      }

      // Views that are not direct children of the recycler keep the base result.
      if (!(focused.getLayoutParams() instanceof RecyclerView.LayoutParams)) {
        return returnView;
      }

      int alternativeView = focusSearchFailedOffset(direction);
      int position = getPosition(focused) + alternativeView;
      View alternativeRet = findViewByPosition(position);
      if (alternativeRet == null) {
        return returnView;
      }
      return alternativeRet;
    }
    return null;
  }

  /**
   * The hold check runs first. Focus on an item root then moves only horizontally. Focus on a
   * child tries the next view inside the same item, then the matching child of the neighbouring
   * item. Views that are neither go to the base implementation.
   */
  @Override
  public View onInterceptFocusSearch(View focused, int direction) {
    if (shouldHoldFocusOnCurrentItem(direction)) {
      return focused;
    }
    View toFocus;
    if (FocusUtils.isValidParent(focused)) {
      return getNextParentToFocus(focused, direction);
    } else {
      if (!FocusUtils.isValidChild(focused)) {
        toFocus = FocusUtils.getParentChild(focused);
      } else {
        toFocus = focused;
      }
    }

    if (toFocus != null && FocusUtils.isValidChild(toFocus)) {
      View childToFocus = getNextChildToFocus(toFocus, direction);
      if (childToFocus != null) {
        return childToFocus;
      }
      View parent = FocusUtils.getParent(toFocus);
      if (parent != null) {
        int index = FocusUtils.getIndexForChild(toFocus);
        return getNextFocusableParent(parent, index, direction);
      }
    } else {
      return super.onInterceptFocusSearch(focused, direction);
    }
    // A valid child with no item root returns null, so the normal focus search runs.
    return null;
  }

  @Override
  public boolean isAutoMeasureEnabled() {
    // Returning false makes RecyclerView call the onMeasure override below instead of
    // auto-measuring.
    return false;
  }

  @Override
  public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
    // Opens the layout window that the layout-change listener closes.
    isInLayout = true;
    super.onLayoutChildren(recycler, state);
  }

  @Override
  public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
    if (!mAdapter.stateProvider.forceWrapContent()) {
      super.onMeasure(recycler, state, widthSpec, heightSpec);
      return;
    }
    final int widthMode = View.MeasureSpec.getMode(widthSpec);
    final int heightMode = View.MeasureSpec.getMode(heightSpec);
    int widthSize = View.MeasureSpec.getSize(widthSpec);
    int heightSize = View.MeasureSpec.getSize(heightSpec);

    boolean hasWidth = widthMode != View.MeasureSpec.UNSPECIFIED;
    boolean hasHeight = heightMode != View.MeasureSpec.UNSPECIFIED;
    boolean exactWidth = widthMode == View.MeasureSpec.EXACTLY;
    boolean exactHeight = heightMode == View.MeasureSpec.EXACTLY;

    if (exactWidth && exactHeight) {
      // We know parent size - RecyclerView must also be of this size
      super.onMeasure(recycler, state, widthSpec, heightSpec);
      return;
    }
    final boolean vertical = getOrientation() == LinearLayoutManager.VERTICAL;
    initChildDimensions(widthSize, heightSize, vertical);

    // Clears the recycler's scrap and cached views before children are fetched for measuring.
    recycler.clear();

    int width = 0;
    int height = 0;

    final int preLayoutItemCount = state.getItemCount();
    final int itemCount = getItemCount();
    for (int i = 0; i < itemCount; i++) {
      if (vertical) {
        // Items beyond the state's item count are not measured; the last measured size is added
        // for them instead.
        if (i < preLayoutItemCount) {
          measureChild(recycler, i, widthSize, makeSpec(), childDimensions);
        } else {
          logMeasureWarning(i);
        }
        height += childDimensions[CHILD_HEIGHT];
        if (i == 0) {
          width = childDimensions[CHILD_WIDTH];
        }
        if (hasHeight && height >= heightSize) {
          break;
        }
      } else {
        if (i < preLayoutItemCount) {
          measureChild(recycler, i, makeSpec(), heightSize, childDimensions);
        } else {
          logMeasureWarning(i);
        }
        width += childDimensions[CHILD_WIDTH];
        if (i == 0) {
          height = childDimensions[CHILD_HEIGHT];
        }
        if (hasWidth && width >= widthSize) {
          break;
        }
      }
    }

    // An exact dimension keeps its spec size; AT_MOST caps the content size and UNSPECIFIED takes
    // it as is.
    if (!exactWidth) {
      int measuredWidth = width + getPaddingLeft() + getPaddingRight();
      if (hasWidth) {
        widthSize = Math.min(measuredWidth, widthSize);
      } else {
        widthSize = measuredWidth;
      }
    }
    if (!exactHeight) {
      int measuredHeight = height + getPaddingTop() + getPaddingBottom();
      if (hasHeight) {
        heightSize = Math.min(measuredHeight, heightSize);
      } else {
        heightSize = measuredHeight;
      }
    }
    setMeasuredDimension(widthSize, heightSize);
  }

  @Override
  public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
    if (child != null) {
      mFocusState.clearState();
      int position = mAdapter.recycler.getChildAdapterPosition(child);
      long id = mAdapter.stateProvider.getIdForItemAtPosition(position);
      mFocusState.setItemId(id);
      if (child != focused) {
        RecyclerView.ViewHolder vh = mAdapter.recycler.getChildViewHolder(child);
        if (vh instanceof FocusableViewHolder) {
          mFocusState.setIndices(((FocusableViewHolder) vh).getCurrentIndices());
        }
      } else {
        RecyclerView.ViewHolder vh = mAdapter.recycler.getChildViewHolder(child);
        if (vh instanceof FocusableViewHolder) {
          FocusableViewHolder fvh = ((FocusableViewHolder) vh);
          if (!fvh.isParentFocusable()) {
            fvh.stepFocusIn();
          }
        }
      }
      fixIfCoveredBySticky(child);
    }
    return false;
  }

  /**
   * Called from outside when a holder is detached. If it held focus, the holder view takes focus.
   * Outside a layout pass, a restore runs 250 ms later; during a layout pass, the layout-change
   * listener handles it.
   */
  public void onViewDetached(RecyclerView.ViewHolder vh) {
    if (shouldHoldFocusOnDetach(vh)) {
      holdFocus();
      if (!isInLayout) {
        mAdapter.recycler.postDelayed(new Runnable() {
          @Override
          public void run() {
            restoreFocusIfHeld();
          }
        }, 250);
      }
    }
  }

  @Override
  public boolean supportsPredictiveItemAnimations() {
    return false;
  }

  public void releaseFocus() {
    // Focus is cleared before making the view unfocusable so it does not keep focus it can no
    // longer take.
    if (focusHolder.hasFocus()) {
      focusHolder.clearFocus();
    }
    focusHolder.setFocusable(false);
  }

  /**
   * Scrolls past the sticky header first. A holder that does not keep focus on its root gets focus
   * stepped into a child; otherwise the root is focused.
   */
  public boolean requestFocusOnFirstVisibleItem() {
    RecyclerView.ViewHolder vh = mAdapter.recycler.findViewHolderForLayoutPosition(findFirstCompletelyVisibleFocusableItemPosition());
    if (vh != null && vh.itemView != null) {
      fixIfCoveredBySticky(vh.itemView);
      if (vh instanceof FocusableViewHolder) {
        FocusableViewHolder focusableViewHolder = (FocusableViewHolder) vh;
        if (!focusableViewHolder.isParentFocusable()) {
          return focusableViewHolder.stepFocusIn();
        }
      }
      return vh.itemView.requestFocus();
    }
    return false;
  }

  /**
   * Asks the focused item's holder for its focus-out target. Returns false when there is no item
   * root, no target, or the request is refused.
   */
  public boolean requestFocusOut() {
    boolean focusOutRequested = false;
    View focus = mAdapter.recycler.findFocus();
    View view = FocusUtils.isValidParent(focus) ? focus : FocusUtils.getParent(focus);
    if (view != null) {
      RecyclerView.ViewHolder vh = mAdapter.recycler.getChildViewHolder(view);
      if (vh instanceof FocusableViewHolder) {
        FocusableViewHolder fvh = (FocusableViewHolder) vh;
        View next = fvh.getFocusOut(focus);
        if (next != null) {
          focusOutRequested = next.requestFocus();
        }
      }
    }
    return focusOutRequested;
  }

  public void restoreFocus(FocusState savedState) {
    // Copies the saved state before the posted restore reads it.
    mFocusState.setFrom(savedState);
    restoreFocus();
  }

  /**
   * Replays focus only when the holder has it, but always releases the holder afterwards.
   */
  public void restoreFocusIfHeld() {
    if (focusHolder.hasFocus()) {
      requestFocusOnCurrentIndex();
    }
    releaseFocus();
  }

  public void setFocusHolder(View focusHolder) {
    this.focusHolder = focusHolder;
  }

  public void setFocusedItemId(long itemId) {
    mFocusState.setItemId(itemId);
  }

  public void setStickyHeader(StickyHeaderState headerState) {
    mHeaderState = headerState;
  }

  @Override
  public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
    View firstVisibleFullyItem = recyclerView.getChildAt(0);

    int scrollToPos = recyclerView.getChildAdapterPosition(firstVisibleFullyItem);

    int amountToScroll = Math.abs((scrollToPos - position) * firstVisibleFullyItem.getHeight());

    if (amountToScroll == 0) {
      amountToScroll = (int) Math.abs(firstVisibleFullyItem.getY());
    }

    SmoothScroll smoothScroll = new SmoothScroll(recyclerView.getContext(), amountToScroll, 1000);
    smoothScroll.setTargetPosition(position);
    startSmoothScroll(smoothScroll);
  }

  /**
   * Posted so the focus request runs after the current layout or event has finished.
   */
  public void restoreFocus() {
    mAdapter.recycler.post(new Runnable() {
      @Override
      public void run() {
        requestFocusOnCurrentIndex();
      }
    });
  }

  /**
   * Uses one pace over the estimated distance: below 10000 px the duration is the distance times
   * the default ms per pixel, otherwise the fixed duration passed in.
   */
  private class SmoothScroll extends LinearSmoothScroller {
    private static final int TARGET_SEEK_SCROLL_DISTANCE_PX = 10000;
    private final float mDistanceInPixels;
    private final float mDuration;

    public SmoothScroll(Context context, int amountToScroll, int duration) {
      super(context);
      mDistanceInPixels = amountToScroll;
      float millisPerPixel = calculateSpeedPerPixel(context.getResources().getDisplayMetrics());
      mDuration = amountToScroll < TARGET_SEEK_SCROLL_DISTANCE_PX ? (int) (Math.abs(amountToScroll) * millisPerPixel) : duration;
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
      return RvLayoutManager.this.computeScrollVectorForPosition(targetPosition);
    }

    @Override
    protected int calculateTimeForScrolling(int dx) {
      // Time scales with the share of the total distance: total 1200, duration 600, dx 300 gives
      // 150 ms.
      float proportion = (float) dx / mDistanceInPixels;
      return (int) (mDuration * proportion);
    }
  }

  /**
   * Every other view type takes one column, which is what the column and row arithmetic above
   * assumes.
   */
  private class SpanSize extends GridLayoutManager.SpanSizeLookup {
    @Override
    public int getSpanSize(int position) {
      // View type 0 takes the whole row
      if (mAdapter.getItemViewType(position) == 0) {
        return getSpanCount();
      } else {
        return 1;
      }
    }
  }
}
