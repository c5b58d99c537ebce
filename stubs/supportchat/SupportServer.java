// Stands in for the support-chat server the SDK talks to: its endpoints and its web socket, on loopback.
package supportchat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A small support server on 127.0.0.1 for one app (app id + key). Every SDK request must carry the
 * app's platform-id and a valid signature (HMAC-SHA256 with the key over method and sorted
 * parameters) and a timestamp within a minute of the server's clock (else 422 with HS-UEpoch).
 * Endpoints: POST /profiles/ (identify a user; answers its profile_id), POST /events/ (analytics),
 * POST /migrate-profile/ (migrates a legacy profile to a user), POST /clear-idempotent-cache/,
 * GET /config/ (the SDK's configuration: avatarTemplateUrl, where the agents' avatars are, the
 * attachments named avatar-ID; the smart intents set with setSmartIntents), the conversation
 * endpoints of Conversations (messages, read receipts, CSAT, FAQ-suggestion reads, the sync-token exchange),
 * GET /attachments/NAME (files put with putAttachment or sent in messages, served with their type, at attachmentRate when set), and a web socket
 * at /ws that pushes typing and new-message events to the connected SDKs.
 */
public class SupportServer {
    public final String appId;
    public final String appKey;
    private final ServerSocket server;
    private final Map<String, String> profileIdsByUid = new LinkedHashMap<>();
    private final Map<String, String> legacyProfiles = new HashMap<>();
    private final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    private final List<String> migrated = new CopyOnWriteArrayList<>();
    private final List<String> clearedRequestIds = new CopyOnWriteArrayList<>();
    /** name: {content type, data}. */
    private final Map<String, Object[]> attachments = new HashMap<>();
    private final List<OutputStream> sockets = new CopyOnWriteArrayList<>();
    private final List<String> socketMessages = new CopyOnWriteArrayList<>();
    private volatile int failuresToSend;
    /** Bytes a second the attachments are served at, as by a slow host; 0: at once. */
    public volatile int attachmentRate;
    private String smartIntents;
    /** The conversations, their messages, read receipts and CSAT. */
    public final Conversations conversations = new Conversations(this);
    public final Faqs faqs = new Faqs();

