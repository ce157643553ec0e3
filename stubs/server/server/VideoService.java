package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the protected-video service of the player library (com.ralronia.aegis). It holds
 * the videos in stubs/server/data/videos/&lt;videoId&gt;/: HLS with AES-128 ("hlse"), WebVTT captions, a
 * poster, and meta.json, the meta the player reads, whose "{media}" stands for the video's media
 * address. The media were made once with Debian's ffmpeg, for example:
 * <pre>
 * ffmpeg -f lavfi -i smptebars=size=320x180:rate=5:duration=12 -c:v libx264 -profile:v baseline
 *   -crf 30 -g 10 -f hls -hls_time 4 -hls_playlist_type vod -hls_key_info_file keyinfo ...
 * </pre>
 * <ul>
 * <li>{@link #issue} hands out an otp and playbackInfo for a video (the playbackInfo in the
 * library's encoding: URL-safe base64 of {"videoId": ".."}).</li>
 * <li>GET /vdo/meta/&lt;encoded playbackInfo&gt;?otp=.. answers the meta for a valid pair, 403 for an
 * unknown otp or one issued for another video, 400 for a playbackInfo that does not read.</li>
 * <li>GET /vdo/media/&lt;otp&gt;/&lt;file&gt; serves the video's files while its otp is valid.</li>
 * </ul>
 */
public final class VideoService implements HttpHandler {
    private static final Path VIDEOS = Paths.get("stubs", "server", "data", "videos");
    private static final Pattern VIDEO_ID = Pattern.compile("\"videoId\"\\s*:\\s*\"([^\"]+)\"");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Valid otps: otp to video id. */
    private static final Map<String, String> OTPS = new ConcurrentHashMap<>();

    /**
     * A new {otp, playbackInfo} pair for the video, or null for a video the service does not hold.
     */
    public static String[] issue(String videoId) {
        if (!videoId.matches("[\\w-]+") || !Files.isDirectory(VIDEOS.resolve(videoId))) return null;
        String otp = new BigInteger(100, RANDOM).toString(36);
        OTPS.put(otp, videoId);
        String info = "{\"videoId\":\"" + videoId + "\"}";
        return new String[]{otp, Base64.getUrlEncoder().withoutPadding().encodeToString(info.getBytes(StandardCharsets.UTF_8))};
    }

    /**
     * Withdraws an otp: from now on the service refuses it.
     */
    public static void revoke(String otp) {
        OTPS.remove(otp);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String otp = query != null && query.startsWith("otp=") ? query.substring(4) : null;
        int status;
        byte[] body;
        String type = "application/json";
        if (path.startsWith("/vdo/meta/")) {
            String videoId = videoIdOf(path.substring("/vdo/meta/".length()));
            if (videoId == null) {
                status = 400;
                body = error("playbackInfo does not read");
            } else if (otp == null || !videoId.equals(OTPS.get(otp))) {
                status = 403;
                body = error("wrong or unknown otp");
            } else {
                status = 200;
                String media = ReplacementServer.BASE + "vdo/media/" + otp;
                body = new String(Files.readAllBytes(VIDEOS.resolve(videoId).resolve("meta.json")), StandardCharsets.UTF_8)
                        .replace("{media}", media).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            String[] parts = path.split("/");
            String videoId = parts.length == 5 && parts[2].equals("media") ? OTPS.get(parts[3]) : null;
            Path file = videoId != null && parts[4].matches("[\\w-]+\\.\\w+") ? VIDEOS.resolve(videoId).resolve(parts[4]) : null;
            if (videoId == null) {
                status = 403;
                body = error("wrong or unknown otp");
            } else if (file == null || !Files.isRegularFile(file)) {
                status = 404;
                body = error("no such file");
            } else {
                status = 200;
                body = Files.readAllBytes(file);
                type = contentType(parts[4]);
            }
        }
        ReplacementServer.log("GET " + path + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The video a meta request's encoded playbackInfo names, or null.
     */
    private static String videoIdOf(String encodedInfo) {
        try {
            Matcher matcher = VIDEO_ID.matcher(new String(Base64.getUrlDecoder().decode(encodedInfo), StandardCharsets.UTF_8));
            return matcher.find() ? matcher.group(1) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] error(String message) {
        return ("{\"error\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static String contentType(String file) {
        if (file.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (file.endsWith(".ts")) return "video/mp2t";
        if (file.endsWith(".vtt")) return "text/vtt";
        if (file.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }
}
