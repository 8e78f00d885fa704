// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel: method calls and their replies go
// through the BinaryMessenger as MethodCall objects and result envelopes. Usable on either side of
// the in-process messenger (the plug-ins' side, or the side that plays Dart).
package io.flutter.plugin.common;

import android.util.Log;
import java.io.PrintWriter;
import java.io.StringWriter;

public class MethodChannel {
    private static final String TAG = "MethodChannel#";
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Takes no codec, unlike Flutter's constructor overload that accepts a MethodCodec.
     */
    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback == null ? null : new IncomingResultHandler(callback));
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingMethodCallHandler(handler));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final class IncomingResultHandler implements BinaryMessenger.BinaryReply {
        private final Result callback;

        IncomingResultHandler(Result callback) {
            this.callback = callback;
        }

        @Override
        public void reply(Object reply) {
            try {
                if (reply == null) {
                    callback.notImplemented();
                } else {
                    Envelope envelope = (Envelope) reply;
                    if (envelope.success) {
                        callback.success(envelope.result);
                    } else {
                        callback.error(envelope.errorCode, envelope.errorMessage, envelope.errorDetails);
                    }
                }
            } catch (RuntimeException e) {
                Log.e(TAG + name, "Failed to handle method call result", e);
            }
        }
    }

    private final class IncomingMethodCallHandler implements BinaryMessenger.BinaryMessageHandler {
        private final MethodCallHandler handler;

        IncomingMethodCallHandler(MethodCallHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(Object message, BinaryMessenger.BinaryReply reply) {
            MethodCall call = (MethodCall) message;
            try {
                handler.onMethodCall(call, new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(Envelope.success(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(Envelope.error(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            } catch (RuntimeException e) {
                Log.e(TAG + name, "Failed to handle method call", e);
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                // Here the trace goes into the details, whereas Flutter's MethodChannel sends null
                // details and puts the trace in the error envelope's separate stack trace field.
                reply.reply(Envelope.error("error", e.getMessage(), trace.toString()));
            }
        }
    }
}
