package server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The e-books area: the catalogue kept in data/library/catalogue.json (books, each book's
 * components, expert videos and audio components, and the code zips), the book files (.acsm
 * fulfilment tokens built from it) and zips served by GET, and the queries and feedback the users
 * send. The covers, pictures, PDFs and media it names are among Content's files. "{server}" in the
 * data stands for this server's address.
 */
public class Library {
    static final String CATALOGUE = "stubs/server/data/library/catalogue.json";
    private final ReplacementServer server;
    private final Gson gson = new Gson();
    /** Books: nid, title, cover and book (paths on this server). */
    public static List<Map<String, String>> books;
    private Map<String, List<Map<String, String>>> components, eepVideos, audioComponents;
    /** Queries sent with Ask to Learn: book_id, user_id, query, and file name and bytes when a file came. */
    public static final List<Map<String, Object>> queries = new ArrayList<>();
    /** Feedback sent: book_id, user_id and the answers by question id. */
    public static final List<Map<String, Object>> feedback = new ArrayList<>();

    private static class Catalogue {
        List<Map<String, String>> books;
        Map<String, List<Map<String, String>>> components, eep_videos, audio_components;
        Map<String, Map<String, String>> code;
    }

    Library(ReplacementServer server) throws IOException {
        this.server = server;
        String json = new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8).replace("{server}", ReplacementServer.BASE);
        Catalogue catalogue = gson.fromJson(json, Catalogue.class);
        books = catalogue.books;
        components = catalogue.components;
        eepVideos = catalogue.eep_videos;
        audioComponents = catalogue.audio_components;
        for (Map<String, String> book : books) {
            if (!book.get("book").isEmpty()) server.files.put(book.get("book"), acsm(book));
            Push.publish("eBook(s)", book.get("title"));
        }
        for (Map.Entry<String, Map<String, String>> zip : catalogue.code.entrySet()) server.files.put(zip.getKey(), zip(zip.getValue()));
        server.add("get_ebooks.php", this::ebooks);
        server.add("book_details.php", this::bookDetails);
        server.add("get_eep_videos.php", r -> items(r, eepVideos));
        server.add("get_audio_components.php", r -> items(r, audioComponents));
        server.add("submit_ask_to_learn.php", this::askToLearn);
        server.add("submit_feedback.php", this::feedback);
    }

    /** The adobe fulfilment token that a reader app redeems for the book. */
    private byte[] acsm(Map<String, String> book) {
        return ("<?xml version=\"1.0\"?>\n<fulfillmentToken fulfillmentType=\"loan\" xmlns=\"http://ns.adobe.com/adept\">\n"
                + "  <operatorURL>" + ReplacementServer.BASE + "fulfillment</operatorURL>\n  <transaction>book-" + book.get("nid") + "</transaction>\n"
                + "  <resourceItemInfo><resource>urn:onlinevarsity:book:" + book.get("nid") + "</resource>\n"
                + "    <metadata><dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" + book.get("title") + "</dc:title></metadata>\n"
                + "  </resourceItemInfo>\n</fulfillmentToken>\n").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** A JSON array of {title, bookurl, imagepath, nid}; the URLs in the server's "?q=" form. */
    private String ebooks(ReplacementServer.Request r) {
        if (server.accounts.user(r) == null) return Accounts.INVALID_USER;
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> book : books) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("title", book.get("title"));
            item.put("bookurl", book.get("book").isEmpty() ? "" : ReplacementServer.BASE + "?q=" + book.get("book"));
            item.put("imagepath", ReplacementServer.BASE + "?q=" + book.get("cover"));
            item.put("nid", book.get("nid"));
            out.add(item);
        }
        return gson.toJson(out);
    }

    /** {code, message, data: [{title, details}]} for book_id. */
    private String bookDetails(ReplacementServer.Request r) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (server.accounts.user(r) == null) {
            out.put("code", 401);
            out.put("message", Accounts.INVALID_USER);
        } else if (books.stream().noneMatch(book -> book.get("nid").equals(r.field("book_id")))) {
            out.put("code", 404);
            out.put("message", "No such book.");
        } else {
            out.put("code", 200);
            out.put("message", "Book details");
            out.put("data", components.getOrDefault(r.field("book_id"), new ArrayList<>()));
        }
        return gson.toJson(out);
    }

    /** The book's expert videos or audio components: a JSON array of {video_title, video_image, video_url}. */
    private String items(ReplacementServer.Request r, Map<String, List<Map<String, String>>> lists) {
        if (server.accounts.user(r) == null) return Accounts.INVALID_USER;
        return gson.toJson(lists.getOrDefault(r.field("book_id"), new ArrayList<>()));
    }

    /** Multipart: data (the query as {id, question, answer}), book_id, user_id, and upload_file if any. */
    private String askToLearn(ReplacementServer.Request r) {
        if (server.accounts.user(r) == null) return answer("401", Accounts.INVALID_USER);
        Map<String, String> data = gson.fromJson(r.field("data"), new TypeToken<Map<String, String>>() {}.getType());
        String query = data == null || data.get("answer") == null ? "" : data.get("answer").trim();
        if (query.isEmpty()) return answer("400", "Please enter your query.");
        Map<String, Object> kept = new LinkedHashMap<>();
        kept.put("book_id", r.field("book_id"));
        kept.put("user_id", r.field("user_id"));
        kept.put("query", query);
        Object[] file = r.uploads.get("upload_file");
        if (file != null) {
            kept.put("file", file[0]);
            kept.put("bytes", file[1]);
        }
        queries.add(kept);
        return answer("200", "Your query has been sent to the faculty.");
    }

    /** Form: book_id, user_id and data, the JSON array of {id, question, answer}. */
    private String feedback(ReplacementServer.Request r) {
        if (server.accounts.user(r) == null) return answer(401, Accounts.INVALID_USER);
        List<Map<String, String>> data = gson.fromJson(r.field("data"), new TypeToken<List<Map<String, String>>>() {}.getType());
        Map<String, String> answers = new LinkedHashMap<>();
        if (data != null) {
            for (Map<String, String> question : data) {
                String answer = question.get("answer") == null ? "" : question.get("answer").trim();
                if (!answer.isEmpty()) answers.put(question.get("id"), answer);
            }
        }
        if (answers.isEmpty()) return answer(400, "Please answer at least one question.");
        Map<String, Object> kept = new LinkedHashMap<>();
        kept.put("book_id", r.field("book_id"));
        kept.put("user_id", r.field("user_id"));
        kept.put("answers", answers);
        feedback.add(kept);
        return answer(200, "Thank you for your feedback.");
    }

    private String answer(Object code, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", code);
        out.put("message", message);
        return gson.toJson(out);
    }
}
