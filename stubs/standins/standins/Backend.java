/*
 * Stand-in for the plug-in's backend: an HTTP server on 127.0.0.1 (free port) that keeps what it is
 * sent (devices, tokens, traffic used, uploaded files, events) and answers from it. Register,
 * app settings, traffic upload, file upload (multipart), event tracking, downloads with Range.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Backend {
    public static final String REGISTER = "/app/register", SETTINGS = "/app/getAppConfig",
            TRAFFIC = "/app/upload-data-traffic", UPLOAD = "/task/upload-log", EVENTS = "/app/event-tracking",
            DOWNLOAD = "/download/";

    private final HttpServer server;
    public final File uploads, files;
    /** The day's start-up limit sent at register, the traffic quota per device in MB. */
    public volatile int startUpUpper = 20;
    public volatile double quotaMb = 100;
    /** The settings sections the server holds (apptask, config, urls, plugin), as JSON text. */
    public final Map<String, String> sections = new ConcurrentHashMap<>();
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Map<String, Long> trafficUsed = new ConcurrentHashMap<>();
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** Every request as "path?query", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Deque<String>> scripted = new ConcurrentHashMap<>();

    public Backend() throws IOException {
        File dir = Files.createTempDirectory("backend").toFile();
        uploads = new File(dir, "uploads");
        files = new File(dir, "files");
        uploads.mkdirs();
        files.mkdirs();
        for (String s : new String[]{"apptask", "config", "urls"}) {
            sections.put(s, "{\"version\":0}");
        }
        sections.put("plugin", "{}");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : new String[]{REGISTER, SETTINGS, TRAFFIC, UPLOAD, EVENTS, DOWNLOAD}) {
            server.createContext(path, this::handle);
        }
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** The next answers on this path are these texts, whatever is asked (a server having trouble). */
    public void script(String path, String... answers) {
        scripted.computeIfAbsent(path, p -> new ArrayDeque<>()).addAll(Arrays.asList(answers));
    }

    public int count(String path) {
        return (int) requests.stream().filter(r -> r.startsWith(path)).count();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        requests.add(path + "?" + query);
        Map<String, String> p = new HashMap<>();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String answer;
        try {
            Deque<String> next = scripted.get(path);
            if (next != null && !next.isEmpty()) {
                answer = next.poll();
            } else if (path.startsWith(DOWNLOAD)) {
                download(ex, new File(files, path.substring(DOWNLOAD.length())));
                return;
            } else {
                answer = answer(path, p, body, ex.getRequestHeaders().getFirst("Content-Type"));
            }
        } catch (Exception e) {
            answer = error(400, String.valueOf(e));
        }
        send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private String answer(String path, Map<String, String> p, byte[] body, String type) throws Exception {
        if (path.equals(REGISTER)) {
            String device = device(p);
            if (device == null || empty(p.get("channelID"))) {
                return error(400, "imei or uuid, and channelID, are needed");
            }
            String token = tokens.computeIfAbsent(device, d -> UUID.randomUUID().toString());
            return ok(new JSONObject().put("token", token).put("startUpUpper", startUpUpper)
                    .put("serverTime", System.currentTimeMillis() / 1000));
        }
        if (path.equals(EVENTS)) {
            events.add(new JSONArray(new String(body, StandardCharsets.UTF_8)).toString());
            return ok(new JSONObject());
        }
        String device = deviceOf(p.get("token"));
        if (device == null) {
            return error(401, "unknown token");
        }
        switch (path) {
            case TRAFFIC:
                JSONArray records = new JSONArray(new String(body, StandardCharsets.UTF_8));
                long sum = 0;
                for (int i = 0; i < records.length(); i++) {
                    sum += records.getJSONObject(i).getLong("amount");
                }
                long used = trafficUsed.merge(device, sum, Long::sum);
                double left = Math.max(0, quotaMb - used / 1048576.0);
                return ok(new JSONObject().put("appCollectStatus", 1).put("avilableData", left));
            case SETTINGS:
                JSONObject map = new JSONObject();
                for (Map.Entry<String, String> s : sections.entrySet()) {
                    map.put(s.getKey(), new JSONObject(s.getValue()));
                }
                return ok(map);
            default: // UPLOAD: multipart form data, its file parts kept in the uploads folder
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                String all = new String(body, StandardCharsets.ISO_8859_1);
                int kept = 0;
                for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                    int name = part.indexOf("filename=\"");
                    int data = part.indexOf("\r\n\r\n");
                    if (name >= 0 && data > name && part.endsWith("\r\n")) {
                        String file = new File(part.substring(name + 10, part.indexOf('"', name + 10))).getName();
                        Files.write(new File(uploads, file).toPath(),
                                part.substring(data + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                        kept++;
                    }
                }
                return kept > 0 ? ok(new JSONObject()) : error(400, "no file part");
        }
    }

    /** Sends the file, or from byte N on for "Range: bytes=N-" (an end past the file is cut). */
    private void download(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, new byte[0]);
            return;
        }
        byte[] all = Files.readAllBytes(file.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, all);
            return;
        }
        String[] r = range.substring(6).split("-");
        // Only one range with a start offset is read: a suffix range such as "bytes=-500", which
        // under HTTP asks for the last 500 bytes, or a list of ranges such as "bytes=0-1,5-9",
        // fails to parse here, so the caller in handle answers with the JSON error text and status
        // 200 instead of the bytes asked for.
        int from = Integer.parseInt(r[0].trim());
        int to = r.length > 1 && !r[1].isBlank() ? Math.min(Integer.parseInt(r[1].trim()), all.length - 1) : all.length - 1;
        if (from >= all.length || to < from) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            send(ex, 416, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        send(ex, 206, Arrays.copyOfRange(all, from, to + 1));
    }

    private void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private String device(Map<String, String> p) {
        String uuid = p.get("uuid"), imei = p.get("imei");
        return !empty(uuid) ? uuid : !empty(imei) && !"null".equals(imei) ? imei : null;
    }

    private String deviceOf(String token) {
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(token)) {
                return e.getKey();
            }
        }
        return null;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String ok(JSONObject resultMap) throws Exception {
        return new JSONObject().put("success", true).put("code", "1").put("resultMap", resultMap).toString();
    }

    private static String error(int code, String description) {
        return "{\"success\":false,\"code\":\"" + code + "\",\"description\":" + JSONObject.quote(description) + "}";
    }
}
