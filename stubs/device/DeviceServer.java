// Stand-in for a monitor's soft-AP HTTPS server (GET /device/json: its Wi-Fi scan; POST /device/json: the Wi-Fi push), served on loopback.
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A device with serial {@link #SERIAL} (its certificate's CN) that sees the networks it is given.
 * A push is accepted when it names one of them, with a WPA2 passphrase (8 to 63 characters) for a
 * secured one; the device then holds that network. Starting it sets the "device.host" setting, so
 * the app's device calls come here.
 */
public class DeviceServer {
    public static final String SERIAL = "2401WD000123";
    /** Where the device's key and certificate are kept, relative to the project root. */
    public static final String KEY_STORE = "stubs/device/device-standin.p12";

    private final HttpsServer server;
    private final String instanceId;
    private final Map<String, String> networks = new LinkedHashMap<>();
    private String primarySsid;
    private String primaryPassphrase;

    /** networks: SSID and security mode pairs the device sees ("open" for an open network). */
    public DeviceServer(String instanceId, String... networks) throws Exception {
        this.instanceId = instanceId;
        for (int i = 0; i + 1 < networks.length; i += 2) {
            this.networks.put(networks[i], networks[i + 1]);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/device/json", this::handle);
        server.start();
        System.setProperty("device.host", "127.0.0.1:" + server.getAddress().getPort());
    }

    /** The name of the access point the device opens for set-up. */
    public String ssid() {
        return "Lorvelio-WD-" + SERIAL;
    }

    public synchronized String primarySsid() {
        return primarySsid;
    }

    public synchronized String primaryPassphrase() {
        return primaryPassphrase;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("device.host");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        JSONObject reply = new JSONObject();
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                JSONArray points = new JSONArray();
                for (Map.Entry<String, String> network : networks.entrySet()) {
                    points.put(new JSONObject().put("ssid", network.getKey()).put("security_mode", network.getValue()));
                }
                reply.put("device_id", SERIAL).put("instance_id", instanceId).put("access_points", points);
                code = 200;
            } else if ("POST".equals(exchange.getRequestMethod())) {
                JSONObject push = new JSONObject(read(exchange.getRequestBody()));
                code = accept(push.optString("primary_ssid"), push.has("primary_passphrase") ? push.getString("primary_passphrase") : null);
                reply.put("status", code == 200 ? "ok" : "rejected");
            } else {
                code = 405;
            }
        } catch (Exception e) {
            code = 400;
            reply = new JSONObject();
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized int accept(String ssid, String passphrase) {
        String security = networks.get(ssid);
        if (security == null) {
            return 404;
        }
        boolean open = "open".equals(security);
        if (!open && (passphrase == null || passphrase.length() < 8 || passphrase.length() > 63)) {
            return 400;
        }
        primarySsid = ssid;
        primaryPassphrase = passphrase;
        return 200;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
