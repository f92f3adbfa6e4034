package com.galdetix.app;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The app's own application for the tests (robolectric.properties names it). Robolectric creates a new
 * application for every test in one class loader, but Picasso keeps its singleton in a static field that
 * MobileMyHomeApplication sets once: it is cleared first, as a new process would have it.
 */
public class TestMobileMyHomeApplication extends MobileMyHomeApplication {
    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
