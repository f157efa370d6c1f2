/*
 * Runs each module request in two steps: sending on the caller's thread and reading on one daemon
 * thread, with the HttpsURLConnection handed from one to the other. Three fields are shared by
 * both sides, the listener, the connection in flight and the digest of the module's certificate,
 * and they are read and written only under this instance's lock. Each request gets a fresh
 * SSLContext whose trust manager records or checks that digest on the instance, so a session lasts
 * across single connections. Callbacks run outside the lock, after the connection has been closed
 * and cleared.
 */
package com.ge.commonframework.https;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.systemUtility.Base64Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The requests of the commissioning flows to the Wi-Fi module of a new appliance, while the phone
 * is on the module's own network: GET networks, GET macid, POST chooseNetwork and POST sendAPT,
 * each with the module's access point password as Basic authentication, as HttpsConnect does in
 * hub mode (user "battlecat", no host-name check).
 *
 * The module is reached at the gateway of the Wi-Fi network the phone is on (the module hands out
 * the addresses of its network). The setting haierapp.moduleUrl (a Java system property such as
 * "https://localhost:8445/"), where given, names the module in its place.
 *
 * The module has no certificate that a CA vouches for. The first certificate it presents in a
 * session is trusted and every later connection of the session must present the same one; a
 * session ends with closeCommunication and when a listener is added or removed.
 *
 * sendHttpsRequest connects and sends on the caller's thread (the flows call it from their worker
 * threads, and try again when it fails); the answer is read on this class's own thread, which
 * tells the listener: a 2xx answer goes to the callback of the request (onReceivedNetworkList,
 * onReceivedMacAddress, onSendNetworkInformation, onSendApt; onSuccess for another path), any other
 * answer, or none, to onError. The response carries the request path as its request type.
 */
public class HttpsAsyncSocket {

    /**
     * Read on every moduleUrl call, so setting or clearing the property takes effect with the next
     * request.
     */
    public static final String MODULE_URL_PROPERTY = "haierapp.moduleUrl";
    private static final String BASIC_AUTH_USER = "battlecat";
    /**
     * Applied, in milliseconds, to both the connect and the reads; a module that stays silent
     * longer than this while its answer is read ends as status "0".
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Created lazily by getInstance under the class lock, so one instance serves every flow.
     */
    private static HttpsAsyncSocket instance;

