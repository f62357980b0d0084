// A plain stand-in for the TANlock lock device's REST API, for tests and the host start:
// in-memory state on 127.0.0.1, Basic auth. HTTPS loads the self-signed keystore
// stubs/standin/standin-keystore.p12 (relative to the working directory), made with:
// keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore stubs/standin/standin-keystore.p12 -storepass standin -keypass standin
package standin;

import com.sun.net.httpserver.*;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class TanLockDeviceStandIn {
    static final String KEYSTORE = "stubs/standin/standin-keystore.p12";
    static final String SUCCESS = "{\"status\":\"success\"}";
    static final int PAGE = 1000;
    static final long RELOCK_MS = 500;
    static final Pattern VERSION = Pattern.compile("\\d+\\.\\d+\\.\\d+");
    static final Pattern TABLE = Pattern.compile("/rest/test/(users|media)(/(\\d{1,9}))?");
    static final int ACCEPTED = 0, MEDIUM_NOT_FOUND = 10, USER_NOT_FOUND = 20, USER_DISABLED = 21;

    private final int requestedPort;
    private final String expectedAuth; // the Authorization header value
    private final boolean https;
    private HttpServer server;
    private ScheduledExecutorService timer;
    private ScheduledFuture<?> relock;

    // State, guarded by "this".
    private final TreeMap<Integer, JSONObject> users = new TreeMap<>();
    private final TreeMap<Integer, JSONObject> media = new TreeMap<>();
    private final int[] nextId = {1, 1}; // users, media
    private boolean clockSet;
    private long clockBase, clockSetAtNanos;
    private final JSONObject tamLegic = obj("simple_uid", false, "legic_fs_uid", false,
            "inside_secure_uid", false, "loop_app_card", false);
    private final JSONObject loopApp = obj("is_production", false, "initialized", false);
    private JSONObject running = obj("size", 1048576, "version", "1.0.0");
    private JSONObject spare;
    private boolean runningConfirmed = true, upgradeMarked, locked = true;
    private final List<JSONObject> log = new ArrayList<>();

    public TanLockDeviceStandIn(int port, String username, String password, boolean https) {
        this.requestedPort = port;
        this.expectedAuth = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.https = https;
    }

    public TanLockDeviceStandIn start() {
        try {
            SSLContext ssl = https ? sslContext() : null;
            InetSocketAddress addr = new InetSocketAddress("127.0.0.1", requestedPort);
            server = https ? HttpsServer.create(addr, 0) : HttpServer.create(addr, 0);
            if (https) ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the lock stand-in: " + e, e);
        }
        timer = Executors.newSingleThreadScheduledExecutor(TanLockDeviceStandIn::daemon);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(TanLockDeviceStandIn::daemon));
        server.start();
        synchronized (this) { addLog("STARTUP"); }
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (timer != null) timer.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return (https ? "https" : "http") + "://127.0.0.1:" + getPort();
    }

    /** Makes the stand-in's keystore this JVM's trust store, so that clients that check certificates trust it. */
    public static void trustItsCertificate() {
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "tanlock-standin");
        t.setDaemon(true);
        return t;
    }

    private static SSLContext sslContext() throws Exception {
        char[] pw = "standin".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(KeyStore.getInstance(new File(KEYSTORE), pw), pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private record Reply(int code, Object body) { }

    private static Reply ok(Object body) { return new Reply(200, body); }
    private static Reply error(int code, String message) {
        return new Reply(code, obj("status", "error", "message", message));
    }
    private static JSONObject success(String message) {
        return obj("status", "success", "message", message);
    }

    /** A JSON object from alternating names and values. */
    private static JSONObject obj(Object... nameValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < nameValues.length; i += 2) o.put((String) nameValues[i], nameValues[i + 1]);
        return o;
    }

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/rest/") && !expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply = error(401, "unauthorized");
            } else {
                synchronized (this) {
                    reply = route(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()), body);
                }
            }
        } catch (Exception e) {
            reply = error(400, "bad request: " + e.getMessage());
        }
        try {
            byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(reply.code, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception ignored) { // the client went away
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new TreeMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            q.put(eq < 0 ? part : part.substring(0, eq), eq < 0 ? "" : part.substring(eq + 1));
        }
        return q;
    }

    private Reply route(String method, String path, Map<String, String> q, byte[] body) {
        String in = new String(body, StandardCharsets.UTF_8);
        return switch (method + " " + path) {
            case "GET /rest/v1/info" -> ok(info());
            case "GET /rest/v1/state" -> ok(obj("sensor", sensors()));
            case "GET /rest/v1/timezone" -> ok(obj("timezone", "UTC"));
            case "GET /rest/v1/schedules" -> ok(new JSONArray());
            case "GET /rest/test/version" -> ok(obj("status", "success", "version", running.getString("version"),
                    "hash", "5f3a9c1", "kernel", "5.15.0", "board", "tanlock-standin"));
            case "GET /rest/v1/time" -> ok(obj("set", clockSet, "time", now()));
            case "PUT /rest/v1/time" -> {
                clockBase = new JSONObject(in).getLong("time");
                clockSetAtNanos = System.nanoTime();
                clockSet = true;
                yield ok(SUCCESS);
            }
            case "GET /rest/test/tam/legic" -> ok(tamLegic);
            case "PUT /rest/test/tam/legic" -> {
                JSONObject o = new JSONObject(in);
                for (String k : tamLegic.keySet()) tamLegic.put(k, o.optBoolean(k, tamLegic.getBoolean(k)));
                yield ok(SUCCESS);
            }
            case "GET /rest/test/tam/legic/loop_app" -> ok(loopApp);
            case "PUT /rest/test/tam/legic/loop_app" -> {
                loopApp.put("is_production", new JSONObject(in).optBoolean("is_production")).put("initialized", true);
                yield ok(SUCCESS);
            }
            case "GET /rest/test/firmware" -> ok(obj("status", "success",
                    "next_swap_type", upgradeMarked ? "upgrade" : "none", "running_confirmed", runningConfirmed,
                    "running", running, "spare", spare == null ? JSONObject.NULL : spare));
            case "PUT /rest/test/firmware" -> {
                Matcher m = VERSION.matcher(new String(body, StandardCharsets.ISO_8859_1));
                if (!m.find()) yield error(400, "no version found in the image");
                spare = obj("size", body.length, "version", m.group());
                upgradeMarked = false;
                yield ok(SUCCESS);
            }
            case "POST /rest/test/firmware" -> {
                if (q.containsKey("confirm")) {
                    runningConfirmed = true;
                    yield ok(success("running image confirmed"));
                }
                if (!q.containsKey("upgrade")) yield error(404, "not found");
                if (spare == null) yield error(400, "no spare image");
                upgradeMarked = true;
                yield ok(success("spare image marked for the next boot"));
            }
            case "POST /rest/test/reboot" -> {
                reboot();
                yield ok(success("rebooting"));
            }
            case "PUT /rest/v1/lock/open" -> {
                open("api");
                yield ok(SUCCESS);
            }
            case "GET /rest/v1/log" -> ok(logPage(q));
            case "POST /standin/present" -> ok(obj("auth", present(q.getOrDefault("data", ""))));
            default -> table(method, path, q, in);
        };
    }

    // /rest/test/users and /rest/test/media: list ids by page, post, get or delete by id.
    private Reply table(String method, String path, Map<String, String> q, String in) {
        Matcher m = TABLE.matcher(path);
        if (!m.matches()) return error(404, "not found");
        boolean isUsers = m.group(1).equals("users");
        TreeMap<Integer, JSONObject> table = isUsers ? users : media;
        if (m.group(3) == null && method.equals("GET")) return ok(ids(table, q));
        if (m.group(3) == null && method.equals("POST")) {
            JSONObject o = new JSONObject(in);
            int userId = o.optInt("user_id", -1);
            if (!isUsers && !users.containsKey(userId)) return error(400, "unknown user_id " + userId);
            int id = nextId[isUsers ? 0 : 1]++;
            table.put(id, isUsers ? obj("id", id, "name", o.optString("name"), "active", o.optBoolean("active", true))
                    : obj("id", id, "data", o.getString("data"), "user_id", userId, "type", o.optInt("type", 2)));
            return new Reply(201, obj("id", id, "status", "success"));
        }
        Integer id = m.group(3) == null ? null : Integer.valueOf(m.group(3));
        if (id == null || !table.containsKey(id)) return error(404, "not found");
        if (method.equals("GET")) return ok(table.get(id));
        if (!method.equals("DELETE")) return error(404, "not found");
        table.remove(id);
        return ok(success("deleted " + id));
    }

    private static JSONArray ids(TreeMap<Integer, JSONObject> table, Map<String, String> q) {
        int page = Integer.parseInt(q.getOrDefault("page", "0"));
        List<Integer> all = new ArrayList<>(table.keySet());
        int from = Math.min(all.size(), page * PAGE), to = Math.min(all.size(), from + PAGE);
        return new JSONArray(all.subList(from, to));
    }

    private long now() {
        return clockSet ? clockBase + (System.nanoTime() - clockSetAtNanos) / 1_000_000_000L : 0;
    }

    private JSONObject sensors() {
        return obj("motor", false, "lock", locked, "handle", false);
    }

    private JSONObject info() {
        long t = now();
        String sw = running.getString("version");
        return obj("external", obj("s1", false, "s2", false),
                "relais", obj("r0", !locked, "r1", false),
                "sensor", sensors(),
                "time", obj("offset", "+00:00", "invalid", !clockSet, "stamp", t,
                        "time", Instant.ofEpochSecond(t).toString()),
                "version", obj("flavor", "standin", "date", "2024-01-01", "hwdesc", "TANlock stand-in",
                        "software", sw, "build", "1", "branch", "main", "firmware", sw, "hash", "5f3a9c1",
                        "filesystem", "1.0", "hardware", "1.0"),
                "device", obj("contact", "", "name", "TANlock stand-in", "location", "test bench",
                        "serialno", "TL0012345678"),
                "network", obj("netmask", "255.0.0.0", "ip", "127.0.0.1", "dns", "127.0.0.1",
                        "macaddr", "00:1a:2b:3c:4d:5e", "gateway", "127.0.0.1", "dhcp", false));
    }

    private void addLog(String name, Object... info) {
        Object i = info.length == 0 ? JSONObject.NULL : new JSONArray(info);
        log.add(obj("sqn", log.size() + 1, "name", name, "ts", now(), "info", i));
    }

    private JSONObject logPage(Map<String, String> q) {
        int sqn = Integer.parseInt(q.getOrDefault("sqn", "0"));
        int pageSize = Integer.parseInt(q.getOrDefault("pagesize", "16"));
        JSONArray entries = new JSONArray();
        for (JSONObject e : log) {
            if (entries.length() >= pageSize) break;
            if (e.getInt("sqn") >= sqn) entries.put(e);
        }
        return obj("total", log.size(), "entries", entries, "size", entries.length(), "pagesize", pageSize);
    }

    // Unlocks (logged once per change) and relocks RELOCK_MS after the last open.
    private void open(String source) {
        if (locked) {
            locked = false;
            addLog("LAL_LOCKED", false, source);
        }
        if (relock != null) relock.cancel(false);
        relock = timer.schedule(() -> {
            synchronized (this) {
                if (!locked) {
                    locked = true;
                    addLog("LAL_LOCKED", true, source);
                }
            }
        }, RELOCK_MS, TimeUnit.MILLISECONDS);
    }

    private void reboot() {
        if (upgradeMarked) { // swap: the old running image becomes the spare
            JSONObject old = running;
            running = spare;
            spare = old;
            upgradeMarked = runningConfirmed = false;
        }
        addLog("STARTUP");
    }

    private int present(String data) {
        JSONObject medium = null;
        for (JSONObject m : media.values()) {
            if (m.getString("data").equalsIgnoreCase(data)) medium = m;
        }
        addLog("MEDIUM_INPUT", medium == null ? 2 : medium.getInt("type"), data);
        JSONObject user = medium == null ? null : users.get(medium.getInt("user_id"));
        int code = medium == null ? MEDIUM_NOT_FOUND
                : user == null ? USER_NOT_FOUND
                : !user.getBoolean("active") ? USER_DISABLED : ACCEPTED;
        addLog("AUTH", code);
        if (code == ACCEPTED) open("medium");
        return code;
    }

    public static void main(String[] args) throws Exception {
        List<String> pos = new ArrayList<>(List.of(args));
        boolean https = pos.remove("--https");
        int port = pos.isEmpty() ? 8088 : Integer.parseInt(pos.get(0));
        // Same as TanLockApi.DEFAULT_USERNAME / DEFAULT_PASSWORD.
        String user = pos.size() >= 3 ? pos.get(1) : "tanlock";
        String pass = pos.size() >= 3 ? pos.get(2) : "TANlock";
        TanLockDeviceStandIn standIn = new TanLockDeviceStandIn(port, user, pass, https).start();
        System.out.println("TANlock stand-in listening on " + standIn.getBaseUrl());
        Thread.currentThread().join();
    }
}
