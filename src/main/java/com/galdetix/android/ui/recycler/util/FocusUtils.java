/*
 * Builds keyboard-style focus navigation out of view tags. buildLayer marks views as indexed
 * children of a layer, and views whose parent tag is true mark layer boundaries. Navigation climbs
 * the view tree to the nearest tagged child or parent, collects the indexed children of that
 * container, and steps one index left or right, skipping disabled views. getFocusOut moves from a
 * child to the view that encloses it. All state lives in tags on the views, so buildLayer must run
 * on a set of views before navigation can find them.
 */
package com.galdetix.android.ui.recycler.util;

import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.R;

import java.util.ArrayList;
import java.util.List;

public class FocusUtils
{

    /**
     * Returns the nearest enabled child at a lower index; at the layer's edge the result depends
     * on leaveLayer, as decided in getNextViewToFocus.
     */
    public static View getFocusLeft(View currentView, boolean leaveLayer){
        return getNextViewToFocus(DIRECTION.LEFT, currentView, leaveLayer);
    }

    public static View getFocusRight(View currentView, boolean leaveLayer){
        return getNextViewToFocus(DIRECTION.RIGHT, currentView, leaveLayer);
    }

    /**
     * A view that is not itself a tagged child is first replaced by its nearest tagged child
     * ancestor. The result is that child's enclosing child if it has one, otherwise its nearest
     * tagged parent, and null when no child is found.
     */
    public static View getFocusOut(View currentView){

        if(currentView == null) {
            return null;
        }

        if(!isValidChild(currentView)){
            currentView = getParentChild(currentView);
        }

        if(currentView != null && isValidChild(currentView)) {
            return getDirectParent(currentView);
        }

        return null;
    }

    public static void buildLayer(int checkForChild, boolean useMaster, View... children) {
        buildLayer(checkForChild, useMaster, false, children);
    }

    /**
     * Untagged views report 0, so here they cannot be told apart from the first child.
     */
    public static int getIndexForChild(View view){
        if(isValidChild(view)) {
            return (int) view.getTag(R.id.childIndex);
        } else {
            return 0;
        }
    }

    public static boolean isValidChild(View view, int index) {
        // The null check comes first because unboxing a missing index tag to int would throw
        // NullPointerException.
        return isValidChild(view) && view.getTag(R.id.childIndex) != null && ((int) view.getTag(R.id.childIndex)) == index;
    }

    /**
     * Indices follow the argument order from 0, and the parent flag is reset to false, so a view
     * passed here stops counting as a layer boundary. For example, buildLayer(1, false, a, b)
     * indexes a and b as 0 and 1 but leaves both unfocusable.
     */
    public static void buildLayer(int checkForChild, boolean useMaster, boolean override, View... children){
        for (int i =0; i < children.length; i++) {

            // Label all children with index
            View child = children[i];
            child.setTag(R.id.parentView, false);
            child.setTag(R.id.childView, true);
            child.setTag(R.id.childIndex, i);

            // Focusable when overridden, or when not using master and checkForChild is 0
            if (override || (!useMaster && (checkForChild == 0))) {
                child.setFocusable(true);
            // Not focusable
            } else {
                child.setFocusable(false);
            }
        }
    }

    public static boolean isValidFocus(View view){
        return view != null && (isValidChild(view) || isValidParent(view));
    }

    public static boolean isValidParent(View view){
        // An absent or false tag gives false, and a tag that is not a Boolean would throw
        // ClassCastException.
        return view.getTag(R.id.parentView) != null && (boolean)view.getTag(R.id.parentView);
    }

    public static boolean isValidChild(View view){
        return view.getTag(R.id.childView) != null && (boolean)view.getTag(R.id.childView);
    }

    public static boolean hasParent(View view) {
        return getParent(view) != null;
    }

    /**
     * Climbs the parent chain to the first ancestor tagged as a parent, so for A(parent) > B > C,
     * getParent(C) returns A. The view itself is checked only once the chain ends, that is, when
     * it has no View parent.
     */
    public static View getParent(View view) {
        if(view.getParent() != null && view.getParent() instanceof View) {

            View parent = ((View) view.getParent());
            if (!isValidParent(parent)) {
                return getParent(parent);
            } else {
                return parent;
            }

        } else {
            return isValidParent(view) ? view : null;
        }
    }

    public static boolean hasParentChild(View view) {
        return getParentChild(view) != null;
    }