    /**
     * Reads the answers, one after the other.
     */
    private final ExecutorService answers = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "HttpsAsyncSocket");
            // A daemon thread does not keep the process alive while an answer is still awaited.
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Replaced by addListener and cleared by removeListener; only one flow is told at a time.
     */
    private HttpsListener listener;
    /**
     * The request in flight, kept so closeCommunication can cut it; each send replaces it, so with
     * two requests at once only the later one can be cut.
     */
    private HttpsURLConnection connection;
    /**
     * SHA-256 of the first certificate seen in this session; null until the first handshake.
     */
    private byte[] moduleCertificateDigest;

    /**
     * Synchronized so that two threads calling at the same moment cannot create two instances.
     */
    public static synchronized HttpsAsyncSocket getInstance() {
        if (instance == null) {
            instance = new HttpsAsyncSocket();
        }
        return instance;
    }

    /**
     * One listener at a time: a new one replaces the last. A flow adds its listener when it starts
     * and removes it when it ends; each starts a new session.
     */
    public synchronized void addListener(HttpsListener listener) {
        this.listener = listener;
        // Clearing the digest lets the next handshake record a new module's certificate instead of
        // rejecting it.
        moduleCertificateDigest = null;
    }

    public synchronized void removeListener() {
        this.listener = null;
        moduleCertificateDigest = null;
    }

    /**
     * Sends one request to the module; its answer comes to the listener later, on the thread that
     * reads the module's answers.
     *
     * @param method     "GET" or "POST"
     * @param restApi    path on the module: "networks", "macid", "chooseNetwork", "sendAPT"
     * @param apPassword the module's access point password
     * @param postData   XML body of a POST, "" for a GET
     * @return true when the request went out to the module, false when the module could not be
     * reached
     */
    public boolean sendHttpsRequest(String method, String restApi, String apPassword, String postData) {
        // With no gateway and no property nothing is sent and the listener hears nothing; the
        // caller learns of it only from the false return.
        String base = moduleUrl();
        if (base == null) {
            return false;
        }
        final HttpsURLConnection urlConnection;
        try {
            urlConnection = (HttpsURLConnection) new URL(base + restApi).openConnection();
            // A new context for each request; its trust manager shares the session's digest
            // through this instance.
            urlConnection.setSSLSocketFactory(sslContext().getSocketFactory());
            urlConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            urlConnection.setConnectTimeout(TIMEOUT_MILLIS);
            urlConnection.setReadTimeout(TIMEOUT_MILLIS);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod(method);
            // A null or empty password sends no Authorization header at all.
            if (apPassword != null && !apPassword.isEmpty()) {
                String auth = BASIC_AUTH_USER + ":" + apPassword;
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64Encoder.encode(auth.getBytes(StandardCharsets.UTF_8)));
            }
            byte[] body = null;
            // Only the exact text "POST" gets a body; any other method is sent without one.
            if (method.equals("POST")) {
                body = (postData == null ? "" : postData).getBytes(StandardCharsets.UTF_8);
                urlConnection.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
                urlConnection.setDoOutput(true);
                // This must be set before connect. The length is the UTF-8 byte count, so "é"
                // counts as 2, and exactly that many bytes must be written.
                urlConnection.setFixedLengthStreamingMode(body.length);
            }
            // Stored before connect, so closeCommunication can also cut a connection that is still
            // connecting.
            synchronized (this) {
                connection = urlConnection;
            }
            // The TLS handshake runs here; a certificate that differs from the session's recorded
            // one fails with an IOException, so false is returned before any body is sent.
            urlConnection.connect();
            if (body != null) {
                OutputStream out = urlConnection.getOutputStream();
                out.write(body);
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            // forget(null) clears the stored connection whichever it is, so a failed send leaves
            // nothing for closeCommunication to cut.
            forget(null);
            return false;
        }
        final String requestType = restApi;
        // The single answer thread reads answers one after another, in the order the requests were
        // sent.
        answers.execute(new Runnable() {
            @Override
            public void run() {
                readAnswer(urlConnection, requestType);
            }
        });
        // true only means the request went out; its result, success or error, arrives later
        // through the listener.
        return true;
    }

    /**
     * Reads the module's answer to a request and tells the listener. No answer at all (the module
     * went away or kept silent) is told as an error with status 0.
     */
    private void readAnswer(HttpsURLConnection urlConnection, String restApi) {
        HttpsResponse response;
        try {
            // Blocks until the status line arrives, the read timeout passes or the connection is
            // cut.
            int status = urlConnection.getResponseCode();
            // A 2xx status is read from the input stream and anything else from the error stream;
            // for example, 401 reads the error body, and a null error stream gives "".
            InputStream in = status / 100 == 2 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
            String body = in == null ? "" : HttpsConnect.getStringFromInputStream(in);
            response = new HttpsResponse(String.valueOf(status), body);
        } catch (IOException | RuntimeException e) {
            // Any failure, including a timeout or a cut connection, becomes status "0" with an
            // empty body, which deliver sends to onError.
            response = new HttpsResponse("0", "");
        } finally {
            // Runs before the listener is told, so the connection is closed and cleared even when
            // reading failed.
            urlConnection.disconnect();
            // Clears the field only if it still holds this connection; a newer request stored in
            // the meantime can still be cut.
            forget(urlConnection);
        }
        // The path, for example "networks", becomes the request type the listener sees.
        response.setRequestType(restApi);
        deliver(restApi, response);
    }

    private synchronized void forget(HttpsURLConnection urlConnection) {
        // A null argument clears whatever is stored; a connection argument clears the field only
        // while that connection is still the current one.
        if (connection == urlConnection || urlConnection == null) {
            connection = null;
        }
    }

    /**
     * Ends the session with the module: a request under way is cut and the module's certificate is
     * forgotten.
     */
    public void closeCommunication() {
        HttpsURLConnection open;
        // Only the swap happens under the lock; disconnect runs outside it so the other
        // synchronized methods are not held up.
        synchronized (this) {
            open = connection;
            connection = null;
            // With the digest forgotten, the next connection may present any certificate, and that
            // one becomes the recorded one.
            moduleCertificateDigest = null;
        }
        if (open != null) {
            open.disconnect();
        }
    }

    private void deliver(String restApi, HttpsResponse response) {
        HttpsListener target;
        synchronized (this) {
            // The listener is read under the lock but called outside it, so a callback may call
            // addListener, removeListener or sendHttpsRequest. With no listener the answer is
            // dropped.
            target = listener;
        }
        if (target == null) {
            return;
        }
        // Only statuses that begin with "2" count as success; "0", "302" and "404" all go to
        // onError.
        if (!response.getStatusCode().startsWith("2")) {
            target.onError(response);
        } else if (restApi.equals("networks")) {
            target.onReceivedNetworkList(response);
        } else if (restApi.equals("macid")) {
            target.onReceivedMacAddress(response);
        } else if (restApi.equals("chooseNetwork")) {
            target.onSendNetworkInformation(response);
        } else if (restApi.equals("sendAPT")) {
            target.onSendApt(response);
        } else {
            target.onSuccess(response);
        }
    }

    /**
     * Base URL of the module ending in "/", or null when the phone is on no Wi-Fi network.
     */
    String moduleUrl() {
        // The property, when set, takes precedence over the Wi-Fi gateway.
        String configured = System.getProperty(MODULE_URL_PROPERTY, "");
        if (!configured.isEmpty()) {
            return configured.endsWith("/") ? configured : configured + "/";
        }
        Context context = ApplianceManager.getInstance().getContext();
        // Without a context the Wi-Fi service cannot be asked, so the module counts as
        // unreachable.
        if (context == null) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager == null ? null : wifiManager.getDhcpInfo();
        // A gateway of 0 means the Wi-Fi network gave the phone no gateway address.
        if (dhcp == null || dhcp.gateway == 0) {
            return null;
        }
        int gateway = dhcp.gateway;
        return "https://" + (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "."
                + ((gateway >> 16) & 0xff) + "." + ((gateway >> 24) & 0xff) + "/";
    }

    private SSLContext sslContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // With no key managers the phone offers no client certificate; the null random source
            // lets the provider use its default.
            context.init(null, new TrustManager[]{new ModuleTrustManager()}, null);
            return context;
        } catch (Exception e) {
            // Wrapped as an IOException so the catch in sendHttpsRequest turns it into a false
            // return.
            throw new IOException("no TLS context", e);
        }
    }

    /**
     * Trusts the module's certificate as described above.
     */
    private class ModuleTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The phone never takes the server side here, so every client check fails.
            throw new CertificateException("no client certificates");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("no module certificate");
            }
            // An expired or not-yet-valid certificate is rejected even on first use.
            chain[0].checkValidity();
            byte[] digest;
            try {
                // The hash covers the whole encoded certificate, not just its key, so a renewed
                // certificate with the same key counts as changed.
                digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
            } catch (NoSuchAlgorithmException e) {
                throw new CertificateException(e);
            }
            // Locked on the outer instance so that two handshakes at once agree on which
            // certificate came first.
            synchronized (HttpsAsyncSocket.this) {
                if (moduleCertificateDigest == null) {
                    moduleCertificateDigest = digest;
                } else if (!Arrays.equals(moduleCertificateDigest, digest)) {
                    throw new CertificateException("the module's certificate changed");
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Empty: no issuers are named, since trust rests on the recorded digest alone.
            return new X509Certificate[0];
        }
    }
}
