/*
 * Stand-in for the SoundCloud API (api.soundcloud.com), which can't be had here: it answers the
 * app's track list request, GET /users/<user>/tracks, from the "soundcloud" part of
 * stubs/backend-data.json. It listens on this machine's port 80; stubs/hosts points the host name
 * at it.
 */
package backendstub;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Returns the user's track array from the given users object unchanged as JSON. An unknown user,
 * or any other path under /users/, gets a 404 with no body.
 */
class SoundCloudStub {

    static void start(final JSONObject users) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/users/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            JSONArray tracks = path.length == 4 && "tracks".equals(path[3]) ? users.optJSONArray(path[2]) : null;
            byte[] answer = tracks == null ? new byte[0] : tracks.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(tracks == null ? 404 : 200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }
}
