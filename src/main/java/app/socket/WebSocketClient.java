/*
 * Wraps a library WebSocket so that callers receive failures through WebSocketListener.onFailure
 * instead of exceptions. Builder collects the URL, timeouts, protocols, extensions and headers.
 * build() creates the socket through WebSocketFactory and hands it, with the listener, to the
 * constructor, which registers a ListenerBridge before connect() can run.
 */
package app.socket;

import util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

public class WebSocketClient {
    public final WebSocket socket;
    public final WebSocketListener listener;

    public WebSocketClient(WebSocket socket, WebSocketListener listener) {
        this.socket = socket;
        this.listener = listener;

        socket.addListener(new ListenerBridge(this, listener));
    }

    public void connect() {
        try {
            // Blocks until the handshake completes or fails; on failure the message goes to
            // onFailure and the method returns normally. The library does not reconnect a
            // WebSocket that has already been used, so another attempt needs a new client from
            // build().
            socket.connect();
        } catch (WebSocketException e) {
            listener.onFailure(this, e.getMessage());
        }
    }

    public void disconnect() {
        socket.disconnect();
    }

    public void send(String message) {
        try {
            // sendText queues the frame for the library's writing thread, so a write that fails
            // later is reported through the bridge's onSendError rather than this catch.
            socket.sendText(message);
        } catch (Exception e) {
            listener.onFailure(this, e.getMessage());
        }
    }

    public static class Builder {
        public String url;
        public int connectTimeout;
        public WebSocketListener listener;
        /**
         * soTimeout has no setter; if left at 0 it reaches Socket.setSoTimeout(0), which means
         * reads never time out.
         */
        public int soTimeout;
        public List<String> protocols = new ArrayList<>();
        public List<String> extensions = new ArrayList<>();
        public Map<String, String> headers = new HashMap<>();

        public Builder(String url) {
            this.url = url;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setListener(WebSocketListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder addProtocol(String protocol) {
            protocols.add(protocol);
            return this;
        }

        /**
         * Headers with a null value or a name that is empty are dropped silently; a repeated
         * name replaces the earlier value.
         */
        public Builder addHeader(String name, String value) {
            if (value != null && !StringUtils.isEmpty(name)) {
                headers.put(name, value);
            }
            return this;
        }

        public Builder addExtension(String extension) {
            extensions.add(extension);
            return this;
        }

        /**
         * Call setListener first, because connect() and send() report failures to the listener
         * passed on here.
         */
        public WebSocketClient build() throws IOException {
            WebSocket _socket = new WebSocketFactory()
                    .setConnectionTimeout(connectTimeout)
                    .createSocket(url);
            // The read timeout is set on the raw socket before it connects. Headers are copied
            // from a HashMap, so they are not sent in the order of the addHeader calls, while
            // protocols and extensions keep their insertion order.
            _socket.getSocket().setSoTimeout(soTimeout);
            for (String protocol : protocols) {
                _socket.addProtocol(protocol);
            }
            for (String extension : extensions) {
                _socket.addExtension(extension);
            }
            for (String k : headers.keySet()) {
                _socket.addHeader(k, headers.get(k));
            }
            return new WebSocketClient(_socket, listener);
        }
    }
}
