/*
 * Stand-in for the Flutter engine's system channel (not served by any registry): it sends the
 * memory-pressure warning to the Dart side on "flutter/system".
 */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

public class SystemChannel {
    private final BinaryMessenger messenger;

    public SystemChannel(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public void sendMemoryPressureWarning() {
        messenger.send("flutter/system", new MethodCall("memoryPressure", null), null);
    }
}
