package server;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The notes area: each user's notes, as the app sends them. get_notes.php answers the user's notes
 * as a JSON array of {sid, vid, changed, title, body}; save_note.php (fields NID, TITLE, BODY)
 * adds a note when NID is "0" and otherwise writes over the user's note with that sid, counting
 * its revision (vid) up. changed is the time of the last save in seconds. An empty answer means
 * the note was kept.
 */
class Notes {
    private final ReplacementServer server;
    private final Gson gson = new Gson();
    /** uid to that user's notes. */
    private final Map<String, List<Map<String, String>>> notes = new HashMap<>();
    private int nextSid = 1;

    Notes(ReplacementServer server) {
        this.server = server;
        server.add("get_notes.php", this::getNotes);
        server.add("save_note.php", this::saveNote);
    }

    private String getNotes(ReplacementServer.Request r) {
        Map<String, String> user = server.accounts.user(r);
        if (user == null) return Accounts.INVALID_USER;
        return gson.toJson(notes.getOrDefault(user.get("uid"), new ArrayList<>()));
    }

    private String saveNote(ReplacementServer.Request r) {
        Map<String, String> user = server.accounts.user(r);
        if (user == null) return Accounts.INVALID_USER;
        if (r.field("TITLE").isEmpty()) return "Please enter the title";
        List<Map<String, String>> mine = notes.computeIfAbsent(user.get("uid"), uid -> new ArrayList<>());
        Map<String, String> note = null;
        if (r.field("NID").equals("0")) {
            note = new LinkedHashMap<>();
            note.put("sid", String.valueOf(nextSid++));
            note.put("vid", "0");
            mine.add(note);
        } else {
            for (Map<String, String> n : mine) if (n.get("sid").equals(r.field("NID"))) note = n;
            if (note == null) return "No such note.";
        }
        note.put("vid", String.valueOf(Integer.parseInt(note.get("vid")) + 1));
        note.put("changed", String.valueOf(System.currentTimeMillis() / 1000));
        note.put("title", r.field("TITLE"));
        note.put("body", r.fields.getOrDefault("BODY", ""));
        return "";
    }
}
