/*
 * Draws a horizontal slider of one or two thumbs over a background track and a highlighted primary
 * track, and turns touch drags, taps, D-pad holds and number keys into integer values within a
 * value range. The thumbs are not laid out as children: the slider measures, positions and paints
 * them itself. Each value maps to an x position through two Range objects, vRange for values and
 * xRange for pixel positions. A drag picks the nearest thumb, follows the finger, snaps to the
 * step size and shows a floating popup with the value that repositions itself every 50 ms until it
 * is dismissed. Programmatic changes go through posted runnables or a ValueAnimator, and each
 * change is reported to the registered listeners.
 */
package com.galdetix.android.ui.slider;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdetix.android.ui.R;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class C4SliderView extends FrameLayout {

    public final static String TAG = C4SliderView.class.getSimpleName();
    private static final int RAMP_ACCELERATION = 20;
    /**
     * After this many ramp ticks, ramp() starts growing the step size when acceleration is on.
     */
    private static final int STEPS_TILL_ACCELERATION = 5;
    /**
     * Time for an animation across the whole value range; shorter moves get a proportional share.
     */
    private final static long ANIM_DURATION = 600;

    /**
     * Ramp directions multiply the step, so LEFT lowers the value and RIGHT raises it; NONE makes
     * ramp() stop at its next tick.
     */
    private static final int LEFT = -1;
    private static final int RIGHT = 1;
    private static final int NONE = 0;

    /**
     * The first repeated ramp step waits this long and later steps wait RAMP_DELAY, so a held key
     * moves once, pauses, then repeats quickly.
     */
    private static final long INITIAL_RAMP_DELAY = 500;
    private static final long RAMP_DELAY = 100;

    /**
     * Window in ms for the number key mapped to zero: a second press inside it jumps to the range
     * end instead of the start.
     */
    private static final long ZERO_DELAY = 1200;
    /**
     * When false, thumbs draw neither their number nor the unknown-value ellipse.
     */
    private boolean textVisible;

    /**
     * Listeners are held in a set, so adding the same one twice has no effect. onValueChanged
     * comes from snapping, animation frames and number keys. The start and stop calls come only
     * from touch tracking, and stop is skipped when a gesture ends without an event, as on cancel.
     */
    public interface OnThumbValueChangeListener {
        /**
         * Notification that the value of a Thumb has changed.
         *
         * @param slider  The C4SliderView whose value has changed
         * @param thumb   The Thumb whose value has changed
         * @param value   The current value of <b>thumb</b>
         * @param fromUser Whether this value was modified by the user
         */
        void onValueChanged(C4SliderView slider, Thumb thumb, int value, boolean fromUser);

        /**
         * Notification that the user has started a touch gesture. Clients may want to use this
         * to disable advancing the 'value' or otherwise cause state to be maintained.
         *
         * @param slider The C4SliderView that this event occurred on
         * @param thumb The Thumb that generated this event
         * @param value The current value of <b>thumb</b>
         *
         * @see #onStopTrackingTouch(C4SliderView, Thumb, int)
         */
        void onStartTrackingTouch(C4SliderView slider, Thumb thumb, int value);

        /**
         * Notification that the user has finished a touch gesture. Clients may want to use this
         * as a signal to make a request to the server, or other network component.
         *
         * @param slider The C4SliderView that this event occurred on
         * @param thumb The Thumb that generated this event
         * @param value The current value of <b>thumb</b>
         *
         * @see #onStartTrackingTouch(C4SliderView, Thumb, int)
         */
        void onStopTrackingTouch(C4SliderView slider, Thumb thumb, int value);
    }

    /**
     * This is a wrapper object used to make arguments easier to read. What each method call means,
     * more or less, is this:
     *<br/><br/>
     * new <strong>AnimateValue</strong>() - by default, this operates on the first thumb, starts
     * from wherever it is currently at, and animates for a time proportional to the distance
     * ('ANIM_DURATION' milliseconds across the whole range)<br/><br/>
     * .<strong>withThumb</strong>(1) - operate on the second thumb, if there is one<br/>
     * .<strong>fromUser</strong>(false) - indicate that this change is initiated by something other
     * than a user-interaction.<br/>
     * .<strong>fromValue</strong>(5) - start the slider from the value '5' (this is clamped to the
     * slider range, and by default it is the current value of the thumb)<br/>
     * .<strong>toValue</strong>(3) - move the slider to the value '3' <br/>
     * .<strong>withDuration</strong>(300) - animate the slider from 5 to 3 in 300 ms
     */

    public static class AnimateValue {
        /**
         * A negative from or duration means unset: animate() then starts from the thumb's current
         * value and derives the duration from the distance. The thumb defaults to index 0.
         */
        private int thumb = 0;
        private int from = -1;
        private int to = -1;
        private long duration = -1;
        private boolean fromUser = false;

        /**
         * Check the state of this animator object. Returns true if this animation is possible, false
         * otherwise. 'false' means it wasn't possible
         */
        private boolean checkThumb(int count, Range range) {
            // Both checks run before returning, so each failure is logged. The target must come
            // back unchanged from range.lasso, so a target that lasso would alter is rejected
            // rather than adjusted.
            boolean ok = true;
            if (this.thumb >= count || this.thumb < 0) {
                Log.e(TAG, "ThumbAnimator.thumb[" + this.thumb + "] is out of bounds");
                ok = false;
            }
            if (this.to != range.lasso(this.to)) {
                Log.e(TAG, "ThumbAnimator.to[" + this.to + "] is out of range");
                ok = false;
            }
            return ok;
        }

        /**
         * Lets clients specify if this change should be considered 'from the user'. The default is
         * false
         */
        public AnimateValue fromUser(boolean fromUser) {
            this.fromUser = fromUser;
            return this;
        }

        /**
         * Lets clients specify the initial value of the thumb for animation purposes. The default is
         * the current value (which is clamped). This does not change the current value of the thumb
         */
        public AnimateValue fromValue(int value) {
            this.from = value;
            return this;
        }

        /**
         * Specify a different thumb to animate. The default is thumb 0
         */
        public AnimateValue withThumb(int thumb) {
            this.thumb = thumb;
            return this;
        }

        /**
         * Specify the animation to finish at the given value. For example, toValue(5) means the
         * thumb will come to rest at position 5, at the end of the animation (if it is not
         * interrupted)
         */
        public AnimateValue toValue(int value) {
            this.to = value;
            return this;
        }

        /**
         * Animate this in the given duration. If this is not set, the duration is proportional
         * to the distance travelled ('ANIM_DURATION' milliseconds across the whole range)
         */
        public AnimateValue withDuration(long duration) {
            this.duration = duration;
            return this;
        }
    }

    /**
     * Drives one thumb through one ValueAnimator run, feeding interpolated float values into the
     * thumb and reporting each frame to listeners. Its to field lets animate() recognise a
     * repeated request for the target already in flight.
     */
    private class ThumbAnimationListener implements ValueAnimator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

        /**
         * Set on end or cancel; once true, further frames are ignored and isAnimating() reports
         * false.
         */
        private boolean isFinished = false;
        private final Thumb thumb;
        public final int from;
        public final int to;
        private final boolean fromUser;

        public ThumbAnimationListener(Thumb thumb, int from, int to, boolean fromUser) {
            this.thumb = thumb;
            this.from = from;
            this.to = to;
            this.fromUser = fromUser;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Guards against frames that arrive after this run was ended or cancelled.
            if (isFinished) {
                return;
            }
            float value = (float) animation.getAnimatedValue();
            // The float overload keeps the fractional position for smooth drawing, while value
            // holds the truncated int that listeners receive.
            thumb.setValue(value);
            onValueChanged(thumb, thumb.getValue(), fromUser);
            invalidate();
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // cancelAnimation() then resets the thumb's fractional value, so drawing falls back to
            // the integer value, and it drops the slider's listener reference so isAnimating()
            // becomes false.
            isFinished = true;
            animation.removeAllListeners();
            cancelAnimation();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * An ImageView painted by the slider. It holds the integer value, the animated in-flight value
     * and the grab offset of the current drag, and it draws its number centred over its drawable.
     */
    public class Thumb extends ImageView {

        private Paint paint;
        /**
         * Distance from the thumb's left edge to the finger during a drag; setThumb subtracts it
         * from the touch x so the thumb keeps its grip point.
         */
        private float offsetX;
        private int value;
        /**
         * Fractional animated value, or -1 when no animation is driving the thumb; getValueX()
         * prefers it when it is non-negative.
         */
        private float valueInterpolate = -1;
        /**
         * While set, getValue() reports half the range length, the slider draws this thumb centred
         * with an ellipse and no primary track, and the first drag, ramp or animation replaces it
         * with the range midpoint.
         */
        private boolean valueUnknown;

        Thumb(Context context, float x) {
            super(context, null, 0);
            setWillNotDraw(false);
            setFocusable(true);
            // These two API levels get a separate selector drawable.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                setImageDrawable(ContextCompat.getDrawable(context, R.drawable.thumb_slider_selector_21));
            } else {
                setImageDrawable(ContextCompat.getDrawable(context, R.drawable.thumb_slider_selector));
            }
            // Reads vRange, xRange and density, so the slider must set these up before it creates
            // thumbs.
            checkYoSelf(x);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(18 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(context.getResources().getColor(R.color.slider_thumb_text));
        }

        /**
         * Starts with no grab offset and derives both the value and the x position from the same
         * input through vRange.value and xRange.value.
         */
        private void checkYoSelf(float x) {
            offsetX = 0;
            value = (int) vRange.value(x);
            setX(xRange.value(x));
        }

        private boolean containsX(float x) {
            final float thumbX = getX();

            // The hit test covers the thumb's full width from its left edge and ignores y.
            return x >= thumbX && x <= thumbX + thumbWidth;
        }

        public int getValue() {
            if (valueUnknown) {
                // Reports half of vRange.length(), truncated to an int.
                return (int) (vRange.length() / 2);
            }
            return value;
        }

        private float getCenterX() {
            // getValueX() gives the left edge, so adding half the width yields the centre that
            // tracks, popups and the nearest-thumb search use.
            return getValueX() + thumbWidth / 2;
        }

        private float getDistance(float x) {

            // Positive when x lies left of the centre and negative when it lies right; callers
            // compare absolute values.
            return getCenterX() - x;
        }

        private float getValueX() {
            if (valueInterpolate >= 0) {
                return xRange.value(vRange.scale(valueInterpolate));
            }
            return xRange.value(vRange.scale(value));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (!textVisible) {
                return;
            }

            final int centerX = thumbWidth / 2;
            final float centerY = thumbHeight / 2;

            final float descent = paint.descent();
            // Places the baseline so the glyphs sit vertically centred: with ascent -14 and
            // descent 4, y = centerY - (-10) / 2 = centerY + 5.
            final int y = (int) (centerY - (paint.ascent() + descent) / 2);

            if (valueUnknown) {
                // An unknown value shows the ellipse drawable, sized ellipseSize and centred in
                // the thumb, instead of a number.
                paint.setColor(color(R.color.slider_thumb_text_at_zero));
                int left = centerX - ellipseSize / 2;
                int top = thumbHeight / 2 - ellipseSize / 2;
                ellipse.setBounds(left, top, left + ellipseSize, top + ellipseSize);
                ellipse.draw(canvas);
            } else {
                // Zero is drawn in its own text colour.
                paint.setColor(color(value == 0 ? R.color.slider_thumb_text_at_zero : R.color.slider_thumb_text));
                canvas.drawText(String.valueOf(value), centerX, y, paint);
            }
        }

        private void onTouchDown(float x) {
            // Touching the thumb itself keeps the grab point: a thumb at x 100 touched at 110 gets
            // offset 10, so moving the finger to 150 puts the thumb at 140. A touch elsewhere uses
            // half the width, which centres the thumb under the finger.
            if (containsX(x)) {
                offsetX = x - getValueX();
            } else {
                offsetX = (float) getWidth() / 2.0f;
            }
            setPressed(true);
        }

        private void onTouchUp() {
            setPressed(false);
            offsetX = 0;
        }

        public void setValue(int value) {
            // An explicit integer value clears the unknown flag. valueInterpolate is left as it
            // is; cancelAnimation() is what resets it.
            valueUnknown = false;
            this.value = value;
        }

        public void setValue(float value) {
            // Used for animation frames; it does not clear valueUnknown, which animate() clears
            // before it starts.
            this.valueInterpolate = value;
            this.value = (int) value;
        }
    }

    /**
     * A PopupWindow bubble that shows a thumb's value with a percent sign above the thumb. While
     * shown it re-runs show() every 50 ms to follow the thumb, and it closes itself once the
     * slider's row is scrolled or recycled out of view.
     */
    private static class Popup extends PopupWindow {
        private final C4SliderView parent;
        private Runnable updateRunnable;
        private Runnable dismissRunnable;
        private TextView tv;
        private Thumb thumb;
        private int[] location = new int[2];
        /**
         * RecyclerView adapter position captured when the popup opened, or -1 outside a recycler.
         */
        private int rvPos = -1;

        public Popup(Context context, C4SliderView parent) {
            super(context);
            this.parent = parent;
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.slider_popup));

            int width = (int) context.getResources().getDimension(R.dimen.slider_popup_size);

            setAnimationStyle(R.style.PopupSlider);

            tv = new TextView(context);
            tv.setLayoutParams(new ViewGroup.LayoutParams(width, width));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(context.getResources().getColor(R.color.slider_thumb_text));

            setContentView(tv);

            // Re-entering show() keeps the popup moving with the thumb. Each pass posts the next,
            // so the loop runs until close() removes it.
            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    show(thumb);
                }
            };
        }

        private void close() {
            // Both pending runnables are removed so that neither reopens nor re-closes the popup
            // after dismissal.
            parent.handler.removeCallbacks(updateRunnable);
            parent.handler.removeCallbacks(dismissRunnable);
            dismiss();
        }

        private Runnable getDismissRunnable() {
            // Created lazily and then reused, so that the same instance can later be removed from
            // the handler.
            if (dismissRunnable == null) {
                dismissRunnable = new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                };
            }

            return dismissRunnable;
        }

        private boolean isOutOfView() {
            // Outside any RecyclerView the popup never closes on its own for this reason.
            ViewGroup recycler = parent.findRecycler();
            if (recycler == null) {
                return false;
            }

            final int position = parent.findRecyclerPosition();
            // A different adapter position means this view now shows another row.
            if (position != rvPos) {
                return true;
            }

            int[] recycler_loc = new int[2];
            recycler.getLocationOnScreen(recycler_loc);
            int[] parent_loc = new int[2];
            parent.getLocationOnScreen(parent_loc);

            // The recycler's top edge lies below the slider's top, so the slider is scrolled
            // partly out of the list.
            return recycler_loc[1] > parent_loc[1];
        }

        private void setRvPos(int position) {
            this.rvPos = position;
        }

        private void setValue(int value) {
            tv.setText(value + "%");
        }

        private void updatePosition() {
            location = new int[2];
            parent.getLocationOnScreen(location);
            // x is the slider's screen x plus the thumb centre and left padding, minus half the
            // popup, which centres the popup over the thumb.
            location[0] += (int) (thumb.getCenterX() - parent.popupSize / 2 + parent.getPaddingLeft());
            // y climbs from the slider's vertical centre past half the thumb, the popupPadding gap
            // and the popup height, so the bubble sits above the thumb.
            location[1] += (int) (parent.centerY() - parent.thumbHeight / 2 - parent.popupPadding - parent.popupSize);
        }

        public void show(Thumb thumb) {
            this.thumb = thumb;
            updatePosition();

            // Checked on every pass, so the refresh loop also closes the popup when the row
            // scrolls away.
            if (isOutOfView()) {
                close();
                return;
            }

            // A popup that is already showing is moved in place rather than reopened.
            if (isShowing()) {
                update(location[0], location[1], (int) parent.popupSize, (int) parent.popupSize);
            } else {
                showAtLocation(parent, Gravity.NO_GRAVITY, location[0], location[1]);
            }

            setValue(thumb.getValue());

            parent.handler.postDelayed(updateRunnable, 50);
        }
    }

    /**
     * Indexes in this list match the popups array and the thumb indexes used by AnimateValue and
     * getValue(int).
     */
    private List<Thumb> thumbs;
    private Rect rect;

    /**
     * Thumb being dragged, or null; while non-null, animate() requests are dropped.
     */
    private Thumb dragging;
    /**
     * Position of the last ACTION_DOWN; Float.MIN_VALUE when no gesture is active.
     */
    private float touchDownX;
    private float touchDownY;
    private boolean brokenSlop;
    private boolean isInMotion;

    private Drawable ellipse;
    private int ellipseSize;
    private int thumbWidth;
    private int thumbHeight;
    private float density;
    /**
     * False until a value is set, animated or marked unknown; while false, neither thumbs nor the
     * primary track are drawn.
     */
    private boolean drawThumb = false;

    /**
     * LEFT, RIGHT or NONE, set by D-pad key presses.
     */
    private int direction;
    /**
     * Ramp ticks since the key went down; this count drives acceleration.
     */
    private int stepped;
    private int currentRampRate;
    private int acceleratedRampRate;
    /**
     * One popup per thumb, each created on first use.
     */
    private Popup[] popups;
    /**
     * Allowed left-edge x positions of a thumb, from the left padding to the width minus the right
     * padding and the thumb width, set in onSizeChanged().
     */
    private Range xRange;
    /**
     * If inverse is true, this slider draws the primary track outside the thumbs (from the left
     * edge to the first thumb, and from the second thumb to the right edge) instead of
     * [leftThumb, rightThumb]; with one thumb it runs from the thumb to the right edge
     */
    private boolean inverse;

    /**
     * Gap between thumb and popup, in dp until init() scales it to pixels.
     */
    private int popupPadding = 16;

    private boolean accelerateRamping;
    private Drawable primaryTrack;
    private Drawable track;
    private int trackHeight;
    /**
     * Value range, 0 to 100 unless attributes or setRange() change it.
     */
    private Range vRange;
    /**
     * Thumb moved by the current key ramp, or null; while non-null, animate() requests are
     * dropped.
     */
    private Thumb ramping;
    /**
     * Main-thread handler used for the popup refresh loop and for delayed dismissal.
     */
    private Handler handler;
    /**
     * Time of the last zero-key press that jumped to the range start; 0 when the next zero press
     * should go to the start.
     */
    private long lastZeroPressed = 0;
    private ThumbAnimationListener animationListener = null;
    private ValueAnimator animator = null;
    private int touchSlop;
    private Set<OnThumbValueChangeListener> listeners;
    private boolean isInRecycler;

    /**
     * False until the first ramp step, so that step waits the longer initial delay.
     */
    private boolean isLongPressed;
    /**
     * True while a D-pad ramp key is held; it guards beginRamp() against key repeats.
     */
    private boolean isPressed;
    private boolean allowPopup = true;

    private float resolution;
    private float popupSize;

    public C4SliderView(Context context) {
        this(context, null);
    }

    public C4SliderView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sliderViewStyle);
    }

    public C4SliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public C4SliderView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);

        final TypedArray familiar = context.obtainStyledAttributes(attrs,
                R.styleable.C4SliderView, defStyle, defStyleRes);

        // Order matters: init() creates the thumb list, the ranges and the padding, and density
        // must be read before thumbs are built because their text size uses it.
        init(familiar);

        ellipseSize = dimen(R.dimen.ellipse_size);
        density = context.getResources().getDisplayMetrics().density;
        inverse = familiar.getBoolean(R.styleable.C4SliderView_inverse, false);
        thumbWidth = dimen(R.dimen.thumb_width);
        thumbHeight = dimen(R.dimen.thumb_height);

        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(thumbWidth, thumbHeight);

        final int thumbCount = familiar.getInt(R.styleable.C4SliderView_thumbCount, 1);
        for (int i = 0; i < thumbCount; i++) {
            // Each thumb is created with its index as the x passed to its constructor.
            Thumb thumb = new Thumb(getContext(), i);
            thumb.setLayoutParams(params);
            thumbs.add(thumb);
        }

        popupSize = context.getResources().getDimension(R.dimen.slider_popup_size);
        // Popups themselves are created on demand by getPopup().
        popups = new Popup[thumbCount];

        setFocusable(true);
        setClickable(true);

        // Setting a track registers this view as the drawable's callback and requests a layout.
        setTrack(context.getResources().getDrawable(R.drawable.slider_track));
        setPrimaryTrack(context.getResources().getDrawable(R.drawable.slider_track_primary));

        // Snaps every thumb to the step size and notifies listeners, none of which are registered
        // yet.
        setResolution(familiar.getInt(R.styleable.C4SliderView_stepSize, 1));

        // Released only after every attribute is read, including those read inside init().
        familiar.recycle();
    }

    /**
     * Keeps parents such as scroll containers from taking over the rest of the drag.
     */
    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void beginRamp() {
        // onKeyDown repeats while a key is held; only the first call starts the loop, which ramp()
        // then keeps alive by reposting itself.
        if (!isPressed) {
            Log.d(TAG, "beginRamp(): ");
            // Ramping needs a selected thumb, which gaining focus supplies.
            ramping = getSelected();
            if (ramping == null) {
                return;
            }
            isPressed = true;
            post(rampRunnable);
        }
    }

    private float centerX() {
        return getWidth() / 2.0f;
    }

    private float centerY() {
        return getHeight() / 2.0f;
    }

    private boolean checkIntercept(MotionEvent event) {
        final float trueX = event.getX();
        final float trueY = event.getY();

        final float dX = trueX - touchDownX;
        final float dY = trueY - touchDownY;

        // A mostly vertical move, for example dX 3 and dY 10, hands the gesture back: the parent
        // may intercept again, and the nearest RecyclerView is offered this event so it can start
        // scrolling.
        if (Math.abs(dX) < Math.abs(dY) && getParent() != null && getParent() instanceof ViewGroup) {
            getParent().requestDisallowInterceptTouchEvent(false);
            RecyclerView rv = null;
            ViewParent boi = getParent();
            while (boi != null) {
                if (boi instanceof RecyclerView) {
                    rv = (RecyclerView) boi;
                    break;
                }
                boi = boi.getParent();
            }

            if (rv != null) {
                rv.onInterceptTouchEvent(event);
            }

            // Returning true tells onTouchEvent to skip tracking for this event.
            return true;
        }

        return false;
    }

    private int color(int resId) {
        return getContext().getResources().getColor(resId);
    }

    private int dimen(int resId) {
        return (int) getContext().getResources().getDimension(resId);
    }

    private void dismissPopup(Popup popup) {
        handler.removeCallbacks(popup.getDismissRunnable());
        // Each call restarts the 1200 ms countdown, so the popup closes that long after the last
        // release.
        handler.postDelayed(popup.getDismissRunnable(), 1200);
    }

    private void dismissPopupNow(Popup popup) {
        if (popup.isShowing()) {
            popup.close();
        }
    }

    private void drawThumb(final Thumb thumb, Canvas canvas) {
        if (!drawThumb) {
            return;
        }

        // Thumbs are measured and laid out at the origin on every draw, then translated to their
        // x, since the slider paints them itself.
        canvas.save();
        thumb.measure(makeSpec(thumbWidth), makeSpec(thumbHeight));
        thumb.layout(0, 0, thumbWidth, thumb.getMeasuredHeight());

        if (thumb.valueUnknown) {
            // An unknown value is drawn centred in the view.
            canvas.translate((centerX() - thumb.getWidth() / 2.0f), getPaddingTop());
        } else {
            canvas.translate(thumb.getValueX(), getPaddingTop());
        }

        thumb.draw(canvas);
        canvas.restore();
    }

    private void drawTracks(Canvas canvas) {
        // if the background track exists, draw it
        if (track != null) {
            track.setBounds(0, 0, getWidth() - getPaddingRight() - getPaddingLeft(), trackHeight);
            canvas.save();
            canvas.translate(getPaddingLeft(), centerY() - (trackHeight / 2));
            track.draw(canvas);
            canvas.restore();
        }

        // No primary track while any thumb is unknown, while thumbs are hidden, or when no
        // drawable is set.
        if (isValueUnknown() || !drawThumb || primaryTrack == null) {
            return;
        }

        rect.setEmpty();
        rect.top = (int) (centerY() - trackHeight / 2);
        rect.bottom = rect.top + trackHeight;

        // Two thumbs fill the span between their centres. In inverse mode two separate draws fill
        // from the left padding to the first centre and from the second centre to the right
        // padding.
        if (thumbs.size() == 2) {
            if (inverse) {
                rect.left = getPaddingLeft();
                rect.right = (int) thumbs.get(0).getCenterX();

                primaryTrack.setBounds(0, 0, Math.abs(rect.width()), Math.abs(rect.height()));
                canvas.save();
                canvas.translate(rect.left, rect.top);
                primaryTrack.draw(canvas);
                canvas.restore();

                rect.left = (int) thumbs.get(1).getCenterX();
                rect.right = getWidth() - getPaddingRight();

                primaryTrack.setBounds(0, 0, Math.abs(rect.width()), Math.abs(rect.height()));
                canvas.save();
                canvas.translate(rect.left, rect.top);
                primaryTrack.draw(canvas);
                canvas.restore();

                return;
            }

            rect.left = (int) thumbs.get(0).getCenterX();
            rect.right = (int) thumbs.get(1).getCenterX();
        } else if (thumbs.size() == 1) {
            if (inverse) {
                rect.right = getWidth() - getPaddingRight();
                rect.left = (int) thumbs.get(0).getCenterX();
            } else {
                // A single non-inverse thumb draws no fill at value 0.
                if (thumbs.get(0).getValue() == 0) {
                    return;
                }

                rect.left = getPaddingLeft();
                rect.right = (int) thumbs.get(0).getCenterX();
            }
        } else {
            Log.w(TAG, thumbs.size() + " thumbs is unsupported", new IllegalArgumentException());
            return;
        }

        rect.top = (int) (centerY() - trackHeight / 2);
        rect.bottom = rect.top + trackHeight;

        // Math.abs keeps the bounds positive if the right side lies left of rect.left.
        primaryTrack.setBounds(0, 0, Math.abs(rect.width()), Math.abs(rect.height()));
        canvas.save();
        canvas.translate(rect.left, rect.top);
        primaryTrack.draw(canvas);
        canvas.restore();
    }

    private RecyclerView findRecycler() {
        ViewParent recycler = getParent();
        while (recycler != null) {
            if (recycler instanceof RecyclerView) {
                RecyclerView v = (RecyclerView) recycler;
                return v;
            }
            recycler = recycler.getParent();
        }

        return null;
    }

    /**
     * v trails one level behind the walk, so when the RecyclerView is found, v holds its direct
     * child that contains this slider, and that child's adapter position is returned; without a
     * recycler the result is -1.
     */
    private int findRecyclerPosition() {
        ViewParent v = getParent();
        ViewParent recycler = getParent();
        while (recycler != null) {
            if (recycler instanceof RecyclerView) {
                RecyclerView rv = (RecyclerView) recycler;
                return rv.getChildAdapterPosition((View) v);
            }
            v = recycler;
            recycler = recycler.getParent();
        }

        return -1;
    }

    /**
     * Compares absolute distances from each centre. Ties keep the earlier thumb because the test
     * is strict, and an empty list returns null.
     */
    private Thumb getClosestThumb(float x) {
        Thumb closest = null;
        float line = Integer.MAX_VALUE;
        for (Thumb thumb : thumbs) {
            final float dist = thumb.getDistance(x);
            if (Math.abs(dist) < Math.abs(line)) {
                line = dist;
                closest = thumb;
            }
        }
        return closest;
    }

    /**
     * An out-of-range index logs a warning and falls back to the first popup; a popup that does
     * not exist yet is built and sized to popupSize.
     */
    private Popup getPopup(int index) {
        if (index < 0 || index >= popups.length) {
            Log.w(TAG, "getPopup: index " + index + " is out or range");
            index = 0;
        }

        if (popups[index] == null) {
            Popup p = new Popup(getContext(), this);
            p.setHeight((int) popupSize);
            p.setWidth((int) popupSize);
            popups[index] = p;
        }

        return popups[index];
    }

    /**
     * Returns the first selected thumb in list order, or null.
     */
    private Thumb getSelected() {
        for (Thumb thumb : thumbs) {
            if (thumb.isSelected()) {
                return thumb;
            }
        }

        return null;
    }

    private void init(final TypedArray familiar) {
        textVisible = true;
        allowPopup = true;
        // A main-looper handler, so popup runnables run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        isInRecycler = familiar.getBoolean(R.styleable.C4SliderView_inRecycler, false);
        rect = new Rect();

        resolution = 1;
        acceleratedRampRate = 5;
        accelerateRamping = true;
        // Float.MIN_VALUE marks that no touch has been recorded yet.
        touchDownX = Float.MIN_VALUE;
        listeners = new HashSet<>();
        thumbs = new LinkedList<>();
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        trackHeight = (int) getContext().getResources().getDimension(R.dimen.slider_track_height);
        int padding = (int) getContext().getResources().getDimension(R.dimen.slider_padding);
        setPadding(padding, padding, padding, padding);
        // The int compound assignment truncates: with density 2.5 the 16 becomes 40, and with 1.33
        // it becomes 21.
        popupPadding *= getContext().getResources().getDisplayMetrics().density;
        // getWidth() is 0 during construction; onSizeChanged() sets the real bounds once the view
        // is sized.
        xRange = new Range(getPaddingLeft(), getWidth() - getPaddingRight());
        final int start = familiar.getInt(R.styleable.C4SliderView_rangeStart, 0);
        final int end = familiar.getInt(R.styleable.C4SliderView_rangeEnd, 100);
        vRange = new Range(start, end);
        ellipse = getContext().getResources().getDrawable(R.drawable.cmn_ico_more);
    }

    private void invalidateDragging() {
        if (dragging != null) {
            // Only the dragged thumb's hit rect is invalidated.
            dragging.getHitRect(rect);
            invalidate(rect);
        }
    }

    private boolean isCurrentlyRamping() {
        // Needs a held key, a ramping thumb and a direction; clearing any one of these ends the
        // loop at its next tick.
        return isPressed && ramping != null && direction != NONE;
    }

    private int makeSpec(final int dimen) {
        return MeasureSpec.makeMeasureSpec(dimen, MeasureSpec.EXACTLY);
    }

    private void onKey(int key) {
        // TODO Fix magic numbers

        final Thumb thumb = getSelected();

        if (thumb == null) {
            return;
        }

        int setValue;
        // Zero goes to the range start, and a second zero within ZERO_DELAY goes to the end. The
        // jump to the end leaves lastZeroPressed unchanged, so a third quick press also lands on
        // the end.
        if (key == 0) {
            if (System.currentTimeMillis() - lastZeroPressed < ZERO_DELAY) {
                setValue = (int) vRange.end;
            } else {
                setValue = (int) vRange.start;
                lastZeroPressed = System.currentTimeMillis();
            }
        } else {
            // Other keys pick tenths of the range: key 3 with start 0 and length 100 gives 0.1 * 3
            // * 100 + 0 = 30.
            setValue = (int) (0.1f * key * vRange.length() + vRange.start);
            lastZeroPressed = 0;
        }

        Log.d(TAG, "onKey: " + key);

        // Listeners hear the target at once as a user change; the animation frames that follow
        // report fromUser false.
        onValueChanged(thumb, setValue, true);
        animate(new AnimateValue().withThumb(thumbs.indexOf(thumb)).fromUser(false).toValue(setValue));
    }

    private final Runnable rampRunnable = new Runnable() {
        @Override
        public void run() {
            ramp();
        }
    };

    private void onStartTrackingTouch() {
        // A drag takes over from any running animation.
        cancelAnimation();

        if (this.dragging != null) {
            for (OnThumbValueChangeListener listener : listeners) {
                listener.onStartTrackingTouch(this, dragging, dragging.getValue());
            }
        }
    }

    private void onStopTrackingTouch() {
        if (this.dragging != null) {
            for (OnThumbValueChangeListener listener : listeners) {
                listener.onStopTrackingTouch(this, dragging, dragging.getValue());
            }
        }
    }

    private void onValueChanged(Thumb thumb, int value, boolean fromUser) {
        for (OnThumbValueChangeListener listener : listeners) {
            listener.onValueChanged(this, thumb, value, fromUser);
        }
    }

    private void ramp() {
        if (!isCurrentlyRamping()) {
            return;
        }

        if (accelerateRamping) {
            stepped++;
            int diff = stepped - STEPS_TILL_ACCELERATION;
            if (diff > 0) {
                // The int compound assignment truncates. Rightward with resolution 1 and
                // acceleratedRampRate 5, the step per tick is 1 for ticks 1-5, then 1 (1+0.5), 2
                // (1+1), 3 (2+1.5), then 5 (3+2, capped); leftward the same steps, negated.
                currentRampRate += diff / 2f * direction;
                currentRampRate = Math.abs(currentRampRate);
                currentRampRate = Math.min(acceleratedRampRate, currentRampRate);
                currentRampRate *= direction;
            } else {
                currentRampRate = (int) resolution * direction;
            }
        } else {
            currentRampRate = (int) resolution * direction;
        }

        // An unknown value is first replaced by the range midpoint, so the step starts from there.
        if (ramping.valueUnknown) {
            ramping.valueUnknown = false;
            ramping.setValue((int) (vRange.length() / 2 + vRange.start));
        }

        // setValue() posts the change, so it lands after this tick; the snap it triggers reports
        // the change as coming from the user.
        setValue(ramping, ramping.getValue() + currentRampRate, true);
        // The first reschedule waits INITIAL_RAMP_DELAY and later ones wait RAMP_DELAY.
        postDelayed(rampRunnable, isLongPressed ? RAMP_DELAY : INITIAL_RAMP_DELAY);
        isLongPressed = true;
    }

    private void requestDisallowIntercept(boolean disallowIntercept) {
        if (getParent() != null && getParent() instanceof ViewGroup) {
            getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    private void setPrimaryTrack(Drawable track) {
        primaryTrack = setTrack(primaryTrack, track);
    }

    private void setThumb(Thumb thumb, int value, boolean fromUser) {
        // The value goes through vRange.lasso, the thumb moves to the matching x, and the snap
        // that follows also notifies listeners.
        value = (int) vRange.lasso(value);
        thumb.setValue(value);
        thumb.setX(xRange.value(vRange.scale(value)));
        snapToStep(thumb, fromUser);
    }

    private void setTrack(Drawable track) {
        this.track = setTrack(this.track, track);
    }

    private void showPopup() {
        if (dragging == null) {
            return;
        }

        if (allowPopup) {
            final int index = thumbs.indexOf(dragging);
            final Popup p = getPopup(index);
            // Records which recycler row the popup belongs to, so the popup closes when that row
            // is reused.
            if (isInRecycler) {
                p.setRvPos(findRecyclerPosition());
            } else {
                p.setRvPos(-1);
            }

            // Removes a pending dismissal from an earlier release, so the popup stays up.
            handler.removeCallbacks(p.dismissRunnable);
            if (!p.isShowing()) {
                p.show(dragging);
            }

            p.setValue(dragging.getValue());
        }
    }

    private void snapToStep(Thumb thumb, boolean fromUser) {
        final int value = thumb.getValue();
        // snapValue rounds to the nearest multiple of resolution and then applies vRange.lasso:
        // with resolution 5, 12 becomes 10 (2.4 rounds to 2) and 13 becomes 15.
        final int snapValue = snapValue(value);

        if (value != snapValue(snapValue)) {
            thumb.setValue(snapValue);
            thumb.setX(xRange.value(vRange.scale(snapValue)));
        }

        // Listeners are told on every call, even when the value did not change.
        onValueChanged(thumb, thumb.getValue(), fromUser);
    }

    private int snapValue(int value) {
        float snapped = (float) Math.round((float) value / resolution) * resolution;
        int newValue = Math.round(vRange.lasso(snapped));

        return newValue;
    }

    private void startTracking(MotionEvent event) {
        // Picks the thumb nearest the down position, not the current finger position.
        dragging = getClosestThumb(touchDownX);
        if (dragging == null) {
            return;
        }

        if (dragging.valueUnknown) {
            dragging.valueUnknown = false;
            dragging.setValue((int) (vRange.length() / 2 + vRange.start));
        }

        final int index = thumbs.indexOf(dragging);
        // Only the dragged thumb's popup may stay visible.
        for (int i = 0; i < popups.length; i++) {
            if (i != index && popups[i] != null) {
                dismissPopupNow(popups[i]);
            }
        }

        // onTouchDown must run before setThumb so that the grab offset is in place for the first
        // move.
        dragging.onTouchDown(event.getX());
        setThumb(dragging, event);
        drawableStateChanged();
        invalidate();
        onStartTrackingTouch();
        showPopup();
    }

    private void stopRamp() {
        removeCallbacks(rampRunnable);
        currentRampRate = 0;
        direction = 0;
        stepped = 0;
        isLongPressed = false;
        ramping = null;
    }

    private void stopTracking(MotionEvent event) {
        isInMotion = false;
        if (dragging == null) {
            return;
        }

        // A null event, from ACTION_DOWN or ACTION_CANCEL, ends tracking without a final move or a
        // stop notification.
        if (event != null) {
            setThumb(dragging, event);
            onStopTrackingTouch();
        }

        int index = thumbs.indexOf(dragging);
        // Schedules the popup to close after the delay rather than at once.
        dismissPopup(getPopup(index));
        dragging.onTouchUp();
        touchDownY = Float.MIN_VALUE;
        touchDownX = Float.MIN_VALUE;
        dragging = null;
        brokenSlop = false;
        drawableStateChanged();
        invalidate();
    }

    /**
     * See also {@link OnThumbValueChangeListener}
     */
    public void addThumbValueChangeListener(OnThumbValueChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Animate the slider thumb to the given value. This is often used in place of
     * {@link #setValue(int)}
     */
    public void animate(AnimateValue params) {
        // Set before validation, so even a rejected request makes the thumbs visible.
        drawThumb = true;
        if (!params.checkThumb(thumbs.size(), vRange)) {
            return;
        }

        // A drag or key ramp in progress wins, and the request is dropped.
        if (ramping != null || dragging != null) {
            return;
        }

        final Thumb thumb = thumbs.get(params.thumb);

        if (thumb.valueUnknown) {
            thumb.valueUnknown = false;
            thumb.setValue((int) (vRange.length() / 2 + vRange.start));
        }

        int to = (int) vRange.lasso(params.to);
        int from = params.from < 0 ? thumb.getValue() : (int) vRange.lasso(params.from);

        // No travel is needed: any running animation is stopped and the value is set through the
        // posted path.
        if (to == from) {
            if (isAnimating()) {
                cancelAnimation();
                // We're already animated to the proper point, so snap-to it
            }

            setValue(thumbs.get(params.thumb), to);

            return;
        }

        if (animationListener != null) {
            // The same target already in flight is left to finish; any other running animation is
            // cancelled first.
            if (!animationListener.isFinished && animationListener.to == to) {
                return;
            }

            cancelAnimation();
        }

        // Duration scales with distance: with a range length of 100, moving from 20 to 80 takes 60
        // / 100 * 600 = 360 ms.
        long duration = params.duration < 0 ? (long) ((Math.abs(from - to) / vRange.length()) * ANIM_DURATION) : params.duration;

        animationListener = new ThumbAnimationListener(thumb, from, to, params.fromUser);
        animator = ValueAnimator.ofFloat(from, to).setDuration(duration);
        // A null interpolator makes the ValueAnimator run linearly.
        animator.setInterpolator(null);
        animator.addUpdateListener(animationListener);
        animator.addListener(animationListener);
        animator.start();
    }

    /**
     * Stop animations. The animator's listeners are removed.
     */
    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator.removeAllListeners();
        }

        if (animationListener != null) {
            // The thumb drops its fractional value and draws from its integer value again.
            animationListener.thumb.valueInterpolate = -1;
            animationListener.isFinished = true;
            animationListener = null;
        }
    }

    public void disableAcceleratedRamping() {
        // Without acceleration the ramp cap equals one step.
        acceleratedRampRate = (int) resolution;
        accelerateRamping = false;
    }

    /**
     * Returns the current value of the first thumb. In a non-range slider, this is also the
     * current <b>only</b> thumb
     */
    public int getValue() {
        return getValue(0);
    }

    /**
     * Returns the current value of the given thumb, if there is one. This will throw an exception
     * if there is no thumb at the given thumbIndex
     */
    public int getValue(int thumbIndex) {
        return thumbs.get(thumbIndex).getValue();
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // For a drawable this view verifies, only its bounds, shifted by the scroll offset, are
        // redrawn; other drawables go to the superclass.
        if (verifyDrawable(drawable)) {
            final Rect dirty = drawable.getBounds();
            final int scrollX = getScrollX();
            final int scrollY = getScrollY();

            invalidate(dirty.left + scrollX, dirty.top + scrollY, dirty.right + scrollX, dirty.bottom + scrollY);
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    /**
     * Convenience method. Returns true if the value is currently being animated, false otherwise
     */
    public boolean isAnimating() {
        return animationListener != null && !animationListener.isFinished;
    }

    /**
     * Returns true if the view currently does not draw a thumb, false if it does
     */
    public boolean isValueShowing() {
        return !drawThumb;
    }

    public boolean isValueUnknown() {
        // True if any thumb, not just the first, is unknown.
        for (Thumb thumb : thumbs) {
            if (thumb.valueUnknown) {
                return true;
            }
        }
        return false;
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Tracks are drawn first so the thumbs paint over them.
        drawTracks(canvas);

        for (Thumb thumb : thumbs) {
            drawThumb(thumb, canvas);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Focus selects the first thumb, which key ramps and number keys then act on; losing focus
        // deselects every thumb.
        if (gainFocus) {
            thumbs.get(0).setSelected(true);
        } else {
            for (Thumb thumb : thumbs) {
                thumb.setSelected(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                // Left and down both lower the value.
                direction = LEFT;
                beginRamp();
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP: {
                direction = RIGHT;
                beginRamp();
                return true;
            }

            default: {
                // Any other key clears the held state and direction, which stops an active ramp at
                // its next tick.
                isPressed = false;
                direction = NONE;
                return super.onKeyDown(keyCode, event);
            }

        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Cleared before the enabled check, so releasing any key lifts beginRamp()'s guard, even
        // on a disabled view.
        isPressed = false;
        if (!isEnabled()) {
            return false;
        }

        // TODO Fix the magic numbers

        switch (keyCode) {
            // Key codes 7 through 16 map in order to onKey 0 through 9, after which the key goes
            // on to super.onKeyUp.
            case 7: {
                onKey(0);
                break;
            }
            case 8: {
                onKey(1);
                break;
            }
            case 9: {
                onKey(2);
                break;
            }
            case 10: {
                onKey(3);
                break;
            }
            case 11: {
                onKey(4);
                break;
            }
            case 12: {
                onKey(5);
                break;
            }
            case 13: {
                onKey(6);
                break;
            }
            case 14: {
                onKey(7);
                break;
            }
            case 15: {
                onKey(8);
                break;
            }

            case 16: {
                onKey(9);
                break;
            }

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                stopRamp();
                break;
            }

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                // Confirm keys give focus back to the parent.
                clearFocus();

                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).requestFocus();
                }

                break;
            }
            case KeyEvent.KEYCODE_BACK: {
                // Back leaves focus alone inside a recycler and always returns false, so the key
                // keeps propagating.
                if (!isInRecycler) {
                    clearFocus();

                    if (getParent() instanceof ViewGroup) {
                        ((ViewGroup) getParent()).requestFocus();
                    }
                }
                return false;
            }

            default: {
                return false;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    synchronized protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = 0;

        for (Thumb thumb : thumbs) {
            thumb.measure(makeSpec(thumbWidth), makeSpec(thumbHeight));
            maxHeight = Math.max(thumb.getMeasuredHeight(), maxHeight);
        }
        int width = 0;

        if (track != null) {
            // The desired width is the track's intrinsic width plus padding; the height is the
            // tallest of the thumbs and the track, plus padding.
            width = track.getIntrinsicWidth();
            maxHeight = Math.max(maxHeight, track.getIntrinsicHeight());
        }

        width += (getPaddingLeft() + getPaddingRight());
        maxHeight += (getPaddingTop() + getPaddingBottom());

        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0),
                resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (track != null) {
            track.setBounds(0, 0, w - getPaddingLeft() - getPaddingRight(), trackHeight);
        }

        int newStart = getPaddingLeft();
        // Subtracting thumbWidth makes xRange hold left edges, so a thumb at the end still fits
        // inside the right padding: width 400, padding 16 and thumb width 40 give 16 to 344.
        int newEnd = w - getPaddingRight() - thumbWidth;
        // An unchanged range returns early: the thumbs are already placed for the same usable
        // width.
        if (newStart == xRange.start && newEnd == xRange.end) {
            return;
        }

        xRange.start = newStart;
        xRange.end = newEnd;

        // Each thumb keeps its value and moves to that value's x in the new range.
        for (int i = 0; i < thumbs.size(); i++) {
            // Each thumb keeps its value and moves to the x that the new range gives that value.
            thumbs.get(i).setX(thumbs.get(i).getValueX());
        }

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        final float trueX = event.getX();
        final float trueY = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch stops the animation and ends any earlier drag without a stop
                // notification.
                cancelAnimation();

                stopTracking(null);
                touchDownX = trueX;
                touchDownY = trueY;

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                cancelAnimation();

                final float dX = event.getX() - touchDownX;
                final float dY = event.getY() - touchDownY;
                // Claims the gesture on every move; checkIntercept may hand it back.
                requestDisallowIntercept(true);

                // The first move only marks motion; tracking starts on a later one.
                if (!isInMotion) {
                    isInMotion = true;
                    break;
                }

                // A move with no change on either axis from the down point, such as a purely
                // horizontal one, is skipped.
                if (dX == 0 || dY == 0) {
                    break;
                }

                // Only before a drag starts can a mostly vertical move be handed to the parent.
                if (dragging == null && checkIntercept(event)) {
                    break;
                }

                if (dragging == null) {
                    startTracking(event);
                }

                brokenSlop = true;
                setThumb(dragging, event);
                invalidateDragging();
                attemptClaimDrag();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A tap with no drag still picks the nearest thumb and moves it to the tap point
                // before tracking ends.
                if (dragging == null) {
                    startTracking(event);
                }
                stopTracking(event);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                stopTracking(null);
                break;
            }
        }

        // Always consumes the event, so the view receives the whole gesture.
        return true;
    }

    /**
     * See also {@link OnThumbValueChangeListener}
     */
    public boolean removeThumbValueChangeListener(OnThumbValueChangeListener listener) {
        return listeners.remove(listener);
    }

    public void setAcceleratedRampRate(int rampRate) {
        acceleratedRampRate = rampRate;
        accelerateRamping = true;
    }

    public void setAllowPopup(boolean allow) {
        allowPopup = allow;
    }

    public void setIsInRecycler(boolean b) {
        isInRecycler = b;
    }

    public void setRange(int start, int end) {
        // Thumbs are not moved or re-snapped here.
        vRange.start = start;
        vRange.end = end;
    }

    public void setResolution(float resolution) {
        // The step is made positive and at least 1: -0.5 gives 1, and 5 stays 5.
        resolution = Math.max(1, Math.abs(resolution));
        this.resolution = resolution;
        if (!accelerateRamping) {
            acceleratedRampRate = (int) this.resolution;
        }
        for (Thumb thumb : thumbs) {
            // Re-snaps every thumb to the new step and reports each one with fromUser false.
            snapToStep(thumb, false);
        }
        invalidate();
    }

    public void setTextVisible(boolean visible) {
        textVisible = visible;
    }

    /**
     * Deprecated. Use {@link #setValue(int)}
     */
    @Deprecated
    public void setThumbValue(int value) {
        setValue(0, value);
    }

    /**
     * Deprecated. Use {@link #setValue(int, int)}
     */
    @Deprecated
    public void setThumbValue(int thumbIndex, int value) {
        setValue(thumbIndex, value);
    }

    /**
     * Set the value of the thumb, change it's position, and draw it, even if it wasn't being drawn
     */
    public void setValue(int value) {
        setValue(0, value);
    }

    /**
     * Set the value of the thumb at the given index, change its position, and draw it
     */
    public void setValue(int thumbIndex, int value) {
        setValue(thumbs.get(thumbIndex), value, false);
    }

    /**
     * Set the value of the given thumb, change its position, and draw it
     */
    public void setValue(Thumb thumb, int value) {
        setValue(thumb, value, false);
    }

    /**
     * Specify that the view will no longer display a thumb.
     * <b>Note:</b> This doesn't change the visibility of the view
     */
    public void setValueNotShown() {
        drawThumb = false;
        invalidate();
    }

    /**
     * Set the value to be unknown, change its position, and draw it.
     */
    public void setValueUnknown() {
        // Posted, so it runs after any setValue runnables already queued; only the first thumb is
        // marked unknown.
        post(new Runnable() {
            @Override
            public void run() {
                drawThumb = true;
                thumbs.get(0).valueUnknown = true;
                invalidate();
            }
        });
    }

    private void setValue(final Thumb thumb, final int value, final boolean fromUser) {
        // Posted to the view's queue, so getValue() right after this call still returns the old
        // value; when the runnable runs it also makes the thumb visible and known.
        post(new Runnable() {
            @Override
            public void run() {
                drawThumb = true;
                thumb.valueUnknown = false;
                setThumb(thumb, value, fromUser);
                invalidate();
            }
        });
    }

    private void setThumb(Thumb thumb, MotionEvent event) {
        final int thumbIndex = thumbs.indexOf(thumb);
        // Finger x minus the grab offset, passed through xRange.lasso.
        final float requestedX = xRange.lasso(event.getX() - thumb.offsetX);

        if (thumbs.size() > 1) {
            // The partner in a two-thumb slider. A thumb stays on its own side with a gap of one
            // thumb width: with the partner at 200 and width 40, a left thumb is limited to 160.
            final int pairedIndex = (thumbIndex + 1) % 2;
            final float pairedX = thumbs.get(pairedIndex).getX();

            // keep the thumb on its own side of the paired thumb
            float upper;
            float lower;
            if (thumb.getX() < pairedX) {
                upper = pairedX - thumbWidth;
                lower = xRange.start;
            } else {
                upper = xRange.end;
                lower = pairedX + thumbWidth;
            }

            thumb.setX(Math.min(upper, Math.max(lower, requestedX)));
        } else {
            thumb.setX(requestedX);
        }

        // The value is derived back from the limited x, then snapped and reported as coming from
        // the user.
        thumb.setValue((int) vRange.value(xRange.scale(thumb.getX())));

        snapToStep(thumb, true);
    }

    private Drawable setTrack(Drawable oldTrack, Drawable newTrack) {
        boolean needUpdate = false;

        // A replaced drawable is detached from this view, so it no longer triggers redraws here.
        if (oldTrack != null && oldTrack != newTrack) {
            oldTrack.setCallback(null);
            needUpdate = true;
        }

        if (newTrack != null) {
            newTrack.setCallback(this);
            // Intrinsic size feeds onMeasure, so a new drawable needs a new layout.
            requestLayout();
        }

        if (needUpdate) {
            invalidate();
        }

        return newTrack;
    }
}
