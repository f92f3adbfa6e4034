/*
 * Checks IntercomLog's flags and level right after initialize, then checks that the setters change
 * what the getters return. The first assertions hold only when the debug and logcat properties are
 * unset or not "true" and no earlier code changed the shared static state.
 */
package com.galdetix.intercom.service;

import org.junit.Assert;

public class TestIntercomLog {
    private final static String TAG = "TestIntercomLog";

    public void TestInitialize() {
        IntercomLog.initialize(); //First call to Intercom Log will initialize the object parameters
        IntercomLog.w(TAG, "TestInitialize: Intercom Log Service created");

        Assert.assertFalse(IntercomLog.get_debug());
        Assert.assertFalse(IntercomLog.get_logcat());
        Assert.assertTrue(null, IntercomLog.get_level() == IntercomLog.loglvl.Warn);

        IntercomLog.set_debug(true);
        IntercomLog.set_logcat(true);
        IntercomLog.set_level(IntercomLog.loglvl.All);

        Assert.assertTrue(null, IntercomLog.get_debug() == true);
        Assert.assertTrue(null, IntercomLog.get_logcat() == true);
        Assert.assertTrue(null, IntercomLog.get_level() == IntercomLog.loglvl.All);
    }
}
