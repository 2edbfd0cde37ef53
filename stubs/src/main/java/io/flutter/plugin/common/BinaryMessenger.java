/*
 * Stand-in for the Flutter engine's BinaryMessenger: the link between the app's channels and the
 * Dart side, at the level of method calls (the engine's byte encoding is left out).
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, MethodCall call, MethodChannel.Result result);
}
