package com.ge.haierapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.oauth.Token;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * What the person and the browser do at the accounts login page of the cloud stand-in (tests and
 * the start run): open the page, fill in its form, send it, and answer where the browser is sent.
 * HTTPS trusts the stand-in's CA (stubs/cloud/tls/ca.pem), as a phone given that CA would.
 */
public final class Browser {

    /** What the browser got for the sent form. */
    public static final class Answer {
        public final String pageTitle;
        public final int status;
        /** The redirect (with the code) after a good password; null otherwise. */
        public final String location;

        Answer(String pageTitle, int status, String location) {
            this.pageTitle = pageTitle;
            this.status = status;
            this.location = location;
        }
    }

    private Browser() {
    }

    /** The first user of stubs/cloud/seed.json (email, password, ...). */
    public static JsonObject seedUser() throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8);
        return JsonParser.parseString(seed).getAsJsonObject().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    public static Answer signIn(String loginPageUrl, String email, String password) throws Exception {
        HttpURLConnection get = open(loginPageUrl);
        String html = read(get);
        StringBuilder form = new StringBuilder();
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(html);
        while (hidden.find()) {
            form.append(encode(hidden.group(1))).append('=').append(encode(unescape(hidden.group(2)))).append('&');
        }
        form.append("username=").append(encode(email)).append("&password=").append(encode(password));

        HttpURLConnection post = open(new URL(new URL(loginPageUrl), firstMatch(html, "<form method=\"post\" action=\"([^\"]*)\"")).toString());
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new Answer(firstMatch(html, "<title>([^<]*)</title>"), post.getResponseCode(), post.getHeaderField("Location"));
    }

    /**
     * Signs the first seed user in as the app does after the redirect: the code for a refresh and
     * access token, that for a mobile device token, which becomes EndpointConfig.accountId.
     */
    public static void signInDevice() throws Exception {
        JsonObject user = seedUser();
        String location = signIn(WelcomeActivity.getLoginPageUrl(), user.get("email").getAsString(),
                user.get("password").getAsString()).location;
        Token token = HttpManager.getInstance().requestRefreshToken(Uri.parse(location).getQueryParameter("code"))
                .toBlocking().single();
        EndpointConfig.accountId = HttpManager.getInstance().requestMobileDeviceToken(token.access_token)
                .toBlocking().single().mdt;
        EndpointConfig.accountToken = "";
    }

    /**
     * The sign-in through the login page, the app's redirect, and a start from SplashActivity that
     * accepts the privacy dialog when it shows: the intent the start ends with (the dashboard's).
     */
    public static Intent startSignedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JsonObject user = seedUser();
        Answer answer = signIn(WelcomeActivity.getLoginPageUrl(), user.get("email").getAsString(), user.get("password").getAsString());
        Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(answer.location))
                .setClassName("com.ge.haierapp", WelcomeActivity.class.getName())).setup();
        assertTrue(MainLooper.runUntil(() -> shadowOf(app).getNextStartedActivity() != null, 20000));
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(MainLooper.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof MaterialDialog && dialog.isShowing()) {
                ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
            }
            return shadowOf(app).peekNextStartedActivity() != null;
        }, 30000));
        return shadowOf(app).getNextStartedActivity();
    }

    /** The app's REST client, built again for another API server (a later start of the app with that setting). */
    public static void useApiServer(String url) throws Exception {
        System.setProperty("haierapp.apiUrl", url);
        Field instance = HttpManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * One HTTP(S) request to a stand-in, trusting the stand-in CA: {status, body, Location}. The
     * body, when given, is sent with the content type.
     */
    public static String[] call(String method, String url, String type, String body, String authorization) throws Exception {
        HttpURLConnection connection = open(url);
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
        String text = read(connection);
        String location = connection.getHeaderField("Location");
        int status = connection.getResponseCode();
        connection.disconnect();
        return new String[]{String.valueOf(status), text, location};
    }

    /** The JSON object of a 2xx answer of call; any other status throws. */
    public static JsonObject json(String[] answer) {
        if (!answer[0].startsWith("2")) {
            throw new IllegalStateException("answered " + answer[0] + " " + answer[1]);
        }
        return JsonParser.parseString(answer[1]).getAsJsonObject();
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            try (InputStream in = new FileInputStream("stubs/cloud/tls/ca.pem")) {
                trust.setCertificateEntry("stand-in-ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trust);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, factory.getTrustManagers(), null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
        }
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String firstMatch(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String unescape(String html) {
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&");
    }

    public static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }
}
