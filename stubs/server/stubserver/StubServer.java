/*
 * Stand-in for the two servers the app talks to, which can't be had here: the tracker server
 * (https://tracker.example/matrack/api/v1.0/) and the traffic-source server
 * (https://api.traffic-service.example/api/v1.0/source). One TLS server with an EC certificate for
 * both names listens on 127.0.0.1:443; surefire's argLine points the names at this machine and
 * trusts the certificate. Tests and the start command start it, never the app.
 *
 * Tracker: GET startup issues a token per start-up and keeps the device info; POST push_token and
 * POST events need "AUTH: Bearer <token>" and answer "rejected" for an unknown token or an event id
 * already received, else "ok". Traffic source: GET source answers the attribution registered for the
 * idfa, 404 for an unknown one.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static HttpsServer server;

    /** Device info of each start-up, by the token issued for it. */
    public static final Map<String, Map<String, String>> startups = new ConcurrentHashMap<>();
    /** Push token by tracker token. */
    public static final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** Accepted events in arrival order, each with the token it came with under "auth". */
    public static final List<JsonObject> events = new CopyOnWriteArrayList<>();
    /** Attribution answer by idfa, registered by a run; and the idfas asked for. */
    public static final Map<String, Map<String, String>> attributions = new ConcurrentHashMap<>();
    public static final List<String> sourceRequests = new CopyOnWriteArrayList<>();

    private StubServer() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        // The JDK's own TLS serves. Its EC tables are set up once per JVM, and fail when Conscrypt
        // (which Robolectric installs first for the app's client) answers for them, so Conscrypt
        // steps aside while they are set up.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider(conscrypt.getName());
        SSLContext tls;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX", "SunJSSE");
            keys.init(keyStore, password);
            tls = SSLContext.getInstance("TLSv1.2", "SunJSSE");
            tls.init(keys.getKeyManagers(), null, null);
            tls.createSSLEngine();
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/matrack/api/v1.0/startup", StubServer::startup);
        server.createContext("/matrack/api/v1.0/push_token", StubServer::pushToken);
        server.createContext("/matrack/api/v1.0/events", StubServer::events);
        server.createContext("/api/v1.0/source", StubServer::source);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void clear() {
        startups.clear();
        pushTokens.clear();
        events.clear();
        attributions.clear();
        sourceRequests.clear();
    }

    private static void startup(HttpExchange exchange) throws IOException {
        String token = UUID.randomUUID().toString();
        startups.put(token, query(exchange));
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("status", "ok");
        send(exchange, 200, answer);
    }

    private static void pushToken(HttpExchange exchange) throws IOException {
        String token = bearer(exchange);
        JsonObject body = JsonParser.parseString(body(exchange)).getAsJsonObject();
        if (token == null) {
            send(exchange, 200, status("rejected"));
            return;
        }
        pushTokens.put(token, body.get("token").getAsString());
        send(exchange, 200, status("ok"));
    }

    private static void events(HttpExchange exchange) throws IOException {
        String token = bearer(exchange);
        JsonArray body = JsonParser.parseString(body(exchange)).getAsJsonArray();
        if (token == null) {
            send(exchange, 200, status("rejected"));
            return;
        }
        for (JsonElement element : body) {
            String id = element.getAsJsonObject().get("id").getAsString();
            if (events.stream().anyMatch(event -> event.get("id").getAsString().equals(id))) {
                send(exchange, 200, status("rejected"));
                return;
            }
        }
        for (JsonElement element : body) {
            JsonObject event = element.getAsJsonObject();
            event.addProperty("auth", token);
            events.add(event);
        }
        send(exchange, 200, status("ok"));
    }

    private static void source(HttpExchange exchange) throws IOException {
        String idfa = query(exchange).get("idfa");
        sourceRequests.add(String.valueOf(idfa));
        Map<String, String> attribution = idfa == null ? null : attributions.get(idfa);
        if (attribution == null) {
            send(exchange, 404, status("not found"));
        } else {
            send(exchange, 200, new Gson().toJsonTree(attribution));
        }
    }

    /** The token of "AUTH: Bearer <token>" when the server issued it, else null. */
    private static String bearer(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("AUTH");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String token = auth.substring("Bearer ".length());
        return startups.containsKey(token) ? token : null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new ConcurrentHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
        }
        return values;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject status(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    private static void send(HttpExchange exchange, int code, JsonElement answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
