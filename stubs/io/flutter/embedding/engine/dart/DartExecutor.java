// Stand-in for the Flutter embedding's DartExecutor (not served by any registry). It plays the Dart
// side: it holds the native handler of each channel, lets a caller (test, example) send a method
// call to a channel and get its Result, and keeps what native code sent with invokeMethod.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final List<Sent> sent = new CopyOnWriteArrayList<>();

    /** A method call native code sent to the Dart side on a channel. */
    public static final class Sent {
        public final String channel;
        public final MethodCall call;

        Sent(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Calls the handler on the calling thread, while Flutter hands Dart's calls to native
            // handlers on the platform thread.
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** No Dart code runs here, so a call that awaits a reply is answered notImplemented. */
    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        // Every call is kept for getSent and never cleared; Flutter's DartExecutor records nothing
        // like this.
        sent.add(new Sent(channel, call));
        if (result != null) {
            result.notImplemented();
        }
    }

    /** The channels that have a native handler. */
    public List<String> getChannels() {
        return new ArrayList<>(handlers.keySet());
    }

    /** What native code sent, oldest first; safe to read from any thread. */
    public List<Sent> getSent() {
        return sent;
    }
}
