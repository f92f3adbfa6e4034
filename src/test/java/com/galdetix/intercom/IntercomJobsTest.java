package com.galdetix.intercom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.galdetix.app.AppTestSupport;
import com.galdetix.app.MiscJobsSupport;
import com.galdetix.intercom.activity.IntercomActivity;
import com.galdetix.intercom.activity.session.IntercomSessionActivity;
import com.galdetix.intercom.service.IntercomClient;
import com.galdetix.intercom.service.signaling.IntercomSignaling;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.controller.ControllerStandIn;
import standin.intercom.IntercomDriverStandIn;

/** Job 39 (no launcher on mobile): a call from the intercom screen to another station, over the SIP and intercom stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IntercomJobsTest {
    private ControllerStandIn mController;
    /**
     * Runs the intercom service that the app started during connect.
     */
    private ServiceController<IntercomClient> mClient;
    private IntercomDriverStandIn mDriver;
    /**
     * The called party; nothing drives it on its own, so tests call iterate() whenever they wait
     * for a SIP change on its side.
     */
    private LinphoneCore mKitchen;
    /**
     * Set only by callKitchen; teardown skips it when a test never opened a call.
     */
    private ActivityController<IntercomSessionActivity> mCall;

    @Before
    public void startIntercomClient() throws Exception {
        // A gate of the product's build (on the vendor's panels), not a licence.
        ShadowSystemProperties.override("persist.c4.ftr.intercomclient", "enabled");
        mController = AppTestSupport.startController();
        AppTestSupport.connectAndOpenHome();
        // Other services may start during connect, so the loop draws started services in order
        // until it reaches the intercom one.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!"com.galdetix.intercom.INTERCOM_SERVICE".equals(service.getAction())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Creates the service and delivers its start command (flags 0, start id 1), as a system
        // start would.
        mClient = Robolectric.buildService(IntercomClient.class, service).create().startCommand(0, 1);
        mDriver = new IntercomDriverStandIn(mController, 901, "127.0.0.1");
        // The other party: a SIP core of its own, registered as the kitchen station.
        mKitchen = LinphoneCoreFactory.instance().createLinphoneCore((LinphoneCoreListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LinphoneCoreListener.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null), null, null, null, null);
        // The listener above is a proxy that returns 0 from int callbacks and null from the rest;
        // returning null from an int method would fail on unboxing. The config registers kitchen
        // with the controller's address as its proxy, and registration is enabled (true).
        LinphoneProxyConfig kitchen = mKitchen.createProxyConfig("sip:kitchen@" + ControllerStandIn.ADDRESS, "sip:" + ControllerStandIn.ADDRESS, null, true);
        mKitchen.addProxyConfig(kitchen);
        // Making it the default config ties calls and registration on this core to the kitchen
        // identity.
        mKitchen.setDefaultProxyConfig(kitchen);
        // A call must not be placed before the app's own signaling is registered; the IOException
        // is rethrown as an AssertionError so the lambda compiles and the test fails.
        MiscJobsSupport.await(() -> {
            try {
                return IntercomSignaling.get_instance().registered();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @After
    public void stop() throws Exception {
        // The call screen is closed first, while the SIP cores it uses still exist.
        if (mCall != null) {
            mCall.pause().stop().destroy();
        }
        // The kitchen core, driver and client are torn down only when mKitchen was set.
        if (mKitchen != null) {
            mKitchen.destroy();
            mDriver.stop();
            mClient.destroy();
        }
        mController.stop();
    }

    /**
     * Opens the intercom screen, idles so the quick-dial grid is filled, and clicks its first
     * entry. It then builds the call screen from the intent that click started and keeps its
     * controller in mCall for teardown.
     */
    private IntercomSessionActivity callKitchen() throws Exception {
        IntercomActivity intercom = Robolectric.buildActivity(IntercomActivity.class, new Intent("com.galdetix.intercom.INTERCOM_ACTIVITY")).setup().get();
        MiscJobsSupport.idle();
        ((GridView) intercom.findViewById(R.id.gvQuickDial)).performItemClick(null, 0, 0);
        mCall = Robolectric.buildActivity(IntercomSessionActivity.class, AppTestSupport.nextStarted(intercom, 5000)).setup();
        return mCall.get();
    }

    @Test
    public void callIsAnsweredAndHungUp() throws Exception {
        IntercomSessionActivity call = callKitchen();
        // Keeps iterating the kitchen core until it sees exactly one incoming call.
        MiscJobsSupport.await(() -> {
            mKitchen.iterate();
            return mKitchen.getCalls().length == 1;
        });
        LinphoneCall ringing = mKitchen.getCalls()[0];
        // The incoming call must come from the user name "phone".
        assertEquals("phone", ringing.getRemoteAddress().getUserName());
        // Accepting with null params; the app's active session must then reach ACCEPTED and its
        // title must read Kitchen.
        mKitchen.acceptCallWithParams(ringing, null);
        MiscJobsSupport.await(() -> IntercomSessionProvider.getActiveSession().getCallState() == IntercomSession.CallState.ACCEPTED);
        TextView title = (TextView) call.findViewById(R.id.title_text);
        assertEquals("Kitchen", title.getText().toString());

        ((ViewGroup) call.findViewById(R.id.button_container)).getChildAt(0).performClick();
        // The kitchen core only learns the call ended as it iterates, so iterate runs inside the
        // poll.
        MiscJobsSupport.await(() -> {
            mKitchen.iterate();
            return ringing.getState() == LinphoneCall.State.CallReleased;
        });
        MiscJobsSupport.await(() -> title.getText().toString().equals(call.getString(R.string.int_call_ended)));
    }

    @Test
    public void callToAStationNotRegisteredEnds() throws Exception {
        // With the kitchen core gone, nothing is registered as kitchen to answer, yet the call
        // screen must still end up showing the call-ended text.
        mKitchen.destroy();
        IntercomSessionActivity call = callKitchen();
        TextView title = (TextView) call.findViewById(R.id.title_text);
        MiscJobsSupport.await(() -> title.getText().toString().equals(call.getString(R.string.int_call_ended)));
    }
}