    public SupportServer(String appId, String appKey) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "support-server");
        t.setDaemon(true);
        t.start();
    }

    /** host:port, the SDK's domain setting. */
    public String domain() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** A legacy profile the server knows, which /migrate-profile/ can move to a user. */
    public synchronized void addLegacyProfile(String profileId) {
        legacyProfiles.put(profileId, null);
    }

    /** The user a legacy profile was migrated to, or null. */
    public synchronized String migratedTo(String profileId) {
        return legacyProfiles.get(profileId);
    }

    public synchronized String profileIdOf(String uid) {
        return profileIdsByUid.get(uid);
    }

    /** The parameters of each /events/ request received. */
    public List<Map<String, String>> events() {
        return events;
    }

    public List<String> clearedRequestIds() {
        return clearedRequestIds;
    }

    /** The next n requests to a known endpoint answer 500. */
    public void failNext(int n) {
        failuresToSend = n;
    }

    public synchronized void putAttachment(String name, String type, byte[] data) {
        attachments.put(name, new Object[]{type, data});
    }

    /** The smart intents the configuration serves: the sheet's title and search hint, each topic with its questions. */
    public synchronized void setSmartIntents(String title, String hint, Map<String, List<String>> topics) {
        StringBuilder b = new StringBuilder("{\"title\":" + Conversations.quote(title) + ",\"hint\":" + Conversations.quote(hint) + ",\"intents\":[");
        for (Map.Entry<String, List<String>> topic : topics.entrySet()) {
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append("{\"label\":").append(Conversations.quote(topic.getKey())).append(",\"leaves\":[");
            for (int i = 0; i < topic.getValue().size(); i++) {
                b.append(i == 0 ? "" : ",").append(Conversations.quote(topic.getValue().get(i)));
            }
            b.append("]}");
        }
        smartIntents = b.append("]}").toString();
    }

    /** Sends a text frame to every connected web socket. */
    public void push(String text) throws IOException {
        for (OutputStream out : sockets) {
            writeFrame(out, 0x1, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public int connectedSockets() {
        return sockets.size();
    }

    /** Text frames the SDKs sent over the web socket. */
    public List<String> socketMessages() {
        return socketMessages;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> handle(s), "support-server-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.write(c);
            }
        }
        return c == -1 && b.size() == 0 ? null : b.toString("UTF-8");
    }

    private void handle(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new HashMap<>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int i = line.indexOf(':');
                headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
            }
            String method = parts[0];
            String target = parts[1];
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                webSocket(in, out, headers);
                return;
            }
            int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
            byte[] body = new byte[length];
            for (int read = 0; read < length; ) {
                int n = in.read(body, read, length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = parse(q < 0 ? new String(body, StandardCharsets.UTF_8) : target.substring(q + 1));
            if (path.startsWith("/attachments/") && "GET".equals(method)) {
                Object[] file;
                synchronized (this) {
                    file = attachments.get(path.substring("/attachments/".length()));
                }
                respond(out, file == null ? 404 : 200, file == null ? "application/octet-stream" : (String) file[0], file == null ? new byte[0] : (byte[]) file[1], null, attachmentRate);
                return;
            }
            Object[] result = api(method, path, params);
            respond(out, (Integer) result[0], "application/json", ((String) result[1]).getBytes(StandardCharsets.UTF_8), (String) result[2], 0);
        } catch (Exception e) {
            // the connection is dropped
        }
    }

    /** {status, body, extra header line or null}. */
    private synchronized Object[] api(String method, String path, Map<String, String> params) throws Exception {
        if (!appId.equals(params.get("platform-id")) || !sign(method, params).equals(params.get("signature"))) {
            return new Object[]{401, "{\"error\":\"invalid signature\"}", null};
        }
        double now = System.currentTimeMillis() / 1000.0;
        double timestamp = Double.parseDouble(params.get("timestamp"));
        if (Math.abs(now - timestamp) > 60) {
            return new Object[]{422, "{\"error\":\"timestamp\"}", "HS-UEpoch: " + now};
        }
        if (failuresToSend > 0) {
            failuresToSend--;
            return new Object[]{500, "{\"error\":\"unavailable\"}", null};
        }
        switch (path) {
            case "/profiles/": {
                String uid = params.get("uid");
                if (uid == null) {
                    return new Object[]{400, "{\"error\":\"uid missing\"}", null};
                }
                String id = profileIdsByUid.get(uid);
                if (id == null) {
                    id = "profile-" + (profileIdsByUid.size() + 1);
                    profileIdsByUid.put(uid, id);
                }
                return new Object[]{200, "{\"profile_id\":\"" + id + "\"}", null};
            }
            case "/config/":
                return new Object[]{200, "{\"avatarTemplateUrl\":" + Conversations.quote("http://" + domain() + "/attachments/avatar-{id}")
                        + (smartIntents == null ? "" : ",\"smart_intents\":" + smartIntents) + "}", null};
            case "/events/":
                events.add(params);
                return new Object[]{200, "{}", null};
            case "/migrate-profile/": {
                String profileId = params.get("profile-id");
                if (!legacyProfiles.containsKey(profileId)) {
                    return new Object[]{404, "{\"error\":\"profile not found\"}", null};
                }
                legacyProfiles.put(profileId, params.containsKey("uid") ? params.get("uid") : params.get("did"));
                migrated.add(profileId);
                return new Object[]{200, "{}", null};
            }
            case "/clear-idempotent-cache/":
                for (String id : params.get("request_ids").replaceAll("[\\[\\]\"]", "").split(",")) {
                    clearedRequestIds.add(id);
                }
                return new Object[]{200, "{}", null};
            default:
                Object[] answer = conversations.api(method, path, params);
                answer = answer != null ? answer : faqs.api(method, path);
                return answer != null ? answer : new Object[]{404, "{\"error\":\"no such endpoint\"}", null};
        }
    }

    private String sign(String method, Map<String, String> params) throws Exception {
        List<String> items = new ArrayList<>();
        items.add(method);
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("signature")) {
                items.add(e.getKey() + "=" + e.getValue());
            }
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(String.join("&", items).getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return params;
    }

    /** Writes the answer; a rate (bytes a second, 0: at once) sends the body a tenth of it every 100 ms. */
    private static void respond(OutputStream out, int code, String type, byte[] body, String extraHeader, int rate) throws Exception {
        String head = "HTTP/1.1 " + code + " X\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n" + (extraHeader != null ? extraHeader + "\r\n" : "") + "\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        int chunk = rate > 0 ? Math.max(1, rate / 10) : body.length;
        for (int sent = 0; sent < body.length; sent += chunk) {
            out.write(body, sent, Math.min(chunk, body.length - sent));
            out.flush();
            if (rate > 0) {
                Thread.sleep(100);
            }
        }
    }

    private void webSocket(InputStream in, OutputStream out, Map<String, String> headers) throws Exception {
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                (headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        sockets.add(out);
        try {
            while (true) {
                int b0 = in.read();
                int b1 = in.read();
                if (b0 < 0 || b1 < 0) {
                    return;
                }
                long len = b1 & 0x7f;
                if (len == 126) {
                    len = (in.read() << 8) | in.read();
                } else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) {
                        len = (len << 8) | in.read();
                    }
                }
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) {
                    for (int i = 0; i < 4; i++) {
                        mask[i] = (byte) in.read();
                    }
                }
                byte[] payload = new byte[(int) len];
                for (int i = 0; i < len; i++) {
                    payload[i] = (byte) (in.read() ^ mask[i % 4]);
                }
                int opcode = b0 & 0x0f;
                if (opcode == 0x8) {
                    writeFrame(out, 0x8, payload);
                    return;
                } else if (opcode == 0x9) {
                    writeFrame(out, 0xA, payload);
                } else if (opcode == 0x1) {
                    socketMessages.add(new String(payload, StandardCharsets.UTF_8));
                }
            }
        } finally {
            sockets.remove(out);
        }
    }

    private static void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xff);
            }
            out.write(payload);
            out.flush();
        }
    }
}
