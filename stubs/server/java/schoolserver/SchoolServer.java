/*
 * STAND-IN for the school's server that the app (com.galrebex.jolly) talks to. The real server is
 * not available; this one is written from the app's callers (LoginActivity, QrLoginActivity,
 * LandingActivity, AccountsActivity, SyncData, InboxFragment, MainActivity, LocationFragment).
 *
 * Plain HTTP on 127.0.0.1, GET with query parameters, JSON answers. Data comes from a JSON file
 * (default stubs/server/school.json, relative to the working directory); sent messages and device
 * registrations are kept in memory while it runs. Every start() reads the file again.
 *
 *   /api/login            ?session_id=X   X = access token or student id
 *                          -> {"user_verified":true,"session_id":"<student id>"} | {"user_verified":false}
 *   /api/get_student_data ?session_id&school_id&notice_id&attendance_id&message_id
 *                          -> student, school, notices/attendances/messages newer than the given ids,
 *                             places, route_id, notice_id, attendance_id, message_id; 404 if unknown
 *   /api/add_student      ?session_id&gcm_id&imei_id -> {"status":true}; 404 if unknown
 *   /api/delete_student   ?session_id&gcm_id         -> {"status":true}; 404 if unknown
 *   /api/send_message     ?session_id&message        -> {"status":true|false}
 *   /api/notify_stop      ?session_id&notify_stop    -> {"status":"success"|"failure"} (no caller uses it)
 *   anything else -> 404
 *
 * Run alone: java -cp <classes>:<gson.jar> schoolserver.SchoolServer [port (8089)] [data file]
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SchoolServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_DATA_FILE = "stubs/server/school.json";

    private final HttpServer server;
    private final JsonObject data;
    /** student id -> (gcm id -> imei id) */
    private final Map<String, Map<String, String>> registrations = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    private SchoolServer(int port, JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                SchoolServer.this.handle(ex);
            }
        });
        server.start();
    }

    public static SchoolServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA_FILE);
    }

    public static SchoolServer start(int port, String dataFile) throws IOException {
        JsonObject data;
        try (Reader r = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (String k : new String[] {"schools", "students", "notices", "attendances", "messages", "places"})
            if (!data.has(k)) data.add(k, new JsonArray());
        return new SchoolServer(port, data);
    }

    public void stop() {
        server.stop(0);
    }

    /** The port actually bound (useful with port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Devices recorded for a student by api/add_student: gcm id -> imei id (a copy). */
    public synchronized Map<String, String> registrations(String studentId) {
        Map<String, String> m = registrations.get(studentId);
        return m == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(m);
    }

    /** Texts of the messages the parent sent for a student through api/send_message while it ran. */
    public synchronized List<String> sentMessages(String studentId) {
        List<String> out = new ArrayList<>();
        for (JsonObject m : forStudent("messages", studentId))
            if (m.has("sent_here")) out.add(m.get("content").getAsString());
        return out;
    }

    /** Every request received, as "path?raw query", in order. */
    public synchronized List<String> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String file = args.length > 1 ? args[1] : DEFAULT_DATA_FILE;
        SchoolServer s = start(port, file);
        System.out.println("School server stand-in on http://127.0.0.1:" + s.port() + "/ with " + file);
    }

    // ------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject body;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            String rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, String> q = parseQuery(rawQuery);
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + port();
            synchronized (this) {
                requests.add("/" + path + (rawQuery == null ? "" : "?" + rawQuery));
                switch (path) {
                    case "api/login": body = login(q); break;
                    case "api/get_student_data": body = studentData(q, host); break;
                    case "api/add_student": body = addStudent(q); break;
                    case "api/delete_student": body = deleteStudent(q); break;
                    case "api/send_message": body = sendMessage(q); break;
                    case "api/notify_stop": body = notifyStop(q); break;
                    default: body = null;
                }
            }
            if (body == null) {
                status = 404;
                body = new JsonObject();
                body.addProperty("error", "not found");
            }
        } catch (RuntimeException e) {
            status = 500;
            body = new JsonObject();
            body.addProperty("error", String.valueOf(e));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JsonObject login(Map<String, String> q) {
        String x = q.get("session_id");
        JsonObject out = new JsonObject();
        JsonObject student = null;
        if (x != null && !x.isEmpty())
            for (JsonElement e : data.getAsJsonArray("students")) {
                JsonObject s = e.getAsJsonObject();
                if (x.equals(str(s, "id")) || x.equals(str(s, "token"))) { student = s; break; }
            }
        out.addProperty("user_verified", student != null);
        if (student != null) out.addProperty("session_id", str(student, "id"));
        return out;
    }

    private JsonObject studentData(Map<String, String> q, String host) {
        JsonObject student = student(q.get("session_id"));
        if (student == null) return null;
        String id = str(student, "id");
        JsonObject out = new JsonObject();

        JsonObject s = student.deepCopy();
        s.remove("token");
        s.remove("route_id");
        out.add("student", s);

        JsonObject school = school(str(student, "school_id"));
        if (school != null) {
            JsonObject sc = school.deepCopy();
            sc.addProperty("student_id", id);
            String url = str(sc, "url");
            if (url.startsWith("/")) sc.addProperty("url", "http://" + host + url);
            out.add("school", sc);
        }

        String[][] lists = {{"notices", "notice_id"}, {"attendances", "attendance_id"}, {"messages", "message_id"}};
        for (String[] l : lists) {
            long after = number(q.get(l[1]));
            JsonArray arr = new JsonArray();
            long latest = -1;
            for (JsonObject o : forStudent(l[0], id)) {
                long n = number(str(o, "id"));
                if (n > after) {
                    JsonObject c = o.deepCopy();
                    c.remove("sent_here");
                    arr.add(c);
                }
                latest = Math.max(latest, n);
            }
            out.add(l[0], arr);
            out.addProperty(l[1], latest < 0 ? "" : String.valueOf(latest));
        }

        JsonArray places = new JsonArray();
        for (JsonObject p : forStudent("places", id)) places.add(p.deepCopy());
        out.add("places", places);
        out.addProperty("route_id", str(student, "route_id"));
        return out;
    }

    private JsonObject addStudent(Map<String, String> q) {
        JsonObject student = student(q.get("session_id"));
        if (student == null) return null;
        String gcm = q.get("gcm_id");
        if (gcm == null || gcm.isEmpty()) return status(false);
        Map<String, String> m = registrations.get(str(student, "id"));
        if (m == null) registrations.put(str(student, "id"), m = new LinkedHashMap<>());
        String imei = q.get("imei_id");
        m.put(gcm, imei == null ? "" : imei);
        return status(true);
    }

    private JsonObject deleteStudent(Map<String, String> q) {
        JsonObject student = student(q.get("session_id"));
        if (student == null) return null;
        Map<String, String> m = registrations.get(str(student, "id"));
        if (m != null && q.get("gcm_id") != null) m.remove(q.get("gcm_id"));
        return status(true);
    }

    private JsonObject sendMessage(Map<String, String> q) {
        JsonObject student = student(q.get("session_id"));
        String text = q.get("message");
        if (student == null || text == null || text.trim().isEmpty()) return status(false);
        long max = 0;
        for (JsonElement e : data.getAsJsonArray("messages"))
            max = Math.max(max, number(str(e.getAsJsonObject(), "id")));
        JsonObject school = school(str(student, "school_id"));
        JsonObject m = new JsonObject();
        m.addProperty("id", String.valueOf(max + 1));
        m.addProperty("student_id", str(student, "id"));
        m.addProperty("contact", school == null ? "School" : str(school, "name"));
        m.addProperty("content", text);
        m.addProperty("type", 0);
        m.addProperty("date", new SimpleDateFormat("yyyy MM dd").format(new Date()));
        m.addProperty("sent_here", true);
        data.getAsJsonArray("messages").add(m);
        return status(true);
    }

    private JsonObject notifyStop(Map<String, String> q) {
        JsonObject student = student(q.get("session_id"));
        boolean ok = false;
        if (student != null)
            for (JsonObject p : forStudent("places", str(student, "id")))
                ok |= str(p, "id").equals(q.get("notify_stop"));
        JsonObject out = new JsonObject();
        out.addProperty("status", ok ? "success" : "failure");
        return out;
    }

    // ------------------------------------------------------------------------------------------

    private JsonObject student(String id) {
        return find("students", id);
    }

    private JsonObject school(String id) {
        return find("schools", id);
    }

    private JsonObject find(String list, String id) {
        if (id == null) return null;
        for (JsonElement e : data.getAsJsonArray(list))
            if (id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        return null;
    }

    private List<JsonObject> forStudent(String list, String studentId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(list))
            if (str(e.getAsJsonObject(), "student_id").equals(studentId)) out.add(e.getAsJsonObject());
        Collections.sort(out, (a, b) -> Long.compare(number(str(a, "id")), number(str(b, "id"))));
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Numeric value of an id; anything missing, empty, "null" or not a number counts as -1 (older than all). */
    private static long number(String s) {
        try {
            return s == null ? -1 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JsonObject status(boolean ok) {
        JsonObject out = new JsonObject();
        out.addProperty("status", ok);
        return out;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            q.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
