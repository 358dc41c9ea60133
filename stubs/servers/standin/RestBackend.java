/*
 * Stand-in for the app's own REST backend (R.string.com_api_domain, paths /api/v1/...): a small
 * working replacement written from the app's calls. It keeps sites, instructors, students, boxes,
 * cables, test sessions and box scenarios in memory, and answers with exactly the status codes
 * that the app waits for; a student's access token, resolved through Auth0StandIn, gets only that
 * student's test sessions. It also serves the folder of the S3 stand-in (AmazonS3Client.FOLDER)
 * under /s3/{bucket}/{key}, the address R.string.com_amazon_base_images points at.
 */
package standin;

import com.amazonaws.services.s3.AmazonS3Client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RestBackend implements HttpHandler {

    private static final List<String> TIMESTAMPS = Arrays.asList("starts_at", "started_at", "ended_at", "created_at");

    private JsonObject data;

    RestBackend(JsonObject data) {
        reset(data);
    }

    synchronized void reset(JsonObject data) {
        this.data = data;
    }

    /** A copy of one of the lists: sites, instructors, students, boxes, cables, test_sessions, box_scenarios. */
    public synchronized List<JsonObject> list(String name) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement item : data.getAsJsonArray(name)) {
            items.add(item.getAsJsonObject().deepCopy());
        }
        return items;
    }

    /** Adds an item to one of the lists, as if it had been stored through the API. */
    public synchronized void add(String name, JsonObject item) {
        data.getAsJsonArray(name).add(normalise(item));
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/s3/")) {
            File file = new File(AmazonS3Client.FOLDER, path.substring("/s3/".length()));
            if (file.isFile()) {
                // Every object comes back here as application/octet-stream, whereas Amazon S3
                // answers with the content type that was stored with the object.
                StandInServers.send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
            } else {
                StandInServers.send(exchange, 404, StandInServers.error("not_found", path));
            }
            return;
        }
        List<String> parts = new ArrayList<>();
        for (String part : path.substring("/api/v1/".length()).split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        String query = exchange.getRequestURI().getQuery();
        String siteId = query != null && query.startsWith("site_id=") ? query.substring("site_id=".length()) : null;
        String route = exchange.getRequestMethod() + " " + (parts.isEmpty() ? "" : parts.get(0)) + "/" + parts.size();
        JsonElement answer = null;
        int status = 200;
        switch (route) {
            case "GET sites/1":
                answer = data.getAsJsonArray("sites");
                break;
            case "GET test-sessions/1":
                answer = sessionsFor(StandInServers.bearer(exchange, "Authentication"));
                break;
            case "GET instructors/1":
            case "GET students/1":
            case "GET boxes/1":
            case "GET cables/1":
                answer = where(parts.get(0), "site_id", siteId);
                break;
            case "GET sites/2":
            case "GET boxes/2":
            case "GET test-sessions/2":
                answer = find(parts.get(0).replace('-', '_'), parts.get(1));
                break;
            case "GET students/2":
                answer = account(parts.get(1));
                break;
            case "GET test-sessions/3":
                answer = scenariosOf(parts.get(1));
                break;
            case "POST test-sessions/1":
                answer = createSession(StandInServers.readBody(exchange));
                status = 201;
                break;
            case "POST test-sessions/3":
                answer = createScenario(parts.get(1), StandInServers.readBody(exchange));
                status = 201;
                break;
            case "PATCH test-sessions/2":
                answer = update(find("test_sessions", parts.get(1)), StandInServers.readBody(exchange));
                break;
            case "PATCH test-sessions/4":
                answer = update(find("box_scenarios", parts.get(3)), StandInServers.readBody(exchange));
                break;
            case "PATCH instructors/2":
            case "PATCH students/2":
                answer = storeFirebaseToken(parts.get(0), parts.get(1), StandInServers.readBody(exchange));
                status = 201;
                break;
            default:
                break;
        }
        if (answer == null) {
            StandInServers.send(exchange, 404, StandInServers.error("not_found", exchange.getRequestMethod() + " " + path));
        } else {
            StandInServers.send(exchange, status, answer);
        }
    }

    private JsonArray where(String list, String field, String value) {
        JsonArray items = new JsonArray();
        for (JsonElement item : data.getAsJsonArray(list)) {
            if (item.getAsJsonObject().get(field).getAsString().equals(value)) {
                items.add(item);
            }
        }
        return items;
    }

    /** A student's access token gets that student's sessions; any other caller gets them all. */
    private JsonArray sessionsFor(String token) {
        JsonObject user = StandInServers.auth0().userOf(token);
        JsonObject metadata = user == null ? null : user.getAsJsonObject("app_metadata");
        if (metadata == null || !metadata.has("student") || !metadata.get("student").getAsString().equals("true")) {
            return data.getAsJsonArray("test_sessions");
        }
        return where("test_sessions", "student_id", metadata.get("uuid").getAsString());
    }

    private JsonObject find(String list, String id) {
        for (JsonElement item : data.getAsJsonArray(list)) {
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** A student or an instructor. */
    private JsonObject account(String id) {
        JsonObject account = find("students", id);
        return account != null ? account : find("instructors", id);
    }

    private String name(JsonObject item) {
        return item == null ? null : item.get(item.has("label") ? "label" : "name").getAsString();
    }

    private JsonArray scenariosOf(String sessionId) {
        if (find("test_sessions", sessionId) == null) {
            return null;
        }
        return where("box_scenarios", "test_session_id", sessionId);
    }

    private JsonObject createSession(JsonObject body) {
        JsonObject session = normalise(body);
        session.addProperty("id", UUID.randomUUID().toString());
        session.add("ended_at", JsonNull.INSTANCE);
        session.add("score", JsonNull.INSTANCE);
        session.addProperty("number_of_scenarios", 0);
        JsonObject resources = new JsonObject();
        resources.addProperty("site_name", name(find("sites", body.get("site_id").getAsString())));
        resources.addProperty("instructor_name", name(account(body.get("instructor_id").getAsString())));
        resources.addProperty("student_name", name(account(body.get("student_id").getAsString())));
        session.add("resources", resources);
        data.getAsJsonArray("test_sessions").add(session);
        return session;
    }

    /**
     * Stores a box scenario of a session. The app sends its tracks as a string holding a JSON
     * array; they are kept, and given back, as the array itself. The box now points at this
     * scenario.
     */
    private JsonObject createScenario(String sessionId, JsonObject body) {
        JsonObject session = find("test_sessions", sessionId);
        JsonObject box = find("boxes", body.get("box_id").getAsString());
        JsonObject cable = find("cables", body.get("cable_id").getAsString());
        if (session == null || box == null || cable == null) {
            return null;
        }
        JsonObject scenario = normalise(body);
        JsonArray tracks = new JsonParser().parse(body.get("tracks").getAsString()).getAsJsonArray();
        int faults = 0;
        for (JsonElement track : tracks) {
            faults += track.getAsJsonObject().get("action").getAsInt() != 0 ? 1 : 0;
        }
        scenario.addProperty("id", UUID.randomUUID().toString());
        scenario.addProperty("test_session_id", sessionId);
        scenario.add("box_template_id", box.get("box_template_id"));
        scenario.add("box_label", box.get("label"));
        scenario.add("cable_label", cable.get("label"));
        scenario.addProperty("number_of_fault_tracks", faults);
        scenario.add("tracks", tracks);
        scenario.addProperty("created_at", System.currentTimeMillis() / 1000);
        if (!scenario.has("ended_at")) {
            scenario.add("ended_at", JsonNull.INSTANCE);
        }
        data.getAsJsonArray("box_scenarios").add(scenario);
        box.add("box_scenario_id", scenario.get("id"));
        session.addProperty("number_of_scenarios", scenariosOf(sessionId).size());
        return scenario;
    }

    private JsonObject update(JsonObject item, JsonObject body) {
        if (item != null) {
            for (Map.Entry<String, JsonElement> field : normalise(body).entrySet()) {
                item.add(field.getKey(), field.getValue());
            }
        }
        return item;
    }

    /** Any id is accepted; a known account of this list keeps the token, a null one included. */
    private JsonObject storeFirebaseToken(String list, String id, JsonObject body) {
        JsonElement token = body.get("firebase_token");
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        answer.add("firebase_token", token == null ? JsonNull.INSTANCE : token);
        JsonObject account = find(list, id);
        if (account != null) {
            account.add("firebase_token", answer.get("firebase_token"));
        }
        return answer;
    }

    /** A copy whose timestamps are numbers of seconds or milliseconds, or null when unset. */
    private static JsonObject normalise(JsonObject body) {
        JsonObject copy = body.deepCopy();
        for (String key : TIMESTAMPS) {
            JsonElement value = copy.get(key);
            if (value != null && value.isJsonPrimitive()) {
                String text = value.getAsString();
                copy.add(key, text.matches("\\d+") ? new JsonPrimitive(Long.parseLong(text)) : JsonNull.INSTANCE);
            }
        }
        return copy;
    }
}
