/*
 * Stand-in for Auth0, the app's sign-in service (R.string.com_auth0_domain): a plain stand-in
 * that keeps its users in memory, seeded from stand-in-data.json. It answers the calls that the
 * Auth0 SDK and the app make: POST /oauth/token (password-realm, refresh_token and
 * client_credentials grants), GET /userinfo, GET, PATCH and POST /api/v2/users and
 * POST /dbconnections/change_password. Tokens are random strings that it remembers.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Auth0StandIn implements HttpHandler {

    private final Map<String, JsonObject> users = new HashMap<>();
    /** Each token that was handed out, with the user it stands for. */
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Set<String> managementTokens = new HashSet<>();

    Auth0StandIn(JsonObject data) {
        reset(data);
    }

    synchronized void reset(JsonObject data) {
        users.clear();
        tokens.clear();
        managementTokens.clear();
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("user_id").getAsString(), user.getAsJsonObject());
        }
    }

    /** The user with this email, as Auth0 holds it, or null. */
    public synchronized JsonObject user(String email) {
        for (JsonObject user : users.values()) {
            if (user.get("email").getAsString().equalsIgnoreCase(email)) {
                return user.deepCopy();
            }
        }
        return null;
    }

    /** The user that a token handed out stands for, or null. */
    synchronized JsonObject userOf(String token) {
        return tokens.get(token);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String bearer = StandInServers.bearer(exchange, "Authorization");
        if (method.equals("POST") && path.equals("/oauth/token")) {
            token(exchange, StandInServers.readBody(exchange));
        } else if (method.equals("GET") && path.equals("/userinfo") && tokens.containsKey(bearer)) {
            JsonObject user = tokens.get(bearer);
            JsonObject info = new JsonObject();
            info.add("sub", user.get("user_id"));
            info.add("email", user.get("email"));
            info.add("name", user.get("name"));
            info.add("picture", user.get("picture"));
            StandInServers.send(exchange, 200, info);
        } else if (method.equals("POST") && path.equals("/dbconnections/change_password")) {
            JsonElement email = StandInServers.readBody(exchange).get("email");
            if (email != null && user(email.getAsString()) != null) {
                StandInServers.send(exchange, 200, new JsonPrimitive("We've just sent you an email to reset your password."));
            } else {
                StandInServers.send(exchange, 400, StandInServers.error("bad.email", "No user with this email."));
            }
        } else if (path.startsWith("/api/v2/users") && (tokens.containsKey(bearer) || managementTokens.contains(bearer))) {
            users(exchange, method, path.substring("/api/v2/users".length()).replaceFirst("^/", ""));
        } else {
            StandInServers.send(exchange, 401, StandInServers.error("unauthorized", "Invalid token."));
        }
    }

    private void token(HttpExchange exchange, JsonObject body) throws IOException {
        String grant = text(body, "grant_type");
        JsonObject user = null;
        if (grant.equals("http://auth0.com/oauth/grant-type/password-realm") || grant.equals("password")) {
            String username = text(body, "username");
            String password = text(body, "password");
            if (username.isEmpty() || password.isEmpty()) {
                StandInServers.send(exchange, 400, StandInServers.error("invalid_request",
                        "Missing required parameter: " + (username.isEmpty() ? "username" : "password")));
                return;
            }
            user = user(username);
            if (user == null || !user.get("password").getAsString().equals(password)) {
                StandInServers.send(exchange, 403, StandInServers.error("invalid_grant", "Wrong email or password."));
                return;
            }
            user = users.get(user.get("user_id").getAsString());
        } else if (grant.equals("refresh_token")) {
            user = tokens.get(text(body, "refresh_token"));
            if (user == null) {
                StandInServers.send(exchange, 403, StandInServers.error("invalid_grant", "Unknown or invalid refresh token."));
                return;
            }
        } else if (!grant.equals("client_credentials")) {
            StandInServers.send(exchange, 400, StandInServers.error("unsupported_grant_type", "Unsupported grant type: " + grant));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", newToken(user));
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", 86400);
        if (user != null) {
            answer.addProperty("id_token", newToken(user));
            // Each password grant gets a refresh_token here, while Auth0 hands one out only when
            // the offline_access scope is asked for.
            if (grant.contains("password")) {
                answer.addProperty("refresh_token", newToken(user));
            }
        }
        StandInServers.send(exchange, 200, answer);
    }

    /**
     * Tokens here are random UUIDs that stay valid until reset(), whatever expires_in says, while
     * Auth0 issues signed JWTs that expire.
     */
    private String newToken(JsonObject user) {
        String token = UUID.randomUUID().toString();
        if (user == null) {
            managementTokens.add(token);
        } else {
            tokens.put(token, user);
        }
        return token;
    }

    private void users(HttpExchange exchange, String method, String id) throws IOException {
        JsonObject user = users.get(id);
        if (method.equals("POST") && id.isEmpty()) {
            JsonObject body = StandInServers.readBody(exchange);
            if (user(text(body, "email")) != null) {
                StandInServers.send(exchange, 409, StandInServers.error("user_exists", "The user already exists."));
                return;
            }
            body.addProperty("user_id", "auth0|" + UUID.randomUUID().toString().replace("-", ""));
            users.put(body.get("user_id").getAsString(), body);
            StandInServers.send(exchange, 201, profile(body));
        } else if (user == null) {
            StandInServers.send(exchange, 404, StandInServers.error("inexistent_user", "The user does not exist."));
        } else if (method.equals("PATCH")) {
            JsonObject metadata = StandInServers.readBody(exchange).getAsJsonObject("user_metadata");
            if (metadata != null) {
                for (Map.Entry<String, JsonElement> field : metadata.entrySet()) {
                    user.getAsJsonObject("user_metadata").add(field.getKey(), field.getValue());
                }
            }
            StandInServers.send(exchange, 200, profile(user));
        } else {
            StandInServers.send(exchange, 200, profile(user));
        }
    }

    /** The user as the API shows it: everything but the password. */
    private static JsonObject profile(JsonObject user) {
        JsonObject profile = user.deepCopy();
        profile.remove("password");
        return profile;
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
