/*
 * Stand-in for Flutter's BinaryMessenger (the engine is not served by any registry): it carries
 * method calls, unencoded, between a channel name and the handler registered there.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, MethodCall call, MethodChannel.Result callback);

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
