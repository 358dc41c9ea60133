/*
 * Starts the stand-ins for the three servers that the app talks to and that can't be had here:
 * its own REST backend (RestBackend), Auth0 (Auth0StandIn) and Firebase Cloud Messaging
 * (FcmStandIn). All three run in this process on one port of this machine, the one that the
 * app's configuration strings name (res/values/strings.xml), and share the data loaded from
 * stand-in-data.json.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServers {

    public static final int PORT = 8765;

    private static HttpServer server;
    private static RestBackend rest;
    private static Auth0StandIn auth0;
    private static FcmStandIn fcm;
    /** "METHOD /path" prefixes that are answered with an error status, and how often each was. */
    private static final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private static final Map<String, Integer> failed = new ConcurrentHashMap<>();

    private StandInServers() {
    }

    /** Starts the servers once, or else puts their data back as the data file holds it. */
    public static synchronized void start() throws IOException {
        JsonObject data = load();
        failures.clear();
        failed.clear();
        if (server == null) {
            rest = new RestBackend(data);
            auth0 = new Auth0StandIn(data);
            fcm = new FcmStandIn();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/api/v1/", failing(rest));
            server.createContext("/s3/", failing(rest));
            server.createContext("/oauth/token", failing(auth0));
            server.createContext("/userinfo", failing(auth0));
            server.createContext("/api/v2/users", failing(auth0));
            server.createContext("/dbconnections/change_password", failing(auth0));
            server.createContext("/fcm/send", failing(fcm));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        } else {
            rest.reset(data);
            auth0.reset(data);
            fcm.reset();
        }
    }

    /**
     * Until the next start(), answers each request whose method and path begin with this, such
     * as "PATCH /api/v1/test-sessions/", with this status and an error object.
     */
    public static void fail(String methodAndPath, int status) {
        failures.put(methodAndPath, status);
    }

    /** How many requests were answered with the error set by fail(methodAndPath, …). */
    public static int failed(String methodAndPath) {
        return failed.getOrDefault(methodAndPath, 0);
    }

    private static HttpHandler failing(HttpHandler handler) {
        return exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            for (Map.Entry<String, Integer> failure : failures.entrySet()) {
                if (request.startsWith(failure.getKey())) {
                    failed.merge(failure.getKey(), 1, Integer::sum);
                    send(exchange, failure.getValue(), error("failing", request));
                    return;
                }
            }
            handler.handle(exchange);
        };
    }

    public static RestBackend rest() {
        return rest;
    }

    public static Auth0StandIn auth0() {
        return auth0;
    }

    public static FcmStandIn fcm() {
        return fcm;
    }

    private static JsonObject load() throws IOException {
        try (InputStreamReader in = new InputStreamReader(
                StandInServers.class.getResourceAsStream("/stand-in-data.json"), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** The token of a "Bearer …" value of this request header, or "" when there is none. */
    static String bearer(HttpExchange exchange, String header) {
        String value = exchange.getRequestHeaders().getFirst(header);
        return value != null && value.startsWith("Bearer ") ? value.substring("Bearer ".length()) : "";
    }

    static JsonObject readBody(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return body.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
    }

    static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The error object that the servers answer with, {"error": …, "error_description": …}. */
    static JsonObject error(String error, String description) {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        json.addProperty("error_description", description);
        return json;
    }
}
