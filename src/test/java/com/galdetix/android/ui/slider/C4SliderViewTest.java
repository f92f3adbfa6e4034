/*
 * Robolectric tests of C4SliderView. They check that values are clamped to the range, which is 0
 * to 100 before setRange, and snapped to the resolution step. They also check that a new width
 * keeps the value and that a held left or right D-pad key moves it equally far.
 */
package com.galdetix.android.ui.slider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class C4SliderViewTest {

    private C4SliderView slider;

    @Before
    public void attach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        slider = new C4SliderView(activity);
        activity.setContentView(slider);
    }

    private int set(int value) {
        slider.setValue(value);
        // Runs the main looper's pending work so anything setValue posts has happened before the
        // value is read.
        shadowOf(Looper.getMainLooper()).idle();
        return slider.getValue();
    }

    @Test
    public void valuesAreKeptInsideTheRange() {
        assertEquals(40, set(40));
        assertEquals(100, set(150));
        assertEquals(0, set(-5));
        slider.setRange(10, 20);
        // After setRange(10, 20), 5 clamps up to 10 and 25 down to 20.
        assertEquals(10, set(5));
        assertEquals(20, set(25));
    }

    @Test
    public void valuesSnapToTheStep() {
        slider.setResolution(5);
        // With step 5 the value snaps to the nearest multiple: 13 goes to 15 and 12 to 10; with
        // -10, 97 still goes to 100.
        assertEquals(15, set(13));
        assertEquals(10, set(12));
        slider.setResolution(-10);
        assertEquals(100, set(97));
    }

    @Test
    public void aNewWidthKeepsTheValue() {
        set(40);
        // as when the slider's row is laid out anew, narrower
        slider.setLayoutParams(new FrameLayout.LayoutParams(300, FrameLayout.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, slider.getValue());
    }

    /** Holds a D-pad key for ten ramp ticks (the first at once, then 500 ms, then 100 ms each); returns the value. */
    private int hold(int keyCode) {
        set(50);
        slider.requestFocus();
        slider.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // 1300 ms covers ticks at 0, at 500 and then every 100 ms up to 1300, ten in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        slider.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return slider.getValue();
    }

    @Test
    public void heldLeftKeyRampsAsFastAsRight() {
        // From 50 each direction ends 21 away, at 71 and 29, so left ramps exactly like right.
        assertEquals(71, hold(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(29, hold(KeyEvent.KEYCODE_DPAD_LEFT));
    }
}
