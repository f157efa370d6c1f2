/*
 * Drives the XmppManager singleton against a local XMPP server and cloud, checking connection,
 * roster presence, cache requests, POST round trips and error codes. setUp signs a device in
 * through Browser, fetches and stores the XMPP credential, and rebuilds ApplianceManager from the
 * seed file's appliance list before registering a listener that appends every roster, data and
 * error callback to lists. Each test connects and then polls those lists through await, which
 * idles the main looper between checks. tearDown removes the listener, disconnects and clears the
 * account fields so the shared singletons start clean for the next test.
 */
package com.ge.commonframework.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ge.commonframework.appliance.ApplianceData;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.certificate.CertificateConfig;
import com.ge.commonframework.dataModel.XMPPCredential;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.ApplianceItem;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.Browser;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.cluster.OnOffState;
import com.ge.haierapp.utils.ApplianceService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * XmppManager against the stand-ins (bash stubs/start.sh): prosody on 127.0.0.1:5222 and the three
 * appliances of stubs/cloud/seed.json, with the credential the cloud stand-in hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {

    private static final String ROOM_AC = "a1b2c3d4e5f6_u1001@localhost";
    private static final String SPLIT_AC = "b1b2c3d4e5f7_u1001@localhost";
    private static final String WATER_HEATER = "c1b2c3d4e5f8_u1001@localhost";

    private final Context context = RuntimeEnvironment.getApplication();
    private final XmppManager xmpp = XmppManager.getInstance();
    private final ApplianceManager appliances = ApplianceManager.getInstance();
    /**
     * Copy-on-write lists let a listener call add entries while await, allAvailable or lastFrom
     * iterate, without a ConcurrentModificationException.
     */
    private final List<ArrayList<XmppRosterResponse>> rosters = new CopyOnWriteArrayList<>();
    private final List<XmppDataResponse> data = new CopyOnWriteArrayList<>();
    private final List<XmppError> errors = new CopyOnWriteArrayList<>();
    private final XmppListener listener = new XmppListener() {
        @Override
        public void onRosterUpdated(ArrayList<XmppRosterResponse> roster) {
            rosters.add(roster);
        }

        @Override
        public void onReceivedData(XmppDataResponse response) {
            data.add(response);
        }

        @Override
        public void onError(XmppError error) {
            errors.add(error);
        }
    };
    private JsonObject seed;
    private XMPPCredential credential;

    @Before
    public void setUp() throws Exception {
        // The path is relative, so the tests must run from the directory that contains stubs.
        seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // The credential the cloud stand-in hands out to a signed-in phone, stored as the sign-in does
        Browser.signInDevice();
        // Each request blocks on single(), so the credential is fetched only after the device has
        // signed in and the token has been refreshed.
        ApplianceService.refreshToken().toBlocking().single();
        credential = HttpManager.getInstance().getXmppCredential().toBlocking().single();
        DataManager.StoreDataToLocal(context, "xmppCredential", new Gson().toJson(credential));

        // The app's start: the appliance list of the cloud, restored through the app's filters
        // ("0a", "0e"), which keep the water heater out
        appliances.attachContext(context);
        // Clearing first keeps appliances restored by an earlier test out of the singleton.
        appliances.clearAppliances();
        ArrayList<ApplianceData> list = new ArrayList<>();
        for (ApplianceItem item : new Gson().fromJson(seed.get("appliances"), ApplianceItem[].class)) {
            list.add(appliances.createApplianceData(item));
        }
        appliances.restoreMatchingAppliances(list);
        // Added last so every callback caused by connect in a test is recorded; tearDown must
        // remove it again or later tests would record into stale lists.
        xmpp.addListener(listener);
    }

    @After
    public void tearDown() {
        xmpp.removeListener(listener);
        // XmppManager and EndpointConfig are process-wide, so a connection or account left here
        // would leak into the next test in the same JVM.
        xmpp.disconnect();
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
    }

    private void connect(String password) {
        xmpp.connect(credential.jid, password, credential.xmppAddress, Integer.parseInt(credential.xmppPort));
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    private void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time because network answers arrive in real time; each pass
        // idles the looper, checks, then sleeps 20 ms, so roughly a thousand passes fit into 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // The recorded error codes go into the failure message, showing whether the manager
        // reported an error instead of the awaited event.
        throw new AssertionError("timed out waiting for " + what + "; error codes: " + errorCodes());
    }

    private String errorCodes() {
        StringBuilder codes = new StringBuilder();
        for (XmppError error : errors) {
            codes.append(error.getCode()).append(' ').append(error.getMessage()).append("; ");
        }
        return codes.toString();
    }

    /**
     * Only the newest roster counts; earlier partial rosters are ignored. It is true once at least
     * three entries are available, one for each seed appliance.
     */
    private boolean allAvailable() {
        if (rosters.isEmpty()) {
            return false;
        }
        int available = 0;
        for (XmppRosterResponse entry : rosters.get(rosters.size() - 1)) {
            if (entry.getPresence().equals("available")) {
                available++;
            }
        }
        return available >= 3;
    }

    /**
     * Searches newest first, so the latest matching message wins; the method compares
     * case-insensitively and a null erdKey matches any key. Returns null when nothing matches.
     */
    private XmppDataResponse lastFrom(String jid, String method, String erdKey) {
        for (int i = data.size() - 1; i >= 0; i--) {
            XmppDataResponse response = data.get(i);
            if (response.getJid().equals(jid) && response.getMethod().equalsIgnoreCase(method)
                    && (erdKey == null || response.getErdKey().equals(erdKey))) {
                return response;
            }
        }
        return null;
    }

    @Test
    public void connectsWithTheCredential() throws Exception {
        connect(credential.jidPassword);
        // The wait ends on success or on any error, so a failed login ends at once and the next
        // assertion shows its codes.
        await("connection", () -> xmpp.isConnected() || !errors.isEmpty());
        assertEquals("", errorCodes());
        assertEquals("@localhost", xmpp.getXmppServerAddressWithPrefixAt());
    }

    @Test
    public void rosterArrivesWithPresence() throws Exception {
        connect(credential.jidPassword);
        await("three available appliances", this::allAvailable);
        for (String jid : new String[]{ROOM_AC, SPLIT_AC}) {
            assertEquals("available", appliances.getModel(jid));
        }
    }

    @Test
    public void requestCacheFillsApplianceManager() throws Exception {
        connect(credential.jidPassword);
        await("three available appliances", this::allAvailable);
        xmpp.requestCacheToAll();
        // Both GET answers must arrive before the ApplianceManager checks below, because their
        // values are only there once a cache answer has been handled.
        await("two caches", () -> lastFrom(ROOM_AC, "GET", null) != null && lastFrom(SPLIT_AC, "GET", null) != null);
        assertTrue(lastFrom(ROOM_AC, "GET", null).getUri().contains("cache"));
        assertEquals("0a", appliances.getTypeCode(ROOM_AC));
        assertEquals("0e", appliances.getTypeCode(SPLIT_AC));
        assertEquals("AEC08LX", appliances.getSerialNumberFor(ROOM_AC));
        assertEquals("3c56", appliances.getPropertyFor(SPLIT_AC, "0x7b06"));

        // a cache whose type fails the filters is refused as a wrong appliance
        xmpp.requestCache(WATER_HEATER);
        // The refusal arrives as an error callback that carries the appliance JID; the refused
        // cache is not stored, so its property reads as an empty string.
        await("the water heater's refusal", () -> !errors.isEmpty());
        assertEquals(XmppError.WRONG_APPLIANCE, errors.get(0).getCode());
        assertEquals(WATER_HEATER, errors.get(0).getJid());
        assertEquals("", appliances.getPropertyFor(WATER_HEATER, "0x4047"));
    }

    @Test
    public void postComesBackAsPublishAndIsStored() throws Exception {
        connect(credential.jidPassword);
        await("three available appliances", this::allAvailable);
        for (final String value : new String[]{"00", "01"}) {
            // Cleared for each value so lastFrom cannot find the previous round's publish; for
            // example, a leftover 00 publish would otherwise satisfy the wait for 01.
            data.clear();
            xmpp.sendData("POST", "/UUID/erd/0x7a0f", "0x7a0f", value, ROOM_AC);
            await("publish of " + value, () -> lastFrom(ROOM_AC, "publish", "0x7a0f") != null);
            assertEquals("{\"0x7a0f\":\"" + value + "\"}", lastFrom(ROOM_AC, "publish", "0x7a0f").getData());
            assertEquals(value, appliances.getPropertyFor(ROOM_AC, "0x7a0f"));
            assertEquals(value.equals("01"), ((OnOffState) AttributeValue.parseAttribute(ROOM_AC, "0x7a0f")).isOn());
        }
    }

    @Test
    public void wrongPasswordGivesAuthenticationError() throws Exception {
        // The error concerns the login and not an appliance, so its JID is empty, and the manager
        // must stay disconnected.
        connect("not-the-password");
        await("an error", () -> !errors.isEmpty());
        assertEquals(XmppError.AUTHENTICATION_FAILED, errors.get(0).getCode());
        assertEquals("", errors.get(0).getJid());
        assertTrue(!xmpp.isConnected());
    }

    @Test
    public void serverFailingThePinGivesCertificateError() throws Exception {
        // CertificateConfig.pins is a static array, so the current one is saved and put back in
        // finally; otherwise a failed wait would leave the replaced pin in place for later tests.
        String[] pins = CertificateConfig.pins;
        CertificateConfig.pins = new String[]{"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="};
        try {
            connect(credential.jidPassword);
            await("an error", () -> !errors.isEmpty());
        } finally {
            CertificateConfig.pins = pins;
        }
        assertEquals(XmppError.INVALID_CERTIFICATE, errors.get(0).getCode());
    }
}
