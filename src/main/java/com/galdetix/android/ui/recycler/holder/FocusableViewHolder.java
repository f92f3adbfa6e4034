package com.galdetix.android.ui.recycler.holder;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.R;
import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.util.FocusUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Utility {@link RvViewHolder} that provides default navigation and focus behavior
 */
public abstract class FocusableViewHolder extends RvViewHolder implements View.OnClickListener {

    public static final String TAG = FocusableViewHolder.class.getSimpleName();

    private RvAdapter.ViewHolderOnClickListener onClickListener;
    private View toggleView;
    private boolean parentFocusable = true;
    /**
     * Index of the last built focus layer. -1 means none, so the first addChildViews builds layer
     * 0.
     */
    private int layers = -1;

    public ViewGroup itemViewGroup;

    public FocusableViewHolder(View itemView) {
        super(itemView);
        // The untagged tag holds this holder. The keyed tags mark the item view for FocusUtils as
        // a parent and not a child.
        itemView.setTag(this);
        itemView.setTag(R.id.parentView, true);
        itemView.setTag(R.id.childView, false);
        // Focusable for key navigation only; touch does not give it focus.
        itemView.setFocusableInTouchMode(false);
        itemView.setFocusable(true);
        itemView.setOnClickListener(this);
        // When the item is not yet attached, the root view is the item view itself.
        if(this.itemView.getRootView() instanceof ViewGroup) {
            itemViewGroup = (ViewGroup) this.itemView.getRootView();
        }
    }

    /**
     * Recurses through every descendant. Only enabled views that FocusUtils accepts as children
     * change, but disabled ones are still descended into.
     */
    private void changeFocusabilityOfChildren(View parent, boolean focusable){
        if(!(parent instanceof ViewGroup)){
            return;
        }
        for(int i = 0; i < ((ViewGroup)parent).getChildCount(); i++){
            View v = ((ViewGroup)parent).getChildAt(i);
            if(FocusUtils.isValidChild(v) && v.isEnabled()) {
                v.setFocusable(focusable);
            }
            changeFocusabilityOfChildren(v, focusable);
        }
    }

    /**
     * Indices run from the outermost layer inward. Each parent-child found while walking up is
     * prepended.
     */
    public int[] getCurrentIndices() {
        View focused = itemView.findFocus();

        // Starts empty, so a focused parent view adds no index of its own.
        int[] indiceArray = new int[0];
        if(!FocusUtils.isValidParent(focused) && FocusUtils.isValidChild(focused)) {
            int index = FocusUtils.getIndexForChild(focused);
            indiceArray = new int[]{ index };
        }

        while(FocusUtils.hasParentChild(focused)) {
            focused = FocusUtils.getParentChild(focused);
            if(focused != null) {
                int index = FocusUtils.getIndexForChild(focused);
                int[] updatedIndices = new int[indiceArray.length + 1];
                // Shifts the old indices one slot right to free slot 0. For example, [2] becomes
                // [outer, 2].
                System.arraycopy(indiceArray, 0, updatedIndices, 1, updatedIndices.length - 1);
                updatedIndices[0] = index;
                indiceArray = updatedIndices;
            }
        }

        return indiceArray;
    }

    /**
     * Adds the given views as a new focus layer without overwriting existing children
     * @param views to place focus on / traverse
     * @see #addFocusableViews(boolean, View...)
     */
    protected void addChildViews(List<View> views){
        addChildViews(false, views);
    }

    protected void addFocusableViews(boolean overwriteExisting, View... views) {
        addChildViews(overwriteExisting, views);
    }

    protected void clearFocusableViews() {
        // Reset so the next add starts again at layer 0.
        layers = -1;
        clearFocusableViews(itemView);
        itemView.setFocusable(isParentFocusable());
    }

    /**
     * @see #addFocusableViews(View...)
     */
    protected void addChildViews(View... views){
        addChildViews(false, views);
    }

    protected void addFocusableViews(View... views){
        addFocusableViews(false, views);
    }

