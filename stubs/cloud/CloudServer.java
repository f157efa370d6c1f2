/*
 * Stand-in for the appliance cloud (REST API and accounts/OAuth server), which cannot be had here.
 * A small HTTPS server on loopback holding its state in memory, seeded from seed.json: accounts and
 * tokens, user and terms, appliances, models, provisioning tokens, schedules, preferences,
 * notification lists, time zones, push tokens and the XMPP credential it hands out. Every answer is
 * computed from that state and the request.
 *
 * Run: java -cp <gson.jar> CloudServer.java <seed.json> <tls dir> <port> <unpinned port>
 * The first port serves with the certificate of the stand-in CA that the app pins; the second with
 * a self-signed certificate that fails the pin.
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {

    static final Gson gson = new Gson();
    static final SecureRandom random = new SecureRandom();

    final JsonObject seed;
    final Map<String, JsonObject> usersByEmail = new ConcurrentHashMap<>();
    final Map<String, JsonObject> usersById = new ConcurrentHashMap<>();
    /** applianceId (upper case) -> appliance */
    final Map<String, JsonObject> appliances = new ConcurrentHashMap<>();
    /** authorization code / refresh token / access token / mdt -> userId */
    final Map<String, String> codes = new ConcurrentHashMap<>();
    final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    final Map<String, String> mdts = new ConcurrentHashMap<>();
    /** "Bearer <token>" given for an mdt -> that mdt, so that logout revokes the device */
    final Map<String, String> apiTokens = new ConcurrentHashMap<>();
    final Map<String, String> provisioningTokens = new ConcurrentHashMap<>();
    final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** userId -> preference name -> value */
    final Map<String, Map<String, String>> preferences = new ConcurrentHashMap<>();
    /** applianceId -> schedule name -> schedule */
    final Map<String, Map<String, JsonObject>> schedules = new ConcurrentHashMap<>();

    CloudServer(JsonObject seed) {
        this.seed = seed;
        for (JsonElement u : seed.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            usersByEmail.put(user.get("email").getAsString(), user);
            usersById.put(user.get("userId").getAsString(), user);
        }
        for (JsonElement a : seed.getAsJsonArray("appliances")) {
            JsonObject appliance = a.getAsJsonObject();
            appliances.put(appliance.get("applianceId").getAsString().toUpperCase(), appliance);
        }
    }

    public static void main(String[] args) throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[0])),
                StandardCharsets.UTF_8)).getAsJsonObject();
        CloudServer cloud = new CloudServer(seed);
        cloud.listen(Integer.parseInt(args[2]), Paths.get(args[1], "server.p12").toString());
        cloud.listen(Integer.parseInt(args[3]), Paths.get(args[1], "rogue.p12").toString());
        System.out.println("cloud stand-in listening on 127.0.0.1:" + args[2] + " (unpinned: " + args[3] + ")");
    }

    void listen(int port, String keyStorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    // ------------------------------------------------------------------ dispatch

    static class Reply {
        final int status;
        final String contentType;
        final String body;
        final String location;

        Reply(int status, String contentType, String body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.location = location;
        }
    }

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json", body == null ? "" : gson.toJson(body), null);
    }

    static Reply status(int status) {
        return json(status, null);
    }

    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            reply = route(method, path, query, body, exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(400, message("bad request: " + e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        if (!reply.body.isEmpty()) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType + "; charset=utf-8");
        }
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    Reply route(String method, String path, Map<String, String> query, String body, String authorization) {
        // accounts server
        if (path.equals("/oauth2/auth") || path.equals("/consumer/login")) {
            return loginPage(query.get("client_id"), query.get("redirect_uri"), "");
        }
        if (path.equals("/oauth2/login") && method.equals("POST")) {
            return login(form(body));
        }
        if (path.equals("/oauth2/token") && method.equals("POST")) {
            return token(form(body));
        }
        if (path.equals("/oauth2/getoken") && method.equals("POST")) {
            return geToken(form(body));
        }
        if (path.equals("/v1/mdt") && method.equals("POST")) {
            return mobileDeviceToken(authorization, JsonParser.parseString(body).getAsJsonObject());
        }
        // Not the app's: the Wi-Fi module stand-in (stubs/module) registers the appliance it brings online
        if (path.equals("/internal/provisioned") && method.equals("POST")) {
            return provisioned(JsonParser.parseString(body).getAsJsonObject());
        }

        // REST API: every call carries the token handed out for a mobile device token
        String mdt = authorization == null ? null : apiTokens.get(authorization);
        String userId = mdt == null ? null : mdts.get(mdt);
        if (userId == null) {
            return json(401, message("invalid or expired token"));
        }
        JsonObject user = usersById.get(userId);
        String[] p = path.replaceAll("^/+", "").split("/");

        if (path.matches("/?v1/mdt") && method.equals("DELETE")) {
            mdts.remove(mdt);
            apiTokens.values().removeIf(mdt::equals);
            return status(204);
        }
        if (path.matches("/?v1/mdt/credentials") && method.equals("GET")) {
            JsonObject credential = new JsonObject();
            credential.addProperty("jid", user.get("xmppUser").getAsString() + "@" + seed.get("xmppDomain").getAsString());
            credential.addProperty("jidPassword", user.get("xmppPassword").getAsString());
            credential.addProperty("xmppAddress", seed.get("xmppAddress").getAsString());
            credential.addProperty("xmppPort", seed.get("xmppPort").getAsString());
            return json(200, credential);
        }
        if (path.matches("/?v1/mdt/push") && method.equals("POST")) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            pushTokens.put(mdt, request.get("token").getAsString());
            JsonObject answer = new JsonObject();
            answer.addProperty("kind", "mdt#push");
            answer.addProperty("token", request.get("token").getAsString());
            return json(200, answer);
        }
        if (path.equals("/v1/user") && method.equals("GET")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("userId", userId);
            answer.addProperty("termsConnectedAccepted", user.get("termsConnectedAccepted").getAsString());
            answer.addProperty("country", user.get("country").getAsString());
            return json(200, answer);
        }
        if (path.equals("/v1/user/connectedterms") && method.equals("POST")) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            if (!userId.equals(request.get("userId").getAsString())) {
                return json(403, message("not this user"));
            }
            user.addProperty("termsConnectedAccepted", String.valueOf(request.get("termsConnectedAccepted").getAsBoolean()));
            return json(200, message("success", "status"));
        }
        if (path.equals("/v1/appliance") && method.equals("GET")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("userId", userId);
            JsonArray items = new JsonArray();
            for (JsonObject appliance : appliances.values()) {
                if (userId.equals(appliance.get("userId").getAsString())) {
                    JsonObject item = new JsonObject();
                    for (String key : new String[]{"applianceId", "jid", "nickname", "type"}) {
                        item.add(key, appliance.get(key));
                    }
                    items.add(item);
                }
            }
            answer.add("items", items);
            return json(200, answer);
        }
        if (p.length >= 3 && p[0].equals("v1") && p[1].equals("appliance")) {
            JsonObject appliance = appliances.get(p[2].toUpperCase());
            if (appliance == null || !userId.equals(appliance.get("userId").getAsString())) {
                return json(404, message("no such appliance"));
            }
            String applianceId = p[2].toUpperCase();
            if (p.length == 3 && method.equals("DELETE")) {
                appliances.remove(applianceId);
                schedules.remove(applianceId);
                return status(204);
            }
            if (p.length == 4 && p[3].equals("message") && method.equals("GET")) {
                JsonObject answer = new JsonObject();
                answer.add("items", appliance.has("messages") ? appliance.get("messages") : new JsonArray());
                return json(200, answer);
            }
            if (p.length >= 4 && p[3].equals("schedule")) {
                return schedule(method, userId, applianceId, p.length > 4 ? p[4] : null, body);
            }
        }
        if (p.length == 3 && p[0].equals("v1") && p[1].equals("model") && method.equals("GET")) {
            JsonObject answer = new JsonObject();
            boolean valid = false;
            for (JsonElement model : seed.getAsJsonArray("models")) {
                valid |= model.getAsString().equalsIgnoreCase(p[2]);
            }
            answer.addProperty("valid", valid);
            return json(200, answer);
        }
        if (path.equals("/v1/provision") && method.equals("POST")) {
            String apt = newToken(12);
            provisioningTokens.put(apt, userId);
            JsonObject answer = new JsonObject();
            answer.addProperty("apt", apt);
            return json(200, answer);
        }
        if (path.equals("/v1/preference") && method.equals("GET")) {
            JsonArray items = new JsonArray();
            for (Map.Entry<String, String> entry : preferences.getOrDefault(userId, new HashMap<>()).entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("userId", userId);
                item.addProperty("name", entry.getKey());
                item.addProperty("value", entry.getValue());
                items.add(item);
            }
            JsonObject answer = new JsonObject();
            answer.add("items", items);
            return json(200, answer);
        }
        if (p.length == 3 && p[0].equals("v1") && p[1].equals("preference") && method.equals("POST")) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            String name = p[2];
            String value = request.get("value").getAsString();
            if (name.startsWith("appliance.") && name.endsWith(".name")) {
                JsonObject appliance = findByJid(name.substring("appliance.".length(), name.length() - ".name".length()));
                if (appliance == null || value.isEmpty() || value.length() > 20) {
                    return json(400, message("invalid appliance name"));
                }
                appliance.addProperty("nickname", value);
            }
            preferences.computeIfAbsent(userId, k -> new ConcurrentHashMap<>()).put(name, value);
            return status(204);
        }
        if (p.length == 3 && p[0].equals("v1") && p[1].equals("notification") && method.equals("GET")) {
            JsonObject answer = new JsonObject();
            JsonElement items = seed.getAsJsonObject("notifications").get(p[2]);
            answer.add("items", items == null ? new JsonArray() : items);
            return json(200, answer);
        }
        if (path.equals("/v1/timezone") && method.equals("GET")) {
            JsonObject answer = new JsonObject();
            answer.add("items", seed.get("timezones"));
            return json(200, answer);
        }
        return json(404, message("no such resource: " + method + " " + path));
    }

    JsonObject findByJid(String jid) {
        for (JsonObject appliance : appliances.values()) {
            if (appliance.get("jid").getAsString().equalsIgnoreCase(jid)
                    || appliance.get("applianceId").getAsString().equalsIgnoreCase(jid)) {
                return appliance;
            }
        }
        return null;
    }

    Reply schedule(String method, String userId, String applianceId, String name, String body) {
        Map<String, JsonObject> stored = schedules.computeIfAbsent(applianceId, k -> new LinkedHashMap<>());
        synchronized (stored) {
            if (method.equals("GET") && name == null) {
                JsonObject answer = new JsonObject();
                answer.addProperty("userId", userId);
                answer.addProperty("applianceId", applianceId);
                JsonArray items = new JsonArray();
                stored.values().forEach(items::add);
                answer.add("items", items);
                return json(200, answer);
            }
            if (method.equals("POST") && name == null) {
                JsonObject item = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("schedule");
                if (item == null || !item.has("name")) {
                    return json(400, message("schedule without a name"));
                }
                stored.put(item.get("name").getAsString(), item);
                return status(204);
            }
            if (method.equals("DELETE") && name != null) {
                return stored.remove(name) == null ? json(404, message("no such schedule")) : status(204);
            }
        }
        return json(405, message("method not allowed"));
    }

    /**
     * A module that got a provisioning token (POST /v1/provision) joined its network: the appliance
     * {apt, mac (12 hex digits), type ("0a"|"0e"|"00" or the type name)} is added to the account the
     * token was issued to, with applianceId the mac in upper case and jid "<mac lower case>_<userId>";
     * the token is used up. Answers the appliance with its xmppPassword (kept when the appliance was
     * there already); 403 for an unknown token.
     */
    Reply provisioned(JsonObject request) {
        String mac = request.get("mac").getAsString();
        if (!mac.matches("[0-9a-fA-F]{12}")) {
            return json(400, message("mac must be 12 hex digits"));
        }
        String type;
        switch (request.get("type").getAsString().toLowerCase()) {
            case "0a":
            case "air conditioner":
                type = "Air Conditioner";
                break;
            case "0e":
            case "split air conditioner":
                type = "Split Air Conditioner";
                break;
            case "00":
            case "water heater":
                type = "Water Heater";
                break;
            default:
                return json(400, message("unknown appliance type"));
        }
        String userId = provisioningTokens.remove(request.get("apt").getAsString());
        if (userId == null) {
            return json(403, message("unknown provisioning token"));
        }
        String applianceId = mac.toUpperCase();
        JsonObject earlier = appliances.get(applianceId);
        JsonObject appliance = new JsonObject();
        appliance.addProperty("applianceId", applianceId);
        appliance.addProperty("jid", mac.toLowerCase() + "_" + userId);
        appliance.addProperty("nickname", type);
        appliance.addProperty("type", type);
        appliance.addProperty("userId", userId);
        appliance.addProperty("xmppPassword", earlier != null ? earlier.get("xmppPassword").getAsString() : newToken(8));
        appliances.put(applianceId, appliance);
        schedules.remove(applianceId);
        return json(200, appliance);
    }

    // ------------------------------------------------------------------ accounts

    Reply loginPage(String clientId, String redirectUri, String error) {
        String page = "<!DOCTYPE html><html><head><title>Sign in</title></head><body>"
                + "<h1>Sign in</h1>" + (error.isEmpty() ? "" : "<p class=\"error\">" + escape(error) + "</p>")
                + "<form method=\"post\" action=\"/oauth2/login\">"
                + "<input type=\"hidden\" name=\"client_id\" value=\"" + escape(clientId) + "\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(redirectUri) + "\">"
                + "<label>Email <input type=\"email\" name=\"username\"></label>"
                + "<label>Password <input type=\"password\" name=\"password\"></label>"
                + "<button type=\"submit\">Sign in</button></form></body></html>";
        return new Reply(error.isEmpty() ? 200 : 401, "text/html", page, null);
    }

    Reply login(Map<String, String> form) {
        JsonObject user = usersByEmail.get(String.valueOf(form.get("username")));
        String redirectUri = form.get("redirect_uri");
        if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
            return loginPage(form.get("client_id"), redirectUri, "Wrong email or password");
        }
        if (redirectUri == null || redirectUri.isEmpty()) {
            return loginPage(form.get("client_id"), redirectUri, "No redirect URI");
        }
        String code = newToken(16);
        codes.put(code, user.get("userId").getAsString() + "\n" + redirectUri);
        return new Reply(302, "text/plain", "", redirectUri + "?code=" + encode(code));
    }

    Reply token(Map<String, String> form) {
        String userId;
        if ("authorization_code".equals(form.get("grant_type"))) {
            String entry = codes.remove(String.valueOf(form.get("code")));
            if (entry == null || !entry.endsWith("\n" + form.get("redirect_uri"))) {
                return json(400, message("invalid_grant", "error"));
            }
            userId = entry.substring(0, entry.indexOf('\n'));
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            userId = refreshTokens.get(String.valueOf(form.get("refresh_token")));
            if (userId == null) {
                return json(400, message("invalid_grant", "error"));
            }
        } else {
            return json(400, message("unsupported_grant_type", "error"));
        }
        String access = newToken(24);
        accessTokens.put(access, userId);
        String refresh = newToken(24);
        refreshTokens.put(refresh, userId);
        JsonObject answer = new JsonObject();
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("access_token", access);
        answer.addProperty("refresh_token", refresh);
        answer.addProperty("id_token", "us-east");
        return json(200, answer);
    }

    Reply mobileDeviceToken(String authorization, JsonObject request) {
        String access = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        String userId = accessTokens.get(access);
        if (userId == null) {
            return json(401, message("invalid access token"));
        }
        String mdt = newToken(32);
        mdts.put(mdt, userId);
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "mdt#login");
        answer.addProperty("app", request.has("app") ? request.get("app").getAsString() : "");
        answer.addProperty("os", request.has("os") ? request.get("os").getAsString() : "");
        answer.addProperty("mdt", mdt);
        return json(200, answer);
    }

    Reply geToken(Map<String, String> form) {
        String mdt = String.valueOf(form.get("mdt"));
        if (!mdts.containsKey(mdt)) {
            return json(401, message("unknown mobile device token", "error"));
        }
        String access = newToken(24);
        apiTokens.put("Bearer " + access, mdt);
        JsonObject answer = new JsonObject();
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("access_token", access);
        answer.addProperty("id_token", "us-east");
        return json(200, answer);
    }

    // ------------------------------------------------------------------ helpers

    static JsonObject message(String text) {
        return message(text, "message");
    }

    static JsonObject message(String text, String key) {
        JsonObject answer = new JsonObject();
        answer.addProperty(key, text);
        return answer;
    }

    static String newToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder text = new StringBuilder();
        for (byte x : b) {
            text.append(String.format("%02x", x));
        }
        return text.toString();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            try {
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return values;
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
