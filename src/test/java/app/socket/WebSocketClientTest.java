package app.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import supportchat.SupportServer;

public class WebSocketClientTest {
    private final SupportServer server;
    /**
     * A blocking queue lets each poll wait up to 5 s for the next callback, in arrival order.
     */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private final WebSocketListener listener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocketClient webSocket) {
            seen.add("open");
        }

        @Override
        public void onDisconnected() {
            seen.add("disconnected");
        }

        @Override
        public void onMessage(WebSocketClient webSocket, String message) {
            seen.add("message " + message);
        }

        @Override
        public void onFailure(WebSocketClient webSocket, String error) {
            seen.add("failure");
        }
    };

    public WebSocketClientTest() throws Exception {
        server = new SupportServer("app_1", "key");
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    @Test
    public void typingAndMessagesArriveAndTextIsSent() throws Exception {
        WebSocketClient client = new WebSocketClient.Builder("ws://" + server.domain() + "/ws")
                .setConnectTimeout(2000).setListener(listener).addHeader("", "dropped").addHeader("X-Device", "d1").build();
        client.connect();
        assertEquals("open", seen.poll(5, TimeUnit.SECONDS));

        server.push("{\"type\":\"agent_typing\"}");
        assertEquals("message {\"type\":\"agent_typing\"}", seen.poll(5, TimeUnit.SECONDS));

        client.send("{\"type\":\"ping\"}");
        // Sending is asynchronous; polls up to 50 times 50 ms, about 2.5 s, for the server to
        // record it.
        for (int i = 0; i < 50 && server.socketMessages().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("{\"type\":\"ping\"}", server.socketMessages().get(0));

        client.disconnect();
        assertEquals("disconnected", seen.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void refusedConnectionIsReportedAsFailure() throws Exception {
        int port;
        // Binds a free loopback port and closes it at once, so connecting there is expected to be
        // refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        WebSocketClient client = new WebSocketClient.Builder("ws://127.0.0.1:" + port + "/ws").setListener(listener).build();
        client.connect();
        String first = seen.poll(5, TimeUnit.SECONDS);
        // The first callback after a refused connect must be a failure, not open.
        assertTrue(first, first.startsWith("failure"));
    }
}
