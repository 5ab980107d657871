/*
 * Replacement for the app's PHP REST backend (stand-in for a server that can't be had here):
 * the endpoints of data/remote/ApiService.kt that the app's jobs reach, plus messages/media.php,
 * app/crash_report.php, call/app_log.php and auth/google.php, on 127.0.0.1 under /api/, with all state in memory.
 * JDK com.sun.net.httpserver + Gson. The pushes the real server would send through Firebase are
 * kept per recipient (pushes()) so that a run can hand them to ItutFirebaseMessagingService.
 * Google sign-in: auth/google.php takes ID tokens "google-id-token:<email>:<display name>".
 * Telegram phone verification: auth/telegram_verify.php {"action":"generate"} returns a code in
 * `message`; {"action":"confirm","code":..,"phoneNumber":..} (no token: the Telegram bot's side)
 * marks that user verified with that phone number.
 * Start standalone: java -cp gson.jar:classes backend.Backend [port]
 */
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;

public final class Backend {

    public static final class Push {
        public final String userId;
        public final Map<String, String> data;
        Push(String userId, Map<String, String> data) { this.userId = userId; this.data = Collections.unmodifiableMap(data); }
        @Override public String toString() { return "Push(" + userId + ", " + data + ")"; }
    }

    private final HttpServer server;
    private final Store s = new Store(this);

    private Backend(HttpServer server) { this.server = server; }

    public static Backend start() { return start(0); }

    static Backend start(int port) {
        try {
            HttpServer hs = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            Backend b = new Backend(hs);
            hs.createContext("/api/", b::exchange);
            hs.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
            hs.start();
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/"; }

    public void stop() { server.stop(0); }

    public List<Push> pushes() { synchronized (s) { return new ArrayList<>(s.pushes); } }

    public List<Push> pushesFor(String userId) {
        List<Push> out = new ArrayList<>();
        for (Push p : pushes()) if (p.userId.equals(userId)) out.add(p);
        return out;
    }

    public void makeAdmin(String userId) {
        synchronized (s) {
            Store.User u = s.users.get(userId);
            if (u == null) throw new IllegalArgumentException("no user " + userId);
            u.admin = true;
        }
    }

    public void setLatestVersion(int code, String name, String notes, long size, boolean force) {
        setLatestVersion(code, name, notes, size, force, null);
    }

    /** As above, and app/download.php?version_code=code then streams the package from apk as it is read (once). */
    public void setLatestVersion(int code, String name, String notes, long size, boolean force, InputStream apk) {
        synchronized (s) { s.version = new Store.Version(code, name, notes, size, force, apk); }
    }

    /** The reports app/crash_report.php received, as posted (plus receivedAt). */
    public List<JsonObject> crashReports() { synchronized (s) { return new ArrayList<>(s.crashReports); } }

    /** The call diagnostics call/app_log.php received ({"msg", and "callId" from a call screen}), in order. */
    public List<JsonObject> appLog() { synchronized (s) { return new ArrayList<>(s.appLog); } }

    public static void main(String[] args) {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(b.baseUrl());
    }

    // HTTP plumbing

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** What a handler answers: JSON (status + object), raw bytes of a content type, or an InputStream (in json) sent as read. */
    record Reply(int status, Object json, byte[] raw, String type) {}

    /** The parsed request. */
    static final class Req {
        String path, method, auth, rawBody = "";
        Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();
        Map<String, Part> parts = new HashMap<>();
        boolean badJson;
        String str(String k) {
            JsonElement e = body.get(k);
            if (e != null && !e.isJsonNull()) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            if (parts.containsKey(k) && parts.get(k).fileName == null) return new String(parts.get(k).data, StandardCharsets.UTF_8);
            return query.get(k);
        }
    }

    static final class Part { String fileName, type; byte[] data; }

    private void exchange(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req q = new Req();
            q.method = ex.getRequestMethod();
            q.path = ex.getRequestURI().getPath().substring("/api/".length());
            q.auth = ex.getRequestHeaders().getFirst("Authorization");
            String rq = ex.getRequestURI().getRawQuery();
            if (rq != null) for (String kv : rq.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.query.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
            byte[] bytes = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/")) q.parts = multipart(bytes, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            else if (bytes.length > 0) {
                q.rawBody = new String(bytes, StandardCharsets.UTF_8);
                try {
                    JsonElement e = JsonParser.parseString(q.rawBody);
                    if (e.isJsonObject()) q.body = e.getAsJsonObject(); else q.badJson = true;
                } catch (JsonParseException e) { q.badJson = true; }
            }
            synchronized (s) { r = s.handle(q); }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, Store.map("success", false, "message", "Server error: " + e), null, null);
        }
        if (r.json() instanceof InputStream in) {
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), 0);
            try (in; OutputStream os = ex.getResponseBody()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; os.flush()) os.write(b, 0, n);
            }
            return;
        }
        byte[] out = r.raw() != null ? r.raw() : GSON.toJson(r.json()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.raw() != null ? r.type() : "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status(), out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** Splits a multipart/form-data body (as OkHttp writes it) into its named parts. */
    static Map<String, Part> multipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte, so binary parts survive
        for (String chunk : all.split(Pattern.quote("--" + boundary))) {
            int h = chunk.indexOf("\r\n\r\n");
            String head = h < 0 ? "" : new String(chunk.substring(0, h).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String name = field(head, "name"), data = h < 0 ? "" : chunk.substring(h + 4);
            if (name == null) continue;
            Part p = new Part();
            p.fileName = field(head, "filename");
            Matcher t = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(head);
            p.type = t.find() ? t.group(1).trim() : null;
            p.data = (data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data).getBytes(StandardCharsets.ISO_8859_1);
            parts.put(name, p);
        }
        return parts;
    }

    private static String field(String header, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    static long startOfToday() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
