/*
 * Gives the job tests a bounded poll of the Robolectric main looper: idle drains queued
 * main-thread work, and await repeats that every 20 ms until the condition holds or five seconds
 * pass, then asserts it.
 */
package com.galdetix.app;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Test support of the hospitality, intercom, weather and push jobs: bounded waits on the main looper. */
public final class MiscJobsSupport {
    private MiscJobsSupport() {
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // Checks once more after the loop, so a condition met during the last idle still passes.
        assertTrue("condition not met within 5 s", condition.getAsBoolean());
    }
}
