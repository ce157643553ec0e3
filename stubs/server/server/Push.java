package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The push area: push_message_ebooks.php, which MyService calls after boot and on the daily alarm
 * with the user's UID. The server keeps what has been published (the content areas call publish
 * as they add an item) and how much of it each user has been told; the answer lists what was
 * published since that user last asked, one line a kind, as "2 new eBook(s): A, B".
 */
class Push {
    private static final List<String[]> published = new ArrayList<>();
    /** uid to the number of published items that user has been told of. */
    private static final Map<String, Integer> told = new HashMap<>();

    Push(ReplacementServer server) {
        server.add("push_message_ebooks.php", this::pushMessageEbooks);
    }

    /** kind as the app's push messages name it: "eBook(s)", "Video(s)", "Event(s)". */
    static synchronized void publish(String kind, String title) {
        published.add(new String[]{kind, title});
    }

    /** UID in; what is new for that user out, or "Nothing new". */
    private String pushMessageEbooks(ReplacementServer.Request request) {
        String uid = request.field("UID");
        if (uid.isEmpty()) return "Error: UID is required";
        Map<String, List<String>> news = new LinkedHashMap<>();
        synchronized (Push.class) {
            for (String[] item : published.subList(told.getOrDefault(uid, 0), published.size())) {
                news.computeIfAbsent(item[0], kind -> new ArrayList<>()).add(item[1]);
            }
            told.put(uid, published.size());
        }
        List<String> lines = new ArrayList<>();
        news.forEach((kind, titles) -> lines.add(titles.size() + " new " + kind + ": " + String.join(", ", titles)));
        return lines.isEmpty() ? "Nothing new" : String.join("\n", lines);
    }
}
