package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the app's server, whose PHP endpoints cannot be had here: a small HTTP server on
 * this machine that keeps what it is told and answers each endpoint in the form the app's code
 * parses. It listens on the loopback address at the port in the system property server.port
 * (default 8089), where the app's url1 string points. Each area of the app has a class in this
 * package that adds its endpoints, started from the constructor below.
 */
public class ReplacementServer {
    public static final int PORT = Integer.getInteger("server.port", 8089);
    /** This server's address, as the app and the data files ("{server}") name it. */
    public static final String BASE = "http://localhost:" + PORT + "/";
    private static ReplacementServer running;

    /** One endpoint: the request's form fields and headers in, the response body out. */
    interface Endpoint {
        String answer(Request request) throws Exception;
    }

    static class Request {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        /** Multipart file parts: name to {file name, content}. */
        final Map<String, Object[]> uploads = new HashMap<>();

        String field(String name) {
            String value = fields.get(name);
            return value == null ? "" : value.trim();
        }
    }

    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final HttpServer http;
    /** Files the server hands out on GET, by path (photos, books, media). */
    public final Map<String, byte[]> files = new HashMap<>();
    /** How often each endpoint or file was asked for. */
    public final Map<String, Integer> calls = new HashMap<>();
    public Accounts accounts;
    /** Registered devices: [imei, regId] to uid. */
    public final Map<List<String>, Integer> devices = new HashMap<>();
    int nextUid = 100;

    /** Starts the server once for this process and returns it. */
    public static synchronized ReplacementServer start() throws IOException {
        if (running == null) running = new ReplacementServer();
        return running;
    }

    private ReplacementServer() throws IOException {
        add("register_device.php", this::registerDevice);
        accounts = new Accounts(this);
        new Push(this);
        new Events(this);
        new Notes(this);
        new Library(this);
        new Content(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/", this::handle);
        http.createContext("/vdo/", new VideoService());
        http.start();
        log("listening on port " + PORT);
    }

    void add(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    /** Stops the server, as when it cannot be reached. */
    public static synchronized void stop() {
        if (running != null) running.http.stop(0);
        running = null;
    }

    public static void main(String[] args) throws IOException {
        start();
    }

    static void log(String message) {
        System.out.println("[server] " + message);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        if (exchange.getRequestMethod().equals("GET")) {
            byte[] file;
            synchronized (this) {
                file = files.get(name);
                calls.merge(name, 1, Integer::sum);
            }
            log("GET " + name + (file == null ? " -> 404" : ""));
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (file != null) os.write(file);
            }
            return;
        }
        Request request = new Request();
        exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) request.fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        } else if (type != null && type.startsWith("multipart/form-data")) {
            readParts(body, type.replaceAll(".*boundary=([^;]*).*", "$1"), request);
        }
        Endpoint endpoint = endpoints.get(name);
        int status = 200;
        String answer;
        try {
            synchronized (this) {
                calls.merge(name, 1, Integer::sum);
                answer = endpoint == null ? "No such endpoint: " + name : endpoint.answer(request);
            }
            if (endpoint == null) status = 404;
        } catch (Exception e) {
            status = 500;
            answer = "Server error: " + e;
        }
        log(name + " " + request.fields + (request.uploads.isEmpty() ? "" : " files " + request.uploads.keySet()) + " -> " + answer);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Splits a multipart/form-data body into form fields and file parts. */
    private static void readParts(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) request.uploads.put(name.group(1), new Object[]{file.group(1), bytes});
            else request.fields.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    /** regId and imei in; "<uid>Success" out, the same uid for a device registered before. */
    private String registerDevice(Request request) {
        String regId = request.field("regId");
        if (regId.isEmpty()) return "Error: regId is required";
        int uid = devices.computeIfAbsent(List.of(request.field("imei"), regId), device -> nextUid++);
        return uid + "Success";
    }
}
