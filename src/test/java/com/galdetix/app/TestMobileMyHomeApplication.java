/*
 * Clears two static caches by reflection and then runs the app's normal start-up, so every fresh
 * application starts from the same state. The fields are cleared before super.onCreate so that
 * start-up builds on empty ones.
 */
package com.galdetix.app;

import android.support.v4.app.JobIntentService;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app's own application for the tests (robolectric.properties names it). Robolectric creates a new
 * application for every test in one class loader, but Picasso keeps its singleton in a static field that
 * MobileMyHomeApplication sets once: it is cleared first, as a new process would have it. So is
 * JobIntentService's static map of work enqueuers, each holding the job scheduler of the application
 * that first enqueued work.
 */
public class TestMobileMyHomeApplication extends MobileMyHomeApplication {
    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            // A null target sets the static field; leaving it null lets the next Picasso setup
            // install a new instance.
            singleton.set(null, null);
            // The enqueuer map is emptied in place, and the field keeps the same map object.
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field aborts start-up instead of letting tests share stale
            // state.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
