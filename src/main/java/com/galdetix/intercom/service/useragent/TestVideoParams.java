/*
 * Builds a VideoParams and checks that every getter and string form returns the stored or
 * size-derived value.
 */
package com.galdetix.intercom.service.useragent;

import org.junit.Assert;

import org.linphone.core.VideoSize;

public class TestVideoParams
{
	private static final String TAG = "TestVideoParams";

	public void TestConstructors()
	{
		VideoParams vp = new VideoParams("TVGA", LinphoneUserAgent.VideoType.VR_TVGA,
				VideoSize.VIDEO_SIZE_TVGA, 512, 29.99f);
		
		// test getters
		Assert.assertTrue(null, vp.name().equals("TVGA"));
		Assert.assertTrue(null, vp.type() == LinphoneUserAgent.VideoType.VR_TVGA);
		Assert.assertTrue(null, vp.size() == VideoSize.VIDEO_SIZE_TVGA);
		Assert.assertTrue(null, vp.height() == 360);
		Assert.assertTrue(null, vp.width() == 480);
		// index() is the VideoType ordinal, so 6 depends on where VR_TVGA sits in that enum.
		Assert.assertTrue(null, vp.index() == 6);
		Assert.assertTrue(null, vp.toString().equals("width = 480 height = 360"));
		Assert.assertTrue(null, vp.toXString().equals("480x360"));
		Assert.assertTrue(null, vp.bandWidth() == 512);
		// Exact float comparison holds because the same literal is stored and returned unchanged.
		Assert.assertTrue(null, vp.frameRate() == 29.99f);
	}
}
