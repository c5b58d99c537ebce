package app.socket;

import java.util.List;
import java.util.Map;

import mh.j0_2;
import mh.l0_2;
import mh.n0_2;
import mh.q0_2;
import mh.s0_2;
import mh.u0_2;

/**
 * Adapts the socket's callback interface to WebSocketListener. Only a handful of callbacks are
 * forwarded; the rest are intentionally ignored, so frames, binary messages and state changes
 * never reach the listener.
 */
public class ListenerBridge implements s0_2 {
    public final WebSocketListener listener;
    public final WebSocketClient webSocket;

    /**
     * webSocket is the wrapping client, passed to listener callbacks in place of the raw socket.
     */
    public ListenerBridge(WebSocketClient webSocket, WebSocketListener listener) {
        this.listener = listener;
        this.webSocket = webSocket;
    }

    @Override
    public void a(l0_2 webSocket, q0_2 frame) throws Exception {

    }

    @Override
    public void b(l0_2 webSocket, String header, List<String[]> allHeaders) throws Exception {

    }

    @Override
    public void c(l0_2 webSocket, q0_2 frame) throws Exception {

    }

    /**
     * Fires for either side closing; which side closed and the close frames are not forwarded.
     */
    @Override
    public void d(l0_2 webSocket, q0_2 serverCloseFrame, q0_2 clientCloseFrame, boolean closedByServer) throws Exception {
        listener.onDisconnected();
    }

    @Override
    public void e(l0_2 webSocket, q0_2 frame) throws Exception {

    }

    /**
     * Several distinct socket errors below all map to onFailure with just the cause message, so
     * the listener cannot tell them apart.
     */
    @Override
    public void f(l0_2 webSocket, n0_2 cause, byte[] compressed) throws Exception {
        listener.onFailure(this.webSocket, cause.getMessage());
    }

    @Override
    public void g(l0_2 webSocket, q0_2 frame) throws Exception {

    }

    @Override
    public void h(l0_2 webSocket, Throwable cause) throws Exception {

    }

    @Override
    public void i(l0_2 webSocket, n0_2 cause) throws Exception {
        listener.onFailure(this.webSocket, cause.getMessage());
    }

    @Override
    public void j(l0_2 webSocket, byte[] binary) throws Exception {

    }

    @Override
    public void k(l0_2 webSocket, n0_2 cause, byte[] compressed) throws Exception {
        listener.onFailure(this.webSocket, cause.getMessage());
    }

    @Override
    public void l(l0_2 webSocket, q0_2 frame) throws Exception {

    }

    @Override
    public void m(l0_2 webSocket, n0_2 cause) throws Exception {
        listener.onFailure(this.webSocket, cause.getMessage());
    }

    @Override
    public void n(l0_2 webSocket, j0_2 threadType, Thread thread) throws Exception {

    }

    @Override
    public void o(l0_2 webSocket, u0_2 state) throws Exception {

    }

    @Override
    public void p(l0_2 webSocket, q0_2 frame) throws Exception {

    }

    @Override
    public void q(l0_2 webSocket, q0_2 frame) throws Exception {

    }

    /**
     * Only text messages are forwarded; binary payloads received through j are dropped.
     */
    @Override
    public void r(l0_2 webSocket, String text) throws Exception {
        listener.onMessage(this.webSocket, text);
    }

    @Override
    public void s(l0_2 webSocket, n0_2 exception, q0_2 frame) throws Exception {

    }

    @Override
    public void t(l0_2 webSocket, n0_2 cause, q0_2 frame) throws Exception {
        listener.onFailure(this.webSocket, cause.getMessage());
    }

    @Override
    public void u(l0_2 webSocket, q0_2 frame) throws Exception {

    }

    @Override
    public void v(l0_2 webSocket, j0_2 threadType, Thread thread) throws Exception {

    }

    @Override
    public void w(l0_2 webSocket, n0_2 exception, List<q0_2> frames) throws Exception {

    }

    @Override
    public void x(l0_2 webSocket, j0_2 threadType, Thread thread) throws Exception {

    }

    @Override
    public void y(l0_2 webSocket, q0_2 frame) throws Exception {

    }

    @Override
    public void z(l0_2 webSocket, q0_2 frame) throws Exception {

    }

    /**
     * Forwarded as onOpen once handshake headers arrive; the headers themselves are not passed on.
     */
    @Override
    public void A(l0_2 webSocket, Map<String, List<String>> headers) throws Exception {
        listener.onOpen(this.webSocket);
    }
}
