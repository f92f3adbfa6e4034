package com.galdetix.intercom.service.useragent;

import android.support.v4.app.b_2;

import org.linphone.core.VideoSize;

public class TestVideoParams
{
	private static final String TAG = "TestVideoParams";

	public void TestConstructors()
	{
		VideoParams vp = new VideoParams("TVGA", LinphoneUserAgent.VideoType.VR_TVGA,
				VideoSize.VIDEO_SIZE_TVGA, 512, 29.99f);
		
		// test getters
		b_2.a(null, vp.name().equals("TVGA"));
		b_2.a(null, vp.type() == LinphoneUserAgent.VideoType.VR_TVGA);
		b_2.a(null, vp.size() == VideoSize.VIDEO_SIZE_TVGA);
		// Height, width and both strings come from VideoSize.VIDEO_SIZE_TVGA (480x360), not from
		// the name.
		b_2.a(null, vp.height() == 360);
		b_2.a(null, vp.width() == 480);
		// 6 is VR_TVGA's ordinal, so reordering VideoType changes it.
		b_2.a(null, vp.index() == 6);
		b_2.a(null, vp.toString().equals("width = 480 height = 360"));
		b_2.a(null, vp.toXString().equals("480x360"));
		b_2.a(null, vp.bandWidth() == 512);
		b_2.a(null, vp.frameRate() == 29.99f);
	}
}
