package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The content areas: get_videos.php, get_blogs.php and get_articles.php. Their content is data kept
 * in stubs/server/data/content/: a JSON file an area (the items and their categories) and, under
 * files/, the media, web-player page and PDFs that the server hands out by GET at the same relative
 * paths. "{server}" in the data stands for this server's address. Each answer is
 * "[items]~[categories]", for the signed-in user only; a blog's comments go out as comments_json,
 * a string holding their JSON array.
 */
public class Content {
    static final Path DATA = Paths.get("stubs/server/data/content");
    /** Each area's data as the server answers it: its items and their categories. */
    public static JsonObject videos, blogs, articles;
    private final ReplacementServer server;

    Content(ReplacementServer server) throws IOException {
        this.server = server;
        Path files = DATA.resolve("files");
        List<Path> served;
        try (Stream<Path> walk = Files.walk(files)) {
            served = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : served) {
            server.files.put(files.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
        }
        videos = load("videos.json");
        blogs = load("blogs.json");
        articles = load("articles.json");
        for (JsonElement video : videos.getAsJsonArray("videos")) {
            Push.publish("Video(s)", video.getAsJsonObject().get("title").getAsString());
        }
        for (JsonElement blog : blogs.getAsJsonArray("blogs")) {
            JsonObject item = blog.getAsJsonObject();
            item.addProperty("comments_json", item.remove("comments").toString());
        }
        server.add("get_videos.php", r -> answer(r, withPairs(videos.getAsJsonArray("videos")), videos.get("categories")));
        server.add("get_blogs.php", r -> answer(r, blogs.get("blogs"), blogs.get("categories")));
        server.add("get_articles.php", r -> answer(r, articles.get("articles"), articles.get("categories")));
    }

    private static JsonObject load(String name) throws IOException {
        String text = new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{server}", ReplacementServer.BASE)).getAsJsonObject();
    }

    /** A protected video ("vdo", its id in the video service) goes out with a fresh otp/playbackinfo pair. */
    private static JsonArray withPairs(JsonArray videos) {
        JsonArray out = videos.deepCopy();
        for (JsonElement video : out) {
            JsonObject item = video.getAsJsonObject();
            if (!item.has("vdo")) continue;
            String[] pair = VideoService.issue(item.remove("vdo").getAsString());
            item.addProperty("otp", pair[0]);
            item.addProperty("playbackinfo", pair[1]);
        }
        return out;
    }

    private String answer(ReplacementServer.Request r, JsonElement items, JsonElement categories) {
        if (server.accounts.user(r) == null) return Accounts.INVALID_USER;
        return items + "~" + categories;
    }
}
