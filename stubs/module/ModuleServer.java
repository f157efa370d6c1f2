/*
 * Stand-in for the Wi-Fi module of a new appliance (a device), as the app's commissioning flows
 * reach it while the phone is on the module's own network (HttpsAsyncSocket). Each module is an
 * HTTPS server on loopback with a self-signed certificate (tls/module.p12), its mac id, its appliance
 * type and its access point password; every request must carry that password as Basic
 * authentication (user "battlecat"), else 401.
 *
 *   GET  /networks       the home networks the module sees:
 *                        <commissioningNetworksAvailableUriType><networks><ssid><![CDATA[..]]></ssid>
 *                        <securityMode>..</securityMode></networks>...</commissioningNetworksAvailableUriType>
 *   GET  /macid          <macid>0A1B2C3D4E5F</macid>
 *   POST /chooseNetwork  <commissioningNetworksAvailableUriType><networks><ssid>..</ssid><securityMode>..
 *                        </securityMode><passphrase>..</passphrase></networks></commissioningNetworksAvailableUriType>
 *                        keeps the network to join (400 when the body is not such a document)
 *   POST /sendAPT        <aptUriType><apt>..</apt></aptUriType>: keeps the provisioning token; with a
 *                        network chosen, the module then leaves its access point and joins that network
 *
 * Joining works when the network is one the module sees and the passphrase is that network's (none for
 * an open network); otherwise the module stays offline and the app's wait for it times out. Once
 * joined, the module registers with the cloud stand-in (POST <cloud>/internal/provisioned
 * {apt, mac, type}: the cloud adds the appliance to the account the token was issued to, jid
 * "<mac lower case>_<userId>") and brings the appliance online on the chat server through the
 * appliance stand-ins' control port (POST <control>/appliances {jid, type, xmppPassword, userId};
 * an appliance that is there already, from an earlier commissioning, is set online again). The module
 * then serves a new commissioning as before: asked for its networks again, it is back in access
 * point mode and its appliance goes offline (POST <control>/appliances/<jid>/offline).
 *
 * The home networks it sees (ssid, security mode, passphrase):
 *   HomeNetwork   WPA2_AES_PSK  homepass123
 *   GuestNetwork  Disabled
 *   OldRouter     WEP           wepkey12345
 *
 * Run: java -cp <gson.jar> ModuleServer.java <tls dir> <cloud base url> <control base url> <module>...
 *   <module> = <port>,<mac id>,<type code "0a"|"0e"|"00">,<access point password>
 *   e.g. ModuleServer.java stubs/module/tls https://localhost:8443/ http://127.0.0.1:8450/
 *        8445,0A1B2C3D4E5F,0e,BCDFGHJK 8446,0A1B2C3D4E60,00,BCDFGHJL
 * The cloud's certificate is checked against <tls dir>/../../cloud/tls/ca.pem.
 */

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

public class ModuleServer {

    static final String USER = "battlecat";
    /** ssid -> {security mode, passphrase} */
    static final Map<String, String[]> NETWORKS = new LinkedHashMap<>();

    static {
        NETWORKS.put("HomeNetwork", new String[]{"WPA2_AES_PSK", "homepass123"});
        NETWORKS.put("GuestNetwork", new String[]{"Disabled", ""});
        NETWORKS.put("OldRouter", new String[]{"WEP", "wepkey12345"});
    }

    final String mac;
    final String type;
    final String apPassword;
    final String cloud;
    final String control;
    final SSLContext cloudTls;
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    /** The appliance as it was last online (jid), while the module is on a network. */
    String onlineJid;
    /** The session of the commissioning under way. */
    String ssid;
    String securityMode;
    String passphrase;

    ModuleServer(String mac, String type, String apPassword, String cloud, String control, SSLContext cloudTls) {
        this.mac = mac.toUpperCase();
        this.type = type;
        this.apPassword = apPassword;
        this.cloud = cloud.endsWith("/") ? cloud : cloud + "/";
        this.control = control.endsWith("/") ? control : control + "/";
        this.cloudTls = cloudTls;
    }

