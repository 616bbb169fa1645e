// Stand-in for the PostHog server (it can't be had here): a small loopback HTTP server. /decide
// answers with the feature flags of a JSON file that the user gives; /batch prints each event it
// receives (without the library's own "$" properties) and keeps it for whoever started the server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class PostHogServer {
    private final HttpServer server;
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();

    public PostHogServer(int port, String flagsFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every /decide request gets the flags file as it stands, re-read each time, whatever user
        // the request names, unlike PostHog, which works out each flag for the given user.
        server.createContext("/decide", exchange -> {
            String flags = new String(Files.readAllBytes(Paths.get(flagsFile)), StandardCharsets.UTF_8);
            answer(exchange, "{\"featureFlags\":" + flags + "}");
        });
        server.createContext("/batch", exchange -> {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            try {
                JSONArray batch = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONArray("batch");
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject event = batch.getJSONObject(i);
                    JSONObject given = event.has("$set") ? event.getJSONObject("$set") : event.getJSONObject("properties");
                    JSONObject shown = new JSONObject();
                    for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!key.startsWith("$")) { // the library's own context
                            shown.put(key, given.get(key));
                        }
                    }
                    System.out.println("[PostHog] " + event.optString("event") + " " + event.optString("distinct_id") + " " + shown);
                    events.add(event);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            answer(exchange, "{}");
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public List<JSONObject> getEvents() {
        return events;
    }

    public void stop() {
        server.stop(0);
    }
}
