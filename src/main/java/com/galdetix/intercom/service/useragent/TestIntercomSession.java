/*
 * Checks that the two-argument Session constructor stores the given session id and call id,
 * comparing the call id without regard to case.
 */
package com.galdetix.intercom.service.useragent;

import org.junit.Assert;

public class TestIntercomSession
{
	private static final String TAG = "TestIntercomSession";

	public void TestConstructors()
	{
		// test constructor
		Session is1 = new Session(1234, "5678");
		Assert.assertTrue(null, is1.sessionId() == 1234);
		Assert.assertTrue(null, is1.callId().equalsIgnoreCase("5678"));
	}
}
