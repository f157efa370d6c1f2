/*
 * Stand-in for the appliances (devices): a room air conditioner (type code "0a"), a split air
 * conditioner ("0e") and a water heater ("00"), each an XMPP client of the stand-in XMPP server
 * (prosody, stubs/xmpp) that keeps the values (ERDs) of its type. One JVM hosts every appliance of
 * stubs/cloud/seed.json, logged in as "<jid>@<xmppDomain>/wildcat" with its xmppPassword.
 *
 * Messages (JSON bodies of normal messages, see XmppManager):
 *   {"method":"GET","uri":"/UUID/cache"}  ->  {"method":"GET","uri":"/UUID/cache","status":200,"body":{every ERD}}
 *   {"method":"POST","uri":"/UUID/erd/0x7a0f","body":{"0x7a0f":"00"}}  ->  the value is kept and published
 *       to the owner: {"method":"publish","uri":"/UUID/erd/0x7a0f","body":{"0x7a0f":"00"}}
 *   anything else, or an ERD the type does not have  ->  {"method":..,"uri":..,"status":400|404}
 * Roster: an appliance asks its owner's account (the user's xmppUser) for a presence subscription and
 * approves the owner's request, so the owner sees it come and go; the app approves and asks back.
 *
 * Control port (plain HTTP on 127.0.0.1), for runs and tests; <jid> is "<12 hex>_<userId>" (a
 * domain part is ignored):
 *   GET  /appliances                       every appliance: jid, type, online, erds
 *   GET  /appliances/<jid>                 one appliance
 *   POST /appliances/<jid>/erd/<erd>       body: the hex value; kept and published
 *   POST /appliances/<jid>/offline         logs the appliance out (presence "unavailable")
 *   POST /appliances/<jid>/online          logs it in again
 *   POST /appliances                       body {"jid","type" ("0a"|"0e"|"00" or the cloud's type
 *                                          name),"xmppPassword"[,"userId"]}: registers the account
 *                                          with prosodyctl and brings a new appliance online
 *
 * Run: java -cp <smack + gson jars> Appliances.java <seed.json> <ca.pem> <prosody config> <control port>
 * The accounts of seed.json (users' xmppUser and every appliance) are registered with prosodyctl at
 * start; the control port opens once every appliance is online.
 */

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Appliances {

    static final Gson gson = new Gson();

    final String domain;
    final String host;
    final int port;
    final String prosodyConfig;
    final X509TrustManager trustManager;
    /** userId -> bare jid of the user's XMPP account */
    final Map<String, String> owners = new ConcurrentHashMap<>();
    /** jid (local part) -> appliance */
    final Map<String, Appliance> appliances = new ConcurrentHashMap<>();

    Appliances(JsonObject seed, String caPem, String prosodyConfig) throws Exception {
        this.domain = seed.get("xmppDomain").getAsString();
        this.host = seed.get("xmppAddress").getAsString();
        this.port = Integer.parseInt(seed.get("xmppPort").getAsString());
        this.prosodyConfig = prosodyConfig;
        this.trustManager = trustManagerFor(caPem);
    }

    public static void main(String[] args) throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[0])),
                StandardCharsets.UTF_8)).getAsJsonObject();
        Appliances stand = new Appliances(seed, args[1], args[2]);
        for (JsonElement u : seed.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            String account = user.get("xmppUser").getAsString();
            stand.register(account, user.get("xmppPassword").getAsString());
            stand.owners.put(user.get("userId").getAsString(), account + "@" + stand.domain);
        }
        for (JsonElement a : seed.getAsJsonArray("appliances")) {
            JsonObject appliance = a.getAsJsonObject();
            stand.add(appliance.get("jid").getAsString(), typeCode(appliance.get("type").getAsString()),
                    appliance.get("xmppPassword").getAsString(), appliance.get("userId").getAsString());
        }
        stand.listen(Integer.parseInt(args[3]));
        System.out.println("appliances online: " + stand.appliances.keySet() + ", control on port " + args[3]);
    }

    /** Type code of the cloud's type name ("Air Conditioner" ...) or of a code given as such. */
    static String typeCode(String type) {
        switch (type) {
            case "Air Conditioner":
                return "0a";
            case "Split Air Conditioner":
                return "0e";
            case "Water Heater":
                return "00";
            default:
                String code = type.toLowerCase();
                if (code.equals("0a") || code.equals("0e") || code.equals("00")) {
                    return code;
                }
                throw new IllegalArgumentException("no appliance of type " + type);
        }
    }

    synchronized Appliance add(String jid, String typeCode, String password, String userId) throws Exception {
        String name = jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid;
        name = name.toLowerCase();
        String owner = owners.get(userId);
        if (owner == null) {
            throw new IllegalArgumentException("no user " + userId);
        }
        if (appliances.containsKey(name)) {
            throw new IllegalArgumentException("appliance " + name + " exists");
        }
        register(name, password);
        Appliance appliance = new Appliance(name, typeCode, password, owner);
        appliances.put(name, appliance);
        appliance.online();
        return appliance;
    }

    /** Creates the account, or sets its password, in prosody's store. */
    void register(String user, String password) throws Exception {
        Process process = new ProcessBuilder("prosodyctl", "--config", prosodyConfig, "register", user, domain, password)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("prosodyctl register " + user + " failed: " + output);
        }
    }

    static X509TrustManager trustManagerFor(String caPem) throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = new FileInputStream(caPem)) {
            trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("no X509 trust manager");
    }

    /** ERDs of a type with plausible first values, in the formats of the app's attribute classes. */
    static Map<String, String> initialErds(String typeCode, String name) {
        Map<String, String> erds = new LinkedHashMap<>();
        String model = typeCode.equals("0a") ? "AEC08LX" : typeCode.equals("0e") ? "ASH12AB" : "GEH50DFEJ";
        erds.put("0x0001", lengthPrefixed(model, 32));                   // model number
        erds.put("0x0002", lengthPrefixed(name.substring(0, Math.min(12, name.length())).toUpperCase(), 0)); // serial
        erds.put("0x0007", "00");                                       // display unit: Fahrenheit
        erds.put("0x0008", typeCode);                                   // appliance type
        erds.put("0x0100", "02000105");                                 // Wi-Fi module version 2.0.1.5
        erds.put("0x0103", "01020003");                                 // appliance software 1.2.0.3
        erds.put("0x0101", "00");   // Wi-Fi module update: 00 none, 01 offered, 02 offered (no later), 03 updating, 04 done
        erds.put("0x0104", "00");   // appliance update: the same, with 05 image error and 06 writing error
        switch (typeCode) {
            case "0a":
                erds.put("0x7a0f", "01");       // power: "01" on, "00" off
                erds.put("0x7a01", "00");       // mode: cool
                erds.put("0x7a00", "01");       // fan: auto
                erds.put("0x7a02", "4a");       // room temperature 74 F
                erds.put("0x7003", "0048");     // set point 72 F
                erds.put("0x7a04", "00");       // filter OK
                erds.put("0xd005", "0384");     // power use 0.9
                erds.put("0xd006", "00");       // no demand response
                break;
            case "0e":
                erds.put("0x7a0f", "01");
                erds.put("0x7a01", "00");
                erds.put("0x7a00", "01");
                erds.put("0x7a02", "48");       // room temperature 72 F
                erds.put("0x7003", "0046");     // set point 70 F
                erds.put("0x7b00", "07");       // modes: heat, dry, energy saver (+ cool, fan only, auto)
                erds.put("0x7b05", "00");
                erds.put("0x7b06", "3c56");     // set point range 60-86 F
                erds.put("0x7b07", "00");       // swing off
                break;
            default: // "00" water heater
                erds.put("0x4020", "00");       // mode: hybrid
                erds.put("0x4024", "04b0");     // set level 120 F (x10)
                erds.put("0x4025", "02bc");     // vacation temperature 70 F (x10)
                erds.put("0x4026", "04b0");
                erds.put("0x4028", "0000");     // hours left in a timed mode
                erds.put("0x4040", "1f");       // modes: hybrid, electric, heat pump, high demand, vacation
                erds.put("0x4047", "03e80578"); // set level limits 100-140 F (x10)
                erds.put("0x4049", "0150");     // at most 336 hours
                erds.put("0x404a", "0948");     // at most 2376 hours
                erds.put("0x404b", "00000002"); // timed modes offered
                break;
        }
        return erds;
    }

    /** Length byte + ASCII as hex, padded with zeros to size bytes when size is not 0. */
    static String lengthPrefixed(String text, int size) {
        StringBuilder hex = new StringBuilder(String.format("%02x", text.length()));
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            hex.append(String.format("%02x", b));
        }
        while (hex.length() < size * 2) {
            hex.append('0');
        }
        return hex.toString();
    }

    final class Appliance {
        final String name;
        final String typeCode;
        final String password;
        final String owner;
        final Map<String, String> erds;
        XMPPTCPConnection connection = null;

        Appliance(String name, String typeCode, String password, String owner) {
            this.name = name;
            this.typeCode = typeCode;
            this.password = password;
            this.owner = owner;
            this.erds = initialErds(typeCode, name);
        }

        synchronized boolean isOnline() {
            return connection != null && connection.isAuthenticated();
        }

        synchronized void online() throws Exception {
            if (isOnline()) {
                return;
            }
            XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(name, password)
                    .setXmppDomain(domain)
                    .setHost(host)
                    .setPort(port)
                    .setResource("wildcat")
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setCustomX509TrustManager(trustManager)
                    .build());
            Roster roster = Roster.getInstanceFor(c);
            roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            c.addAsyncStanzaListener(stanza -> onMessage((Message) stanza), StanzaTypeFilter.MESSAGE);
            c.connect().login();
            connection = c;
            roster.reloadAndWait();
            BareJid ownerJid = JidCreate.bareFrom(owner);
            if (!roster.isSubscribedToMyPresence(ownerJid)) {
                roster.sendSubscriptionRequest(ownerJid);
            }
            System.out.println(name + " online");
        }

        synchronized void offline() {
            if (connection != null) {
                connection.disconnect();
                connection = null;
                System.out.println(name + " offline");
            }
        }

        void onMessage(Message message) {
            if (message.getType() == Message.Type.error || message.getBody() == null) {
                return;
            }
            JsonObject reply = new JsonObject();
            try {
                JsonObject request = JsonParser.parseString(message.getBody()).getAsJsonObject();
                String method = request.has("method") ? request.get("method").getAsString() : "";
                String uri = request.has("uri") ? request.get("uri").getAsString() : "";
                reply.addProperty("method", method);
                reply.addProperty("uri", uri);
                if (method.equalsIgnoreCase("GET") && uri.endsWith("/cache")) {
                    reply.addProperty("status", 200);
                    reply.add("body", gson.toJsonTree(snapshot()));
                } else if (method.equalsIgnoreCase("POST") && uri.contains("erd/") && request.has("body")) {
                    JsonObject body = request.getAsJsonObject("body");
                    for (Map.Entry<String, JsonElement> erd : body.entrySet()) {
                        String value = erd.getValue().getAsString();
                        if (!erds.containsKey(erd.getKey())) {
                            reply.addProperty("status", 404);
                        } else if (!value.matches("[0-9a-fA-F]+")) {
                            reply.addProperty("status", 400);
                        }
                    }
                    if (!reply.has("status")) {
                        for (Map.Entry<String, JsonElement> erd : body.entrySet()) {
                            set(erd.getKey(), erd.getValue().getAsString());
                        }
                        return; // answered by the publish
                    }
                } else {
                    reply.addProperty("status", 400);
                }
            } catch (RuntimeException e) {
                reply.addProperty("status", 400);
            }
            send(message.getFrom(), reply);
        }

        synchronized Map<String, String> snapshot() {
            return new LinkedHashMap<>(erds);
        }

        /** Keeps the value and publishes it to the owner. */
        void set(String erd, String value) {
            synchronized (this) {
                erds.put(erd, value);
            }
            System.out.println(name + " " + erd + " = " + value);
            if ((erd.equals("0x0101") || erd.equals("0x0104")) && value.equals("03")) {
                finishUpdate(erd.equals("0x0101") ? "0x0100" : "0x0103", erd);
            }
            JsonObject body = new JsonObject();
            body.addProperty(erd, value);
            JsonObject publish = new JsonObject();
            publish.addProperty("method", "publish");
            publish.addProperty("uri", "/UUID/erd/" + erd);
            publish.add("body", body);
            try {
                send(JidCreate.bareFrom(owner), publish);
            } catch (IOException e) {
                System.out.println(name + ": " + e);
            }
        }

        /**
         * An update that was started: after two seconds the version goes up by one, then the update is
         * done; unless the update state left "03" meanwhile (e.g. "05" or "06" set on the control port: failed).
         */
        void finishUpdate(String versionErd, String updateErd) {
            new Thread(() -> {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
                String version;
                synchronized (this) {
                    if (!"03".equals(erds.get(updateErd))) {
                        return;
                    }
                    version = String.format("%08x", Long.parseLong(erds.get(versionErd), 16) + 1);
                }
                set(versionErd, version);
                set(updateErd, "04");
            }).start();
        }

        void send(Jid to, JsonObject json) {
            XMPPTCPConnection c;
            synchronized (this) {
                c = connection;
            }
            if (c == null) {
                return; // offline: nothing goes out
            }
            try {
                c.sendStanza(StanzaBuilder.buildMessage().to(to).ofType(Message.Type.normal)
                        .setBody(gson.toJson(json)).build());
            } catch (Exception e) {
                System.out.println(name + ": cannot send: " + e);
            }
        }

        synchronized JsonObject describe() {
            JsonObject description = new JsonObject();
            description.addProperty("jid", name + "@" + domain);
            description.addProperty("type", typeCode);
            description.addProperty("online", isOnline());
            description.add("erds", gson.toJsonTree(erds));
            return description;
        }
    }

    // ---- control port

    void listen(int controlPort) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", controlPort), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                respond(exchange, e instanceof IllegalArgumentException ? 400 : 500, error(e.toString()));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String body = readBody(exchange);
        if (!path[0].equals("appliances")) {
            respond(exchange, 404, error("unknown path"));
            return;
        }
        if (path.length == 1) {
            if (method.equals("GET")) {
                com.google.gson.JsonArray list = new com.google.gson.JsonArray();
                for (Appliance appliance : appliances.values()) {
                    list.add(appliance.describe());
                }
                respond(exchange, 200, gson.toJson(list));
            } else if (method.equals("POST")) {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                String jid = request.get("jid").getAsString();
                String userId = request.has("userId") ? request.get("userId").getAsString()
                        : jid.substring(jid.indexOf('_') + 1).replaceAll("@.*", "");
                Appliance appliance = add(jid, typeCode(request.get("type").getAsString()),
                        request.get("xmppPassword").getAsString(), userId);
                respond(exchange, 201, gson.toJson(appliance.describe()));
            } else {
                respond(exchange, 405, error("method"));
            }
            return;
        }
        String name = path[1].replaceAll("@.*", "").toLowerCase();
        Appliance appliance = appliances.get(name);
        if (appliance == null) {
            respond(exchange, 404, error("no appliance " + name));
            return;
        }
        if (path.length == 2 && method.equals("GET")) {
            respond(exchange, 200, gson.toJson(appliance.describe()));
        } else if (path.length == 4 && path[2].equals("erd") && method.equals("POST")) {
            String value = body.trim();
            if (!appliance.snapshot().containsKey(path[3]) || !value.matches("[0-9a-fA-F]+")) {
                respond(exchange, 400, error("unknown ERD or value not hex"));
                return;
            }
            appliance.set(path[3], value);
            respond(exchange, 200, gson.toJson(appliance.describe()));
        } else if (path.length == 3 && path[2].equals("offline") && method.equals("POST")) {
            appliance.offline();
            respond(exchange, 200, gson.toJson(appliance.describe()));
        } else if (path.length == 3 && path[2].equals("online") && method.equals("POST")) {
            appliance.online();
            respond(exchange, 200, gson.toJson(appliance.describe()));
        } else {
            respond(exchange, 404, error("unknown path"));
        }
    }

    static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return gson.toJson(error);
    }

    static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
