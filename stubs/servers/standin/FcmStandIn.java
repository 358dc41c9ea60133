/*
 * Stand-in for Firebase Cloud Messaging's send endpoint (R.string.FCM_SERVER): a plain stand-in
 * for the push service. A POST that carries "Authorization: key=…" is answered 200 and its
 * message ({"to": token, "data": {...}}) is kept, so that a run can hand each message, as the
 * push service would, to the receiving device's FirebaseMessaging.onMessageReceived.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FcmStandIn implements HttpHandler {

    private final List<JsonObject> messages = new ArrayList<>();

    synchronized void reset() {
        messages.clear();
    }

    /** The messages received so far, oldest first. */
    public synchronized List<JsonObject> messages() {
        return new ArrayList<>(messages);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("Authorization");
        if (!exchange.getRequestMethod().equals("POST") || key == null || !key.startsWith("key=") || key.length() == 4) {
            StandInServers.send(exchange, 401, StandInServers.error("unauthorized", "A server key is required."));
            return;
        }
        JsonObject message = StandInServers.readBody(exchange);
        messages.add(message);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", 1);
        answer.addProperty("failure", 0);
        StandInServers.send(exchange, 200, answer);
    }
}
