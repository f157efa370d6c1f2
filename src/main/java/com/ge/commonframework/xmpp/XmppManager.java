/*
 * Keeps one process-wide XMPP connection and routes appliance messages and roster changes to
 * ApplianceManager and the registered listeners. connect hands the login to one background worker.
 * A generation counter, raised by connect and disconnect, lets each stage of an attempt notice it
 * was superseded, and isCurrent drops events from any connection that is no longer the stored one.
 * Messages and roster changes are parsed on Smack or timer threads, then stored and reported on
 * the main thread. Cache requests are tracked per bare jid with a timeout that a reply, a bounce
 * or disconnect ends.
 */
package com.ge.commonframework.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.certificate.CertificateConfig;
import com.ge.commonframework.certificate.CertificateStore;
import com.ge.commonframework.certificate.SslContextProvider;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.commonframework.systemUtility.TemperatureUtils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smack.roster.SubscribeListener;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.X509TrustManager;

/**
 * The live channel between the app and its appliances: one XMPP connection (Smack) with the user's
 * account, whose roster lists the user's appliances with their presence.
 *
 * <p>Messages are JSON bodies of normal messages. To an appliance: a cache request
 * {"method":"GET","uri":"/UUID/cache"} or a write {"method":"POST","uri":"/UUID/erd/0x7a0f",
 * "body":{"0x7a0f":"00"}}. From an appliance: the cache reply {"method":"GET","uri":"/UUID/cache",
 * "status":200,"body":{"0x0008":"0a",...}} and, for each value that changed (a write included),
 * {"method":"publish","uri":"/UUID/erd/0x7a0f","body":{"0x7a0f":"00"}}.</p>
 *
 * <p>An appliance asks the account for a presence subscription; the manager approves requests from
 * its own domain and asks back, so an appliance that comes online later joins the roster.</p>
 *
 * <p>Listeners are called on the main thread, after ApplianceManager has been brought up to date:
 * the roster's presences go to setModelFor, a cache reply to updateApplianceFromJson, a published
 * value to applyJsonProperties. The connection uses TLS checked by the app's own pinning.</p>
 */
public class XmppManager {

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final XmppManager singleInstance = new XmppManager();

    /** Time an appliance has to answer a cache request before NO_CACHE is reported. */
    private static final long CACHE_TIMEOUT_MS = 10000;
    /** Presence changes arriving within this time are reported as one roster update. */
    private static final long ROSTER_SETTLE_MS = 200;
    private static final String CACHE_URI = "/UUID/cache";

    /**
     * Copy-on-write, so a listener may add or remove listeners from inside a callback while the
     * main thread iterates.
     */
    private final CopyOnWriteArrayList<XmppListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * requestCache stores under bare(jid); the value is the NO_CACHE timeout of the newest
     * outstanding request. An entry leaves through the reply, a bounce, the timeout itself or
     * disconnect.
     */
    private final Map<String, ScheduledFuture<?>> pendingCache = new ConcurrentHashMap<>();
    /**
     * A single thread, so connection attempts run one after another in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(daemonThreads("xmpp-connect"));
    /**
     * Runs the cache timeouts and the delayed roster reports.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemonThreads("xmpp-timer"));

    private XMPPTCPConnection connection = null;
    /**
     * True from connect until the attempt with the matching generation ends; disconnect clears it
     * at once.
     */
    private boolean connecting = false;
    /** Raised by every connect and disconnect, so a connection attempt that was given up is dropped. */
    private int generation = 0;
    private String accountJid = "";
    /**
     * The part after '@' of the last jid given to connect, "" when it has none.
     */
    private String domain = "";
    /**
     * The one waiting roster report; scheduling a new one cancels it, which merges bursts of
     * changes.
     */
    private ScheduledFuture<?> rosterUpdate = null;

    static public XmppManager getInstance() {
        return singleInstance;
    }

    private XmppManager() {
    }