    public static void main(String[] args) throws Exception {
        SSLContext serverTls = serverContext(Paths.get(args[0], "module.p12").toString());
        SSLContext cloudTls = trusting(Paths.get(args[0], "..", "..", "cloud", "tls", "ca.pem").toString());
        for (int i = 3; i < args.length; i++) {
            String[] spec = args[i].split(",");
            ModuleServer module = new ModuleServer(spec[1], spec[2], spec[3], args[1], args[2], cloudTls);
            int port = Integer.parseInt(spec[0]);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
            server.createContext("/", module::handle);
            server.setExecutor(Executors.newFixedThreadPool(2));
            server.start();
            System.out.println("module " + module.mac + " (type " + module.type + ", network GE_MODULE_"
                    + module.mac.substring(8) + ") on 127.0.0.1:" + port);
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"module\"");
                respond(exchange, 401, "");
            } else if (method.equals("GET") && path.equals("networks")) {
                leaveNetwork();
                respond(exchange, 200, networks());
            } else if (method.equals("GET") && path.equals("macid")) {
                respond(exchange, 200, "<macid>" + mac + "</macid>");
            } else if (method.equals("POST") && path.equals("chooseNetwork")) {
                Element network = first(parse(body), "networks");
                synchronized (this) {
                    ssid = text(network, "ssid");
                    securityMode = text(network, "securityMode");
                    passphrase = text(network, "passphrase");
                }
                System.out.println("module " + mac + ": network " + ssid + " (" + securityMode + ")");
                respond(exchange, 200, "");
            } else if (method.equals("POST") && path.equals("sendAPT")) {
                String apt = text(parse(body).getDocumentElement(), "apt");
                respond(exchange, 200, "");
                leaveAccessPoint(apt);
            } else {
                respond(exchange, 404, "");
            }
        } catch (IllegalArgumentException e) {
            respond(exchange, 400, "");
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, 500, "");
        }
    }

    boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String credential = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return credential.equals(USER + ":" + apPassword);
    }

    static String networks() {
        StringBuilder xml = new StringBuilder("<commissioningNetworksAvailableUriType>");
        for (Map.Entry<String, String[]> network : NETWORKS.entrySet()) {
            xml.append("<networks><ssid><![CDATA[").append(network.getKey()).append("]]></ssid><securityMode>")
                    .append(network.getValue()[0]).append("</securityMode></networks>");
        }
        return xml.append("</commissioningNetworksAvailableUriType>").toString();
    }

    /** Joins the chosen network a moment after the answer went out, then comes online. */
    void leaveAccessPoint(final String apt) {
        final String joinSsid;
        final String joinPassphrase;
        synchronized (this) {
            joinSsid = ssid;
            joinPassphrase = passphrase;
            ssid = null;
            securityMode = null;
            passphrase = null;
        }
        worker.schedule(() -> {
            String[] network = joinSsid == null ? null : NETWORKS.get(joinSsid);
            if (network == null) {
                System.out.println("module " + mac + ": no network " + joinSsid + " in reach, stays offline");
                return;
            }
            if (!network[0].equals("Disabled") && !network[1].equals(joinPassphrase)) {
                System.out.println("module " + mac + ": wrong passphrase for " + joinSsid + ", stays offline");
                return;
            }
            try {
                comeOnline(apt);
            } catch (Exception e) {
                System.out.println("module " + mac + ": could not come online: " + e);
            }
        }, 1, TimeUnit.SECONDS);
    }

    void comeOnline(String apt) throws IOException {
        JsonObject request = new JsonObject();
        request.addProperty("apt", apt);
        request.addProperty("mac", mac);
        request.addProperty("type", type);
        String[] answer = post(cloud + "internal/provisioned", request.toString(), cloudTls);
        if (!answer[0].equals("200")) {
            System.out.println("module " + mac + ": the cloud refused the token: " + answer[0] + " " + answer[1]);
            return;
        }
        JsonObject appliance = JsonParser.parseString(answer[1]).getAsJsonObject();
        JsonObject add = new JsonObject();
        add.add("jid", appliance.get("jid"));
        add.addProperty("type", type);
        add.add("xmppPassword", appliance.get("xmppPassword"));
        add.add("userId", appliance.get("userId"));
        String[] added = post(control + "appliances", add.toString(), null);
        if (added[0].equals("400") && added[1].contains("exists")) {
            added = post(control + "appliances/" + appliance.get("jid").getAsString() + "/online", "", null);
        }
        synchronized (this) {
            onlineJid = appliance.get("jid").getAsString();
        }
        System.out.println("module " + mac + ": online as " + onlineJid + " (" + added[0] + ")");
    }

    /**
     * A module that is asked for its networks is in access point mode again, off its network: its
     * appliance goes offline.
     */
    void leaveNetwork() throws IOException {
        String jid;
        synchronized (this) {
            jid = onlineJid;
            onlineJid = null;
        }
        if (jid != null) {
            post(control + "appliances/" + jid + "/offline", "", null);
            System.out.println("module " + mac + ": back in access point mode, " + jid + " offline");
        }
    }

    static String[] post(String url, String body, SSLContext tls) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (tls != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(tls.getSocketFactory());
        }
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        connection.disconnect();
        return new String[]{String.valueOf(status), text};
    }

    static Document parse(byte[] body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            throw new IllegalArgumentException("not an XML document", e);
        }
    }

    static Element first(Document document, String name) {
        NodeList nodes = document.getElementsByTagName(name);
        if (nodes.getLength() == 0) {
            throw new IllegalArgumentException("no " + name);
        }
        return (Element) nodes.item(0);
    }

    static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        if (nodes.getLength() == 0) {
            throw new IllegalArgumentException("no " + name);
        }
        return nodes.item(0).getTextContent();
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    static SSLContext serverContext(String keyStorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    static SSLContext trusting(String caPem) throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = new FileInputStream(caPem)) {
            trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, factory.getTrustManagers(), null);
        return ssl;
    }
}
