/*
 * Adapts the library's WebSocketAdapter callbacks to the app's WebSocketListener, passing the
 * listener the WebSocketClient wrapper instead of the library's WebSocket. Only the open,
 * text-message and disconnect callbacks and five error callbacks forward anything. Every other
 * override has an empty body, so frames, binary messages, state changes and thread events are
 * ignored. WebSocketClient creates one bridge in its constructor and registers it on the library
 * socket, which then calls these methods.
 */
package app.socket;

import java.util.List;
import java.util.Map;

import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketState;

public class ListenerBridge extends WebSocketAdapter {
    public final WebSocketListener listener;
    /**
     * Each callback's parameter is also named webSocket and hides this field, so the forwarding
     * code writes this.webSocket to pass the wrapper rather than the library socket.
     */
    public final WebSocketClient webSocket;

    public ListenerBridge(WebSocketClient webSocket, WebSocketListener listener) {
        this.listener = listener;
        this.webSocket = webSocket;
    }

    @Override
    public void onFrame(WebSocket webSocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onSendingHandshake(WebSocket webSocket, String header, List<String[]> allHeaders) throws Exception {

    }

    @Override
    public void onContinuationFrame(WebSocket webSocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onDisconnected(WebSocket webSocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        // The close frames and the closedByServer flag are dropped; the listener learns only that
        // the connection ended.
        listener.onDisconnected();
    }

    @Override
    public void onTextFrame(WebSocket webSocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onMessageDecompressionError(WebSocket webSocket, WebSocketException cause, byte[] compressed) throws Exception {
        listener.onFailure(this.webSocket, cause.getMessage());
    }

    @Override
    public void onBinaryFrame(WebSocket webSocket, WebSocketFrame frame) throws Exception {

    }

    /**
     * The library sends exceptions thrown by listener callbacks here, so with this empty body an
     * exception thrown from the app listener's onMessage or onOpen is discarded.
     */
    @Override
    public void handleCallbackError(WebSocket webSocket, Throwable cause) throws Exception {

    }

    @Override
    public void onError(WebSocket webSocket, WebSocketException cause) throws Exception {
        // This general callback and the specific error callbacks all forward to onFailure, so an
        // error the library reports through more than one of them reaches the listener more than
        // once. Only getMessage() is passed on, and Throwable allows it to be null.
        listener.onFailure(this.webSocket, cause.getMessage());
    }

    /**
     * Binary payloads stop here, so the listener receives only text messages.
     */
    @Override
    public void onBinaryMessage(WebSocket webSocket, byte[] binary) throws Exception {

    }

    @Override
    public void onTextMessageError(WebSocket webSocket, WebSocketException cause, byte[] compressed) throws Exception {
        listener.onFailure(this.webSocket, cause.getMessage());
    }

    @Override
    public void onCloseFrame(WebSocket webSocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onUnexpectedError(WebSocket webSocket, WebSocketException cause) throws Exception {
        listener.onFailure(this.webSocket, cause.getMessage());
    }

    @Override
    public void onThreadCreated(WebSocket webSocket, ThreadType threadType, Thread thread) throws Exception {

    }

    @Override
    public void onStateChanged(WebSocket webSocket, WebSocketState state) throws Exception {

    }

    @Override
    public void onPingFrame(WebSocket webSocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onPongFrame(WebSocket webSocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onTextMessage(WebSocket webSocket, String text) throws Exception {
        // The library hands over a whole text message, so a message split into continuation frames
        // still arrives as one string.
        listener.onMessage(this.webSocket, text);
    }

    @Override
    public void onFrameError(WebSocket webSocket, WebSocketException exception, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onSendError(WebSocket webSocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
        listener.onFailure(this.webSocket, cause.getMessage());
    }

    @Override
    public void onSendingFrame(WebSocket webSocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onThreadStarted(WebSocket webSocket, ThreadType threadType, Thread thread) throws Exception {

    }

    @Override
    public void onMessageError(WebSocket webSocket, WebSocketException exception, List<WebSocketFrame> frames) throws Exception {

    }

    @Override
    public void onThreadStopping(WebSocket webSocket, ThreadType threadType, Thread thread) throws Exception {

    }

    @Override
    public void onFrameSent(WebSocket webSocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onFrameUnsent(WebSocket webSocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onConnected(WebSocket webSocket, Map<String, List<String>> headers) throws Exception {
        // Called once the opening handshake succeeds; the response headers are not passed on.
        listener.onOpen(this.webSocket);
    }
}