    /**
     * Children are cleared before the view itself, depth first.
     */
    private void clearFocusableViews(View view) {
        if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearFocusableViews(((ViewGroup) view).getChildAt(i));
            }
        }
        removeFocusableView(view);
    }

    protected void addChildViews(boolean overwriteExisting, View... views){
        if(views != null && views.length != 0) {
            List<View> viewList = Arrays.asList(views);
            addChildViews(overwriteExisting, viewList);
        }
    }

    /**
     * Sets the layer and calls the FocusUtility method with hands its information to build a layer
     * @param overwriteExisting fully clear current child if true, if false replace child views with provided child views but retain children
     * @param views
     */
    protected void addChildViews(boolean overwriteExisting, List<View> views){

        // The pre-increment makes each call build the next layer. The varargs overload filters out
        // null or empty input, but this one needs a non-null list.
        FocusUtils.buildLayer(++layers, parentFocusable, overwriteExisting, views.toArray(new View[0]));

        for(View child: views){
            FocusUtils.getDirectParent(child);
            View parentOfParent = FocusUtils.getParentChild(child);
            // Falls back to FocusUtils.getParent. The found view gets this holder as its click
            // listener, so clicking it steps focus in.
            if (parentOfParent == null) {
                parentOfParent = FocusUtils.getParent(child);
            }
            if (parentOfParent != null) {
                parentOfParent.setOnClickListener(this);
            }
        }

        // Reasserts the item view's focusability from parentFocusable after the layer is built.
        itemView.setFocusable(isParentFocusable());

    }

    /**
     * Sets a view whose click is performed when this item is clicked
     * @param view that when selected will toggle between open / closed or on / off based on state
     */
    protected void setToggleView(View view) {
        toggleView = view;
    }

    /**
     * Overwrites the default {@link FocusUtils#getFocusLeft(android.view.View)} behavior
     * to prevent the user from being able to navigate leaving the current {@link android.view.ViewGroup}
     * @return View that the client viewController will focus on
     * @see FocusUtils#getFocusLeft(View)
     */
    public View getFocusLeft(View current){
        return FocusUtils.getFocusLeft(current, parentFocusable);
    }

    /**
     * Overwrites {@link FocusUtils#getFocusOut(View)} behavior to prevent the user from
     * being able to navigate to a parent of this {@link RvViewHolder#itemView}
     * @return View that the client viewController will focus on
     * @see FocusUtils#getFocusOut(View)
     */
    public View getFocusOut(View current){
        View out = FocusUtils.getFocusOut(current);
        // When the parent must not take focus, stepping out of the top layer yields null instead
        // of the item view.
        if(out == itemView && !parentFocusable){
            out = null;
        }

        if(out != null) {
            // Disable any focusable children because we're moving up a level
            changeFocusabilityOfChildren(out, false);
        }

        return out;
    }


    public boolean hasChildren() {
        return FocusUtils.hasChildren(itemView);
    }

    /**
     * Overwrites {@link FocusUtils#getFocusRight(View)} behavior to prevent the user
     * from being able to navigate leaving the scope of the current viewGroup.
     * @param current the view that currently has focus
     * @return View that the client viewController will focus on
     * @see FocusUtils#getFocusRight(View)
     */
    public View getFocusRight(View current){
        return FocusUtils.getFocusRight(current, parentFocusable);
    }

    /**
     * Defines whether the {@link RvViewHolder#itemView} is allow to receive focus
     * @param focusable True by default, set to false and call a child method like
     * {@link FocusableViewHolder#addFocusableViews(View...)} to prevent the client from
     * this {@link RvViewHolder} itemView landing on focus
     */
    protected void setParentFocusable(boolean focusable){
        parentFocusable = focusable;
        itemView.setFocusable(parentFocusable);
    }

    public boolean isParentFocusable() {
        return parentFocusable;
    }

    @Override
    public void onClick(View view) {
        if(toggleView != null){
            toggleView.performClick();
        } else {
            if(FocusUtils.hasChildren(view)) {
                stepFocusIn();
            } else if(onClickListener != null){
                onClickListener.onClick(itemView);
            }
        }
    }

    /** This will move current focus in 1 layer based on what the client has declared as focusable.
     * This method uses the first view provided when multiple views are added to the viewHolder. */
    public boolean stepFocusIn() {
        View focused = itemView.findFocus();
        if (focused == null) {
            focused = itemView;
        }

        // Children are made focusable first, so getChild can find a focusable child and focus it.
        changeFocusabilityOfChildren(focused, true);

        if(focused instanceof ViewGroup) {
            View root = FocusUtils.getChild((ViewGroup) focused, true); // Child first layer view

            if (root != null) {
                root.setFocusable(true);
                root.requestFocus();
                return true;
            }
        }
        Log.w(TAG, "No focusable child views found");
        return false;
    }

    private void removeFocusableView(View view) {
        // Only views carrying a childView tag are reset. Untagged views keep their focusability.
        if(view.getTag(R.id.childView) != null) {
            view.setTag(R.id.childView, false);
            view.setFocusable(false);
        }
    }

    @Override
    public void setViewAsLoading() {}

    public void setOnClickListener(RvAdapter.ViewHolderOnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
