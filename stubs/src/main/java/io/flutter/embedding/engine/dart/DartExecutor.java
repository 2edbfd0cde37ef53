/*
 * Stand-in for the Flutter engine's Dart executor. No Dart runs here: a run plays the Dart side.
 * callFromDart delivers a Dart call to the handler that the app set on that channel and hands back
 * what it answers; setDartHandler lets a Dart-side handler answer the app's invokeMethod calls
 * (none set: notImplemented).
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    };

    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new LinkedHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new LinkedHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(platformHandlers, channel, handler);
    }

    @Override
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        deliver(dartHandlers.get(channel), call, result == null ? IGNORED : result);
    }

    /** The Dart side calls method on channel; the app's handler answers through result. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        deliver(platformHandlers.get(channel), new MethodCall(method, arguments), result);
    }

    /** Sets (or, with null, removes) the Dart side's handler for the app's calls on channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(dartHandlers, channel, handler);
    }

    /** The channels that the app has set a handler on. */
    public Iterable<String> platformChannels() {
        return platformHandlers.keySet();
    }

    private static void put(Map<String, MethodChannel.MethodCallHandler> handlers, String channel,
                            MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
        if (handler == null) {
            result.notImplemented();
        } else {
            // The handler runs at once on the caller's thread, so the result is given before
            // invokeMethod or callFromDart returns; the real engine delivers messages
            // asynchronously on the platform thread.
            handler.onMethodCall(call, result);
        }
    }
}
