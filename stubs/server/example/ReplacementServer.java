/*
 * Replacement for the servers that the app reaches and that can't be had here: the location RPC
 * (rider-location.example), the rear camera feed (feed.example) and the update download
 * (rider-updates.example). One HTTPS server on this machine's port 443; the build makes its key and
 * the test JVM's trust store, and the hosts file beside this one points those names here.
 */
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ReplacementServer implements AutoCloseable {
    public static final Path CAMERAS = Path.of("stubs/server/rear-enforcement-cameras.csv");
    /** The newest report with coordinates, by token. */
    public final Map<String, JSONObject> locations = new ConcurrentHashMap<>();
    /** Tokens for which stop_rider_location_token arrived. */
    public final Set<String> stopped = ConcurrentHashMap.newKeySet();
    /** While set, the camera feed answers 503. */
    public volatile boolean feedDown;
    private final Set<String> active = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;

    public ReplacementServer() throws Exception {
        char[] password = System.getProperty("rider.server.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("rider.server.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        // In a JVM where Conscrypt comes first this is Conscrypt's, which its clients need.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/rest/v1/rpc/", this::rpc);
        server.createContext("/storage/v1/object/public/rider-rear-camera-data/rear-enforcement-cameras.csv",
            exchange -> send(exchange, feedDown ? 503 : 200, feedDown ? new byte[0] : Files.readAllBytes(CAMERAS)));
        server.createContext("/downloads/delivery-pay-plus-rider.apk",
            exchange -> send(exchange, 200, Files.readAllBytes(Path.of(System.getProperty("rider.update.apk")))));
        server.start();
    }

    /** Ends a token's sharing, as stop_rider_location_token or another device does. */
    public void stop(String token) {
        active.remove(token);
        stopped.add(token);
    }

    private void rpc(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("apikey");
        if (!"POST".equals(exchange.getRequestMethod()) || key == null || key.isEmpty()) {
            json(exchange, 401, "{\"message\":\"apikey required\"}");
            return;
        }
        JSONObject body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception malformed) {
            json(exchange, 400, "{\"message\":\"invalid json\"}");
            return;
        }
        String token = body.optString("p_token");
        String function = exchange.getRequestURI().getPath().substring("/rest/v1/rpc/".length());
        boolean accepted = false;
        if ("stop_rider_location_token".equals(function)) {
            stop(token);
        } else if (!"report_rider_location".equals(function)) {
            json(exchange, 404, "{\"message\":\"no such function\"}");
            return;
        } else if (!stopped.contains(token)) {
            active.add(token);
            accepted = body.has("p_lat") && body.has("p_lng");
            if (accepted) locations.put(token, body);
        }
        json(exchange, 200, "{\"active\":" + active.contains(token) + ",\"accepted\":" + accepted + "}");
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override public void close() {
        server.stop(0);
    }
}
