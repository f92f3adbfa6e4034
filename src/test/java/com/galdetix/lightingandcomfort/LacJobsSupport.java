/*
 * Test helpers for the lighting screens. Every lookup goes through await, which keeps idling the
 * main looper in 20 ms steps and sleeping real time until a Callable gives a value that is neither
 * null nor false. This lets the screen's posted work and controller replies arrive before the test
 * reads them. view and dialogRow search the visible view tree with find. row climbs from a found
 * text to the item view of a RecyclerView, and clickItem does the same for an AdapterView. tap and
 * swipeLeft dispatch made-up touch sequences straight to a view.
 */
package com.galdetix.lightingandcomfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test support of the lighting and comfort jobs: views of a screen, and bounded waits on the main looper. */
final class LacJobsSupport {
    private LacJobsSupport() {
    }

    /** Runs the main looper (its clock going with the real one) until the value is non-null and not false (at most 10 s); returns it. */
    static <T> T await(Callable<T> value) throws Exception {
        // The deadline is wall-clock time, so the 10 s includes the real 20 ms sleeps as well as
        // the looper steps.
        long deadline = System.currentTimeMillis() + 10000;
        T result;
        // Assigning inside the condition keeps the last value for the assertion after a timeout. A
        // Boolean true or any non-Boolean object ends the loop. An exception from the callable
        // ends the wait at once and is not retried.
        while (((result = value.call()) == null || Boolean.FALSE.equals(result)) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The loop leaves with null or false only when the deadline has passed, so this fails with
        // "not shown in time".
        assertTrue("not shown in time", result != null && !Boolean.FALSE.equals(result));
        return result;
    }

    /** Waits until the value equals the expected one. */
    static void awaitEquals(Object expected, Callable<?> value) throws Exception {
        // The wait's callable yields a Boolean, so await returns once the two values are equal.
        // The second read then checks the value still matches after the wait.
        await(() -> expected.equals(value.call()));
        assertEquals(expected, value.call());
    }

    /** The first shown view of the activity of the given type, and with the given text when text is not null. */
    static <T extends View> T view(Activity activity, Class<T> type, String text) throws Exception {
        // find yields null until a matching view is visible, which await treats as not yet shown.
        return await(() -> find(activity.getWindow().getDecorView(), type, text));
    }

    /** The row (list item) holding the text. */
    static View row(Activity activity, String text) throws Exception {
        return row(view(activity, TextView.class, text));
    }

    /** Clicks the row of the shown dialog's list that holds the text. */
    static void pick(String text) throws Exception {
        dialogRow(text).performClick();
    }

    /** The row of the shown dialog's list that holds the text (waiting for the dialog to show). */
    static View dialogRow(String text) throws Exception {
        // Until the latest dialog is showing, the lambda yields null and await keeps looping. A
        // dialog that shows but lacks the text also yields null, up to the deadline.
        return row(await(() -> ShadowDialog.getLatestDialog().isShowing()
                ? find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, text) : null));
    }

    /**
     * Returns the direct child of the nearest RecyclerView ancestor, which is the item view its
     * adapter bound. The view must lie inside such a RecyclerView. Otherwise the climb reaches a
     * parent that is not a View and the cast throws.
     */
    static View row(View view) {
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Clicks the item of a list (AdapterView) that holds the text. */
    static void clickItem(Activity activity, String text) throws Exception {
        View view = view(activity, TextView.class, text);
        // Climbs to the direct child of the AdapterView, so the click goes to the whole list item
        // rather than the text inside it.
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        // The adapter position comes from the list, not the child index, because the two differ
        // once the list is scrolled.
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    /** A tap (down, then up) at x, y of the view. */
    static void tap(View view, float x, float y) {
        // Both events share the down time. The up is stamped 50 ms later at the same point, so the
        // view sees one short press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A quick swipe from right to left across the view. */
    static void swipeLeft(View view) {
        long now = SystemClock.uptimeMillis();
        // Uses the vertical centre. x moves through 80 %, 50 % and 20 % of the width within 40 ms;
        // for a width of 1000 that is 800, then 500, then 200.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() * 0.8f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, view.getWidth() * 0.5f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, view.getWidth() * 0.2f, y, 0));
    }

    /**
     * Depth-first search in child order that returns the first match. A view that is not VISIBLE
     * hides its whole subtree. A null text matches any view of the type. Otherwise the view must
     * be a TextView whose text equals the given text exactly.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(root) && (text == null || root instanceof TextView && text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
