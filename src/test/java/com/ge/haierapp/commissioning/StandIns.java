package com.ge.haierapp.commissioning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * What the commissioning tests play around the app, with the stand-ins running (bash
 * stubs/start.sh and stubs/module/run.sh): the signed-in user of stubs/cloud/seed.json (as the
 * sign-in screen leaves it: the mobile device token and the XMPP credential stored), the phone's
 * Wi-Fi (SSID and connectivity broadcasts, Robolectric's) and waiting on the main looper.
 * The cloud and module addresses are the settings haierapp.apiUrl and haierapp.moduleUrl.
 */
final class StandIns {

    /** The split air conditioner's module of stubs/module/run.sh. */
    static final String SPLIT_MODULE_SSID = "GE_MODULE_4E5F";
    static final String SPLIT_MODULE_PASSWORD = "BCDFGHJK";
    static final String SPLIT_MODULE_MAC = "0A1B2C3D4E5F";
    static final String HOME_SSID = "HomeNetwork";
    static final String HOME_PASSPHRASE = "homepass123";

    private static final String REDIRECT_URI = "app://oauth/redirect";

    private final Context app = RuntimeEnvironment.getApplication();
    private final String cloud = System.getProperty("haierapp.apiUrl", "https://localhost:8443/");
    private final SSLContext cloudTls;
    private String apiToken;

    StandIns() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = new FileInputStream("stubs/cloud/tls/ca.pem")) {
            trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        cloudTls = SSLContext.getInstance("TLS");
        cloudTls.init(null, factory.getTrustManagers(), null);
    }

    static String moduleUrl() {
        return System.getProperty("haierapp.moduleUrl", "https://localhost:8445/");
    }

    /** Signs the seed's user in as the sign-in screen does, leaving the app's token to fetch. */
    void signIn() throws Exception {
        String[] login = call("POST", "oauth2/login", "application/x-www-form-urlencoded",
                "username=" + enc("user@example.com") + "&password=" + enc("secret123") + "&client_id=app&redirect_uri="
                        + enc(REDIRECT_URI), null);
        String code = login[2].substring(login[2].indexOf("code=") + 5);
        JsonObject token = json(call("POST", "oauth2/token", "application/x-www-form-urlencoded",
                "grant_type=authorization_code&code=" + code + "&redirect_uri=" + enc(REDIRECT_URI), null));
        JsonObject mdt = json(call("POST", "v1/mdt", "application/json", "{\"kind\":\"mdt#login\",\"app\":\"k\",\"os\":\"google_android\"}",
                "Bearer " + token.get("access_token").getAsString()));
        String deviceToken = mdt.get("mdt").getAsString();
        JsonObject api = json(call("POST", "oauth2/getoken", "application/x-www-form-urlencoded", "mdt=" + enc(deviceToken), null));
        apiToken = "Bearer " + api.get("access_token").getAsString();
        String credential = call("GET", "v1/mdt/credentials", null, null, apiToken)[1];
        EndpointConfig.accountId = deviceToken;
        EndpointConfig.accountToken = "";
        DataManager.StoreDataToLocal(app, "mdt", deviceToken);
        DataManager.StoreDataToLocal(app, "xmppCredential", credential);
    }

    /** The appliance list of the user, as the cloud holds it. */
    String applianceList() throws Exception {
        return call("GET", "v1/appliance", null, null, apiToken)[1];
    }

    /** Takes an appliance added by a test off the account again, so other tests find the seed's. */
    void removeAppliance(String applianceId) throws Exception {
        if (apiToken != null) {
            call("DELETE", "v1/appliance/" + applianceId, null, null, apiToken);
        }
    }

    /** The phone is on the given Wi-Fi network; the system tells the app. */
    void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs the main looper (and lets the app's threads run) until the condition holds, for at most 30 s. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets the given time pass on the main looper. */
    static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The step the flow shows. */
    static Fragment step(FragmentActivity flow) {
        shadowOf(Looper.getMainLooper()).idle();
        return flow.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void awaitStep(final FragmentActivity flow, final Class<? extends Fragment> type) throws Exception {
        await(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(step(flow)) && step(flow).isResumed();
            }
        });
    }

    /** The Next-type button of the step shown. */
    static View next(FragmentActivity flow) {
        return step(flow).getView().findViewById(R.id.commissioning_button_next);
    }

    static String title(FragmentActivity flow) {
        return ((TextView) step(flow).getView().findViewById(R.id.commissioning_text_title)).getText().toString();
    }

    static Intent nextStarted(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private String[] call(String method, String path, String type, String body, String authorization) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(cloud + path).openConnection();
        connection.setSSLSocketFactory(cloudTls.getSocketFactory());
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return new String[]{String.valueOf(status), text, location};
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JsonObject json(String[] answer) {
        if (!answer[0].startsWith("2")) {
            throw new IllegalStateException("cloud answered " + answer[0] + " " + answer[1]);
        }
        return JsonParser.parseString(answer[1]).getAsJsonObject();
    }

    private static String enc(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }
}
