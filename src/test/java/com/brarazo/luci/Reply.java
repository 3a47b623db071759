package com.brarazo.luci;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** What the Dart side gets back from one call sent on one of MainActivity's channels. */
final class Reply implements MethodChannel.Result {
    Object value;
    String errorCode;
    boolean notImplemented;
    int count;

    /** Sends the call as the Dart side would, on "com.brarazo.luci/" + channel, and runs the main looper. */
    static Reply send(MainActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send("com.brarazo.luci/" + channel, new MethodCall(method, arguments), reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Override
    public void success(Object result) {
        value = result;
        count++;
    }

    @Override
    public void error(String code, String message, Object details) {
        errorCode = code;
        count++;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        count++;
    }

    @Override
    public String toString() {
        return notImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode : String.valueOf(value);
    }
}
