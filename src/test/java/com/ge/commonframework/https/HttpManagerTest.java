/*
 * Robolectric tests that call HttpManager against the configured server. One checks that a request
 * with a rejected bearer token fails with 401 and succeeds after a token refresh. The other checks
 * that a server outside the certificate pins is refused with status 1000. The after hook clears
 * the stored account so that each test signs in afresh.
 */
package com.ge.commonframework.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.https.jsonstructure.ApplianceList;
import com.ge.haierapp.Browser;
import com.ge.haierapp.utils.ApplianceService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The REST client against the cloud stand-in (bash stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    @After
    public void signOut() {
        // Runs after each test, so no test starts signed in from the one before.
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceForTheApplianceList() throws Exception {
        Browser.signInDevice();
        // The stored token is overwritten after sign-in, and the test then expects the list
        // request made with the token from getAuthToken to be refused.
        EndpointConfig.accountToken = "Bearer expired";
        String stale = ApplianceService.getAuthToken().toBlocking().single();
        try {
            HttpManager.getInstance().getApplianceList(stale).toBlocking().single();
            fail("the stand-in took an expired token");
        } catch (RuntimeException e) {
            // getStatusCode takes the status out of the wrapped error, so 401 shows the token
            // itself was rejected rather than the call failing in some other way.
            assertEquals(401, HttpManager.getInstance().getStatusCode(e));
        }

        ApplianceList list = HttpManager.getInstance()
                .getApplianceList(ApplianceService.refreshToken().toBlocking().single()).toBlocking().single();
        assertEquals(3, list.getItems().size());
        assertEquals("a1b2c3d4e5f6_u1001", list.getItems().get(0).getJid());
    }

    @Test
    public void aServerWhoseChainFailsThePinsIsRefusedWith1000() {
        String pinned = System.getProperty("haierapp.apiUrl");
        // The property is swapped before a new HttpManager is built, and the finally block
        // restores it so that later tests use the pinned address.
        System.setProperty("haierapp.apiUrl", System.getProperty("haierapp.unpinnedUrl"));
        try {
            HttpManager unpinned = new HttpManager();
            unpinned.getUserLocalizedInfo("Bearer any").toBlocking().single();
            fail("an unpinned server was trusted");
        } catch (RuntimeException e) {
            // The shared instance decodes the error raised by the separate unpinned one, so
            // getStatusCode does not depend on which instance made the call.
            assertEquals(1000, HttpManager.getInstance().getStatusCode(e));
        } finally {
            System.setProperty("haierapp.apiUrl", pinned);
        }
    }
}
