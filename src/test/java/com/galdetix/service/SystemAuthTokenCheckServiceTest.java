/*
 * Robolectric tests of signing in against a CloudStandIn and of SystemAuthTokenCheckService's
 * verdict on the saved system's token. setUp starts the cloud with one account and points
 * C4V1Environment at its URL through a system property; tearDown clears that property, then stops
 * the cloud. signIn authenticates, reads the account and saves the Control4System through the
 * content resolver. checkToken runs the service's work on that system and reads the stored row
 * back, so each test sees what the service wrote, not the object it passed in.
 */
package com.galdetix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import com.galdetix.director.Control4System;
import com.galdetix.net.C4ServiceException;
import com.galdetix.net.C4V1Environment;
import com.galdetix.net.C4WebServicesFactory;
import com.galdetix.net.WebServices;
import com.galdetix.net.data.Account;
import com.galdetix.net.data.ClientInfo;
import com.galdetix.provider.HomeControlContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class SystemAuthTokenCheckServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();
    private CloudStandIn mCloud;

    @Before
    public void setUp() throws Exception {
        mCloud = new CloudStandIn(0).start();
        mCloud.addAccount("owner@example.com", "secret", "Home", "c4_test_000FFF000001");
        // Set before any test calls signIn, whose C4WebServicesFactory lookup comes later.
        System.setProperty(C4V1Environment.PROPERTY_URL, mCloud.getUrl());
    }

    @After
    public void tearDown() {
        // Cleared so that later tests in the same process do not reach a cloud that has stopped.
        System.clearProperty(C4V1Environment.PROPERTY_URL);
        mCloud.stop();
    }

    /** Signs in as the sign-in screen does and saves the account's system. */
    private Control4System signIn(String password) {
        Control4System system = new Control4System();
        system.setUserEmail("owner@example.com");
        system.setPassword(password);
        WebServices ws = C4WebServicesFactory.getService(mApp);
        // Authenticates with client info of kind Phone and the environment's application id. A
        // refused password ends signIn with C4ServiceException before the system is saved.
        String token = ws.authenticate(ClientInfo.getClientInfo(system, mApp,
                ws.getEnvironment().getApplicationId(), "Phone")).getToken();
        Account account = ws.getAccounts(token).getAccount();
        system.setAuthToken(token);
        system.setCommonName(account.getControllerCommonName());
        system.setAccountDetailUrl(account.getHref());
        system.save(mResolver);
        return system;
    }

    private boolean checkToken(Control4System system) {
        // Calls onHandleWork directly, so the work runs on the test thread and is finished before
        // the query below.
        Robolectric.setupService(SystemAuthTokenCheckService.class)
                .onHandleWork(new Intent().putExtra("com.galdetix.director.extra.SYSTEM", system));
        // Reads authorization from the system's saved row, so the result reflects what the service
        // stored.
        try (Cursor c = mResolver.query(system.toUri(), Control4System.CONTENT_PROJECTION, null, null, null)) {
            c.moveToFirst();
            return new Control4System(c).isAuthorized();
        }
    }

    @Test
    public void signInThenTokenCheckAuthorizesTheSystem() {
        Control4System system = signIn("secret");
        assertEquals("c4_test_000FFF000001", system.getCommonName());
        assertTrue(checkToken(system));
    }

    @Test
    public void refusedPasswordIsAServiceError() {
        try {
            signIn("wrong");
            fail();
        } catch (C4ServiceException e) {
            assertFalse(e.isNetworkError());
            assertEquals(401, e.getBodyAsError().getCode());
        }
    }

    @Test
    public void revokedTokenUnauthorizesTheSystem() {
        Control4System system = signIn("secret");
        // Forced to authorized first, so a false result shows that the check cleared the flag, not
        // that it was never set.
        system.setIsAuthorized(true);
        system.setAuthToken("revoked");
        system.save(mResolver);
        assertFalse(checkToken(system));
    }

    @Test
    public void revokedTokenDisconnectsThroughTheDirectorService() {
        Control4System system = signIn("secret");
        system.setAuthToken("revoked");
        system.save(mResolver);
        checkToken(system);
        // Skips other started services until reaching the one aimed at DirectorService. If none is
        // queued, getNextStartedService returns null and the loop throws.
        Intent request = shadowOf(mApp).getNextStartedService();
        while (!DirectorService.class.getName().equals(request.getComponent().getClassName())) {
            request = shadowOf(mApp).getNextStartedService();
        }
        assertEquals("com.galdetix.director.action.DISCONNECT", request.getAction());
        // Runs the DISCONNECT request through DirectorService's create and startCommand, to show
        // the service takes it without throwing.
        Robolectric.buildService(DirectorService.class, request).create().startCommand(0, 1);
    }

    @Test
    public void remoteAccessIsNotEnabled() {
        // A plain sign-in must leave remote access off.
        assertFalse(signIn("secret").isRemoteAccessEnabled(mApp));
    }
}