    /**
     * Checks ancestors only, never the view itself. A tagged parent met before any tagged child
     * yields null, so a lookup never crosses a layer boundary.
     */
    public static View getParentChild(View view) {
        if (view == null) {
            return null;
        }

        if (view.getParent() instanceof View) {

            View parent = (View) view.getParent();
            if (isValidChild(parent)) {
                return parent;
            } else if (isValidParent(parent)) {
                return null;
            } else {
                return getParentChild((View) view.getParent());
            }

        } else {
            return null;
        }
    }

    public static boolean hasChildren(View currentView) {
        // Always false in touch mode, even when tagged children exist.
        return currentView instanceof ViewGroup && getChild((ViewGroup) currentView, false) != null && !currentView.isInTouchMode();
    }

    /**
     * Depth-first search that does not descend into tagged children, so indices from nested layers
     * are never matched. The enabled filter applies only to matches found inside nested groups.
     */
    public static View getChild(ViewGroup viewGroup, int index, boolean isClickable) {
        for ( int i = 0; i < viewGroup.getChildCount(); i++){
            View view = viewGroup.getChildAt(i);
            if(isValidChild(view, index)) {
                return view;
            } else if(!isValidChild(view) && view instanceof ViewGroup){
                View child = getChild((ViewGroup) view, index, isClickable);
                if(child != null && (!isClickable || child.isEnabled())){
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * A tagged child that fails the enabled filter is still searched into if it is a ViewGroup.
     */
    public static View getChild(ViewGroup viewGroup, boolean isClickable) {
        for (int idx = 0; idx < viewGroup.getChildCount(); ++idx) {
            View view = viewGroup.getChildAt(idx);

            if (view != null) {
                if (isValidChild(view) && (!isClickable || view.isEnabled())) {
                    return view;
                } else if (view instanceof ViewGroup) {
                    View child = getChild((ViewGroup) view, isClickable);
                    if (child != null) {
                        return child;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Collects indices 0, 1, 2 and so on until one is missing, so children tagged 0, 1 and 3 yield
     * a list of two.
     */
    public static List<View> getLayerInParent(ViewGroup container){
        List<View> views = new ArrayList<>();
        while(true){
            View child = getChild(container, views.size(), false);
            if(child == null){
                break;
            } else {
                views.add(child);
            }
        }
        return views;
    }

    /**
     * Keeps stepping past disabled neighbours. When a step runs off the end of the layer, the
     * enclosing view is returned only if leaveLayer is true or that view is not a tagged parent.
     * Otherwise null is returned, which keeps focus inside the layer.
     */
    private static View getNextViewToFocus(DIRECTION direction, View currentView, boolean leaveLayer){

        View nextView = null;
        while (nextView != currentView){
            if(nextView == null){
                nextView = currentView;
            }
            nextView = getNextViewToFocus(direction, nextView);
            if (nextView == null){
                View outView = getFocusOut(currentView);
                if(outView == null || !isValidParent(outView) || leaveLayer) {
                    return outView;
                } else {
                    return null;
                }
            }
            if(nextView.isEnabled()) {
                return nextView;
            }
        }

        // Return focus to view that previously was focused if no focus was found
        return currentView.isEnabled() ? currentView : null;
    }

    /**
     * Normalises to the nearest tagged child, then looks up its container's layer. For example,
     * index 2 going LEFT picks index 1, while index 0 going LEFT becomes -1, fails the bounds
     * check and returns null.
     */
    private static View getNextViewToFocus(DIRECTION direction, View currentView) {

        if(!isValidChild(currentView)){
            currentView = getParentChild(currentView);
        }

        if(currentView != null && isValidChild(currentView)) {

            View parent = getDirectParent(currentView);
            if(parent != null){

                // The container is cast to ViewGroup, so getDirectParent must resolve to one.
                List<View> layer = getLayerInParent((ViewGroup) parent);

                // Step to the neighbouring index
                int nextIndex = getIndexForChild(currentView);
                if(direction == DIRECTION.LEFT) {
                    nextIndex--;
                } else {
                    nextIndex++;
                }

                if(0 <= nextIndex && nextIndex < layer.size()){
                    // Find view with requested index
                    for (View next : layer) {
                        if(isValidChild(next, nextIndex)){
                            return next;
                        }
                    }
                }
            }
        }

        return null;
    }

    public static View getDirectParent(View currentView) {
        // The nearest enclosing child takes priority, so a nested layer returns to its owning item
        // before reaching the outer parent.
        View direct = getParentChild(currentView);
        if(direct == null) {
            direct = getParent(currentView);
        }
        return direct;
    }

    /*
    Enum
     */

    public enum DIRECTION {
        LEFT,
        RIGHT
    }

}
