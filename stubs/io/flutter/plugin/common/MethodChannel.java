// Stand-in for Flutter's MethodChannel: a named channel over the BinaryMessenger, both directions.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setAppHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        // Delivered synchronously here; Flutter delivers it asynchronously.
        messenger.sendToDart(name, new MethodCall(method, arguments), null);
    }
}
