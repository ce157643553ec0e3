package server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The events area: get_events.php answers the signed-in user's request with every event as a JSON
 * array of {from, to, title, cat}; from and to are "yyyy-MM-dd HH:mm:ss" and cat is the brand
 * code (1 Ace, 2 Arena, 3 Aviation, 4 Ahna, 5 Maac). The events are the JSON arrays kept in
 * stubs/server/data/events/, each published to the push area as it is added.
 */
public class Events {
    private final ReplacementServer server;
    /** The events the server answers with. */
    public static List<Map<String, String>> events;
    private final Gson gson = new Gson();

    Events(ReplacementServer server) throws IOException {
        this.server = server;
        events = new ArrayList<>();
        try (Stream<Path> files = Files.list(Paths.get("stubs/server/data/events"))) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                List<Map<String, String>> kept = gson.fromJson(Files.readString(file),
                        new TypeToken<List<Map<String, String>>>() {}.getType());
                for (Map<String, String> event : kept) {
                    events.add(event);
                    Push.publish("Event(s)", event.get("title"));
                }
            }
        }
        server.add("get_events.php", this::getEvents);
    }

    private String getEvents(ReplacementServer.Request r) {
        if (server.accounts.user(r) == null) return Accounts.INVALID_USER;
        return gson.toJson(events);
    }
}
