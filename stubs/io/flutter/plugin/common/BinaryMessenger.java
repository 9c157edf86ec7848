// Stand-in for the Flutter embedding's BinaryMessenger (not served by any registry): the link
// between native channels and the Dart side; its one implementation is DartExecutor.
package io.flutter.plugin.common;

/**
 * Flutter's real BinaryMessenger sends encoded ByteBuffers, but this stub passes MethodCall
 * objects.
 */
public interface BinaryMessenger {
    /** Sets (or, with null, removes) the native handler of a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Dart side to native: calls the channel's handler; no handler answers notImplemented. */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result);

    /** Native to the Dart side: what MethodChannel.invokeMethod sends. */
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
