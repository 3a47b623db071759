/*
 * Stand-in for the Flutter engine (not served by any registry): it holds the Dart executor, whose
 * messenger carries method calls between channels, and the system channel.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.SystemChannel;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final SystemChannel systemChannel = new SystemChannel(dartExecutor);

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public SystemChannel getSystemChannel() {
        return systemChannel;
    }
}
