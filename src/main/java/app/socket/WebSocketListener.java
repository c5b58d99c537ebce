/*
 * Callbacks that the bridge and the client call; all but onDisconnected receive the client
 * wrapper.
 */
package app.socket;

public interface WebSocketListener {

    void onOpen(WebSocketClient webSocket);

    void onDisconnected();

    void onMessage(WebSocketClient webSocket, String message);

    void onFailure(WebSocketClient webSocket, String error);
}
