/*
 * Helpers around the running feedback server. seed and url give its data and base URL, events asks
 * it what one user sent, and await polls a condition while draining the main looper. trust and
 * untrust swap the JVM-wide default HTTPS socket factory and back, as a pair. reset clears the
 * SDK's static state.
 */
package com.jalsanex.nebulacxsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsanex.config.LoggerConfig;
import com.jalsanex.core.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * What the feedback tests share: the feedback stand-in (stubs/feedback, at the setting
 * jalsanex.feedbackUrl, started by stubs/start.sh), the platform's trust in it, and the SDK's
 * process-wide state put back between tests.
 */
final class FeedbackStandIn {

    /**
     * The default HTTPS socket factory that was in place when trust last ran; untrust restores it,
     * and it stays null until trust has run.
     */
    private static SSLSocketFactory platformSockets;

    private FeedbackStandIn() {
    }

    static JsonObject seed() throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/feedback/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static String url() {
        String url = System.getProperty("jalsanex.feedbackUrl");
        if (url == null) {
            // Without this check, url() plus a path would give a URL that starts with "null".
            throw new IllegalStateException("the setting jalsanex.feedbackUrl (the feedback stand-in) is not given");
        }
        return url;
    }

    /**
     * The phone trusts the feedback server's certificate; here the JVM's HTTPS, which the SDK's
     * clients use, is made to trust the stand-in CA that signed the stand-in's certificate.
     */
    static void trust() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty keystore, so the new trust managers trust only this
        // one CA and none of the platform's usual roots.
        trust.load(null, null);
        try (InputStream in = new FileInputStream("stubs/cloud/tls/ca.pem")) {
            trust.setCertificateEntry("stand-in-ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, factory.getTrustManagers(), null);
        platformSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    static void untrust() {
        if (platformSockets != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(platformSockets);
        }
    }

    /**
     * The events the stand-in received from one user (device).
     */
    static JsonArray events(String userId) throws Exception {
        // userId is appended without URL encoding, so it must hold only characters that are valid
        // in a query string.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url() + "events?user_id=" + userId).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read gives -1 at the end of the stream; for this non-empty buffer it never gives 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // If the reply has no events key, getAsJsonArray returns null rather than throwing.
            return JsonParser.parseString(new String(out.toByteArray(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("events");
        }
    }

    /**
     * Runs the main looper until the condition holds, at most timeoutMs.
     */
    static boolean await(long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // With timeoutMs of 0 or less, the loop never runs and the condition is never checked.
        while (System.currentTimeMillis() < end) {
            // Under Robolectric's paused looper, posted main-thread work runs only when the test
            // idles the looper, so the SDK's callbacks advance here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // The sleep gives background threads, such as network calls, real time to progress
            // between polls.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The SDK keeps its state in static fields for the life of the process; each test starts from
     * a new process's state.
     */
    static void reset() throws Exception {
        if (AppConfig.getInstance() != null) {
            // The old logger is switched off before its SDK references are cleared below.
            AppConfig.getInstance().setConfig(new LoggerConfig.Builder().enabled(false).build());
        }
        for (String service : new String[]{"IdGeneratorService", "DeviceDataService", "EventLoggerService",
                "BackgroundTrackerService", "CallBackExecutorService"}) {
            ServiceLocator.registerService(service, null);
        }
        NebulaState.setState(NebulaState.State.NOT_INIT);
        SdkState.setConfig(new FormSettings());
        SdkState.setActivityOpen(false);
        SdkState.setFormShowing(false);
        for (Class<?> singleton : new Class<?>[]{ContextManager.class, LoaderRegistry.class}) {
            // Reflection reaches each class's private static field named instance and sets it to
            // null; a class without that field makes getDeclaredField throw NoSuchFieldException.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
