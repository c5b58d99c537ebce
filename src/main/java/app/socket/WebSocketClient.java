package app.socket;

import ih.r0_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mh.l0_2;
import mh.n0_2;
import mh.p0_2;

/**
 * Wraps a socket and routes its events to one listener through a ListenerBridge registered in the
 * constructor.
 */
public class WebSocketClient {
    public final l0_2 socket;
    public final WebSocketListener listener;

    public WebSocketClient(l0_2 socket, WebSocketListener listener) {
        this.socket = socket;
        this.listener = listener;

        // Registration happens before connect can be called, so open and failure events raised
        // during connect reach the listener.
        socket.c(new ListenerBridge(this, listener));
    }

    /**
     * Connection failures surface as an onFailure callback rather than an exception; callers must
     * not expect connect to throw.
     */
    public void connect() {
        try {
            socket.g();
        } catch (n0_2 e) {
            listener.onFailure(this, e.getMessage());
        }
    }

    public void disconnect() {
        socket.h();
    }

    /**
     * Any exception while sending is reported to the listener and swallowed, so a failed send
     * never propagates to the caller.
     */
    public void send(String message) {
        try {
            socket.K(message);
        } catch (Exception e) {
            listener.onFailure(this, e.getMessage());
        }
    }

    /**
     * Collects settings and applies them to a newly created socket in build; values left unset
     * stay at zero or empty.
     */
    public static class Builder {
        public String url;
        public int connectTimeout;
        public WebSocketListener listener;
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
         * Headers with a null value or a name rejected by r0_2.b are dropped silently; a repeated
         * name replaces the earlier value.
         */
        public Builder addHeader(String name, String value) {
            if (value != null && !r0_2.b(name)) {
                headers.put(name, value);
            }
            return this;
        }

        public Builder addExtension(String extension) {
            extensions.add(extension);
            return this;
        }

        /**
         * Timeouts are applied before protocols, extensions and headers; a listener left unset is
         * passed on as null.
         */
        public WebSocketClient build() throws IOException {
            l0_2 _socket = new p0_2()
                    .m(connectTimeout)
                    .d(url);
            // soTimeout defaults to zero when never set.
            _socket.t().setSoTimeout(soTimeout);
            for (String protocol : protocols) {
                _socket.a(protocol);
            }
            for (String extension : extensions) {
                _socket.d(extension);
            }
            for (String k : headers.keySet()) {
                _socket.b(k, headers.get(k));
            }
            return new WebSocketClient(_socket, listener);
        }
    }
}
