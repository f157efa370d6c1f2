/*
 * Stand-in for the feedback server of the feedback SDK (com.jalsanex), which cannot be had here.
 * A small HTTPS server on loopback (the SDK's clients speak HTTPS only), with the certificate of the
 * stand-in CA, holding its state in memory, seeded from seed.json:
 *   POST /feedback/api/sdk/mobile/config?propertyId=N  body {"token", "deviceData"}: the config of
 *        that property (its forms, each with formHtmlUrl pointing at this server's form page, the
 *        event logger contract with loggerUrl pointing at this server's upload endpoint, the load
 *        settings), or {"resultCode":"FAILURE","jalsanexId":"invalidId"|"tokenIsInvalid"};
 *   GET  /forms/<formId>   a plain form page; POST /forms/<formId> stores the answer;
 *   POST /events           body {"events":[...]}: stores the events it receives;
 *   GET  /events[?user_id=X]  lists the stored events (all, or those of one user) as {"events":[...]}.
 * Every answer is computed from that state and the request.
 *
 * Run: java -cp <gson.jar> FeedbackServer.java <seed.json> <tls dir> <port>   (or run.sh <port>)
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedbackServer {

    static final Gson gson = new Gson();

    final JsonObject seed;
    /** propertyId -> property (token, forms) */
    final Map<Integer, JsonObject> properties = new ConcurrentHashMap<>();
    final List<JsonObject> events = new ArrayList<>();
    final List<JsonObject> answers = new ArrayList<>();

    FeedbackServer(JsonObject seed) {
        this.seed = seed;
        for (JsonElement p : seed.getAsJsonArray("properties")) {
            JsonObject property = p.getAsJsonObject();
            properties.put(property.get("propertyId").getAsInt(), property);
        }
    }

    public static void main(String[] args) throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[0])),
                StandardCharsets.UTF_8)).getAsJsonObject();
        FeedbackServer server = new FeedbackServer(seed);
        server.listen(Integer.parseInt(args[2]), Paths.get(args[1], "server.p12").toString());
        System.out.println("feedback stand-in listening on 127.0.0.1:" + args[2]);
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

    static class Reply {
        final int status;
        final String contentType;
        final String body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json", gson.toJson(body));
    }

    static Reply html(int status, String body) {
        return new Reply(status, "text/html", body);
    }

    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            String body = read(exchange.getRequestBody());
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String host = exchange.getRequestHeaders().getFirst("Host");
            reply = route(method, path, query, body, "https://" + host);
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(400, message("bad request: " + e));
        }
        System.out.println(method + " " + path + " -> " + reply.status);
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    Reply route(String method, String path, Map<String, String> query, String body, String self) {
        if (path.equals("/feedback/api/sdk/mobile/config") && method.equals("POST")) {
            return config(query.get("propertyId"), JsonParser.parseString(body).getAsJsonObject(), self);
        }
        if (path.startsWith("/forms/")) {
            String formId = path.substring("/forms/".length());
            JsonObject form = findForm(formId);
            if (form == null) {
                return html(404, "<html><body><p>No such form</p></body></html>");
            }
            if (method.equals("GET")) {
                return html(200, formPage(form));
            }
            if (method.equals("POST")) {
                JsonObject answer = new JsonObject();
                answer.addProperty("formId", form.get("formId").getAsInt());
                answer.addProperty("answer", form(body).getOrDefault("answer", ""));
                synchronized (answers) {
                    answers.add(answer);
                }
                return html(200, "<html><body><p>Thank you for your feedback.</p></body></html>");
            }
        }
        if (path.equals("/events") && method.equals("POST")) {
            JsonArray received = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("events");
            synchronized (events) {
                for (JsonElement event : received) {
                    events.add(event.getAsJsonObject());
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("status", "ok");
            result.addProperty("received", received.size());
            return json(200, result);
        }
        if (path.equals("/events") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            String userId = query.get("user_id");
            synchronized (events) {
                for (JsonObject event : events) {
                    if (userId == null || (event.has("user_id") && userId.equals(event.get("user_id").getAsString()))) {
                        list.add(event);
                    }
                }
            }
            JsonObject result = new JsonObject();
            result.add("events", list);
            return json(200, result);
        }
        return json(404, message("not found: " + method + " " + path));
    }

    /**
     * The config of the property, in the shape the SDK's ConfigMapper reads.
     */
    Reply config(String propertyId, JsonObject request, String self) {
        JsonObject property = null;
        try {
            property = properties.get(Integer.parseInt(propertyId));
        } catch (NumberFormatException e) {
            // an id that is not a number is an unknown one
        }
        if (property == null) {
            return json(200, failure("invalidId"));
        }
        if (!request.has("token") || !property.get("token").getAsString().equals(request.get("token").getAsString())) {
            return json(200, failure("tokenIsInvalid"));
        }
        JsonArray forms = new JsonArray();
        for (JsonElement f : property.getAsJsonArray("forms")) {
            JsonObject form = f.getAsJsonObject().deepCopy();
            form.addProperty("formHtmlUrl", self + "/forms/" + form.get("formId").getAsInt());
            forms.add(form);
        }
        JsonObject contract = seed.getAsJsonObject("eventLoggerContract").deepCopy();
        contract.addProperty("loggerUrl", self + "/events");
        JsonObject config = new JsonObject();
        config.addProperty("resultCode", "SUCCESS");
        config.add("forms", forms);
        config.add("eventLoggerContract", contract);
        config.add("loadConfig", seed.getAsJsonObject("loadConfig").deepCopy());
        return json(200, config);
    }

    JsonObject findForm(String formId) {
        for (JsonObject property : properties.values()) {
            for (JsonElement f : property.getAsJsonArray("forms")) {
                if (f.getAsJsonObject().get("formId").getAsString().equals(formId)) {
                    return f.getAsJsonObject();
                }
            }
        }
        return null;
    }

    static String formPage(JsonObject form) {
        String title = form.has("title") ? escape(form.get("title").getAsString()) : "Feedback";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + "<h1>" + title + "</h1>"
                + "<form method=\"post\" action=\"/forms/" + form.get("formId").getAsInt() + "\">"
                + "<p><label for=\"answer\">How do you like the app?</label></p>"
                + "<p><textarea id=\"answer\" name=\"answer\" rows=\"5\" cols=\"30\"></textarea></p>"
                + "<p><button type=\"submit\">Send</button></p>"
                + "</form></body></html>";
    }

    static JsonObject failure(String reason) {
        JsonObject result = new JsonObject();
        result.addProperty("resultCode", "FAILURE");
        result.addProperty("jalsanexId", reason);
        return result;
    }

    static JsonObject message(String text) {
        JsonObject result = new JsonObject();
        result.addProperty("message", text);
        return result;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }
}
