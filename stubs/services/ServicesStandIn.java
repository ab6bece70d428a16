// Stand-in for the online services the app calls: the licence and PC store server (LicenseClient,
// PcStore), the house-ad catalogue host (AdRepository), the update host (AppUpdater) and the GA4
// Measurement Protocol endpoint (DesktopAnalytics). One HTTPS server on 127.0.0.1 with its own
// certificate (stand-in.p12, password "stand-in"; clients trust it through javax.net.ssl.trustStore).
// The licence side always refuses a pairing; the store side never takes a payment (orders stay
// pending, no purchase code is found).
//
// Run from the project folder: java stubs/services/ServicesStandIn.java [port] [release-version]
// (defaults 47443 and 1.1.0; the port must match stubs/services/licensing.properties).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServicesStandIn {
    static final Path DIR = Path.of(System.getProperty("standin.dir", "stubs/services"));
    static final String[] PACKAGES = {"windows-msi", "macos-arm64", "macos-x64", "linux-deb", "linux-rpm"};
    static final Map<String, Integer> PRICES = new LinkedHashMap<>(); // product -> cents of EUR
    static final SecureRandom RANDOM = new SecureRandom();

    static final Map<String, String> pairings = new ConcurrentHashMap<>(); // code -> pcId
    static final Map<String, String> orders = new ConcurrentHashMap<>(); // order -> pcId
    static final List<String> received = new ArrayList<>(); // analytics payloads
    static String release;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 47443;
        release = args.length > 1 ? args[1] : "1.1.0";
        PRICES.put("all", 1999);
        PRICES.put("gba", 699);
        PRICES.put("gbc", 499);
        PRICES.put("nes", 499);
        PRICES.put("jar", 399);
        char[] pass = "stand-in".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(DIR.resolve("stand-in.p12").toFile())) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ServicesStandIn::handle);
        server.start();
        System.out.println("stand-in ready on https://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            String query = String.valueOf(ex.getRequestURI().getQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String pcId = field(body, "pcId") != null ? field(body, "pcId") : param(query, "pcId");
            String[] p = path.split("/");
            if (method.equals("POST") && path.equals("/pc/pair")) {
                if (pcId == null) { json(ex, 400, "{\"error\":\"bad_request\"}"); return; }
                String code = token(8);
                pairings.put(code, pcId);
                json(ex, 200, "{\"code\":\"" + code + "\"}");
            } else if (method.equals("GET") && path.startsWith("/pc/pair/")) {
                // No phone ever approves a pairing here: a known code is refused, an unknown one is 404.
                if (!String.valueOf(pcId).equals(pairings.get(p[3]))) json(ex, 404, "{\"error\":\"not_found\"}");
                else json(ex, 200, "{\"status\":\"refused\"}");
            } else if (method.equals("GET") && path.equals("/pc/prices")) {
                StringBuilder out = new StringBuilder();
                PRICES.forEach((product, amount) -> out.append(out.length() == 0 ? "" : ",").append("{\"product\":\"")
                    .append(product).append("\",\"amount\":").append(amount).append(",\"currency\":\"EUR\"}"));
                json(ex, 200, "{\"products\":[" + out + "]}");
            } else if (method.equals("POST") && path.equals("/pc/buy")) {
                String product = field(body, "product");
                if (pcId == null || product == null || !PRICES.containsKey(product)) {
                    json(ex, 400, "{\"error\":\"bad_request\"}");
                    return;
                }
                String order = token(12);
                orders.put(order, pcId);
                json(ex, 200, "{\"order\":\"" + order + "\",\"url\":\"https://" + host(ex) + "/pay/" + order + "\"}");
            } else if (method.equals("GET") && path.startsWith("/pc/buy/")) {
                // Nothing is ever paid: a known order stays pending.
                if (!String.valueOf(pcId).equals(orders.get(p[3]))) json(ex, 404, "{\"error\":\"not_found\"}");
                else json(ex, 200, "{\"status\":\"pending\"}");
            } else if (method.equals("GET") && path.startsWith("/pay/")) {
                send(ex, 200, "text/html", "<p>Order " + p[2] + ": this stand-in takes no payments.</p>");
            } else if (method.equals("POST") && path.equals("/pc/restore")) {
                // Codes only come from paid orders, and none is ever paid.
                String code = field(body, "code");
                if (code == null || !code.matches("[A-Z0-9]{12}")) json(ex, 400, "{\"error\":\"bad_code\"}");
                else json(ex, 404, "{\"error\":\"not_found\"}");
            } else if (method.equals("GET") && path.equals("/ads/desktop.json")) {
                Path file = DIR.resolve("ads/desktop.json");
                if (Files.isRegularFile(file)) send(ex, 200, "application/json", Files.readString(file));
                else json(ex, 404, "{}");
            } else if (method.equals("GET") && path.equals("/hub/latest.json")) {
                StringBuilder files = new StringBuilder();
                for (String pkg : PACKAGES) {
                    byte[] bytes = installer(pkg);
                    files.append(files.length() == 0 ? "" : ",").append("\"").append(pkg).append("\":{\"url\":\"https://")
                        .append(host(ex)).append("/hub/files/").append(pkg).append("\",\"sha256\":\"")
                        .append(HexFormat.of().formatHex(sha256(bytes))).append("\",\"size\":").append(bytes.length)
                        .append(",\"name\":\"perfect-hub-").append(release).append("-").append(pkg).append("\"}");
                }
                json(ex, 200, "{\"version\":\"" + release + "\",\"files\":{" + files + "}}");
            } else if (method.equals("GET") && path.startsWith("/hub/files/") && List.of(PACKAGES).contains(p[3])) {
                send(ex, 200, "application/octet-stream", new String(installer(p[3]), StandardCharsets.UTF_8));
            } else if (method.equals("POST") && path.equals("/mp/collect")) {
                // GA4's Measurement Protocol answers with a 2xx even when the request is
                // malformed, whereas this stub answers 400 when measurement_id or api_secret is
                // missing from the query.
                if (param(query, "measurement_id") == null || param(query, "api_secret") == null) {
                    json(ex, 400, "{}");
                    return;
                }
                // The real GA4 collect endpoint offers no way to read hits back, whereas this stub
                // keeps every payload so that GET /mp/collect can return them.
                synchronized (received) { received.add(body); }
                System.out.println("analytics: " + body);
                ex.sendResponseHeaders(204, -1);
            } else if (method.equals("GET") && path.equals("/mp/collect")) {
                // What the sink has received so far, as one JSON array.
                synchronized (received) { json(ex, 200, "[" + String.join(",", received) + "]"); }
            } else {
                json(ex, 404, "{\"error\":\"not_found\"}");
            }
        }
    }

    /** The installer a release serves: a small text file, so its size and sha256 are real. */
    static byte[] installer(String pkg) {
        return ("Stand-in installer of release " + release + " for " + pkg + "\n").getBytes(StandardCharsets.UTF_8);
    }

    static byte[] sha256(byte[] bytes) {
        try { return MessageDigest.getInstance("SHA-256").digest(bytes); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String token(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return out.toString();
    }

    /** A string field of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json", body);
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
