/*
 * Shows the DVD layout and listens on the app's Otto bus for the push-to-talk URI while resumed,
 * registering in onResume and unregistering in onPause. The subscribed override posts the
 * inherited button setup to the UI thread, because Otto delivers on the posting thread and views
 * may only be changed on the main thread.
 */
package com.galdetix.listenandwatch.ui.transport;

import android.view.View;

import com.squareup.otto.Subscribe;

import com.galdetix.bus.BusProvider;
import com.galdetix.director.device.DirectorAVDevice;
import com.galdetix.listenandwatch.R;

public class DVDActivity extends AVDeviceActivity {

    @Subscribe
    @Override
    public void enablePushToTalk(final DirectorAVDevice.PushToTalkUri pushToTalkUri) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DVDActivity.super.enablePushToTalk(pushToTalkUri);
            }
        });
    }

    @Override
    protected View getInnerContentView() {
        View v = this._layoutInflater.inflate(R.layout.dvd_activity, null);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
    }
}