    public synchronized boolean isConnected() {
        // Authentication is required too, so a connection that is open but still logging in counts
        // as not connected.
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    /**
     * Opens the connection in the background. Nothing happens while an attempt runs or when this
     * account is connected already. A failure is reported to the listeners with jid "":
     * AUTHENTICATION_FAILED, INVALID_CERTIFICATE or CONNECTION_FAILED.
     */
    public void connect(final String jid, final String password, final String host, final Integer port) {
        final int attempt;
        XMPPTCPConnection previous;
        synchronized (this) {
            // A different jid is accepted even while connected: the old connection is taken out
            // and closed below. The case is ignored, so "A@x" and "a@x" are one account.
            if (connecting || (isConnected() && jid.equalsIgnoreCase(accountJid))) {
                return;
            }
            previous = connection;
            connection = null;
            connecting = true;
            // The worker compares this number with generation later; any connect or disconnect in
            // between makes the attempt stale.
            attempt = ++generation;
            accountJid = jid;
            domain = jid.contains("@") ? jid.substring(jid.indexOf('@') + 1) : "";
        }
        // Done outside the lock, since close only starts a thread; the old connection is no longer
        // stored, so its events are already dropped.
        close(previous);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                openConnection(attempt, jid, password, host, port);
            }
        });
    }

    public void disconnect() {
        XMPPTCPConnection current;
        synchronized (this) {
            // A running attempt now sees a different generation: it drops its connection and
            // leaves both the error report and the connecting flag alone.
            generation++;
            connecting = false;
            current = connection;
            connection = null;
        }
        // Cancelled timeouts never report. Clearing the map also silences a timeout that already
        // fired and waits on the main thread, since it reports only when its remove finds an
        // entry.
        for (ScheduledFuture<?> timeout : pendingCache.values()) {
            timeout.cancel(false);
        }
        pendingCache.clear();
        close(current);
    }

    /** Null and listeners that are registered already are ignored. */
    public void addListener(XmppListener listener) {
        if (listener != null) {
            // addIfAbsent compares with equals, so a listener added twice still gets each event
            // once.
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(XmppListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Asks the appliance for all its values. The reply comes to onReceivedData (uri ".../cache");
     * no reply within the timeout, an error reply or an offline appliance gives NO_CACHE.
     */
    public void requestCache(String jid) {
        if (jid == null || jid.isEmpty()) {
            return;
        }
        // Cut at '/' and lower-cased: "Fridge@x/res" and "fridge@x" share one pending entry.
        final String key = bare(jid);
        // With no authenticated connection nothing is sent, no timeout starts and no error is
        // reported.
        if (send(jid, "GET", CACHE_URI, null)) {
            // A second request for the same jid replaces the timer, so only the newest request's
            // timeout can report; the replaced one is cancelled below.
            ScheduledFuture<?> previous = pendingCache.put(key, timer.schedule(new Runnable() {
                @Override
                public void run() {
                    // The timer thread only posts. Both this check and deliver remove the entry,
                    // so only one of a reply and a timeout acts on a request.
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (pendingCache.remove(key) != null) {
                                notifyError(new XmppError(XmppError.NO_CACHE, key, "no answer"));
                            }
                        }
                    });
                }
            }, CACHE_TIMEOUT_MS, TimeUnit.MILLISECONDS));
            if (previous != null) {
                previous.cancel(false);
            }
        }
    }

    /** Requests the cache of every appliance that ApplianceManager holds. */
    public void requestCacheToAll() {
        // Each jid is requested on its own; jids that cannot be sent to are skipped without a
        // report.
        for (String jid : ApplianceManager.getInstance().getAllJids()) {
            requestCache(jid);
        }
    }

    /** Reports the roster as it is now through onRosterUpdated. */
    public void updateRoster() {
        XMPPTCPConnection current;
        synchronized (this) {
            current = connection;
        }
        // Before login the roster is not loaded, so nothing is reported.
        if (current != null && current.isAuthenticated()) {
            // Delay 0 still goes through the timer, so it replaces a report waiting for the settle
            // delay.
            scheduleRosterUpdate(current, 0);
        }
    }

    /**
     * Sends {"method":method,"uri":uri,"body":{erdKey:value}} to the appliance; an appliance answers
     * a POST by publishing the value it took.
     */
    public void sendData(String method, String uri, String erdKey, String value, String jid) {
        try {
            JSONObject body = new JSONObject();
            body.put(erdKey, value);
            // The result of send is dropped, so a write while not connected is lost without
            // notice.
            send(jid, method, uri, body);
        } catch (Exception e) {
            // a null key: nothing to send
        }
    }

    /** "@" and the XMPP domain of the account, e.g. "@localhost". */
    public String getXmppServerAddressWithPrefixAt() {
        String current;
        synchronized (this) {
            current = domain;
        }
        // Before the first connect domain is "", so the stored credential's jid is read instead.
        if (current.isEmpty()) {
            // Not connected yet: the domain of the stored credential's jid
            try {
                Context context = ApplianceManager.getInstance().getContext();
                JSONObject credential = (JSONObject) new JSONTokener(DataManager.LoadDataFromLocal(context, "xmppCredential")).nextValue();
                String jid = credential.getString("jid");
                current = jid.substring(jid.indexOf('@') + 1);
            } catch (Exception e) {
                current = "";
            }
        }
        return "@" + current;
    }

    private void openConnection(int attempt, String jid, String password, String host, Integer port) {
        XMPPTCPConnection c = null;
        try {
            // A jid without '@' makes substring(0, -1) throw, which the catch reports as
            // CONNECTION_FAILED.
            String localPart = jid.substring(0, jid.indexOf('@'));
            String serviceDomain = jid.substring(jid.indexOf('@') + 1);
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(localPart, password)
                    .setXmppDomain(serviceDomain)
                    .setHost(host)
                    .setPort(port)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setCustomX509TrustManager(pinningTrustManager())
                    .build();
            c = new XMPPTCPConnection(config);
            // Listeners go on before connect, so the roster loaded at login and early messages are
            // not missed.
            watch(c);
            synchronized (this) {
                // A connect or disconnect during setup wins; this connection was never opened, so
                // nothing needs closing.
                if (attempt != generation) {
                    return;
                }
                // Stored before connect, so isCurrent accepts its events during login and
                // disconnect can take and close it while it logs in.
                connection = c;
            }
            c.connect();
            c.login();
            synchronized (this) {
                if (attempt != generation) {
                    close(c); // given up while logging in
                }
            }
        } catch (Exception e) {
            boolean current;
            synchronized (this) {
                // Only the current attempt clears connection and reports; a stale attempt's
                // failure is closed silently.
                current = attempt == generation;
                if (current) {
                    connection = null;
                }
            }
            // c is null when building the configuration failed; close ignores null.
            close(c);
            if (current) {
                notifyError(new XmppError(errorCode(e), "", String.valueOf(e.getMessage())));
            }
        } finally {
            synchronized (this) {
                // A newer attempt owns the connecting flag, so a stale one must not clear it.
                if (attempt == generation) {
                    connecting = false;
                }
            }
        }
    }

    /** Roster, subscription, message and connection listeners of a new connection. */
    private void watch(final XMPPTCPConnection c) {
        final Roster roster = Roster.getInstanceFor(c);
        // Makes login load the roster, which fires onRosterLoaded below.
        roster.setRosterLoadedAtLogin(true);
        // Requests from any other domain are denied, so only jids of the service domain get a
        // subscription.
        roster.addSubscribeListener(new SubscribeListener() {
            @Override
            public SubscribeAnswer processSubscribe(Jid from, Presence subscribeRequest) {
                // Appliances of the account's own server are let in and subscribed to
                return from.asDomainBareJid().equals(c.getXMPPServiceDomain())
                        ? SubscribeAnswer.ApproveAndAlsoRequestIfRequired : SubscribeAnswer.Deny;
            }
        });
        roster.addRosterLoadedListener(new RosterLoadedListener() {
            @Override
            public void onRosterLoaded(Roster loaded) {
                // No delay: the whole roster is reported as soon as it is loaded.
                scheduleRosterUpdate(c, 0);
            }

            @Override
            public void onRosterLoadingFailed(Exception exception) {
            }
        });
        // Every change restarts the settle delay, so a burst of presences gives one report of the
        // final state.
        roster.addRosterListener(new RosterListener() {
            @Override
            public void entriesAdded(Collection<Jid> addresses) {
                scheduleRosterUpdate(c, ROSTER_SETTLE_MS);
            }

            @Override
            public void entriesUpdated(Collection<Jid> addresses) {
                scheduleRosterUpdate(c, ROSTER_SETTLE_MS);
            }

            @Override
            public void entriesDeleted(Collection<Jid> addresses) {
                scheduleRosterUpdate(c, ROSTER_SETTLE_MS);
            }

            @Override
            public void presenceChanged(Presence presence) {
                scheduleRosterUpdate(c, ROSTER_SETTLE_MS);
            }
        });
        // Runs on Smack's thread in arrival order; the MESSAGE filter makes the cast hold, and
        // onMessage only parses there.
        c.addSyncStanzaListener(new org.jivesoftware.smack.StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) {
                onMessage(c, (Message) stanza);
            }
        }, StanzaTypeFilter.MESSAGE);
        c.addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                boolean current;
                synchronized (XmppManager.this) {
                    // Only the stored connection reports; one already replaced or dropped by
                    // disconnect fails silently.
                    current = connection == c;
                    if (current) {
                        connection = null;
                    }
                }
                if (current) {
                    notifyError(new XmppError(XmppError.CONNECTION_FAILED, "", String.valueOf(e.getMessage())));
                }
            }

            @Override
            public void connected(XMPPConnection xmppConnection) {
            }

            @Override
            public void authenticated(XMPPConnection xmppConnection, boolean resumed) {
            }

            @Override
            public void connectionClosed() {
            }
        });
    }

    private void onMessage(final XMPPTCPConnection c, Message message) {
        // Messages of a replaced connection and stanzas without a sender are dropped.
        if (!isCurrent(c) || message.getFrom() == null) {
            return;
        }
        final String jid = message.getFrom().asBareJid().toString();
        // A bounce only ends a pending cache request; a bounced write, or a bounce with no request
        // pending, is dropped without a report.
        if (message.getType() == Message.Type.error) {
            // A request bounced: the appliance is offline or unknown
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, since a disconnect may have come in
                    // between.
                    if (isCurrent(c) && pendingCache.remove(jid) != null) {
                        notifyError(new XmppError(XmppError.NO_CACHE, jid, "appliance not reachable"));
                    }
                }
            });
            return;
        }
        final JSONObject json;
        try {
            json = new JSONObject(message.getBody());
        } catch (Exception e) {
            return; // not a message of an appliance
        }
        String uri = json.optString("uri", "");
        final JSONObject body = json.optJSONObject("body");
        String erdKey = "";
        // lastIndexOf takes the last "/erd/", so "/id/erd/0x7a0f" gives "0x7a0f". Without "/erd/"
        // a one-entry body gives its key, and a cache body of many entries gives "".
        int erdAt = uri.lastIndexOf("/erd/");
        if (erdAt >= 0) {
            erdKey = uri.substring(erdAt + "/erd/".length());
        } else if (body != null && body.length() == 1) {
            erdKey = body.keys().next();
        }
        // A missing status counts as 200. The parsed body is kept as well, so deliver need not
        // parse the text again.
        final XmppDataResponse response = new XmppDataResponse(jid, json.optString("method", ""), uri, erdKey,
                body == null ? "" : body.toString(), json.optInt("status", 200));
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (isCurrent(c)) {
                    deliver(response, body);
                }
            }
        });
    }

    /** Main thread: stores what the message says in ApplianceManager, then tells the listeners. */
    private void deliver(XmppDataResponse response, JSONObject body) {
        ApplianceManager manager = ApplianceManager.getInstance();
        String jid = response.getJid();
        // Any uri containing "cache" is treated as a cache reply, whatever its method.
        if (response.getUri().contains("cache")) {
            // The reply ends the timeout even when it turns out to be an error below.
            ScheduledFuture<?> timeout = pendingCache.remove(jid);
            if (timeout != null) {
                timeout.cancel(false);
            }
            // An error reply gives NO_CACHE and reaches no onReceivedData.
            if (response.getStatusCode() != 200 || body == null) {
                notifyError(new XmppError(XmppError.NO_CACHE, jid, "status " + response.getStatusCode()));
                return;
            }
            // An appliance with no type code, or one that fails matchesFilterRule, is reported,
            // not stored, and no onReceivedData follows.
            String typeCode = body.optString("0x0008", "");
            if (typeCode.isEmpty()) {
                notifyError(new XmppError(XmppError.UNKNOWN_APPLIANCE, jid, "no type code"));
                return;
            }
            // The 0x0001 value is passed through hexToAsciiUntilNull; a missing value gives "".
            String serialNumber = TemperatureUtils.hexToAsciiUntilNull(body.optString("0x0001", ""));
            if (!manager.matchesFilterRule(typeCode, serialNumber)) {
                notifyError(new XmppError(XmppError.WRONG_APPLIANCE, jid, "type " + typeCode));
                return;
            }
            manager.updateApplianceFromJson(jid, body);
        } else if (response.getMethod().equalsIgnoreCase("publish") && body != null) {
            manager.applyJsonProperties(jid, body);
        }
        // Listeners run after ApplianceManager has been updated, so they read the new values.
        for (XmppListener listener : listeners) {
            listener.onReceivedData(response);
        }
    }

    private void scheduleRosterUpdate(final XMPPTCPConnection c, long delayMs) {
        synchronized (this) {
            if (rosterUpdate != null) {
                // cancel(false) lets a report already running finish; only a waiting one is
                // dropped.
                rosterUpdate.cancel(false);
            }
            rosterUpdate = timer.schedule(new Runnable() {
                @Override
                public void run() {
                    postRoster(c);
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        }
    }

    private void postRoster(final XMPPTCPConnection c) {
        // Checked on the timer thread before the roster is read, and again on the main thread,
        // since the connection may change between.
        if (!isCurrent(c)) {
            return;
        }
        Roster roster = Roster.getInstanceFor(c);
        final ArrayList<XmppRosterResponse> entries = new ArrayList<>();
        for (RosterEntry entry : roster.getEntries()) {
            BareJid jid = entry.getJid();
            // An entry whose presence is not available, an offline appliance included, is
            // "unavailable".
            entries.add(new XmppRosterResponse(jid.toString(),
                    roster.getPresence(jid).isAvailable() ? "available" : "unavailable"));
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!isCurrent(c)) {
                    return;
                }
                for (XmppRosterResponse entry : entries) {
                    // ApplianceManager gets every presence, in roster order, before any listener
                    // sees the list.
                    ApplianceManager.getInstance().setModelFor(entry.getJid(), entry.getPresence());
                }
                for (XmppListener listener : listeners) {
                    listener.onRosterUpdated(entries);
                }
            }
        });
    }

    private boolean send(String jid, String method, String uri, JSONObject body) {
        XMPPTCPConnection c;
        synchronized (this) {
            c = connection;
        }
        // false here tells requestCache not to start a timeout.
        if (c == null || !c.isAuthenticated()) {
            return false;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("method", method);
            json.put("uri", uri);
            if (body != null) {
                json.put("body", body);
            }
            // The JSON goes as the body of a normal message; a bad jid or a send failure returns
            // false.
            c.sendStanza(StanzaBuilder.buildMessage()
                    .to(JidCreate.from(jid))
                    .ofType(Message.Type.normal)
                    .setBody(json.toString())
                    .build());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The app's pinning trust manager (SslContextProvider with CertificateConfig.pins), given the
     * certificate of the app's trust store (asset "cacerts").
     */
    private X509TrustManager pinningTrustManager() throws Exception {
        // The trust store is read again on every connection attempt.
        CertificateStore.getInstance().initialize(ApplianceManager.getInstance().getContext());
        KeyStore trustStore = CertificateStore.getInstance().getKeyStore();
        // Only the certificate under the store's first alias is used.
        X509Certificate trusted = (X509Certificate) trustStore.getCertificate(trustStore.aliases().nextElement());
        // The DER bytes are wrapped in PEM lines; Base64.DEFAULT ends with a newline, so the END
        // line stands on its own.
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.encodeToString(trusted.getEncoded(), Base64.DEFAULT)
                + "-----END CERTIFICATE-----\n";
        SslContextProvider provider = new SslContextProvider(pem, CertificateConfig.pins);
        provider.createSslContext();
        return provider.getTrustManager();
    }

    private static int errorCode(Exception e) {
        // Only a SASL failure thrown directly gives AUTHENTICATION_FAILED.
        if (e instanceof SASLErrorException) {
            return XmppError.AUTHENTICATION_FAILED;
        }
        // Walks the cause chain, so a certificate failure wrapped by the TLS layer still gives
        // INVALID_CERTIFICATE; anything else, timeouts included, is CONNECTION_FAILED.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof CertificateException || cause instanceof SSLHandshakeException) {
                return XmppError.INVALID_CERTIFICATE;
            }
        }
        return XmppError.CONNECTION_FAILED;
    }

    private synchronized boolean isCurrent(XMPPTCPConnection c) {
        // Identity comparison: after disconnect connection is null, so no connection is current.
        return c != null && c == connection;
    }

    private void notifyError(final XmppError error) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (XmppListener listener : listeners) {
                    listener.onError(error);
                }
            }
        });
    }

    private static void runOnMain(Runnable task) {
        // On the main thread the task runs at once, so listeners are called before the caller
        // returns; from other threads it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    private static String bare(String jid) {
        int slash = jid.indexOf('/');
        // "Oven@x/abc" gives "oven@x".
        return (slash >= 0 ? jid.substring(0, slash) : jid).toLowerCase();
    }

    /** Closing waits for the server's answer, so it runs on a thread of its own. */
    private static void close(final XMPPTCPConnection c) {
        if (c == null) {
            return;
        }
        // Each close gets its own daemon thread, so neither the caller nor the single worker waits
        // on the server.
        Thread closer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    c.disconnect();
                } catch (Exception e) {
                    // already closed
                }
            }
        }, "xmpp-close");
        closer.setDaemon(true);
        closer.start();
    }

    /**
     * Named daemon threads, so neither executor keeps the process alive.
     */
    private static ThreadFactory daemonThreads(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
