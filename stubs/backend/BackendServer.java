// Stand-in for the Velnedex backend API (VelnedexService endpoints under /api/), served on loopback.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps devices per location, signs nonces with its own key, hands out log-upload URLs that it then
 * accepts, records user-experience stats and error logs, and answers 401 without a valid
 * "Velnedex-Auth" token.
 */
public class BackendServer {
    public static final String KEY_ID = "backend-key-1";
    private static final Pattern DEVICES = Pattern.compile("/api/v4/location/([^/]+)/device(?:/([^/]+))?");

    private final HttpServer server;
    private final byte[] signingKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final AtomicLong nextId = new AtomicLong(1);
    private final Set<String> tokens = new HashSet<>();
    public final Map<String, List<JsonObject>> devicesByLocation = new LinkedHashMap<>();
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    public final Map<String, String> uploadEmails = new LinkedHashMap<>();
    private final Set<String> openUploads = new HashSet<>();
    public final List<JsonObject> stats = new ArrayList<>();
    public final List<JsonObject> errorLogs = new ArrayList<>();
    /** The signed-in user, whose e-mail and name go with the log uploads. */
    public String userEmail = "user@example.com";
    public String userName = "Test User";
    /** How many more API requests get a gateway's 502 page (HTML, not JSON), as while the backend restarts behind it. */
    public volatile int gatewayErrors;

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL an environment points the app at (the app adds "/api/"). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A token the server accepts from now on, as its login would hand out. */
    public synchronized String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    public synchronized void revokeToken(String token) {
        tokens.remove(token);
    }

    public String sign(String nonce) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(nonce.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (gatewayErrors > 0 && path.startsWith("/api/")) {
                gatewayErrors--;
                byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html");
                ex.sendResponseHeaders(502, page.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(page);
                }
                return;
            }
            if (path.startsWith("/upload/") && method.equals("PUT")) {
                String key = path.substring("/upload/".length());
                if (!openUploads.remove(key)) {
                    reply(ex, 403, null);
                    return;
                }
                uploads.put(key, read(ex.getRequestBody()));
                uploadEmails.put(key, ex.getRequestHeaders().getFirst("x-amz-meta-user-email"));
                reply(ex, 200, null);
                return;
            }
            String token = ex.getRequestHeaders().getFirst("Velnedex-Auth");
            if (token == null || !tokens.contains(token)) {
                reply(ex, 401, "{\"error\":\"unauthorized\",\"error_code\":401}");
                return;
            }
            Matcher m = DEVICES.matcher(path);
            if (m.matches()) {
                devices(ex, method, m.group(1), m.group(2));
            } else if (path.equals("/api/v4/sign") && method.equals("POST")) {
                JsonObject req = body(ex);
                JsonObject res = new JsonObject();
                res.addProperty("signature", sign(req.get("nonce").getAsString()));
                res.addProperty("keyid", KEY_ID);
                reply(ex, 200, res.toString());
            } else if (path.equals("/api/v4/upload/logs") && method.equals("GET")) {
                String ext = ex.getRequestURI().getQuery() == null ? "txt" : ex.getRequestURI().getQuery().replace("ext=", "");
                String key = "logs/" + UUID.randomUUID() + "." + ext;
                openUploads.add(key);
                JsonObject res = new JsonObject();
                res.addProperty("upload_url", baseUrl() + "/upload/" + key);
                res.addProperty("key", key);
                JsonObject headers = new JsonObject();
                headers.addProperty("x-amz-meta-user-email", userEmail);
                headers.addProperty("x-amz-meta-user-name", userName);
                res.add("headers", headers);
                reply(ex, 200, res.toString());
            } else if (path.equals("/api/v4/user/experience/stats") && method.equals("POST")) {
                stats.add(body(ex));
                reply(ex, 204, null);
            } else if (path.equals("/api/v4/mobile/errorlogs") && method.equals("POST")) {
                errorLogs.add(body(ex));
                reply(ex, 204, null);
            } else {
                reply(ex, 404, null);
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    private void devices(HttpExchange ex, String method, String locId, String devId) throws IOException {
        List<JsonObject> devices = devicesByLocation.computeIfAbsent(locId, k -> new ArrayList<>());
        if (devId == null && method.equals("GET")) {
            JsonArray list = new JsonArray();
            devices.forEach(list::add);
            reply(ex, 200, list.toString());
        } else if (devId == null && method.equals("POST")) {
            JsonObject req = body(ex);
            String serial = str(req, "serial");
            for (JsonObject d : devices) {
                if (serial != null && serial.equals(str(d, "serial_number"))) {
                    reply(ex, 409, "{\"error\":\"device already attached\",\"error_code\":\"already_paired\"}");
                    return;
                }
            }
            JsonObject device = new JsonObject();
            device.addProperty("id", String.valueOf(nextId.getAndIncrement()));
            device.addProperty("location_id", locId);
            device.addProperty("serial_number", serial);
            device.addProperty("instance_id", str(req, "instance_id"));
            device.addProperty("lost", false);
            for (String key : new String[]{"model", "label", "latitude", "longitude", "accuracy", "altitude"}) {
                if (req.has(key)) device.add(key, req.get(key));
            }
            devices.add(device);
            reply(ex, 200, device.toString());
        } else if (devId != null && method.equals("PATCH")) {
            for (JsonObject d : devices) {
                if (devId.equals(str(d, "id"))) {
                    for (Map.Entry<String, JsonElement> e : body(ex).entrySet()) {
                        if (!e.getKey().equals("id")) d.add(e.getKey(), e.getValue());
                    }
                    reply(ex, 200, d.toString());
                    return;
                }
            }
            reply(ex, 404, null);
        } else {
            reply(ex, 405, null);
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, code == 204 || bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }
}
